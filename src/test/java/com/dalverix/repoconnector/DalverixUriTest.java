/*
 * Checks that two files whose alias/branch/path URIs are too long each get a distinct shortened
 * URI. It pushes two files under a folder of about 250 characters to one git repository, asks the
 * connector to pull all repositories, and waits until the project holds two files. Each stored URI
 * must then contain the MD5 hex of its own full URI, stay within 255 characters, and keep its
 * prefix and file name. It must also appear in the health/db listing.
 */
package com.dalverix.repoconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

/**
 * The Dalverix file URI of an upload is alias/branch/path; one longer than the stored column is
 * shortened around a hash of the whole URI, keeping its start and its file name.
 */
class DalverixUriTest {

    @Test
    void longPathsAreUploadedUnderDistinctShortenedUris() throws Exception {
        // The nanoTime suffix makes the project id unique for each run, so files left by earlier
        // runs never count.
        String projectId = "uri" + System.nanoTime();
        String url = StandIns.newRepository("git", projectId);
        // With two 120-character segments, the full URI is 12 characters for "long/master/", 253
        // for the folder and 17 for "x/main.properties", 282 in all, which is past the 255 limit
        // asserted below.
        String folder = "locales/en/" + "d".repeat(120) + "/" + "e".repeat(120) + "/";
        Path clone = StandIns.gitClone(url);
        StandIns.commitAndPush(clone, "master", folder + "x/main.properties", "a=A\n", folder + "y/main.properties", "b=B\n");

        try (ConnectorRun run = new ConnectorRun("repositories = ["
                + ConnectorRun.repository("long", "GIT", url, projectId, "serverResourcesConfig = \"resources.conf\"") + "]")) {
            assertTrue(run.start());
            run.get("tasks/pull-all-repositories");
            StandIns.await(() -> StandIns.files(projectId).size() == 2);

            for (String sub : List.of("x", "y")) {
                String full = "long/master/" + folder + sub + "/main.properties";
                // Filtering by the hash of each file's full URI tells the two shortened URIs
                // apart. Exactly one match for each shows that the shortened URIs are distinct.
                List<String> uris = StandIns.files(projectId).stream().filter(uri -> uri.contains(DigestUtils.md5Hex(full))).toList();
                assertEquals(1, uris.size(), full);
                String uri = uris.get(0);
                assertTrue(uri.length() <= 255 && uri.startsWith("long/master/locales/en/ddd") && uri.endsWith("/main.properties"), uri);
                // the record is stored only after the Dalverix upload
                StandIns.await(() -> run.get("health/db").body().contains("<td>" + uri + "</td>"));
            }
        }
    }
}
