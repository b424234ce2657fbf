package com.dalverix.repoconnector.model;

/**
 * Identifies a resource by repository, project, Dalverix URI and repository path.
 */
public interface ResourceData {

    RepositoryKey getRepositoryKey();

    String getProjectId();

    String getDalverixUri();

    String getRepositoryPath();
}
