/*
 * Lets a project's configured hook command edit the list of files involved in a checkout or a
 * commit. Each run writes the paths to a temp file and passes that file's absolute path to the
 * hook in an environment variable. The hook runs in the repository root, and the possibly
 * rewritten file is read back with each path normalized against that root. After checkout the read
 * list is merged into the original changes; before commit it replaces the file list outright.
 */
package com.dalverix.repoconnector.services.hooks;

import com.dalverix.repoconnector.model.ChangeType;
import com.dalverix.repoconnector.model.ProjectData;
import com.dalverix.repoconnector.model.RepositoryResourceChange;
import com.dalverix.repoconnector.services.ServiceException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HookExecutor {

    private static Logger logger = LoggerFactory.getLogger(HookExecutor.class);

    /**
     * The hook finds the temp file path under this name and may rewrite the file, one path per
     * line, to change the set of files.
     */
    private static final String MODIFIED_FILES_VAR = "MODIFIED_FILES";

    @Autowired
    private SystemOperations systemOperations;

    public List<RepositoryResourceChange> executePostCheckoutHook(
            ProjectData projectData,
            String repositoryLocalRoot,
            List<RepositoryResourceChange> changes
    ) throws ServiceException {

        // A null, empty or whitespace-only hook skips all work and returns the same list instance.
        if (StringUtils.isBlank(projectData.getPostCheckOutHook())) {
            return changes;
        }

        List<String> preHookedModifiedFilesList = prepareModifiedFilesList(changes);

        File modifiedFiles = systemOperations.saveToTempFile(preHookedModifiedFilesList);
        Map<String, String> environment = Collections.singletonMap(MODIFIED_FILES_VAR, modifiedFiles.getAbsolutePath());

        // A non-zero exit or launch failure ends in ServiceException here, so the file is read
        // back only after the hook succeeded.
        systemOperations.executeHook(projectData.getPostCheckOutHook(), environment, new File(repositoryLocalRoot));

        // Normalizing turns spellings such as "./src/../a.txt" into "a.txt" before they are
        // compared with the changes' new paths.
        List<String> normalizedFilePaths = systemOperations.normalizeFilePaths(systemOperations.readListFromFile(modifiedFiles), repositoryLocalRoot);

        return mergeModifiedResourcesWithHookedResult(changes, normalizedFilePaths);
    }

    public Collection<String> executePreCommitHook(
            ProjectData projectData,
            String repositoryLocalRoot,
            Collection<String> filesToCommit
    ) throws ServiceException {

        // As with checkout, no hook means the given collection comes back unchanged.
        if (StringUtils.isBlank(projectData.getPreCommitHook())) {
            return filesToCommit;
        }

        File modifiedFiles = systemOperations.saveToTempFile(filesToCommit);
        Map<String, String> environment = Collections.singletonMap(MODIFIED_FILES_VAR, modifiedFiles.getAbsolutePath());

        systemOperations.executeHook(projectData.getPreCommitHook(), environment, new File(repositoryLocalRoot));

        List<String> normalizedFilePaths = systemOperations.normalizeFilePaths(systemOperations.readListFromFile(modifiedFiles), repositoryLocalRoot);

        return normalizedFilePaths;
    }

    /**
     * Deleted changes are kept first, in their original order, and the hook's list decides the
     * rest in its own order. A listed path equal to an original new path keeps that change. An
     * unknown path becomes a MODIFY with that path as both old and new. Non-delete changes the
     * hook left out are dropped. Example: [DELETE x, ADD a, MODIFY b] with hook output [b, c]
     * gives [DELETE x, MODIFY b, MODIFY c→c]. Originals sharing a new path keep only the later
     * one.
     */
    private List<RepositoryResourceChange> mergeModifiedResourcesWithHookedResult(List<RepositoryResourceChange> changes, List<String> hookedFilesList) {
        List<RepositoryResourceChange> mergedChanges = new ArrayList<>();
        Map<String, RepositoryResourceChange> changesMapped = new HashMap<>();

        for (RepositoryResourceChange change : changes) {
            if (change.getType() != ChangeType.DELETE) {
                changesMapped.put(change.getNewPath(), change);
            } else {
                mergedChanges.add(change);
            }
        }

        for (String filePath : hookedFilesList) {
            if (changesMapped.containsKey(filePath)) {
                mergedChanges.add(changesMapped.get(filePath));
            } else {
                RepositoryResourceChange externalChange = new RepositoryResourceChange(ChangeType.MODIFY, filePath, filePath);
                mergedChanges.add(externalChange);
            }
        }

        return mergedChanges;
    }

    /**
     * Deleted files are left out because the hook can only see files that exist after checkout.
     */
    private List<String> prepareModifiedFilesList(List<RepositoryResourceChange> changes) {
        List<String> filesList = new ArrayList<>(changes.size());

        for (RepositoryResourceChange change : changes) {
            if(change.getType() != ChangeType.DELETE) {
                filesList.add(change.getNewPath());
            }
        }

        return filesList;
    }

}
