/*
 * Handles a translation event by pulling translated files for a known resource from the Dalverix
 * service and committing them to its version-control repository. The request first has its locale
 * list replaced from the Files API's per-locale last-modified data, and its last-modified date is
 * advanced to the newest value. It is then narrowed to the locales the persisted resource supports
 * and paired with project data. Each locale's content is downloaded, mapped to a repository path,
 * and compared with the working copy after a branch reset; only differing files are written,
 * passed through the pre-commit hook and pushed with one combined message. The persisted
 * last-modified date advances when nothing needed pushing or the push succeeded, and downloads are
 * deleted whether the push succeeds or fails.
 */
package com.dalverix.repoconnector.services.importer;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.dalverix.api.files.v2.pto.FileLocaleLastModifiedPTO;
import com.dalverix.api.files.v2.pto.GetFileLastModifiedPTO;
import com.dalverix.repoconnector.model.EvaluationResult;
import com.dalverix.repoconnector.model.ImportResult;
import com.dalverix.repoconnector.model.ImportStatus;
import com.dalverix.repoconnector.model.RepositoryKey;
import com.dalverix.repoconnector.model.ResourcePersistentData;
import com.dalverix.repoconnector.model.ResourceStatus;
import com.dalverix.repoconnector.model.TranslationImportRequest;
import com.dalverix.repoconnector.model.VcsResourceUpdate;
import com.dalverix.repoconnector.services.DateFormatter;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.hooks.HookExecutor;
import com.dalverix.repoconnector.services.importer.pathevaluator.PathEvaluator;
import com.dalverix.repoconnector.services.integration.ApiClientFactory;
import com.dalverix.repoconnector.services.integration.FilesApiClient;
import com.dalverix.repoconnector.services.integration.uploader.DalverixApiFacade;
import com.dalverix.repoconnector.services.persistence.ResourcePersistenceService;
import com.dalverix.repoconnector.services.utils.FileOperations;
import com.dalverix.repoconnector.services.utils.ResourceUtils;
import com.dalverix.repoconnector.services.vcs.RepositoryConnector;
import com.dalverix.repoconnector.services.vcs.RepositoryFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Service
public class Dalverix2VcsImporterImpl implements Importer<TranslationImportRequest> {
    private static Logger logger = LoggerFactory.getLogger(Dalverix2VcsImporterImpl.class);

    @Autowired
    private ResourcePersistenceService persistenceService;
    @Autowired
    private HookExecutor hookExecutor;
    @Autowired
    private RepositoryFactory repositoryFactory;
    @Autowired
    private DalverixApiFacade dalverixConnector;
    @Autowired
    private PathEvaluator pathEvaluator;
    /**
     * Supplies the timer that measures each importData call.
     */
    @Autowired
    private MetricRegistry metricRegistry;
    @Autowired
    private ApiClientFactory apiClientFactory;
    @Autowired
    private FileOperations fileOperations;

    /**
     * Returns one OK result when a push succeeds, and an empty list when the resource is unknown,
     * nothing was downloaded, nothing changed or the commit failed.
     */
    @Override
    public List<ImportResult> importData(TranslationImportRequest translationRequest) throws ServiceException {
        Assert.notNull(translationRequest, "Translation event must not be null");

        logger.info("Translation event handling starting...");
        // The timer is registered under the simple class name joined with "processingTime", so
        // every instance of this class shares one timer.
        Timer.Context timerContext = metricRegistry.timer(MetricRegistry.name(getClass().getSimpleName(), "processingTime")).time();
        try {
            List<ImportResult> importResults = processTranslationImportRequest(translationRequest);
            logger.info("Translation event handling is finished successfully");
            return importResults;
        } finally {
            // Runs in finally, so failed imports are timed as well.
            timerContext.stop();
        }
    }

    private List<ImportResult> processTranslationImportRequest(TranslationImportRequest translationRequest) throws ServiceException {
        ResourcePersistentData resource = persistenceService.findByDalverixUri(translationRequest.getDalverixUri());
        if (resource != null) {
            // Reads inside out: the request is resynced with the Files API, its locales are
            // copied, filtered against the persisted resource, and wrapped as a VcsResourceUpdate
            // with that resource's project data.
            Pair<VcsResourceUpdate, Collection<String>> vcsResourceUpdates = mapToVcsResourceUpdate(filterSupportsDownloadAndLocale(pairWithLocales(resyncUpdate(translationRequest)), resource), resource);
            // Locales whose download returns null are absent from this map, so the push only sees
            // locales with content.
            Map<String, File> locale2Content = downloadContentOrUpdateLastModified(vcsResourceUpdates.getKey(), vcsResourceUpdates.getValue());
            try{
                return pushContent(vcsResourceUpdates.getKey(), locale2Content);
            } finally {
                // Deletes the downloaded files even when pushContent throws.
                cleanupTemporaryFiles(locale2Content.values());
            }
        }
        // An unknown Dalverix URI yields no results and nothing is downloaded.
        return Collections.emptyList();
    }

