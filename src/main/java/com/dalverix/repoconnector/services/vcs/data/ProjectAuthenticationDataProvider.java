package com.dalverix.repoconnector.services.vcs.data;

import com.dalverix.repoconnector.model.RepositoryKey;

/**
 * Supplies per-repository project credentials. RepositoryDataProvider extends it with the
 * repository and project lookups.
 */
public interface ProjectAuthenticationDataProvider {

    /**
     * Return AuthenticationConfig for given repository.
     * Throws {@link com.dalverix.repoconnector.services.ConfigurationException} if repositoryKey is wrong.
     */
    AuthenticationConfig getProjectAuthenticationData(RepositoryKey repositoryKey);
}
