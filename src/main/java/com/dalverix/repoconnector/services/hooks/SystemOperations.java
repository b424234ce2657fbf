/*
 * Carries out the file and process work behind hooks. It writes a path list to a temp file, runs a
 * command in a given directory with extra environment variables, reads the list back and
 * normalizes the paths against a root. The methods share no state besides the logger, and the temp
 * file is the only channel between caller and hook. Failures are reported as ServiceException.
 */
package com.dalverix.repoconnector.services.hooks;

import com.dalverix.repoconnector.services.ServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SystemOperations {
    private static Logger logger = LoggerFactory.getLogger(SystemOperations.class);
    /**
     * Temp files are named hook-<random>.tmp in the JVM's default temp directory.
     */
    private static final String PREFIX = "hook-";
    private static final String SUFFIX = ".tmp";

    /**
     * Creates and saves hooked files list to the temp file
     */
    public File saveToTempFile(Collection<String> fileList) throws ServiceException {
        logger.info("Saving fileList to temp file:\n{}", String.join("\n", fileList));
        try {
            File file = File.createTempFile(PREFIX, SUFFIX);
            // Each entry is followed by the platform line separator, so n paths give n lines; an
            // empty collection gives an empty file.
            FileUtils.writeLines(file, StandardCharsets.UTF_8.name(), fileList);
            return file;
        } catch (IOException e) {
            logger.error("Couldn't create temp file: ", e);
            throw new ServiceException("Error while creating temp file for hook",e);
        }
    }

    /**
     * Read hooked files list from temp file
     */
    public List<String> readListFromFile(File modifiedFiles) throws ServiceException {
        try {
            // Lines come back without their terminators. An empty file yields an empty list, and a
            // blank line yields an empty string, which normalizeFilePaths keeps as "".
            List<String> fileList = FileUtils.readLines(modifiedFiles, StandardCharsets.UTF_8);
            logger.info("Read fileList from temp file:\n{}", String.join("\n", fileList));
            return fileList;
        } catch (IOException e) {
            throw new ServiceException("Can't read hooked fileNames list from the temp file", e);
        }
    }

    /**
     * Executes single command with specified environment directly (without redirections and pipes)
     */
    public void executeHook(String command, Map<String, String> environment, File rootDir) throws ServiceException {
        try {
            logger.info("Running hook command: \"{}\"", command);

            // The first token is the program and the rest are its arguments; no shell is involved.
            ProcessBuilder pb = new ProcessBuilder(tokenizeCommand(command))
                    .directory(rootDir);
            Map<String, String> processEnvironment = pb.environment();
            // The child gets a copy of this process's environment, with the given entries added or
            // overriding same-named ones.
            processEnvironment.putAll(environment);
            Process process = pb.start();
            // Both streams are read while the hook runs, so that a hook whose output fills a pipe
            // does not block; the error stream on a thread of its own.
            FutureTask<String> stdErrorTask = new FutureTask<>(() -> IOUtils.toString(process.getErrorStream(), StandardCharsets.UTF_8));
            new Thread(stdErrorTask).start();
            // Blocks until the hook closes its standard output, which normally happens when it
            // exits.
            String stdOut = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
            int exitCode = process.waitFor();

            logger.info("Std Out: " + stdOut);

            // Waits for the error reader to finish; an IOException inside it arrives wrapped in
            // ExecutionException.
            String stdError = stdErrorTask.get();
            // The exit code alone decides success; for a failing hook stderr is logged, and the
            // resulting exception carries no cause.
            if (exitCode != 0) {
                logger.error("Std Err: " + stdError);
                logger.error("Hook execution finished with exit code {}", exitCode);
                throw new ServiceException("Hook script returned exit code " + exitCode);
            }
            logger.debug("Std Err:");

            logger.info("Hook execution finished with exit code {}", exitCode);
        } catch (IOException | InterruptedException | ExecutionException e) {
            logger.error("Couldn't execute hook command \"{}\"\"", command, e);
            throw new ServiceException("Couldn't execute hook command", e);
        }
    }

    /**
     * Normalize possibly non-normalized fileNames list, resolving against local path and then getting relative path
     * @param fileNames - relative paths
     * @param rootPath - absolute local path to file repository root
     * @return normalized relative paths
     * @throws ServiceException on error
     */
    public List<String> normalizeFilePaths(List<String> fileNames, String rootPath) throws ServiceException {
        // Each name is resolved against the root, normalized and made relative again, so paths
        // leaving the root keep a leading "..". With root /repo, "a/./b" gives "a/b", "/repo/c"
        // gives "c" and "../d" gives "../d". An invalid path, or one that cannot be relativized
        // against the root, stops the whole list with ServiceException.
        List<String> normalizedFileNames = new ArrayList<>(fileNames.size());
        Path root = Paths.get(rootPath);

        for (String fileName : fileNames) {
            try {
                Path fullNormalizedPath = root.resolve(fileName).normalize();
                Path relativeNormalizedPath = root.relativize(fullNormalizedPath);
                normalizedFileNames.add(relativeNormalizedPath.toString());
            } catch (IllegalArgumentException e) {
                throw new ServiceException("Can't normalize path \"" + fileName + "\" with the given root path \"" + rootPath + "\"", e);
            }
        }

        return normalizedFileNames;
    }

    /**
     * Splits on space, tab, newline, carriage return and form feed with no quote handling, so
     * run.sh "a b" becomes three tokens: run.sh, "a and b".
     */
    private List<String> tokenizeCommand(String command) {
        StringTokenizer st = new StringTokenizer(command);
        List<String> cmdarray = new ArrayList<>(st.countTokens());
        while (st.hasMoreTokens())
            cmdarray.add(st.nextToken());
        return cmdarray;
    }

}
