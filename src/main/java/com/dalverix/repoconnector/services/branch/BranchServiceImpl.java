/*
 * Removes locally stored data for branches whose names no longer appear among the remote
 * repository's branches. cleanDeletedBranches opens a connector and lists the remote branches. It
 * then builds one RepositoryKey per branch name found in the stored repository records. For each
 * stored branch missing remotely, it first deletes the branch's files through the files API along
 * with their resource records. Only if no resource records remain does it delete the SVN working
 * folder, the revision record and the repository record. A failed run is logged rather than
 * thrown, and MDC carries the repository key on that run's log lines.
 */
package com.dalverix.repoconnector.services.branch;

import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.RepositoryType;
import com.dalverix.repoconnector.model.ResourcePersistentData;
import com.dalverix.repoconnector.services.CredentialsInvalidException;
import com.dalverix.repoconnector.services.exception.DalverixRestApiException;
import com.dalverix.repoconnector.services.integration.ApiClientFactory;
import com.dalverix.repoconnector.services.integration.FilesApiClient;
import com.dalverix.repoconnector.services.persistence.RepositoryPersistenceService;
import com.dalverix.repoconnector.services.persistence.ResourcePersistenceService;
import com.dalverix.repoconnector.services.persistence.RevisionPersistenceService;
import com.dalverix.repoconnector.services.persistence.dto.RepositoryDTO;
import com.dalverix.repoconnector.services.vcs.Branch;
import com.dalverix.repoconnector.services.vcs.RepositoryConnector;
import com.dalverix.repoconnector.services.vcs.RepositoryFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BranchServiceImpl implements BranchService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BranchServiceImpl.class);

    /**
     * Error key that marks a file as already absent; a delete failing with it still lets the local
     * resource record be removed.
     */
    private static final String FILE_NOT_FOUND_KEY = "file.not.found";

    @Autowired
    private RepositoryPersistenceService repositoryPersistenceService;

    @Autowired
    private ResourcePersistenceService resourcePersistenceService;

    @Autowired
    private RevisionPersistenceService revisionPersistenceService;

    @Autowired
    private RepositoryFactory repositoryFactory;

    /**
     * Supplies a files API client per repository key, used to delete each branch's uploaded files.
     */
    @Autowired
    private ApiClientFactory fileApiFactory;

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanDeletedBranches(RepositoryKey repositoryKey) {
        // try-with-resources closes the connector, and the catch below logs any Exception
        // (including one from close), so callers never receive a failure.
        try (RepositoryConnector connector = repositoryFactory.getConnector(repositoryKey)) {
            // Cleared in the finally block so the key does not stay attached to later log lines on
            // the same thread.
            MDC.put("repositoryKey", repositoryKey.toString());

            // Fetched once and reused when checking every stored branch key.
            List<Branch> remoteBranches = connector.getBranches();

            Collection<RepositoryKey> repositoryKeys = getRepositoryKeyForEveryBranch(repositoryKey);

            processEveryRepositoryKey(remoteBranches, repositoryKeys);
        } catch (Exception e) {
            LOGGER.error("Exception while clean branches for repository key = '{}':", repositoryKey, e);
        } finally {
            MDC.clear();
        }
    }

    private void processEveryRepositoryKey(List<Branch> remoteBranches, Collection<RepositoryKey> repositoryKeys)
            throws Exception {
        // Example: stored branches {main, feature-x} and remote {main} clean only feature-x. An
        // exception escaping one key ends the loop, so later keys are skipped until the next call.
        for (RepositoryKey key : repositoryKeys) {
            String branch = key.getBranch();

            if (!existsRemoteBranch(branch, remoteBranches)) {
                LOGGER.info("Cleaning branch '{}'", branch);

                // Resources must go first: the step below deletes repository data only once the
                // resource count for the key is zero.
                cleanResources(key);

                removeFolderAndCleanRepositoryRelatedData(key);

                LOGGER.info("Cleaning branch '{}' data has been completed", branch);
            }
        }
    }

    /**
     * Duplicate branch names among the found records collapse to one key, because names pass
     * through a HashSet before cloning.
     */
    private Collection<RepositoryKey> getRepositoryKeyForEveryBranch(RepositoryKey repositoryKey) {
        List<RepositoryDTO> repositoryDTOs = repositoryPersistenceService.findAll(repositoryKey);

        Collection<String> downloadedBranches = mapToBranchNameLocal(repositoryDTOs);

        return mergeWithBranches(repositoryKey, downloadedBranches);
    }

    /**
     * Credential or API errors are logged and stop the loop, leaving the remaining resources. The
     * later count is then nonzero, so the repository data for this key is kept.
     */
    private void cleanResources(RepositoryKey repositoryKey) {
        try {
            FilesApiClient filesApiClient = fileApiFactory.getFileApi(repositoryKey);
            List<ResourcePersistentData> resources = resourcePersistenceService.findAll(repositoryKey);

            for (ResourcePersistentData resource : resources) {
                removeResource(repositoryKey, filesApiClient, resource);
            }
        } catch (CredentialsInvalidException e) {
            LOGGER.error("Invalid credentials", e);
        } catch (DalverixRestApiException e) {
            LOGGER.error("Error while trying to delete files from Dalverix[branchName='{}'], " +
                         "statusCode={}, requestId={}", repositoryKey.getBranch(), e.getStatusCode(), e.getRequestId(), e);
        }
    }

    /**
     * The local record is removed only after the remote delete succeeds, or when the remote
     * reports the file as not found. Any other API error is rethrown, ending cleanup of this key's
     * resources.
     */
    private void removeResource(RepositoryKey repositoryKey, FilesApiClient filesApiClient, ResourcePersistentData resource)
            throws DalverixRestApiException {
        String dalverixUri = resource.getDalverixUri();
        try {
            filesApiClient.deleteFile(dalverixUri);
            LOGGER.info("Deleted file '{}' from dalverix", dalverixUri);
            resourcePersistenceService.remove(repositoryKey, resource.getRepositoryPath());
            LOGGER.info("Deleted resource[repositoryKey ='{}', repositoryPath='{}']",
                    repositoryKey, resource.getRepositoryPath());
        } catch (DalverixRestApiException e) {
            LOGGER.warn("Got Dalverix api exception during file deletion:", e);
            if (containsFileNotFoundError(e)) {
                resourcePersistenceService.remove(repositoryKey, resource.getRepositoryPath());
            } else {
                throw e;
            }
        }
    }

    /**
     * True if any error in the list carries the not-found key; an empty list gives false.
     */
    private boolean containsFileNotFoundError(DalverixRestApiException e) {
        for (com.dalverix.api.v2.response.Error error : e.getErrors()) {
            if (FILE_NOT_FOUND_KEY.equals(error.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-SVN types skip folder removal. The revision record is removed before the repository
     * record, and both are skipped while any resource still exists.
     */
    private void removeFolderAndCleanRepositoryRelatedData(RepositoryKey repositoryKey) throws Exception {
        int amountOfResources = resourcePersistenceService.count(repositoryKey);

        if (amountOfResources == 0) {
            if (repositoryKey.getType() == RepositoryType.SVN) {
                removeFolder(getRepositoryPath(repositoryKey));
            }

            revisionPersistenceService.remove(repositoryKey);
            LOGGER.info("Deleted revision for repositoryKey ='{}'", repositoryKey);
            repositoryPersistenceService.remove(repositoryKey);
            LOGGER.info("Deleted repository for repositoryKey ='{}'", repositoryKey);
        } else {
            LOGGER.warn("Not all resources connected to repositoryKey = {} is removed", repositoryKey);
        }
    }

    // SVN specific method, branch related data
    private String getRepositoryPath(RepositoryKey repositoryKey) throws Exception {
        // Opens a second connector for the branch key only to read its local path; it is closed on
        // return.
        try (RepositoryConnector repositoryConnector = repositoryFactory.getConnector(repositoryKey)) {
            return repositoryConnector.localPath();
        }
    }

    /**
     * A missing directory is a no-op. An IOException is rethrown unchecked, which aborts the key
     * loop before this key's revision and repository records are removed.
     */
    private void removeFolder(String path) {
        try {
            File directory = new File(path);

            if (directory.exists()) {
                FileUtils.deleteDirectory(directory);
                LOGGER.info("Deleted folder '{}'", directory);
            }
        } catch (IOException e) {
            LOGGER.error("Error during deleting directory {}", path);
            throw new RuntimeException(e);
        }
    }

    /**
     * The remote name set is rebuilt on every call, once per stored key.
     */
    private boolean existsRemoteBranch(String branch, List<Branch> remoteBranches) {
        return mapToBranchNameRemote(remoteBranches).contains(branch);
    }

    private Collection<String> mapToBranchNameRemote(List<Branch> branches) {
        // Initial capacity of the list size with load factor 1 means the set holds all names
        // without rehashing.
        Collection<String> result = new HashSet<>(branches.size(), 1);

        for (Branch branch : branches) {
            result.add(branch.getName());
        }

        return result;
    }

    private Collection<String> mapToBranchNameLocal(List<RepositoryDTO> repositoryDTOs) {
        Collection<String> result = new HashSet<>(repositoryDTOs.size(), 1);

        for (RepositoryDTO repositoryDTO : repositoryDTOs) {
            result.add(repositoryDTO.getBranch());
        }

        return result;
    }

    /**
     * Each name becomes a copy of the original key with only its branch replaced through
     * cloneForBranch.
     */
    private Collection<RepositoryKey> mergeWithBranches(RepositoryKey repositoryKey, Collection<String> branches) {
        Collection<RepositoryKey> result = new ArrayList<>(branches.size());

        for (String branch : branches) {
            result.add(repositoryKey.cloneForBranch(branch));
        }

        return result;
    }

}
