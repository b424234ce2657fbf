package com.dalverix.repoconnector.services.vcs.git;

import com.dalverix.repoconnector.model.AuthenticationData;
import com.dalverix.repoconnector.model.AuthenticationType;
import com.dalverix.repoconnector.model.ProtocolType;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.RepositoryType;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

@Component("gitHttpBasicAuthProtocol")
public class GitHttpBasicAuthProtocol extends GitRepositoryProtocol {

    @Override
    public boolean isApplicable(RepositoryKey key, AuthenticationData authenticationData) {
        // Only GIT repositories with HTTP authentication match, and their builder puts the user at
        // index 0 and the password at index 1.
        return RepositoryType.GIT.equals(key.getType()) && AuthenticationType.HTTP.equals(authenticationData.getAuthenticationType());
    }

    // tokens hold the user and the password
    @Override
    public String getRepositoryUrl(RepositoryKey key, AuthenticationData authData) {
        // This needs at least two tokens. For example, user u, password p, host h and path r give
        // "<HTTPS name>://u:p@h/r". User and password are percent-encoded, so that characters
        // such as "@", ":" or "/" in them stay part of the credentials.
        return ProtocolType.HTTPS.getName() + "://" + encode(authData.getTokens()[0]) + ":" + encode(authData.getTokens()[1]) + "@" + key.getHost() + "/" + key.getPath();
    }

    private static String encode(String value) {
        // URLEncoder writes a space as "+", which a URL's user information reads as a plus sign.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Override
    public RepositoryKey getKeyFromUrl(RepositoryType type, String repositoryUrl, String branch) {
        return null;
    }


}
