/*
 * Reads the client ID and client secret under the OAuth access token type's path and stores them
 * as the data's two tokens.
 */
package com.dalverix.repoconnector.services.vcs.data.authentication;

import com.dalverix.repoconnector.model.AuthenticationData;
import com.dalverix.repoconnector.model.AuthenticationType;
import com.typesafe.config.Config;

public class OAuthAccessTokenAuthenticationBuilder extends AbstractAuthenticationBuilder {

    private static final String CLIENTSECRET_TOKEN = "ClientSecret";
    private static final String CLIENTID_TOKEN = "ClientID";

    public OAuthAccessTokenAuthenticationBuilder() {
        super(AuthenticationType.OAUTH_ACCESS_TOKEN);
    }

    @Override
    public void apply(Config repositoryConfig, AuthenticationData repositoryData) {
        repositoryData.setAuthenticationType(getType());
        // Order matters: index 0 is the ID and index 1 is the secret. Config paths are
        // case-sensitive, so a key written "clientId" would not be found and getString would
        // throw.
        String[] tokens = new String[]{
                repositoryConfig.getString(getType().getName() + NAME_SEPARATOR + CLIENTID_TOKEN),
                repositoryConfig.getString(getType().getName() + NAME_SEPARATOR + CLIENTSECRET_TOKEN)
        };
        repositoryData.setTokens(tokens);
    }
}
