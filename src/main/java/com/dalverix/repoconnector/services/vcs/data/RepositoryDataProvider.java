package com.dalverix.repoconnector.services.vcs.data;

import com.dalverix.repoconnector.model.AuthenticationData;
import com.dalverix.repoconnector.model.ProjectData;
import com.dalverix.repoconnector.model.RepositoryKey;

import java.util.Collection;

/**
 * Read access to per-repository settings. In ConfigRepositoryDataProviderImpl the keys come only
 * from startup configuration, and getRepositoryKeys returns a copy, so changing that collection
 * does not affect lookups.
 */
public interface RepositoryDataProvider extends ProjectAuthenticationDataProvider {

    /**
     * Returns all repository keys that RepositoryConnector is working with
     */
    Collection<RepositoryKey> getRepositoryKeys();

    /**
     * Return AuthenticationData for given repository.
     * Throws {@link com.dalverix.repoconnector.services.ConfigurationException} if repositoryKey is wrong.
     */
    AuthenticationData getRepositoryData(RepositoryKey repositoryKey);

    /**
     * Return ProjectData for given repository.
     * Throws {@link com.dalverix.repoconnector.services.ConfigurationException} if repositoryKey is wrong.
     */
    ProjectData getProjectData(RepositoryKey repositoryKey);
}
