/*
 * Contract for working with one repository: comparing revisions, listing branches and changed
 * resources, reading local files, pushing files and checking access. It is AutoCloseable, so
 * callers such as the factory's validation loop can scope a connector with try-with-resources.
 */
package com.dalverix.repoconnector.services.vcs;

import com.dalverix.repoconnector.model.ProjectData;
import com.dalverix.repoconnector.model.RepositoryResourceChange;
import com.dalverix.repoconnector.services.ServiceException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

public interface RepositoryConnector extends AutoCloseable {

    boolean isRevisionBefore(String revision, String anotherRevision) throws ServiceException;

    void resetBranch() throws ServiceException;

    boolean push(Collection<String> files, String message) throws ServiceException;

    String localPath();

    List<Branch> getBranches() throws ServiceException;

    String getTopRevision() throws ServiceException;

    File getResource(String path);

    List<RepositoryResourceChange> getModifiedResources(String fromRevision, String path) throws ServiceException;

    boolean checkAccess();

    boolean isBranchOutdated(String branchId, ProjectData projectData) throws ServiceException, IOException;

    /**
     * Redeclared without a throws clause, so closing needs no checked-exception handling.
     */
    @Override
    void close();
}
