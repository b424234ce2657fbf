/*
 * Runs one connector for four git repositories, each with a project id suffixed by N, and triggers
 * imports by posting GitHub-style push events for a clone's HEAD. Each test then polls the files
 * and uploads that StandIns reports for its project until the expected state appears; where stored
 * records matter, it also polls the health/db page. The repositories differ only in the setting
 * start() adds: namespace for changes, a repository-side resources file for config, and a
 * post-checkout hook for hook.
 */
package com.dalverix.repoconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The import of a pushed git revision (Vcs2DalverixImporterImpl through the queue): which changes
 * reach Dalverix and the stored resources, and when a revision is not uploaded again.
 */
class GitImportTest {
    /**
     * One suffix for the whole class keeps this run's project ids apart from earlier runs and lets
     * url() rebuild each repository's URL from its alias.
     */
    private static final long N = System.nanoTime();
    /**
     * One resources set: English properties files under locales/en are uploaded as JAVA_PROPERTIES
     * for de-DE and fr-FR, and the path expression maps each one to
     * locales/<locale>/<name>.properties. The four backslashes become two in Java and one in
     * HOCON, leaving an escaped dot in the regex.
     */
    private static final String RESOURCES = "resourcesSets = [ { pathRegex = \"locales/en/(?<name>.+)\\\\.properties\", fileType = JAVA_PROPERTIES,"
            + " localesMapping { \"de-DE\" = de, \"fr-FR\" = fr }, pathExpression = \"locales/$locale/${name}.properties\" } ]";
    /**
     * Started once and shared by all tests, so each test uses only its own repository.
     */
    private static ConnectorRun run;

    @BeforeAll
    static void start() throws Exception {
        StringBuilder repositories = new StringBuilder("repositories = [\n");
        for (String alias : List.of("changes", "handled", "config", "hook")) {
            String url = StandIns.newRepository("git", alias + N);
            repositories.append(ConnectorRun.repository(alias, "GIT", url, alias + N, "serverResourcesConfig = \"resources.conf\"\n"
                    + switch (alias) {
                        case "changes" -> "  namespace = true";
                        case "config" -> "  resourcesConfig = \"l10n.conf\"";
                        case "hook" -> "  postCheckoutHook = \"sh l10n-hook.sh\"";
                        default -> "";
                    }));
        }
        run = new ConnectorRun(repositories + "]");
        // Overwrites the resources.conf copied by the constructor before start, so the server-side
        // set is RESOURCES.
        Files.writeString(run.directory.resolve("resources.conf"), RESOURCES);
        assertTrue(run.start());
    }

    @AfterAll
    static void stop() throws Exception {
        run.close();
    }

    private static String url(String alias) {
        // The push is matched against the configured url, so this must equal the URL newRepository
        // answered for alias + N.
        return "http://" + StandIns.HOST + "/git/" + alias + N + ".git";
    }

    /** Pushes the clone's HEAD to the connector as GitHub does. */
    private static void notify(String alias, Path clone) throws Exception {
        // The ref is always refs/heads/main, so only the main branch is announced, at the clone's
        // current HEAD.
        String push = PushWebhookTest.githubPush(url(alias), "refs/heads/main", StandIns.git(clone, "rev-parse", "HEAD"));
        // 200 only means the push was accepted. The import runs afterwards, which is why every
        // caller awaits its effects.
        assertEquals(200, run.post("github", push).statusCode());
    }

    private static double lastUploaded(String alias, String fileUri) throws Exception {
        // lastUploaded is only ever compared with an earlier reading of itself, so its unit does
        // not matter.
        return StandIns.uploads(alias + N).getJSONObject(fileUri).getDouble("lastUploaded");
    }

