package com.dalverix.repoconnector.services.vcs.data;

import java.util.Objects;

/**
 * Dalverix project credentials for one repository, taken from its dalverixProject block. All
 * fields are final, and equals and hashCode cover all three, so the same project with a different
 * secret compares unequal.
 */
public class AuthenticationConfig {

    final private String projectId;
    final private String userIdentifier;
    final private String tokenSecret;

    public AuthenticationConfig(String projectId, String userIdentifier, String tokenSecret) {
        this.projectId = projectId;
        this.userIdentifier = userIdentifier;
        this.tokenSecret = tokenSecret;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final AuthenticationConfig that = (AuthenticationConfig) o;
        return Objects.equals(projectId, that.projectId) &&
                Objects.equals(userIdentifier, that.userIdentifier) &&
                Objects.equals(tokenSecret, that.tokenSecret);
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectId, userIdentifier, tokenSecret);
    }
}
