/*
 * Stages incoming content in a temporary file so it can be compared with a repository file and
 * then copied over it. Callers buffer a stream with createFileBuffer, may check contentDiffers,
 * and finish with storeBufferedContent. storeBufferedContent consumes the buffer by deleting it
 * whether or not the copy worked, while contentDiffers leaves the buffer in place. I/O failures
 * surface as ServiceException.
 */
package com.dalverix.repoconnector.services.utils;

import com.dalverix.repoconnector.services.ServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FileOperations {

    private static Logger logger = LoggerFactory.getLogger( FileOperations.class );

    public File createFileBuffer(InputStream content) throws ServiceException {

        File contentFile = createTempFile("smtl-download", ".tmp");

        try {
            // Registered before writing, so a buffer that is never stored is still removed at JVM
            // exit. The input stream is not closed here; the caller keeps ownership of it.
            contentFile.deleteOnExit();
            try (FileOutputStream output = new FileOutputStream(contentFile)) {
                IOUtils.copy(content, output);
            }
            return contentFile;
        } catch (IOException e) {
            // A partly written buffer is removed at once instead of waiting for JVM exit.
            contentFile.delete();
            throw new ServiceException("Can't bufferize content to temp file", e);
        }
    }

    public void storeBufferedContent(File localRepoFile, File bufferedContent) throws ServiceException {

        try {
            FileUtils.copyFile(bufferedContent, localRepoFile);
        } catch (Exception e) {
            logger.error("Error writing content to fileUri=\"{}\"", localRepoFile.getPath(), e);
            throw new ServiceException(e);
        } finally {
            // Runs after success and failure alike, so a failed store cannot be retried with the
            // same buffer; a failed delete is only logged.
            if (!bufferedContent.delete()) {
                logger.warn("Couldn't delete temporary file with buffered content. fileName={}", bufferedContent.getAbsolutePath());
            }
        }
    }

    public boolean contentDiffers(File localRepoFile, File bufferedContent) throws ServiceException {

        try {
            return contentNotEquals(localRepoFile, bufferedContent);
        } catch (IOException e) {
            throw new ServiceException("Couldn't check differences between repo file and buffered content", e);
        }
    }

    private boolean contentNotEquals(File localRepoFile, File bufferedContent) throws IOException {
        // Commons IO reports files as equal when both are missing, so contentDiffers is false then
        // and true when only one of them exists.
        return !FileUtils.contentEquals(localRepoFile, bufferedContent);
    }

    private File createTempFile(String prefix, String suffix) throws ServiceException {
        try {
            return File.createTempFile(prefix, suffix);
        } catch (IOException e) {
            throw new ServiceException("Can't create buffer for content to temp file", e);
        }
    }
}