    @Test
    void matchingFilesAreUploadedAndRenameAndDeleteReachDalverixAndTheStoredResources() throws Exception {
        Path clone = StandIns.gitClone(url("changes"));
        StandIns.commitAndPush(clone, "main", "locales/en/a.properties", "a=A", "locales/en/b.properties", "b=B",
                               "docs/readme.txt", "not a resource");
        notify("changes", clone);
        StandIns.await(() -> StandIns.files("changes" + N).size() == 2);
        // docs/readme.txt matches no pathRegex, so only the two properties files reach the
        // project.
        assertEquals(List.of("changes/main/locales/en/a.properties", "changes/main/locales/en/b.properties"), StandIns.files("changes" + N));

        JSONObject upload = StandIns.uploads("changes" + N).getJSONObject("changes/main/locales/en/a.properties");
        assertEquals("JAVA_PROPERTIES", upload.getString("fileType"));
        // The callback URL is the configured base plus "dalverix", since this set has a path
        // expression to bring translations back.
        assertEquals(run.base + "dalverix", upload.getString("callbackUrl"));
        assertEquals("[\"de-DE\",\"fr-FR\"]", upload.getJSONArray("authorizedLocales").toString());
        // With namespace = true, the namespace directive is the alias plus the file path, without
        // the branch.
        assertEquals("changes/locales/en/a.properties", upload.getJSONObject("directives").getString("dalverix.namespace"));

        // git mv and git rm in one commit give a rename and a delete; afterwards c.properties must
        // be the only file left.
        StandIns.git(clone, "mv", "locales/en/a.properties", "locales/en/c.properties");
        StandIns.git(clone, "rm", "-q", "locales/en/b.properties");
        StandIns.commitAndPush(clone, "main");
        notify("changes", clone);
        StandIns.await(() -> StandIns.files("changes" + N).equals(List.of("changes/main/locales/en/c.properties")));

        // each stored record changes only after its Dalverix call, so the stored resources are awaited too
        StandIns.await(() -> {
            String stored = run.get("health/db").body();
            return stored.contains("changes/main/locales/en/c.properties")
                    && !stored.contains("changes/main/locales/en/a.properties") && !stored.contains("changes/main/locales/en/b.properties");
        });
    }

    @Test
    void aHandledRevisionIsNotUploadedAgain() throws Exception {
        Path clone = StandIns.gitClone(url("handled"));
        StandIns.commitAndPush(clone, "main", "locales/en/a.properties", "a=A");
        notify("handled", clone);
        StandIns.await(() -> StandIns.files("handled" + N).size() == 1);
        // The first upload's timestamp is kept, to show later that this file was not sent again.
        double uploaded = lastUploaded("handled", "handled/main/locales/en/a.properties");

        // the same revision again, then a new one that adds another file: only that file is uploaded
        notify("handled", clone);
        StandIns.commitAndPush(clone, "main", "locales/en/b.properties", "b=B");
        notify("handled", clone);
        StandIns.await(() -> StandIns.files("handled" + N).size() == 2);
        // An unchanged timestamp shows that neither the repeated push nor the new revision
        // uploaded a.properties again.
        assertEquals(uploaded, lastUploaded("handled", "handled/main/locales/en/a.properties"));
    }

    @Test
    void aChangedResourcesConfigurationFileUploadsAllFilesAgain() throws Exception {
        Path clone = StandIns.gitClone(url("config"));
        // RESOURCES is also committed as the repository's l10n.conf, which resourcesConfig names
        // for this alias.
        StandIns.commitAndPush(clone, "main", "l10n.conf", RESOURCES, "locales/en/a.properties", "a=A", "locales/en/b.properties", "b=B");
        notify("config", clone);
        StandIns.await(() -> StandIns.files("config" + N).size() == 2);
        double uploaded = lastUploaded("config", "config/main/locales/en/b.properties");

        // Only l10n.conf changes and b.properties is untouched, yet b must be uploaded again, now
        // with the extra directive.
        StandIns.commitAndPush(clone, "main", "l10n.conf", RESOURCES.replace("fileType", "additionalDirectives { \"dalverix.placeholder_format\" = java }, fileType"));
        notify("config", clone);
        // Waits for a newer timestamp rather than a file count, because the file list itself does
        // not change.
        StandIns.await(() -> lastUploaded("config", "config/main/locales/en/b.properties") > uploaded);
        assertEquals("java", StandIns.uploads("config" + N).getJSONObject("config/main/locales/en/b.properties")
                                     .getJSONObject("directives").getString("dalverix.placeholder_format"));
    }

    @Test
    void thePostCheckoutHookListReplacesTheChanges() throws Exception {
        Path clone = StandIns.gitClone(url("hook"));
        // the hook makes a file that git does not hold and names only that one
        StandIns.commitAndPush(clone, "main",
                "l10n-hook.sh", "echo 'g=generated' > locales/en/generated.properties\necho locales/en/generated.properties > \"$MODIFIED_FILES\"\n",
                "locales/en/a.properties", "a=A");
        notify("hook", clone);
        StandIns.await(() -> StandIns.files("hook" + N).contains("hook/main/locales/en/generated.properties"));
        // generated.properties exists only after the hook has run, so its upload shows that the
        // hook's list was used.
        double uploaded = lastUploaded("hook", "hook/main/locales/en/generated.properties");

        // Only a.properties changes, but the hook writes just generated.properties into the list,
        // so that file is uploaded again and a.properties never is.
        StandIns.commitAndPush(clone, "main", "locales/en/a.properties", "a=changed");
        notify("hook", clone);
        StandIns.await(() -> lastUploaded("hook", "hook/main/locales/en/generated.properties") > uploaded);
        // a.properties never reaches the project, because both times the hook's list replaced the
        // changes.
        assertEquals(List.of("hook/main/locales/en/generated.properties"), StandIns.files("hook" + N));
    }
}
