/*
 * Stateless static helpers for paths and names. shortenerDalverixUri joins its parts, merges
 * slashes with collapseDoubleSlashes, then hashes the URI when it is too long for
 * MAX_DALVERIX_URI_LENGTH.
 */
package com.dalverix.repoconnector.services.utils;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for repository paths, local file names and Dalverix file URIs.
 */
public class RepoFileUtils {

    /**
     * Length of the dalverixUri column.
     */
    public static final int MAX_DALVERIX_URI_LENGTH = 255;

    private static final String SLASH = "/";
    /**
     * Regex character class of backslash, slash, colon, asterisk, question mark, double quote,
     * angle brackets, pipe and any control character.
     */
    private static final String INVALID_FILE_NAME_CHARS = "[\\\\/:*?\"<>|\\p{Cntrl}]";

    private RepoFileUtils() {
    }

    /**
     * Replaces every character that a file name cannot hold on common file systems with "_", e.g.
     * "GIT_host_org/repo.git_feature/x" gives "GIT_host_org_repo.git_feature_x".
     */
    public static String makeValidFileName(String name) {
        return null == name ? null : name.replaceAll(INVALID_FILE_NAME_CHARS, "_");
    }

    /**
     * Strips all leading slashes, e.g. "//res/en.json" gives "res/en.json".
     */
    public static String removeLeadSlash(String path) {
        // stripStart returns null for a null path and an empty string for a path made only of
        // slashes.
        return StringUtils.stripStart(path, SLASH);
    }

    /**
     * Replaces each run of slashes with a single one, e.g. "res//values///en.xml" gives
     * "res/values/en.xml".
     */
    public static String collapseDoubleSlashes(String path) {
        return null == path ? null : path.replaceAll("/{2,}", SLASH);
    }

    /**
     * Builds the Dalverix file URI prefix + "/" + path. A URI longer than the dalverixUri column
     * keeps its start and its file name, and gets a hash of the whole URI in between, so distinct
     * long URIs stay distinct and the same input always gives the same URI.
     */
    public static String shortenerDalverixUri(String prefix, String path) {
        // defaultString turns a null prefix or path into an empty string, so a null prefix with
        // res/en.json gives /res/en.json. Collapsing also merges the added slash with a slash that
        // ends the prefix or starts the path.
        String uri = collapseDoubleSlashes(StringUtils.defaultString(prefix) + SLASH + StringUtils.defaultString(path));
        if (uri.length() <= MAX_DALVERIX_URI_LENGTH) {
            return uri;
        }

        // md5Hex yields 32 hex characters, so room works out to 255 - 32 - 1 = 222.
        String hash = DigestUtils.md5Hex(uri);
        String fileName = FilenameUtils.getName(uri);
        // room for the file name once the hash and its slash are in place
        int room = MAX_DALVERIX_URI_LENGTH - hash.length() - SLASH.length();
        // A file name over 222 characters yields just the hash, a slash and the name's tail,
        // exactly 255 characters, with every directory dropped.
        if (fileName.length() > room) {
            // keeps the end of the name, and so its extension
            return hash + SLASH + fileName.substring(fileName.length() - room);
        }

        // head is everything before the file name, including its last slash. It is cut to room
        // minus the name length minus 1: a 40-character name leaves 181 characters of head, and
        // 181 + 1 + 32 + 1 + 40 = 255.
        String head = uri.substring(0, uri.length() - fileName.length());
        head = StringUtils.stripEnd(StringUtils.left(head, room - fileName.length() - SLASH.length()), SLASH);
        // Stripping the trailing slashes avoids a double slash before the hash. If the cut leaves
        // no head at all, the result is just hash/name.
        return (head.isEmpty() ? "" : head + SLASH) + hash + SLASH + fileName;
    }
}
