/*
 * Provides the Subversion-specific pieces for repository keys of type SVN: it accepts only SVN
 * keys and URLs, and builds the SVNKit authentication manager that SvnRepositoryConnector hands to
 * its client manager.
 */
package com.dalverix.repoconnector.services.vcs.svn;

import com.dalverix.repoconnector.model.AuthenticationData;
import com.dalverix.repoconnector.model.AuthenticationType;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.RepositoryType;
import com.dalverix.repoconnector.services.vcs.AbstractRepositoryProtocol;

import org.springframework.stereotype.Component;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;

@Component("svnProtocol")
public class SvnRepositoryProtocol extends AbstractRepositoryProtocol {
    @Override
    public RepositoryKey getKeyFromUrl(RepositoryType type, final String repositoryUrl, String branch) {
        // Other repository types get null instead of a key.
        return RepositoryType.SVN.equals(type) ? super.getKeyFromUrl(type, repositoryUrl, branch) :  null;
    }

    @Override
    public boolean isApplicable(RepositoryKey key, AuthenticationData credential) {
        return RepositoryType.SVN.equals(key.getType());
    }

    /**
     * Only user/password credentials produce a manager, with tokens[0] as user name and tokens[1]
     * as password; any other type returns null.
     */
    public ISVNAuthenticationManager getAuthenticationManager(RepositoryKey key, AuthenticationData credential) {
        BasicAuthenticationManager manager = null;
        if (AuthenticationType.USER_PASSWORD.equals(credential.getAuthenticationType())) {
            manager = new BasicAuthenticationManager(new SVNAuthentication[]{
                    new SVNPasswordAuthentication(credential.getTokens()[0], credential.getTokens()[1], false,
                            null, false)});
        }
        return manager;
    }
}