    /**
     * Returns locale to downloaded file; an empty map means nothing to push.
     */
    private Map<String, File> downloadContentOrUpdateLastModified(VcsResourceUpdate vcsResourceUpdate, Collection<String> locales) throws ServiceException {
        Map<String, File> result = new HashMap<>();
        try {
            for (String locale : locales) {
                File content = dalverixConnector.download(vcsResourceUpdate, locale);
                if (content != null) {
                    result.put(locale, content);
                }
            }
            // The last-modified time covers every locale, so it advances here only when no locale
            // has content to push; otherwise the push decides.
            if (result.isEmpty()) {
                for (String locale : locales) {
                    updateLastModifiedIfPushNotNeeded(vcsResourceUpdate, locale);
                }
            }
        } catch (Exception e) {
            // Removes files already downloaded before the failure, since the caller never receives
            // this map to clean up.
            cleanupTemporaryFiles(result.values());
            // Precise rethrow lets this propagate as the ServiceException or unchecked exception
            // that was actually thrown, matching the method's throws clause.
            throw e;
        }
        return result;
    }

    /**
     * Project data is looked up by the persisted resource's repository key, not the request's; the
     * locale collection is passed through unchanged.
     */
    private Pair<VcsResourceUpdate,Collection<String>> mapToVcsResourceUpdate(Pair<TranslationImportRequest, Collection<String>> importRequestLocalesPair, ResourcePersistentData resourcePersistentData) {
        return ImmutablePair.of(new VcsResourceUpdate(importRequestLocalesPair.getKey(), repositoryFactory.getProjectData(resourcePersistentData.getRepositoryKey())), importRequestLocalesPair.getValue());
    }

    /**
     * Keeps only the locales supported by the resource; none if the resource does not support download.
     */
    private Pair<TranslationImportRequest, Collection<String>> filterSupportsDownloadAndLocale(Pair<TranslationImportRequest, Collection<String>> importRequestLocalesPair,
                                                                                               ResourcePersistentData resource) {
        Collection<String> supportedLocales = new ArrayList<>();
        if (ResourceUtils.isSupportsDownload(resource)) {
            for (String locale : importRequestLocalesPair.getValue()) {
                if (ResourceUtils.isSupportsLocale(resource, locale)) {
                    supportedLocales.add(locale);
                }
            }
        }
        // The original request is passed on unchanged; locale order is kept. Example: locales [de,
        // fr, ja] with only de and ja supported gives [de, ja].
        return ImmutablePair.of(importRequestLocalesPair.getLeft(), supportedLocales);
    }

    /**
     * Copies the locales into a new list so the later filtering never touches the request's own
     * collection.
     */
    private Pair<TranslationImportRequest, Collection<String>> pairWithLocales(TranslationImportRequest translationImportRequest) {
        Collection<String> locales = new ArrayList<>();
        for (String locale : translationImportRequest.getLocales()) {
            locales.add(locale);
        }
        return ImmutablePair.of(translationImportRequest, locales);
    }

    /**
     * Failures are logged, not thrown, so a persistence error here does not fail the import.
     */
    private void updateLastModifiedIfPushNotNeeded(VcsResourceUpdate update, String locale) {
        try {
            updateLastModifiedInPersistence(update);
            logger.info("Content has not been pushed, but last modified is updated for fileUri=\"{}\", locale={}", update.getDalverixUri(), locale);
        }
        catch (Exception e) {
            logger.error("Error during updating last modified for fileUri=\"{}\", locale={}", update.getDalverixUri(), locale, e);
        }
    }

