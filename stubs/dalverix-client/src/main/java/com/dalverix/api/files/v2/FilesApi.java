// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.files.v2;

import com.dalverix.api.files.v2.pto.DeleteFilePTO;
import com.dalverix.api.files.v2.pto.DownloadTranslationPTO;
import com.dalverix.api.files.v2.pto.FileItemPTO;
import com.dalverix.api.files.v2.pto.FileLocaleLastModifiedPTO;
import com.dalverix.api.files.v2.pto.FileLocaleStatusResponse;
import com.dalverix.api.files.v2.pto.GetFileLastModifiedPTO;
import com.dalverix.api.files.v2.pto.GetFilesListPTO;
import com.dalverix.api.files.v2.pto.RenameFilePto;
import com.dalverix.api.files.v2.pto.UploadFilePTO;
import com.dalverix.api.files.v2.pto.UploadFileResponse;
import com.dalverix.api.v2.response.EmptyResponse;
import com.dalverix.api.v2.response.ListResponse;

import java.io.InputStream;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataOutput;

/**
 * Files of a project: upload, list, rename, delete, per-locale status and last-modified dates,
 * and download of translations. Dates in queries are "yyyy-MM-dd'T'HH:mm:ss" in UTC.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface FilesApi
{
    String BASE = "/files-api/v2/projects/{projectId}";

    /**
     * Uploads (adds or replaces) the file under its fileUri, sent as multipart/form-data. The
     * PTO's stream is read whole and closed by the first call; calling again resends that content.
     */
    default UploadFileResponse uploadFile(final String projectId, final UploadFilePTO uploadFilePTO)
    {
        return uploadFileMultipart(projectId, uploadFilePTO.toMultipart());
    }

    /** The wire form of {@link #uploadFile}; use that instead. */
    @POST
    @Path(BASE + "/file")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    UploadFileResponse uploadFileMultipart(@PathParam("projectId") String projectId, MultipartFormDataOutput form);

    @POST
    @Path(BASE + "/file/delete")
    EmptyResponse deleteFile(@PathParam("projectId") String projectId, DeleteFilePTO deleteFilePTO);

    @POST
    @Path(BASE + "/file/rename")
    EmptyResponse renameFile(@PathParam("projectId") String projectId, RenameFilePto renameFilePto);

    /** One page of the project's files, ordered by fileUri. */
    @GET
    @Path(BASE + "/files/list")
    ListResponse<FileItemPTO> getFilesList(@PathParam("projectId") String projectId, @BeanParam GetFilesListPTO getFilesListPTO);

    @GET
    @Path(BASE + "/locales/{localeId}/file/status")
    FileLocaleStatusResponse getFileLocaleStatus(@PathParam("projectId") String projectId,
                                                 @PathParam("localeId") String localeId,
                                                 @QueryParam("fileUri") String fileUri);

    /** One item per locale whose translation changed after lastModifiedAfter (all when it is null). */
    @GET
    @Path(BASE + "/file/last-modified")
    ListResponse<FileLocaleLastModifiedPTO> getFileLastModified(@PathParam("projectId") String projectId,
                                                                @BeanParam GetFileLastModifiedPTO getFileLastModifiedPTO);

    /** The locale's item; its lastModified is null when the locale has no translation yet. */
    @GET
    @Path(BASE + "/locales/{localeId}/file/last-modified")
    FileLocaleLastModifiedPTO getFileLocaleLastModified(@PathParam("projectId") String projectId,
                                                        @PathParam("localeId") String localeId,
                                                        @BeanParam GetFileLastModifiedPTO getFileLastModifiedPTO);

    /** The translated file's content; the caller closes the stream. */
    @GET
    @Path(BASE + "/locales/{localeId}/file")
    @Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.WILDCARD})
    InputStream downloadTranslatedFile(@PathParam("projectId") String projectId,
                                       @PathParam("localeId") String localeId,
                                       @BeanParam DownloadTranslationPTO downloadTranslationPTO);
}
