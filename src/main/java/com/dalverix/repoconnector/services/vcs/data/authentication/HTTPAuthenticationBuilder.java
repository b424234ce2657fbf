/*
 * Reads the user and password under the HTTP type's path and stores them, in that order, as the
 * two tokens of the authentication data.
 */
package com.dalverix.repoconnector.services.vcs.data.authentication;

import com.dalverix.repoconnector.model.AuthenticationData;
import com.dalverix.repoconnector.model.AuthenticationType;
import com.typesafe.config.Config;

public class HTTPAuthenticationBuilder extends AbstractAuthenticationBuilder {

    private static final String PASSWORD_TOKEN = "password";
    private static final String USER_TOKEN = "user";

    public HTTPAuthenticationBuilder() {
        super(AuthenticationType.HTTP);
    }

    @Override
    public void apply(Config repositoryConfig, AuthenticationData repositoryData) {
        repositoryData.setAuthenticationType(getType());
        // The keys are "<type name>.user" and "<type name>.password". If either key is missing,
        // getString throws after the authentication type is already set and before any tokens are
        // stored.
        String[] tokens = new String[]{
                repositoryConfig.getString(getType().getName() + NAME_SEPARATOR + USER_TOKEN),
                repositoryConfig.getString(getType().getName() + NAME_SEPARATOR + PASSWORD_TOKEN)
        };
        repositoryData.setTokens(tokens);
    }
}
