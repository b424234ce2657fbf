/*
 * Lists the kinds of repository authentication, each tied to the key its settings are read under.
 */
package com.dalverix.repoconnector.model;

/**
 * Repository authentication kinds. The name is the repository config block its builder reads, e.g.
 * userPassword { user = .., password = .. }.
 */
public enum AuthenticationType {
    OAUTH_ACCESS_TOKEN("oauthAccessToken"),
    PERSONAL_TOKEN("personalToken"),
    USER_PASSWORD("userPassword"),
    HTTP("http"),
    SSH_KEY("sshKey");

    /**
     * Distinct from Enum.name(): for USER_PASSWORD, getName gives userPassword while name() still
     * gives USER_PASSWORD.
     */
    private String name;

    AuthenticationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