    /**
     * Returns at most one result, covering every downloaded locale, including those whose files
     * were unchanged.
     */
    private List<ImportResult> pushContent(VcsResourceUpdate update, Map<String, File> localeContent) throws ServiceException {
        List<ImportResult> result = new ArrayList<>();
        Map<EvaluationResult, File> evaluationResultContent = mapToEvaluationResult(update, localeContent);
        // With no content, the repository is never opened and nothing is persisted.
        if (evaluationResultContent.size() > 0) {
            // try-with-resources closes the connector on every outcome; errors from closing are
            // also wrapped below.
            try (RepositoryConnector repository = repositoryFactory.getConnector(update.getRepositoryKey())) {
                logger.debug("Get repository connector by key");

                // Resetting first makes the comparison and the written files start from the branch
                // state, not from leftovers in the local copy.
                repository.resetBranch();
                Map<EvaluationResult, File> changedContent = filterChangedTranslatedFiles(repository, evaluationResultContent);
                if (changedContent.size() > 0) {
                    // Overwrites the working-copy files; the returned list is used only for log
                    // messages.
                    Collection<File> translatedFiles = storeFiles(repository, changedContent);

                    // Paths and commit message come from the changed results alone.
                    Pair<Collection<String>, String> fileRepositoryPathsCommitMessage = mapToFilesRepositoryPathsCommitMessage(changedContent.keySet());
                    Collection<String> filesToCommit = fileRepositoryPathsCommitMessage.getKey();
                    // The hook receives the repository's local path and may return a different
                    // list of files, which is what gets pushed.
                    Collection<String> preprocessedFilesToCommit = hookExecutor.executePreCommitHook(update.getProjectData(), repository.localPath(), filesToCommit);

                    // A false result leaves the last-modified date unchanged and returns no
                    // result; only an error is logged.
                    boolean successfullyCommitted = repository.push(preprocessedFilesToCommit, fileRepositoryPathsCommitMessage.getValue());
                    if (successfullyCommitted) {
                        logger.info("The following translated files have been changed and pushed to the repository:\n{}",
                                StringUtils.collectionToDelimitedString(translatedFiles, ",\n"));
                        result.add(new ImportResult(ImportStatus.OK, update.getResourcePersistentData(), localeContent.keySet(), ResourceStatus.TRANSLATED));
                        updateLastModifiedInPersistence(update);
                    } else {
                        logger.error("Commit of the following translated files failed:\n{}",
                                StringUtils.collectionToDelimitedString(translatedFiles, ",\n"));
                    }
                }else {
                    logger.info("Translated files doen't contain actual changes, so no files were committed");
                    // Nothing differs from the branch, so the date advances as if a push had
                    // happened.
                    updateLastModifiedInPersistence(update);
                }
            }catch (Exception e) {
                // Any failure in the block, including a ServiceException from the steps above, is
                // rewrapped with the update in the message.
                throw new ServiceException(String.format("Error during pushing content for resource update '%s':", update), e);
            }
        }
        return result;
    }
    /**
     * Paths and message lines follow the set's iteration order, which for a HashMap key set is
     * unspecified. Example: messages "a" and "b" build "a\nb\n", trimmed to "a\nb".
     */
    private Pair<Collection<String>, String> mapToFilesRepositoryPathsCommitMessage(Set<EvaluationResult> evaluationResults) {
        Collection<String> filesRepositoryPath = new ArrayList<>();
        StringBuilder commitMessageBuilder = new StringBuilder();

        for (EvaluationResult evaluationResult : evaluationResults) {
            String repositoryPath = evaluationResult.getRepositoryPath();
            String commitMessage = evaluationResult.getCommitMessage();
            filesRepositoryPath.add(repositoryPath);
            commitMessageBuilder.append(commitMessage).append("\n");
        }

        return ImmutablePair.of(filesRepositoryPath, StringUtils.trimTrailingWhitespace(commitMessageBuilder.toString()));
    }

    /**
     * Writes each buffered file over its working-copy counterpart.
     */
    private Collection<File> storeFiles(RepositoryConnector repository, Map<EvaluationResult, File> evaluationResultContent) throws ServiceException {
        Collection<File> result = new ArrayList<>();
        for (Map.Entry<EvaluationResult, File> entry : evaluationResultContent.entrySet()) {
            String repositoryPath = entry.getKey().getRepositoryPath();
            File content = entry.getValue();

            // The connector resolves the repository-relative path to a file in the local working
            // copy.
            File translatedFile = repository.getResource(repositoryPath);
            fileOperations.storeBufferedContent(translatedFile, content);
            result.add(translatedFile);
            logger.info("Translated content is stored to fileUri=\"{}\"", translatedFile.getPath());
        }
        return result;
    }

    /**
     * Keys are evaluation results; if two locales yield equal results, the later entry replaces
     * the earlier one.
     */
    private Map<EvaluationResult, File> mapToEvaluationResult(VcsResourceUpdate update, Map<String, File> localeContent) throws ServiceException {
        Map<EvaluationResult, File> result = new HashMap<>();
        String dalverixUri = update.getDalverixUri();
        ResourcePersistentData resourcePersistentData = update.getResourcePersistentData();
        for (Map.Entry<String, File> entry : localeContent.entrySet()) {
           EvaluationResult evaluationResult = getEvaluationResult(dalverixUri, entry.getKey(), resourcePersistentData);
           result.put(evaluationResult,
                   entry.getValue());
        }
        return result;
    }
    
