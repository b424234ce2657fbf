package com.dalverix.repoconnector.services.vcs.git;

import com.google.code.regexp.Pattern;
import com.dalverix.repoconnector.model.AuthenticationData;
import com.dalverix.repoconnector.model.AuthenticationType;
import com.dalverix.repoconnector.model.ProtocolType;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.RepositoryType;
import com.dalverix.repoconnector.services.vcs.AbstractRepositoryProtocol;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.springframework.stereotype.Component;

/**
 * General git protocol: parses git URLs and gives the connector credentials for the configured
 * authentication. Base of the more specific git protocols.
 */
@Component("gitProtocol")
public class GitRepositoryProtocol extends AbstractRepositoryProtocol {

    /**
     * http(s)://[user[:password]@]host[:port]/path and ssh://[user@]host[:port]/path. The user
     * part is not kept in the key.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("^(?<protocol>https?|ssh)://(?:[^@/]*@)?(?<host>[^@/]+)/(?<path>.+)$");

    /**
     * scp-like user@host:path, e.g. git@example.com:org/repo.git.
     */
    private static final Pattern SCP_PATTERN = Pattern.compile("^[^@/:]+@(?<host>[^@/:]+):/?(?<path>[^/].*)$");

    @Override
    public RepositoryKey getKeyFromUrl(RepositoryType type, String repositoryUrl, String branch) {
        // Returns null for other repository types or a null URL. trim drops surrounding whitespace
        // that a configuration value may carry.
        if (!RepositoryType.GIT.equals(type) || null == repositoryUrl) {
            return null;
        }
        String url = repositoryUrl.trim();

        Triple<String, String, String> keyData = getKeyByPattern(URL_PATTERN, url);
        if (null != keyData) {
            // The scheme text goes through ProtocolType.getType. The protocol is not part of key
            // equality, so its value does not affect lookups.
            return new RepositoryKey(type, ProtocolType.getType(keyData.getLeft()), keyData.getMiddle(), keyData.getRight(), branch);
        }
        // A URL that contains PROTOCOL_SEPARATOR but failed URL_PATTERN returns null instead of
        // being read as scp-like.
        if (!url.contains(PROTOCOL_SEPARATOR)) {
            keyData = getKeyByPattern(SCP_PATTERN, url);
            if (null != keyData) {
                return new RepositoryKey(type, ProtocolType.SSH, keyData.getMiddle(), keyData.getRight(), branch);
            }
        }
        return null;
    }

    /**
     * Any GIT key, except with HTTP authentication, which GitHttpBasicAuthProtocol serves.
     */
    @Override
    public boolean isApplicable(RepositoryKey key, AuthenticationData authData) {
        // A null authData counts as applicable, and so does data whose type is null.
        return RepositoryType.GIT.equals(key.getType())
                && (null == authData || !AuthenticationType.HTTP.equals(authData.getAuthenticationType()));
    }

    /**
     * USER_PASSWORD gives user and password, PERSONAL_TOKEN gives the token as user name with an
     * empty password. Other types give null, so the command runs without a credentials provider.
     */
    public CredentialsProvider getCredentialsProvider(RepositoryKey key, AuthenticationData authData) {
        // Null is also returned for null authData or a null authentication type.
        CredentialsProvider provider = null;
        if (null != authData && null != authData.getAuthenticationType()) {
            switch (authData.getAuthenticationType()) {
                case USER_PASSWORD:
                    // Missing or null tokens become empty strings, so a one-element token array
                    // gives its value as the user and an empty password.
                    provider = new UsernamePasswordCredentialsProvider(getToken(authData, 0), getToken(authData, 1));
                    break;
                case PERSONAL_TOKEN:
                    provider = new UsernamePasswordCredentialsProvider(getToken(authData, 0), "");
                    break;
                default:
                    break;
            }
        }
        return provider;
    }

    private static String getToken(AuthenticationData authData, int index) {
        String[] tokens = authData.getTokens();
        // isArrayIndexValid is false for a null array or an out-of-range index, so a short or
        // absent token array never throws here.
        return ArrayUtils.isArrayIndexValid(tokens, index) ? StringUtils.defaultString(tokens[index]) : "";
    }
}
