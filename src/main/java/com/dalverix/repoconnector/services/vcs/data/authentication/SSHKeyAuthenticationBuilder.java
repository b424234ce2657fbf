/*
 * Reads an SSH private key path, its passphrase and a user under the SSH key type's path, and
 * stores them as three tokens.
 */
package com.dalverix.repoconnector.services.vcs.data.authentication;

import com.dalverix.repoconnector.model.AuthenticationData;
import com.dalverix.repoconnector.model.AuthenticationType;
import com.typesafe.config.Config;

import org.apache.commons.lang3.StringUtils;

public class SSHKeyAuthenticationBuilder extends AbstractAuthenticationBuilder {

    private static final String PRIVATE_KEY_TOKEN = "privateKeyPath";
    private static final String PASSPHRASE_TOKEN = "passphrase";
    private static final String USER_TOKEN = "user";

    private static final String DEFAULT_USER = "git";

    public SSHKeyAuthenticationBuilder() {
        super(AuthenticationType.SSH_KEY);
    }

    @Override
    public void apply(Config repositoryConfig, AuthenticationData repositoryData) {
        repositoryData.setAuthenticationType(getType());
        String userKey = getType().getName() + NAME_SEPARATOR + USER_TOKEN;
        // falls back to the default user when none is configured
        String userValue = DEFAULT_USER;
        // hasPath is checked first because getString throws on a missing key. An empty string also
        // keeps the default, so setting user to "" yields "git".
        if (repositoryConfig.hasPath(userKey) && StringUtils.isNotEmpty(repositoryConfig.getString(userKey))) {
            userValue = repositoryConfig.getString(userKey);
        }
        // The tokens are key path, passphrase and user, in that order. Unlike the user, the
        // passphrase has no default, so a missing one makes getString throw.
        String[] tokens = new String[]{
                repositoryConfig.getString(getType().getName() + NAME_SEPARATOR + PRIVATE_KEY_TOKEN),
                repositoryConfig.getString(getType().getName() + NAME_SEPARATOR + PASSPHRASE_TOKEN),
                userValue
        };
        repositoryData.setTokens(tokens);
    }
}
