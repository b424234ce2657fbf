/*
 * Declares the operation that removes local data for branches that no longer exist remotely.
 */
package com.dalverix.repoconnector.services.branch;

import com.dalverix.repoconnector.model.RepositoryKey;

public interface BranchService {

    void cleanDeletedBranches(RepositoryKey repositoryKey);

}
