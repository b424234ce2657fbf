/*
 * Reads the user and password under the user-password type's path and stores them as the data's
 * two tokens.
 */
package com.dalverix.repoconnector.services.vcs.data.authentication;

import com.dalverix.repoconnector.model.AuthenticationData;
import com.dalverix.repoconnector.model.AuthenticationType;
import com.typesafe.config.Config;

public class UserPasswordAuthenticationBuilder extends AbstractAuthenticationBuilder {

    private static final String PASSWORD_TOKEN = "password";
    private static final String USER_TOKEN = "user";

    public UserPasswordAuthenticationBuilder() {
        super(AuthenticationType.USER_PASSWORD);
    }

    @Override
    public void apply(Config repositoryConfig, AuthenticationData repositoryData) {
        repositoryData.setAuthenticationType(getType());
        // Index 0 holds the user and index 1 the password. A missing key makes getString throw,
        // which leaves the type set but no tokens stored by this call.
        String[] tokens = new String[]{
                repositoryConfig.getString(getType().getName() + NAME_SEPARATOR + USER_TOKEN),
                repositoryConfig.getString(getType().getName() + NAME_SEPARATOR + PASSWORD_TOKEN)
        };
        repositoryData.setTokens(tokens);
    }
}
