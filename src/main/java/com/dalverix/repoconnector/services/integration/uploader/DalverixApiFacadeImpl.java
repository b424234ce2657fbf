/*
 * Connects repository changes to the Dalverix files API. upload resolves the Dalverix file URI
 * from the stored resource record, or derives it from the repository prefix and path, then
 * deletes, renames or uploads and updates persistence to match. download reads a locale's string
 * counts and buffers the translated file when a forced or on-change retrieval, or fully completed
 * approved strings, allow it and the build gate does not skip. getUpdatedLocales keeps only the
 * recently changed locales that the resource supports, and the two check methods probe credentials
 * and availability. Every public method gets its client from the factory, using the repository key
 * or the auth data.
 */
package com.dalverix.repoconnector.services.integration.uploader;

import com.dalverix.api.files.v2.pto.DownloadTranslationPTO;
import com.dalverix.api.files.v2.pto.FileLocaleLastModifiedPTO;
import com.dalverix.api.files.v2.pto.FileLocaleStatusResponse;
import com.dalverix.api.files.v2.pto.FileType;
import com.dalverix.api.files.v2.pto.GetFileLastModifiedPTO;
import com.dalverix.api.files.v2.pto.GetFilesListPTO;
import com.dalverix.api.files.v2.pto.RenameFilePto;
import com.dalverix.api.files.v2.pto.UploadFilePTO;
import com.dalverix.api.files.v2.pto.UploadFileResponse;
import com.dalverix.repoconnector.model.ChangeType;
import com.dalverix.repoconnector.model.ImportResult;
import com.dalverix.repoconnector.model.ImportStatus;
import com.dalverix.repoconnector.model.ResourcePersistentData;
import com.dalverix.repoconnector.model.ResourceStatus;
import com.dalverix.repoconnector.model.RetrievalTriggerType;
import com.dalverix.repoconnector.model.DalverixResourceUpdate;
import com.dalverix.repoconnector.model.VcsResourceUpdate;
import com.dalverix.repoconnector.services.ConfigurationException;
import com.dalverix.repoconnector.services.CredentialsInvalidException;
import com.dalverix.repoconnector.services.DateFormatter;
import com.dalverix.repoconnector.services.ServiceException;
import com.dalverix.repoconnector.services.exception.DalverixRestApiException;
import com.dalverix.repoconnector.services.integration.ApiClientFactory;
import com.dalverix.repoconnector.services.integration.FilesApiClient;
import com.dalverix.repoconnector.services.persistence.ResourcePersistenceService;
import com.dalverix.repoconnector.services.utils.FileOperations;
import com.dalverix.repoconnector.services.utils.RepoFileUtils;
import com.dalverix.repoconnector.services.utils.ResourceUtils;
import com.dalverix.repoconnector.services.vcs.data.AuthenticationConfig;
import com.typesafe.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class DalverixApiFacadeImpl implements DalverixApiFacade {
    /**
     * Directive key that getDirectives sets to "false" when the update does not ask for a
     * namespace.
     */
    static final String DALVERIX_FILE_URI_AS_NAMESPACE_DIRECTIVE = "dalverix.file_uri_as_namespace";
    /**
     * Directive key whose value is the namespace built from the repository alias and path.
     */
    static final String DALVERIX_NAMESPACE_DIRECTIVE = "dalverix.namespace";
    private static final Logger logger = LoggerFactory.getLogger(DalverixApiFacadeImpl.class);

    /**
     * Base callback URL that getCallbackUrl resolves "dalverix" against when a resource has no
     * callback URL of its own.
     */
    @Value("${http.callbackUrl}")
    private String callBackUrl;

    @Autowired
    private ApiClientFactory apiClientFactory;
    @Autowired
    private ResourcePersistenceService persistenceService;
    @Autowired
    private Config config;
    @Autowired
    private FileOperations fileOperations;
    /**
     * Asked by download whether the translated file can be fetched now or the download should be
     * skipped.
     */
    @Autowired
    private FtsBuildGateService ftsBuildGateService;

    /**
     * The change type picks the branch. Delete wins over rename, and a rename with no stored
     * record for the old path is sent as a full upload.
     */
    @Override
    public ImportResult upload(DalverixResourceUpdate resourceUpdate, File resource) throws ServiceException,
            DalverixRestApiException {
        // Spring's Assert throws IllegalArgumentException, so a null update fails before any
        // client is created.
        Assert.notNull(resourceUpdate, "Update data must be provided");
        FilesApiClient dalverixFAPI = apiClientFactory.getFileApi(resourceUpdate.getRepositoryKey());
        // Resolved once, before branching. For DELETE and RENAME it is looked up by the previous
        // repository path.
        String currentDalverixFileUri = getCurrentDalverixFileUriForUpload(resourceUpdate);
        ImportResult result;
        // deleting resources has priority over renaming
        if (ChangeType.DELETE.equals(resourceUpdate.getChangeType())) {
            // Arguments are (previous, new); deleteFile reads only the previous URI, so the new
            // one stays null.
            resourceUpdate.setDalverixUri(currentDalverixFileUri, null);
            result = deleteFile(dalverixFAPI, resourceUpdate);
            // renaming is only for existing repo resource, if it's a new one but only renamed we will still upload
            // the resource
        } else if (ChangeType.RENAME.equals(resourceUpdate.getChangeType()) && (null != persistenceService
                .findByRepositoryPath(resourceUpdate.getRepositoryKey(), resourceUpdate.getPreviousRepositoryPath()))) {
            String newDalverixFileUri = getDalverixFileUriToRename(resourceUpdate, currentDalverixFileUri);
            resourceUpdate.setDalverixUri(currentDalverixFileUri, newDalverixFileUri);
            result = renameFile(dalverixFAPI, resourceUpdate);
        } else {
            // Only this branch reads the file, so delete and rename callers may pass null for it.
            Assert.notNull(resource, "Resource must be provided for upload");
            // The URI resolved above becomes the new URI, with no previous URI, which is the value
            // uploadFile sends and saves.
            resourceUpdate.setDalverixUri(null, currentDalverixFileUri);
            result = uploadFile(dalverixFAPI, resourceUpdate, resource);
        }
        return result;
    }

    /**
     * Derives the target URI from the repository prefix and the new repository path, ignoring any
     * stored URI.
     */
    private String getDalverixFileUriToRename(DalverixResourceUpdate resourceUpdate, String currentDalverixFileUri) {
        String newDalverixUrl = RepoFileUtils.shortenerDalverixUri(resourceUpdate.getRepositoryPrefix(),
                resourceUpdate.getRepositoryPath());
        // A renamed PDF keeps the extension of its current Dalverix URI, since the derived URI
        // comes from the repository path alone.
        if (resourceUpdate.getResourceType() == FileType.PDF) {
            return newDalverixUrl + '.' + FilenameUtils.getExtension(currentDalverixFileUri);
        }
        return newDalverixUrl;
    }

    /**
     * A stored non-empty URI is reused, so a file keeps the URI it was first uploaded under even
     * if the derivation rule would now give a different one.
     */
    private String getCurrentDalverixFileUriForUpload(DalverixResourceUpdate resourceUpdate) {
        // Delete and rename are keyed by the old repository path, because the stored record and
        // the existing Dalverix URI belong to it.
        String repositoryPath = (ChangeType.DELETE.equals(resourceUpdate.getChangeType()) || ChangeType.RENAME
                .equals(resourceUpdate.getChangeType())) ? resourceUpdate.getPreviousRepositoryPath()
                : resourceUpdate.getRepositoryPath();
        ResourcePersistentData resourcePersistentData = persistenceService
                .findByRepositoryPath(resourceUpdate.getRepositoryKey(), repositoryPath);

        // An empty stored URI is handled like a missing record and falls back to the derived URI.
        if (resourcePersistentData == null || (StringUtils.isEmpty(resourcePersistentData.getDalverixUri()))) {
            return RepoFileUtils.shortenerDalverixUri(resourceUpdate.getRepositoryPrefix(), repositoryPath);
        } else {
            String dalverixFileUri = resourcePersistentData.getDalverixUri();
            // For a PDF modify, a stored URI not ending in pdf loses its last extension; for
            // example, stored "guide.pdf.docx" gives "guide.pdf".
            if (resourceUpdate.getResourceType() == FileType.PDF && ChangeType.MODIFY
                    .equals(resourceUpdate.getChangeType()) && !"pdf".equalsIgnoreCase(FilenameUtils.getExtension
                    (dalverixFileUri))) {
                return FilenameUtils.removeExtension(dalverixFileUri);
            }

            return dalverixFileUri;
        }
    }

    /**
     * Returns null when neither a forced or on-change retrieval nor completed strings allow the
     * download, and also when the build gate says skip.
     */
    @Override
    public File download(VcsResourceUpdate resourceUpdate, String locale) throws ServiceException {
        Assert.notNull(resourceUpdate, "Translation download data must be provided");

        try {
            FilesApiClient dalverixFAPI = apiClientFactory.getFileApi(resourceUpdate.getRepositoryKey());
            FileLocaleStatusResponse fileStatusData = dalverixFAPI.getFileLocaleStatus(
                    resourceUpdate.getDalverixUri(), locale);
            // Computed only for the log line. For example, total 10, authorized 2, completed 5 and
            // excluded 1 gives 2.
            int unauthorized = fileStatusData.getTotalStringCount() - fileStatusData.getAuthorizedStringCount() -
                    fileStatusData.getCompletedStringCount() - fileStatusData.getExcludedStringCount();
            logger.info("File status total={}, authorized={}, unauthorized={}, completed={}, excluded={}, " +
                    "countUnauthorizedStrings={} for fileUri=\"{}\" and locale={}",
                    fileStatusData.getTotalStringCount(), fileStatusData.getAuthorizedStringCount(), unauthorized,
                    fileStatusData.getCompletedStringCount(), fileStatusData.getExcludedStringCount(),
                    config.getBoolean("countUnauthorizedStrings"),
                    resourceUpdate.getDalverixUri(), locale);
            File contentBuffer = null;
            // A forced or on-change retrieval downloads regardless of the string counts; otherwise
            // the counts must pass isApprovedStringsCompleted.
            if (isDownloadIncomplete(resourceUpdate) || isApprovedStringsCompleted(fileStatusData)) {
                String fileUri = getDalverixFileUriForDownload(resourceUpdate);
                // Original strings are requested when the update asks to include them; the same
                // value goes to the build gate and to the download request.
                boolean includeOriginalStrings = resourceUpdate.isIncludeOriginalStrings();
                if (ftsBuildGateService.ensureBuildIsReady(dalverixFAPI, resourceUpdate, fileStatusData, fileUri,
                        locale, includeOriginalStrings).shouldSkip()) {
                    return null;
                }
                DownloadTranslationPTO parameters = DownloadTranslationPTO.builder()
                        .fileUri(fileUri)
                        .retrievalType(resourceUpdate.getRetrievalType())
                        .includeOriginalStrings(includeOriginalStrings)
                        .build();
                // The response stream is copied into a file buffer, which is the method's result.
                InputStream response = dalverixFAPI.getFile(locale, parameters);
                contentBuffer = fileOperations.createFileBuffer(response);
            }
            return contentBuffer;
        } catch (DalverixRestApiException e) {
            throw new ServiceException(String.format("Dalverix download error fileUri='%s', locale='%s'",
                    resourceUpdate.getDalverixUri(), locale), e);
        }
    }

    /**
     * Translations of a PDF are fetched from a ".docx" URI built on the PDF URI, so "manual.pdf"
     * becomes "manual.pdf.docx". The extension check ignores case, so "MANUAL.PDF" matches too.
     */
    private String getDalverixFileUriForDownload(VcsResourceUpdate resourceUpdate) {
        if ("pdf".equalsIgnoreCase(FilenameUtils.getExtension(resourceUpdate.getDalverixUri()))) {
            return resourceUpdate.getDalverixUri() + ".docx";
        } else {
            return resourceUpdate.getDalverixUri();
        }
    }

    /**
     * True when the update is forced or its trigger is ONCHANGE; either skips the completion check
     * in download.
     */
    private boolean isDownloadIncomplete(VcsResourceUpdate resourceUpdate) {
        return resourceUpdate.isForce() || RetrievalTriggerType.ONCHANGE.equals(resourceUpdate.getRetrievalTriggerType());
    }

    /**
     * With countUnauthorizedStrings on, every non-excluded string must be completed: total 10,
     * excluded 2 and completed 8 passes. With it off, any completed strings pass as long as none
     * are awaiting authorization: completed 3 and authorized 0 passes whatever the total.
     */
    boolean isApprovedStringsCompleted(FileLocaleStatusResponse fileStatusData) {
        if (config.getBoolean("countUnauthorizedStrings")) {
            return fileStatusData.getCompletedStringCount() > 0 && (fileStatusData.getTotalStringCount()
                    - fileStatusData.getExcludedStringCount()) == fileStatusData.getCompletedStringCount();
        } else {
            return fileStatusData.getCompletedStringCount() > 0 && fileStatusData.getAuthorizedStringCount() == 0;
        }
    }

    @Override
    public List<String> getUpdatedLocales(ResourcePersistentData resource) throws ServiceException {
        Assert.notNull(resource, "Resource for lastModified must be provided");
        try {
            List<String> locales = new ArrayList<>();
            FilesApiClient dalverixFAPI = apiClientFactory.getFileApi(resource.getRepositoryKey());
            // The stored last-modified time, formatted by DateFormatter, is the lower bound sent
            // to the API.
            GetFileLastModifiedPTO lastModifiedPTO = new GetFileLastModifiedPTO(resource.getDalverixUri(),
                    DateFormatter.format(resource.getLastModified()));

            List<FileLocaleLastModifiedPTO> lastModified = dalverixFAPI.getLastModified(lastModifiedPTO);
            for (FileLocaleLastModifiedPTO fileLocale : lastModified) {
                // Locales the resource does not support are dropped; the rest keep the order the
                // API returned them in.
                if (ResourceUtils.isSupportsLocale(resource, fileLocale.getLocaleId())) {
                    locales.add(fileLocale.getLocaleId());
                }
            }

            return locales;
        } catch (DalverixRestApiException e) {
            // The status code and request id are logged before wrapping, because the
            // ServiceException message carries neither.
            logger.error("Dalverix last modified error fileUri='{}', statusCode={}, requestId={}",
                    resource.getDalverixUri(),
                    e.getStatusCode(),
                    e.getRequestId(),
                    e);
            throw new ServiceException("Dalverix download error", e);
        }
    }

    @Override
    public void checkProjectAccess(AuthenticationConfig authData)
            throws CredentialsInvalidException, DalverixRestApiException {
        FilesApiClient fileApi = apiClientFactory.getFileApi(authData);
        // Lists at most one file and discards the result; the call only needs to succeed, and a
        // failure surfaces as the declared exceptions.
        fileApi.getFilesList(GetFilesListPTO.builder().limit(1).offset(0).build());
    }

    @Override
    public void checkDalverixIsUp(AuthenticationConfig authData) throws CredentialsInvalidException {
        // Fetches the locales with a null argument and discards them; reaching the locales API is
        // taken as the service being up.
        apiClientFactory.getLocalesApi(authData).getLocalesAsDictionary(null);
    }

    private ImportResult deleteFile(FilesApiClient dalverixFAPI, DalverixResourceUpdate resourceUpdate)
            throws DalverixRestApiException {
        logger.info("Resource {} is deleting from dalverix...", resourceUpdate.getPreviousDalverixUri());
        // The Dalverix file is deleted before the stored record, so if the API call throws the
        // record is kept.
        dalverixFAPI.deleteFile(resourceUpdate.getPreviousDalverixUri());
        // The record is removed by the previous repository path, the same key upload used to
        // resolve the URI being deleted.
        persistenceService.remove(resourceUpdate.getRepositoryKey(), resourceUpdate.getPreviousRepositoryPath());
        logger.info("Resource {} is deleted successfully", resourceUpdate.getPreviousDalverixUri());
        // Reported as DELETED, while rename and upload report IN_PROGRESS.
        return new ImportResult(ImportStatus.OK, resourceUpdate, null, ResourceStatus.DELETED);
    }

    private ImportResult renameFile(FilesApiClient dalverixFAPI, DalverixResourceUpdate resourceUpdate)
            throws DalverixRestApiException {
        // Here the previous URI is the stored one and the current URI is the one derived by
        // getDalverixFileUriToRename.
        logger.info("Resource {} is renaming to {} in dalverix...", resourceUpdate.getPreviousDalverixUri(),
                resourceUpdate.getDalverixUri());
        RenameFilePto renameFilePto = RenameFilePto.builder()
                .fileUri(resourceUpdate.getPreviousDalverixUri())
                .newFileUri(resourceUpdate.getDalverixUri())
                .build();
        // The stored record is moved only after Dalverix accepts the rename: the old path's entry
        // is removed and the update is saved under its new path.
        dalverixFAPI.renameFile(renameFilePto);
        persistenceService.remove(resourceUpdate.getRepositoryKey(), resourceUpdate.getPreviousRepositoryPath());
        persistenceService.save(resourceUpdate);
        logger.info("Resource {} is renamed to {} successfully", resourceUpdate.getPreviousDalverixUri(),
                resourceUpdate.getDalverixUri());
        // IN_PROGRESS, because the renamed file still has translations to be retrieved.
        return new ImportResult(ImportStatus.OK, resourceUpdate, null, ResourceStatus.IN_PROGRESS);
    }

    private ImportResult uploadFile(FilesApiClient dalverixFAPI, DalverixResourceUpdate resourceUpdate, File resource)
            throws DalverixRestApiException {
        // Resolved before the log line so the logged callback is the one actually sent.
        String callbackUrl = getCallbackUrl(resourceUpdate);
        logger.info("Resource {}, type {}, authorized {}, callback {} is uploading to dalverix...",
                resourceUpdate.getDalverixUri(),
                resourceUpdate.getResourceType(),
                resourceUpdate.getAuthorizeContent(),
                callbackUrl);
        UploadFilePTO.UploadFilePTOBuilder uploadFilePTOBuilder = UploadFilePTO.builder()
                .fileType(resourceUpdate.getResourceType())
                .fileUri(resourceUpdate.getDalverixUri())
                .directives(getDirectives(resourceUpdate))
                .callbackUrl(callbackUrl);

        // When authorizing, the locales sent for authorization are the keys of the update's
        // locales mapping; otherwise authorization is turned off explicitly.
        if (resourceUpdate.getAuthorizeContent()) {
            uploadFilePTOBuilder.localeIdsToAuthorize(new ArrayList<>(resourceUpdate.getLocalesMapping().keySet()));
        } else {
            uploadFilePTOBuilder.authorize(false);
        }
        // The file is opened only after the request fields are set, and a missing file fails here,
        // before any API call.
        uploadFilePTOBuilder.file(fileToInputStream(resource));

        UploadFileResponse uploadFileResponse = dalverixFAPI.uploadFile(uploadFilePTOBuilder.build());
        // keep the file URI returned by Dalverix when it is provided
        if (StringUtils.isNotEmpty(uploadFileResponse.getFileUri())) {
            // The requested URI moves to the previous slot and the server's URI becomes current,
            // so the saved record holds the server's value.
            resourceUpdate.setDalverixUri(resourceUpdate.getDalverixUri(), uploadFileResponse.getFileUri());
        }
        persistenceService.save(resourceUpdate);
        logger.info("Resource {} is uploaded successfully", resourceUpdate.getDalverixUri());
        return new ImportResult(ImportStatus.OK, resourceUpdate, null, ResourceStatus.IN_PROGRESS);
    }

    /**
     * Turns FileNotFoundException into an unchecked IllegalArgumentException that names the
     * absolute path.
     */
    private InputStream fileToInputStream(File file) {
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(String.format("File %s can't be found", file.getAbsolutePath()));
        }
        return inputStream;
    }

    /**
     * A per-resource callback URL wins. The configured base is used only when that one is blank,
     * the base is set and the resource supports download.
     */
    private String getCallbackUrl(DalverixResourceUpdate resourceUpdate) {
        try {
            String callbackUrl = resourceUpdate.getResourceCallBackUrl();
            if (StringUtils.isBlank(callbackUrl) && StringUtils.isNotBlank(callBackUrl) && ResourceUtils
                    .isSupportsDownload(resourceUpdate)) {
                callbackUrl = new URL(new URL(callBackUrl), "dalverix").toString();
            }
            if (StringUtils.isBlank(callbackUrl)) {
                // Blank values become null, so no empty callback string reaches the upload
                // request.
                callbackUrl = null;
            }
            return callbackUrl;
        } catch (MalformedURLException e) {
            logger.error("Malformed Callback URL: '{}'", callBackUrl, e);
            // Only the configured base is parsed here, so only it can raise this configuration
            // error.
            throw new ConfigurationException("Malformed Callback URL - " + callBackUrl, e);
        }
    }

    /**
     * Builds a new map so the update's own directives are not changed. The namespace directive is
     * added last and overrides any directive of the same key from the update.
     */
    private Map<String, String> getDirectives(DalverixResourceUpdate resourceUpdate) {
        Map<String, String> directives = new HashMap<>();
        if (null != resourceUpdate.getDirectives()) {
            directives.putAll(resourceUpdate.getDirectives());
        }
        if (resourceUpdate.getNamespace()) {
            directives.put(DALVERIX_NAMESPACE_DIRECTIVE,
                    RepoFileUtils.shortenerDalverixUri(resourceUpdate.getRepositoryAlias(),
                            resourceUpdate.getRepositoryPath()));
        } else {
            // With namespace off, the file URI is explicitly not used as the namespace.
            directives.put(DALVERIX_FILE_URI_AS_NAMESPACE_DIRECTIVE, Boolean.FALSE.toString());
        }
        return directives;
    }

}
