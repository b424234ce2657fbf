// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.files.v2.pto;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataOutput;

/**
 * An upload. Sent as multipart/form-data: parts "file" (the content), "fileUri", "fileType",
 * "callbackUrl", "authorize", one "localeIdsToAuthorize[]" per locale, and one part per directive,
 * named by the directive's key (e.g. "dalverix.namespace"). The file stream is read whole and
 * closed on the first send, so a retried upload sends the same content again.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = {"file", "content"})
public class UploadFilePTO
{
    private InputStream file;
    private String fileUri;
    private FileType fileType;
    private Map<String, String> directives;
    private String callbackUrl;
    /** Locales whose strings are authorized for translation right away. */
    private List<String> localeIdsToAuthorize;
    /** false: authorize nothing; null: the project's default. */
    private Boolean authorize;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private byte[] content;

    @Builder
    public UploadFilePTO(final InputStream file, final String fileUri, final FileType fileType, final Map<String, String> directives,
                         final String callbackUrl, final List<String> localeIdsToAuthorize, final Boolean authorize)
    {
        this.file = file;
        this.fileUri = fileUri;
        this.fileType = fileType;
        this.directives = directives;
        this.callbackUrl = callbackUrl;
        this.localeIdsToAuthorize = localeIdsToAuthorize;
        this.authorize = authorize;
    }

    public void setFile(final InputStream file)
    {
        this.file = file;
        this.content = null;
    }

    /** The request body; reads (and closes) the file stream the first time. */
    public synchronized MultipartFormDataOutput toMultipart()
    {
        if ((file == null && content == null) || StringUtils.isBlank(fileUri) || fileType == null)
        {
            throw new IllegalArgumentException("An upload needs file, fileUri and fileType: " + this);
        }
        final MultipartFormDataOutput form = new MultipartFormDataOutput();
        form.addFormData("fileUri", fileUri, MediaType.TEXT_PLAIN_TYPE.withCharset("UTF-8"));
        form.addFormData("fileType", fileType.name(), MediaType.TEXT_PLAIN_TYPE);
        if (StringUtils.isNotBlank(callbackUrl))
        {
            form.addFormData("callbackUrl", callbackUrl, MediaType.TEXT_PLAIN_TYPE.withCharset("UTF-8"));
        }
        if (authorize != null)
        {
            form.addFormData("authorize", authorize.toString(), MediaType.TEXT_PLAIN_TYPE);
        }
        if (localeIdsToAuthorize != null)
        {
            localeIdsToAuthorize.forEach(locale -> form.addFormData("localeIdsToAuthorize[]", locale, MediaType.TEXT_PLAIN_TYPE));
        }
        if (directives != null)
        {
            directives.forEach((key, value) -> form.addFormData(key, value == null ? "" : value, MediaType.TEXT_PLAIN_TYPE.withCharset("UTF-8")));
        }
        if (content == null)
        {
            try (InputStream in = file)
            {
                content = in.readAllBytes();
            }
            catch (IOException e)
            {
                throw new UncheckedIOException("Can't read the file to upload as " + fileUri, e);
            }
        }
        form.addFormData("file", content, MediaType.APPLICATION_OCTET_STREAM_TYPE, fileUri.substring(fileUri.lastIndexOf('/') + 1));
        return form;
    }
}
