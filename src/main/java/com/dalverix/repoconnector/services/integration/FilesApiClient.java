/*
 * Wraps the Files API and the file translation API for one project, so callers pass only
 * file-level arguments. Each public method hands execute a lambda, which runs it inside the shared
 * RetryTemplate and names the retry context after the method. If the call still throws
 * RestApiRuntimeException once the template gives up, wrap turns it into a checked exception whose
 * subtype marks whether the failure is recoverable. getGenerationStatus sends a one-item batch
 * request and picks its own item out of the response by a hashed key.
 */
package com.dalverix.repoconnector.services.integration;

import com.dalverix.api.files.v2.FilesApi;
import com.dalverix.api.files.v2.pto.DeleteFilePTO;
import com.dalverix.api.files.v2.pto.DownloadTranslationPTO;
import com.dalverix.api.files.v2.pto.FileItemPTO;
import com.dalverix.api.files.v2.pto.FileLocaleLastModifiedPTO;
import com.dalverix.api.files.v2.pto.FileLocaleStatusResponse;
import com.dalverix.api.files.v2.pto.GetFileLastModifiedPTO;
import com.dalverix.api.files.v2.pto.GetFilesListPTO;
import com.dalverix.api.files.v2.pto.RenameFilePto;
import com.dalverix.api.files.v2.pto.RetrievalType;
import com.dalverix.api.files.v2.pto.UploadFilePTO;
import com.dalverix.api.files.v2.pto.UploadFileResponse;
import com.dalverix.api.v2.client.exception.RestApiRuntimeException;
import com.dalverix.api.v2.response.ResponseCode;
import com.dalverix.repoconnector.services.exception.RecoverableDalverixRestApiException;
import com.dalverix.repoconnector.services.exception.DalverixRestApiException;
import com.dalverix.repoconnector.services.exception.UnrecoverableDalverixRestApiException;
import com.dalverix.repoconnector.services.integration.fts.FileTranslationApi;
import com.dalverix.repoconnector.services.integration.fts.GenerateTranslationRequest;
import com.dalverix.repoconnector.services.integration.fts.GenerationStatusRequest;
import com.dalverix.repoconnector.services.integration.fts.GenerationStatusRequestItem;
import com.dalverix.repoconnector.services.integration.fts.GenerationStatusResponse;
import com.dalverix.repoconnector.services.integration.fts.GenerationStatusResponseItem;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.retry.RetryContext;
import org.springframework.retry.support.RetryTemplate;

/**
 * Runs Files and file translation API calls for one project and binds projectId to every request.
 * Each call goes through the retry template, and a failure is rethrown as a checked
 * DalverixRestApiException.
 */
public class FilesApiClient
{
    /**
     * All fields are set once in the constructor and never reassigned, so one instance can serve
     * many calls for the same project.
     */
    private final FilesApi filesApi;
    private final FileTranslationApi fileTranslationApi;
    private final String projectId;
    private final RetryTemplate retryTemplate;

    public FilesApiClient(final RetryTemplate retryTemplate,
                          final FilesApi filesApi,
                          final FileTranslationApi fileTranslationApi,
                          final String projectId)
    {
        this.filesApi = filesApi;
        this.fileTranslationApi = fileTranslationApi;
        this.projectId = projectId;
        this.retryTemplate = retryTemplate;
    }

    public void deleteFile(final String dalverixUri) throws DalverixRestApiException
    {
        // execute needs a Supplier, so the value returned by deleteFile is discarded here.
        execute("deleteFile", () -> filesApi.deleteFile(projectId, new DeleteFilePTO(dalverixUri)),
                e -> wrap(e, String.format("Can't delete fileUri=%s", dalverixUri)));
    }

    public FileLocaleLastModifiedPTO getFileLocaleLastModified(final String locale,
                                                               final GetFileLastModifiedPTO lastModifiedPTO) throws DalverixRestApiException
    {
        // Unlike getLastModified, this method queries a single locale and returns one item instead
        // of a list.
        return execute("getFileLocaleLastModified", () -> filesApi.getFileLocaleLastModified(projectId, locale, lastModifiedPTO),
                       e -> wrap(e, String.format("Can't get last modified fileUri=%s, after=%s, locale=%s", lastModifiedPTO.getFileUri(),
                                                  lastModifiedPTO.getLastModifiedAfter(), locale)));
    }

    public List<FileLocaleLastModifiedPTO> getLastModified(final GetFileLastModifiedPTO lastModifiedPTO)
            throws DalverixRestApiException
    {
        // Only the items list of the response is returned; the response wrapper is dropped.
        return execute("getLastModified", () -> filesApi.getFileLastModified(projectId, lastModifiedPTO).getItems(),
                       e -> wrap(e, String.format("Can't get last modified fileUri=%s, after=%s",
                                                  lastModifiedPTO.getFileUri(), lastModifiedPTO.getLastModifiedAfter())));
    }

    public FileLocaleStatusResponse getFileLocaleStatus(final String fileUri, final String locale) throws DalverixRestApiException
    {
        return execute("getFileLocaleStatus", () -> filesApi.getFileLocaleStatus(projectId, locale, fileUri),
                       e -> wrap(e, String.format("Can't get file locale status fileUri=%s, locale=%s", fileUri, locale)));
    }

