/*
 * Base for the protocol strategies the factory chooses from. Each one decides through isApplicable
 * whether it serves a key with given credentials, parses repository URLs into keys and rebuilds
 * URLs from keys. The static helpers turn a key into a file-name-safe identifier used for local
 * clone paths. Subclasses may pass other URL patterns to getKeyByPattern and override the open and
 * close hooks.
 */
package com.dalverix.repoconnector.services.vcs;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.dalverix.repoconnector.model.AuthenticationData;
import com.dalverix.repoconnector.model.ProtocolType;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.RepositoryType;
import com.dalverix.repoconnector.services.utils.RepoFileUtils;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;

abstract public class AbstractRepositoryProtocol {
    protected static final String PATH_GROUP = "path";
    protected static final String HOST_GROUP = "host";
    protected static final String PROTOCOL_GROUP = "protocol";

    protected static final String UNDERSCORE_SEPARATOR = "_";
    protected static final String COLON_SEPARATOR = ":";
    protected static final String AT_SEPARATOR = "@";
    protected static final String DOT_SEPARATOR = ".";
    protected static final String SLASH_SEPARATOR = "/";
    protected static final String PROTOCOL_SEPARATOR = "://";

    protected static final Pattern HTTP_URL_PATTERN = Pattern.compile("^(?<protocol>\\w*)://(?<host>[^/]*)/(?<path>.*)$");

    public RepositoryKey getKeyFromUrl(RepositoryType type, String repositoryUrl, String branch) {

        Triple<String, String, String> keyData = getKeyByPattern(HTTP_URL_PATTERN, repositoryUrl);

        // A URL the pattern rejects yields null, which lets the factory try the next protocol.
        return null == keyData ? null : new RepositoryKey(type, ProtocolType.getType(keyData.getLeft()), keyData.getMiddle(), keyData.getRight(), branch);
    }

    public abstract boolean isApplicable(RepositoryKey key, AuthenticationData authData);

    public String getRepositoryUrl(RepositoryKey key, AuthenticationData authData) {
        return key.getProtocol().getName() + PROTOCOL_SEPARATOR + key.getHost() + SLASH_SEPARATOR + key.getPath();
    }

    public void onOpenConnector(RepositoryKey key, AuthenticationData authData) {
        // may be overridden to do some job on RepositoryConnector opening
    }

    public void onCloseConnector(RepositoryKey key, AuthenticationData authData) {
        // may be overridden to do some job on RepositoryConnector closing
    }

    public static String toIdentifierString(RepositoryKey key) {
        // Joins type, host, path and branch with underscores before sanitizing; host h, path a/b
        // and branch dev give the type's text followed by _h_a/b_dev.
        return RepoFileUtils.makeValidFileName(key.getType() + UNDERSCORE_SEPARATOR + key.getHost() + UNDERSCORE_SEPARATOR + key.getPath() + UNDERSCORE_SEPARATOR + key.getBranch());
    }

    public static String toIdentifierStringWithOutBranch(RepositoryKey key) {
        return RepoFileUtils.makeValidFileName(key.getType() + UNDERSCORE_SEPARATOR + key.getHost() + UNDERSCORE_SEPARATOR + key.getPath());
    }

    protected Triple<String, String, String> getKeyByPattern(Pattern urlPattern, String repositoryUrl) {

        Triple<String, String, String> triple = null;
        Matcher matcher = urlPattern.matcher(repositoryUrl);
        if (matcher.matches()) {
            String protocol = null;
            try {
                protocol = matcher.group(PROTOCOL_GROUP);
            } catch (IndexOutOfBoundsException e) {
                // pattern has no protocol group, protocol stays null
            }
            // Left is protocol, middle is host and right is path, the order in which getKeyFromUrl
            // reads them.
            triple = new ImmutableTriple<>(protocol, matcher.group(HOST_GROUP), matcher.group(PATH_GROUP));
        }

        return triple;
    }
}
