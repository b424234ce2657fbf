/*
 * Entry point for obtaining connectors and keys for configured repositories, reading their project
 * data, validating their access and scheduling their polling and branch-cleaning tasks.
 */
package com.dalverix.repoconnector.services.vcs;

import com.dalverix.repoconnector.model.ProjectData;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.RepositoryType;

public interface RepositoryFactory {

    RepositoryConnector getConnector(RepositoryKey repositoryKey);

    RepositoryKey getKeyFromUrl(RepositoryType type, String repositoryUrl, String branch);

    ProjectData getProjectData(RepositoryKey repositoryKey);

    void validateAllRepositories();

    void scheduleAllRepositories();

    void scheduleCleaningBranches();
}