    /**
     * Retries only cover getting the stream. Read errors that happen later, while the caller
     * consumes it, are outside execute and are neither retried nor wrapped.
     */
    public InputStream getFile(final String locale, final DownloadTranslationPTO downloadTranslationPTO) throws DalverixRestApiException
    {
        return execute("getFile", () -> filesApi.downloadTranslatedFile(projectId, locale, downloadTranslationPTO),
                       e -> wrap(e, String.format("Can't download translation for fileUri=%s, locale=%s", downloadTranslationPTO.getFileUri(), locale)));
    }

    public List<FileItemPTO> getFilesList(final GetFilesListPTO filesListPTO) throws DalverixRestApiException
    {
        // Returns the single page selected by the PTO's limit and offset.
        return execute("getFilesList", () -> filesApi.getFilesList(projectId, filesListPTO).getItems(),
                       e -> wrap(e, String.format("Can't get files list with limit=%d, offset=%d",
                                                  filesListPTO.getLimit(), filesListPTO.getOffset())));
    }

    public void renameFile(final RenameFilePto renameFilePto) throws DalverixRestApiException
    {
        execute("renameFile", () -> filesApi.renameFile(projectId, renameFilePto),
                e -> wrap(e, String.format("Can't rename file. fileUri=%s, newFileUri=%s", renameFilePto.getFileUri(), renameFilePto.getNewFileUri())));
    }

    public UploadFileResponse uploadFile(final UploadFilePTO uploadFilePTO) throws DalverixRestApiException
    {
        return execute("uploadFile", () -> filesApi.uploadFile(projectId, uploadFilePTO),
                       e -> wrap(e, String.format("Can't upload with with fileUri=%s", uploadFilePTO.getFileUri())));
    }

    public GenerationStatusResponseItem getGenerationStatus(final String fileUri, final String locale,
                                                            final RetrievalType retrievalType,
                                                            final boolean includeOriginalContent) throws DalverixRestApiException
    {
        // The key lets this item be found again in the batch response. It is the MD5 hex of
        // fileUri, a bar and locale; for example, fileUri "a.json" with locale "de-DE" hashes the
        // string "a.json|de-DE", so different file and locale pairs get different keys.
        final String itemKey = DigestUtils.md5Hex(fileUri + "|" + locale);

        // Asks for exactly one locale, and this class always passes false for the trailing
        // boolean.
        final GenerationStatusRequestItem item = new GenerationStatusRequestItem(itemKey, fileUri, Collections.singletonList(locale),
                                                                                 retrievalType, includeOriginalContent, false);
        final GenerationStatusRequest request = new GenerationStatusRequest(Collections.singletonList(item));

        // The request is built once, before execute, so every retry attempt sends the same request
        // object.
        final GenerationStatusResponse response = execute("getGenerationStatus", () -> fileTranslationApi.getGenerationStatus(projectId, request),
                                                          e -> wrap(e, String.format("Can't get generation status fileUri=%s, locale=%s", fileUri, locale)));

        // A null response, a null item list, or no item with a matching key all give null rather
        // than an exception, so callers must check for null.
        if (response != null && response.getItems() != null)
        {
            return response.getItems()
                           .stream()
                           .filter(responseItem -> itemKey.equals(responseItem.getItemKey()))
                           .findFirst().orElse(null);
        }
        else
        {
            return null;
        }
    }

    public void generateTranslation(final String fileUri, final String locale,
                                    final RetrievalType retrievalType,
                                    final boolean includeOriginalContent) throws DalverixRestApiException
    {
        // Only one locale is requested, and the value returned by the API is discarded.
        // getGenerationStatus queries the same fileUri and locale.
        final GenerateTranslationRequest request = new GenerateTranslationRequest(fileUri, Collections.singletonList(locale), retrievalType,
                                                                                  includeOriginalContent, false);
        execute("generateTranslation", () -> fileTranslationApi.generateTranslation(projectId, request),
                e -> wrap(e, String.format("Can't generate translation fileUri=%s, locale=%s", fileUri, locale)));
    }

    /**
     * VALIDATION_ERROR means resending the same request cannot succeed, so it becomes
     * Unrecoverable. Any other code, including a null one (which fails the == check), becomes
     * Recoverable.
     */
    private static DalverixRestApiException wrap(final RestApiRuntimeException ex,
                                                  final String exceptionMessage)
    {
        if (ex.getResponseCode() == ResponseCode.VALIDATION_ERROR)
        {
            return new UnrecoverableDalverixRestApiException(exceptionMessage, ex);
        }
        else
        {
            return new RecoverableDalverixRestApiException(exceptionMessage, ex);
        }
    }

    /**
     * Only RestApiRuntimeException is translated. Any other runtime exception from the supplier or
     * the template passes through unchanged.
     */
    private <T> T execute(final String methodName,
                          final Supplier<T> supplier,
                          final Function<RestApiRuntimeException, DalverixRestApiException> exceptionSupplier)
            throws DalverixRestApiException
    {
        try
        {
            return retryTemplate.execute(retryContext -> {
                // The name is set on every attempt so retry listeners can tell which operation is
                // being retried, for example "FilesApiClient.uploadFile".
                retryContext.setAttribute(RetryContext.NAME, "FilesApiClient." + methodName);
                return supplier.get();
            });
        }
        catch (RestApiRuntimeException e)
        {
            // This runs only after the retry template has stopped retrying and rethrown the last
            // failure.
            throw exceptionSupplier.apply(e);
        }
    }
}