    /**
     * Keeps only entries whose buffered content differs from the working-copy file. Example: three
     * entries with one identical file keep two and log "1 of 3".
     */
    private Map<EvaluationResult, File> filterChangedTranslatedFiles(RepositoryConnector repository, Map<EvaluationResult, File> evaluationResultContent) throws ServiceException {
        Map<EvaluationResult, File> result = new HashMap<>();
        List<String> acceptedPaths = new ArrayList<>();
        List<String> declinedPaths = new ArrayList<>();

        for (Map.Entry<EvaluationResult, File> entry : evaluationResultContent.entrySet()) {
            EvaluationResult evaluationResult = entry.getKey();
            String repositoryFilePath = evaluationResult.getRepositoryPath();
            File repositoryFile = repository.getResource(repositoryFilePath);
            File bufferedContent = entry.getValue();
            if (fileOperations.contentDiffers(repositoryFile, bufferedContent)) {
                result.put(evaluationResult, bufferedContent);
                acceptedPaths.add(repositoryFilePath);
            }else {
                declinedPaths.add(repositoryFilePath);
            }
        }

        // Identical files are logged as a warning but otherwise dropped.
        if (CollectionUtils.isNotEmpty(declinedPaths)) {
            logger.warn("{} of {} translated files were changed in dalverix but there are no actual changes in content:\n{}",
                    declinedPaths.size(), evaluationResultContent.size(),
                    StringUtils.collectionToDelimitedString(declinedPaths, ",\n"));
        }
        if (CollectionUtils.isNotEmpty(acceptedPaths)) {
            logger.debug("{} of {} translated files with changes that should be committed:\n{}",
                    acceptedPaths.size(), evaluationResultContent.size(),
                    StringUtils.collectionToDelimitedString(acceptedPaths, ",\n"));
        }
        return result;
    }

    /**
     * Returns a new request whose locales come from the Files API response, not from the incoming
     * request, keeping only locales the request's resource data supports.
     */
    private TranslationImportRequest resyncUpdate(TranslationImportRequest importRequest) throws ServiceException {
        try {
            // Starts from the request's stored date; it may be null, in which case the first
            // returned locale's date is taken.
            Date lastModified = importRequest.getResourceData().getLastModified();
            String dalverixUri = importRequest.getDalverixUri();

            RepositoryKey repositoryKey = importRequest.getRepositoryKey();
            FilesApiClient dalverixFAPI = apiClientFactory.getFileApi(repositoryKey);
            // The query carries the Dalverix URI and the stored date formatted by DateFormatter.
            GetFileLastModifiedPTO fileLastModifiedPTO = new GetFileLastModifiedPTO(dalverixUri, DateFormatter.format(lastModified));
            List<FileLocaleLastModifiedPTO> responseLastModified =
                    dalverixFAPI.getLastModified(fileLastModifiedPTO);
            List<String> locales = new ArrayList<>();
            for (FileLocaleLastModifiedPTO localeLastModified : responseLastModified) {
                // Keeps the newest date seen. Example: stored 10:00, locales at 10:05 and 10:03
                // leave 10:05.
                if (lastModified == null || lastModified.before(localeLastModified.getLastModified())) {
                    lastModified = localeLastModified.getLastModified();
                }
                if (ResourceUtils.isSupportsLocale(importRequest.getResourceData(), localeLastModified.getLocaleId())) {
                    locales.add(localeLastModified.getLocaleId());
                }
            }

            // Mutates the request's own resource data, so the advanced date is shared by the new
            // request built next.
            importRequest.getResourceData().setLastModified(lastModified);
            return new TranslationImportRequest(importRequest.getResourceData(), locales, importRequest.isForce());
        } catch (Exception e) {
            throw  new ServiceException(String.format("Error during getting last modified for resource update '%s':", importRequest), e);
        }
    }

    /**
     * Persists the update's last-modified value against its Dalverix URI; exceptions propagate to
     * the caller.
     */
    private void updateLastModifiedInPersistence(VcsResourceUpdate update) {
        persistenceService.updateLastModified(update.getDalverixUri(), update.getLastModified());
        logger.info("Last modified set to {} for fileUri=\"{}\"", update.getLastModified(), update.getDalverixUri());
    }

    private EvaluationResult getEvaluationResult(String dalverixUri, String localeId, ResourcePersistentData resource)
            throws ServiceException {
        logger.info("Translated content is received for fileUri=\"{}\", locale={}", dalverixUri, localeId);
        // The locale is translated through the resource's locales mapping; a locale missing from
        // the mapping passes null to the evaluator.
        EvaluationResult evaluationResult = pathEvaluator.evaluatePathExpression(resource.getRepositoryPath(),
                  resource.getLocalesMapping().get(localeId), resource);
        logger.info("The sourceFilePath=\"{}\" and locale={} is evaluated targetFilePath=\"{}\"",
                resource.getRepositoryPath(), localeId, evaluationResult.getRepositoryPath());
        return evaluationResult;
    }

    /**
     * Delete results are ignored, so a file that cannot be removed is silently left.
     */
    private void cleanupTemporaryFiles(Collection<File> files) {
        files.forEach(File::delete);
    }
}
