/*
 * Mutable holder that pairs an authentication type with its positional token array. The setter
 * stores the given array and the getter returns that same array, so callers share it with this
 * object.
 */
package com.dalverix.repoconnector.model;

/**
 * Repository credentials. The meaning and order of the tokens depend on the authentication type
 * and are fixed by its builder. Both fields stay null when no authentication is configured.
 */
public class AuthenticationData {

    private AuthenticationType authenticationType;
    /**
     * Positional: GitRepositoryProtocol reads index 0 as the user or token and index 1 as the
     * password, and uses an empty string for a missing slot.
     */
    private String[] tokens;

    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(AuthenticationType authenticationType) {
        this.authenticationType = authenticationType;
    }

    public String[] getTokens() {
        return tokens;
    }

    public void setTokens(String[] tokens) {
        this.tokens = tokens;
    }
}
