/*
 * Stores the personal token found under the personal token type's path as the data's only token.
 */
package com.dalverix.repoconnector.services.vcs.data.authentication;

import com.dalverix.repoconnector.model.AuthenticationData;
import com.dalverix.repoconnector.model.AuthenticationType;
import com.typesafe.config.Config;

public class PersonalTokenAuthenticationBuilder extends AbstractAuthenticationBuilder {

    private static final String PERSONAL_TOKEN = "personalToken";

    public PersonalTokenAuthenticationBuilder() {
        super(AuthenticationType.PERSONAL_TOKEN);
    }

    @Override
    public void apply(Config repositoryConfig, AuthenticationData repositoryData) {
        repositoryData.setAuthenticationType(getType());
        // This is a one-element array. If "<type name>.personalToken" is absent, getString throws
        // after the authentication type has been set.
        String[] tokens = new String[]{
                repositoryConfig.getString(getType().getName() + NAME_SEPARATOR + PERSONAL_TOKEN)
        };
        repositoryData.setTokens(tokens);
    }
}
