/*
 * Starts one connector through ConnectorRun against the local Dalverix API and git/SVN servers.
 * Six repositories, differing in type, download trigger or pre-commit hook, all share the resource
 * sets of resources.conf. Each test commits English sources and waits until the connector has
 * uploaded them, then delivers translations through the Dalverix server. The server either calls
 * the connector back or leaves the import to tasks/update-translation-progress. Finally the test
 * reads the resulting commits straight from the git or SVN server. Tests share the connector and
 * repositories, so each uses its own file names to stay independent of test order.
 */
package com.dalverix.repoconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Translations from Dalverix back into the repositories: the callback, the status check, the
 * import rules they rest on, and the git and SVN commits, against the stand-ins with one started
 * connector holding a repository for each setting under test.
 */
class TranslationImportTest {
    /**
     * Three resource sets keyed by folder; quiet/ and fts/ point callbackUrl away from the
     * connector. ${name} is the named group of pathRegex and $locale the mapped value, so
     * locales/en/app.properties delivered for de-DE goes to locales/de/app.properties. Each
     * four-backslash sequence becomes two in the text, which the config string unescapes to the
     * regex escape \. for a literal dot.
     */
    private static final String RESOURCES = String.join("\n",
            "resourcesSets = [",
            // translations delivered here call the connector back
            "  { pathRegex = \"locales/en/(?<name>.+)\\\\.properties\", fileType = JAVA_PROPERTIES",
            "    localesMapping { \"de-DE\" = de, \"fr-FR\" = fr }",
            "    pathExpression = \"locales/$locale/${name}.properties\"",
            "    commitMessage = \"Translate ${name} into $locale from $originalFile.name\" }",
            // translations delivered here reach the connector only through the status check
            "  { pathRegex = \"quiet/en/(?<name>.+)\\\\.properties\", fileType = JAVA_PROPERTIES",
            "    localesMapping { \"de-DE\" = de, \"fr-FR\" = fr, \"it-IT\" = it }",
            "    pathExpression = \"quiet/$locale/${name}.properties\"",
            "    callbackUrl = \"http://127.0.0.1:9/none\" }",
            // a file type that waits for the FTS build
            "  { pathRegex = \"fts/en/(?<name>.+)\\\\.json\", fileType = JSON",
            "    localesMapping { \"de-DE\" = de }",
            "    pathExpression = \"fts/$locale/${name}.json\"",
            "    callbackUrl = \"http://127.0.0.1:9/none\" }",
            "]");
    /** Keeps the paths of the de locale alone. */
    private static final String HOOK = "grep '/de/' \"$MODIFIED_FILES\" > \"$MODIFIED_FILES.kept\"\n"
            + "mv \"$MODIFIED_FILES.kept\" \"$MODIFIED_FILES\"\n";

    /**
     * A suffix unique to this run, so repositories left on the long-lived server by earlier runs
     * never clash with this run's names. Each name below is also the projectId of its repository.
     */
    private static final long ID = System.nanoTime();
    private static final String GIT = "tr" + ID;
    private static final String ONCHANGE = "on" + ID;
    private static final String HOOK_GIT = "hg" + ID;
    private static final String SVN = "sv" + ID;
    private static final String HOOK_SVN = "hs" + ID;
    /** Its pre-commit hook runs, once, the step that a test leaves in ONCE_STEP. */
    private static final String ONCE = "once" + ID;
    /**
     * A fixed path that the once hook checks. A test writes a command there, and the hook deletes
     * the file after running it, so the command runs for a single commit.
     */
    private static final Path ONCE_STEP = StandIns.ROOT.resolve("target/once-step-" + ID + ".sh");
    /**
     * Clones of the host repositories, kept per name across tests, so reads only fetch instead of
     * cloning again.
     */
    private static final Map<String, Path> CLONES = new HashMap<>();
    private static ConnectorRun run;

    @BeforeAll
    static void start() throws Exception {
        // Written under target in ROOT; its absolute path goes into the configuration as sh
        // <path>.
        Path hook = Files.createTempFile(StandIns.ROOT.resolve("target"), "pre-commit", ".sh");
        Files.writeString(hook, HOOK);
        String preCommitHook = "preCommitHook = \"sh " + hook + "\"";
        Path onceHook = Files.createTempFile(StandIns.ROOT.resolve("target"), "once", ".sh");
        // If the step file exists, the once hook runs it, removes it and exits with the step's
        // status, so a failing step fails that one commit. With no file, the if without an else
        // leaves status 0.
        Files.writeString(onceHook, "if [ -f " + ONCE_STEP + " ]; then sh " + ONCE_STEP + "; code=$?; rm " + ONCE_STEP + "; exit $code; fi\n");
        // The cron expression fires only at midnight on January 1st, so the tests trigger the
        // status check themselves. waitForFtsBuild with ftsFileTypes [JSON] makes JSON files wait
        // for a generated build. Each newRepository call creates its repository on the host while
        // this text is being built.
        run = new ConnectorRun(String.join("\n",
                "scheduler.checkTranslation.cron = \"0 0 0 1 1 *\"",
                "waitForFtsBuild = true",
                "ftsFileTypes = [JSON]",
                "repositories = [",
                repository("GIT", StandIns.newRepository("git", GIT), GIT, ""),
                repository("GIT", StandIns.newRepository("git", ONCHANGE), ONCHANGE, "downloadTranslations.trigger = ONCHANGE"),
                repository("GIT", StandIns.newRepository("git", HOOK_GIT), HOOK_GIT, preCommitHook),
                repository("SVN", StandIns.newRepository("svn", SVN), SVN, ""),
                repository("SVN", StandIns.newRepository("svn", HOOK_SVN), HOOK_SVN, preCommitHook),
                repository("GIT", StandIns.newRepository("git", ONCE), ONCE, "preCommitHook = \"sh " + onceHook + "\""),
                "]"));
        // Written before start, because every entry names resources.conf without a folder.
        Files.writeString(run.directory.resolve("resources.conf"), RESOURCES);
        assertTrue(run.start());
    }

    @AfterAll
    static void stop() throws Exception {
        run.close();
    }

    private static String repository(String type, String url, String projectId, String more) {
        // The repository name is passed for both name arguments of ConnectorRun.repository.
        // serverResourcesConfig comes first, followed on its own line by the per-repository
        // settings in more.
        return ConnectorRun.repository(projectId, type, url, projectId, "serverResourcesConfig = \"resources.conf\"\n  " + more);
    }

    private static String gitUrl(String name) {
        return "http://" + StandIns.HOST + "/git/" + name + ".git";
    }

    private static String svnUrl(String name) {
        // Files are read and written under trunk, whereas the connector is configured with the URL
        // that newRepository returned.
        return "http://" + StandIns.HOST + "/svn/" + name + "/trunk";
    }

    /** Commits files (path, content, ...) to the repository and waits until the connector has uploaded the English ones. */
    private static void addSources(String repository, String... pathsAndContents) throws Exception {
        // SVN repositories are recognised by name; their files go through a fresh checkout of
        // trunk and a single commit.
        if (repository.equals(SVN) || repository.equals(HOOK_SVN)) {
            Path checkout = Files.createTempDirectory("checkout");
            StandIns.svn(checkout, "checkout", "-q", svnUrl(repository), ".");
            for (int i = 0; i < pathsAndContents.length; i += 2) {
                Files.createDirectories(checkout.resolve(pathsAndContents[i]).getParent());
                Files.writeString(checkout.resolve(pathsAndContents[i]), pathsAndContents[i + 1]);
                // --parents adds any new folders along with the file.
                StandIns.svn(checkout, "add", "-q", "--parents", pathsAndContents[i]);
            }
            StandIns.svn(checkout, "commit", "-q", "-m", "change");
        } else {
            Path clone = StandIns.gitClone(gitUrl(repository));
            StandIns.commitAndPush(clone, "main", pathsAndContents);
        }
        // Asks the connector to pull every repository now. The test then waits until each English
        // file appears among the project's files; files of other locales are committed but not
        // awaited.
        assertEquals(200, run.get("tasks/pull-all-repositories").statusCode());
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            String path = pathsAndContents[i];
            if (path.contains("/en/")) {
                // Matched by suffix, because the fileUri holds more than the repository path.
                StandIns.await(() -> StandIns.files(repository).stream().anyMatch(uri -> uri.endsWith("/" + path)));
            }
        }
    }

    private static String fileUri(String projectId, String path) throws Exception {
        // The first fileUri ending in /path; orElseThrow fails the test when the file was never
        // uploaded.
        return StandIns.files(projectId).stream().filter(uri -> uri.endsWith("/" + path)).findFirst().orElseThrow();
    }

    /** Delivers a translation through the stand-in's translators' endpoint; answers the callback's HTTP status, if any. */
    private static Object deliver(String projectId, String locale, String path, String content) throws Exception {
        // optJSONObject gives null when the answer carries no callback object, and the method then
        // returns null.
        JSONObject callback = StandIns.deliver(projectId, locale, fileUri(projectId, path), content)
                .getJSONObject("data").optJSONObject("callback");
        return callback == null ? null : callback.opt("status");
    }

    /** The subjects of the git host's commits on main that touch a path, newest first. */
    private static List<String> gitCommits(String repository, String path) throws Exception {
        // Reads origin/main of a freshly fetched clone, so it sees what the connector pushed.
        // --format=%s prints one subject per line.
        String log = StandIns.git(hostClone(repository), "log", "--format=%s", "origin/main", "--", path);
        // run trims its output, so a log with no commits is the empty string, which maps to an
        // empty list.
        return log.isEmpty() ? List.of() : List.of(log.split("\n"));
    }

    private static List<String> gitFiles(String repository, String path) throws Exception {
        String files = StandIns.git(hostClone(repository), "ls-tree", "-r", "--name-only", "origin/main", "--", path);
        return files.isEmpty() ? List.of() : List.of(files.split("\n"));
    }

    private static String gitFile(String repository, String path) throws Exception {
        return StandIns.git(hostClone(repository), "show", "origin/main:" + path);
    }

    /** A clone of the git host's repository, fetched anew. */
    private static Path hostClone(String repository) throws Exception {
        // Clones once per repository on first use; later calls reuse that clone and only fetch.
        Path clone = CLONES.get(repository);
        if (clone == null) {
            clone = StandIns.gitClone(gitUrl(repository));
            CLONES.put(repository, clone);
        }
        StandIns.git(clone, "fetch", "-q", "origin");
        return clone;
    }

    /** The files and folders under a folder of the SVN trunk. */
    private static List<String> svnFiles(String repository, String folder) throws Exception {
        // @HEAD pins the listing to the newest revision, and svn list -R marks folders with a
        // trailing slash. An empty listing gives a list holding one empty string.
        String listing = StandIns.svn(StandIns.ROOT, "list", "-R", svnUrl(repository) + "/" + folder + "@HEAD");
        return List.of(listing.split("\n"));
    }

    /** The messages of the SVN commits that touch a path, newest first. */
    private static List<String> svnCommits(String repository, String path) throws Exception {
        // Parses the XML log, newest entry first. DOTALL keeps multi-line messages whole, and the
        // lazy .*? stops at the first closing tag.
        Matcher messages = Pattern.compile("<msg>(.*?)</msg>", Pattern.DOTALL)
                .matcher(StandIns.svn(StandIns.ROOT, "log", "--xml", svnUrl(repository) + "/" + path));
        return messages.results().map(message -> message.group(1)).toList();
    }

    private static boolean svnHas(String repository, String path) {
        // svn info exits non-zero for a missing path, which run turns into an exception; any
        // exception counts as absent.
        try {
            StandIns.svn(StandIns.ROOT, "info", svnUrl(repository) + "/" + path);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void deliveredTranslationIsCommittedToGitAtTheEvaluatedPathWithTheEvaluatedMessage() throws Exception {
        addSources(GIT, "locales/en/app.properties", "greeting=Hello\n");

        // The locales/ set keeps the default callback, so the delivery's answer carries the
        // connector's status, here 200.
        assertEquals(200, deliver(GIT, "de-DE", "locales/en/app.properties", "greeting=Hallo\n"));

        StandIns.await(() -> !gitCommits(GIT, "locales/de/app.properties").isEmpty());
        // The set's commitMessage evaluated: ${name} is app, $locale is the mapped de, and
        // $originalFile.name is the English file's name.
        assertEquals(List.of("Translate app into de from app.properties"), gitCommits(GIT, "locales/de/app.properties"));
        // run trims the output of git show, so the expected content has no trailing newline.
        assertEquals("greeting=Hallo", gitFile(GIT, "locales/de/app.properties"));
        // fr-FR is mapped as well but was never delivered
        assertEquals(List.of(), gitFiles(GIT, "locales/fr/app.properties"));
    }

    @Test
    void statusCheckCommitsTranslationsThatCameWithoutCallback() throws Exception {
        addSources(GIT, "quiet/en/status.properties", "greeting=Hello\n");
        deliver(GIT, "de-DE", "quiet/en/status.properties", "greeting=Hallo\n");

        // Runs the status check at once; it answers with the plain body OK.
        var answer = run.get("tasks/update-translation-progress");
        assertEquals(200, answer.statusCode());
        assertEquals("OK", answer.body());

        StandIns.await(() -> !gitCommits(GIT, "quiet/de/status.properties").isEmpty());
        // no commit message in the resources set: dalverix.defaultCommitMessage
        assertEquals(List.of("Translation de of quiet/en/status.properties"), gitCommits(GIT, "quiet/de/status.properties"));
        // Content delivered without a callback still reaches the repository unchanged.
        assertEquals("greeting=Hallo", gitFile(GIT, "quiet/de/status.properties"));
    }

    @Test
    void deliveredTranslationIsCommittedToSvn() throws Exception {
        addSources(SVN, "locales/en/app.properties", "greeting=Hello\n");

        // The same callback path as in git, now ending in an SVN commit.
        assertEquals(200, deliver(SVN, "de-DE", "locales/en/app.properties", "greeting=Hallo\n"));

        StandIns.await(() -> svnHas(SVN, "locales/de/app.properties"));
        assertEquals(List.of("Translate app into de from app.properties"), svnCommits(SVN, "locales/de/app.properties"));
        assertEquals("greeting=Hallo", StandIns.svn(StandIns.ROOT, "cat", svnUrl(SVN) + "/locales/de/app.properties"));
        // Only de-DE was delivered, so not even the fr folder exists in trunk.
        assertFalse(svnHas(SVN, "locales/fr"));
    }

    @Test
    void onlyNewChangedTranslationsOfMappedLocalesAreCommitted() throws Exception {
        addSources(GIT, "locales/en/rules.properties", "greeting=Hello\n");
        deliver(GIT, "de-DE", "locales/en/rules.properties", "greeting=Hallo\n");
        StandIns.await(() -> !gitCommits(GIT, "locales/de/rules.properties").isEmpty());
        // a developer edits the translation; the one already committed must not come back
        Path clone = StandIns.gitClone(gitUrl(GIT));
        // The developer's edit reaches the host after the connector's commit of the first de
        // translation.
        StandIns.commitAndPush(clone, "main", "locales/de/rules.properties", "greeting=Hallo!\n");
        // A status check while the de translation on Dalverix is the one already committed.
        assertEquals(200, run.get("tasks/update-translation-progress").statusCode());

        // Dalverix keeps modification times in whole seconds: each delivery comes a second later
        Thread.sleep(1100);
        // The same content as the developer's edit, delivered again for de-DE.
        deliver(GIT, "de-DE", "locales/en/rules.properties", "greeting=Hallo!\n");
        Thread.sleep(1100);
        // es-ES has no entry in this set's localesMapping.
        deliver(GIT, "es-ES", "locales/en/rules.properties", "greeting=Hola\n");
        Thread.sleep(1100);
        // fr-FR is mapped and new. Because imports run in order, waiting for its commit also
        // covers the two deliveries before it.
        deliver(GIT, "fr-FR", "locales/en/rules.properties", "greeting=Bonjour\n");
        // imports of one repository run in order, so the ones before have been handled by now
        StandIns.await(() -> !gitCommits(GIT, "locales/fr/rules.properties").isEmpty());

        // Newest first: the developer's change above the connector's single commit, with no later
        // commit of the de file.
        assertEquals(List.of("change", "Translate rules into de from rules.properties"), gitCommits(GIT, "locales/de/rules.properties"));
        assertEquals("greeting=Hallo!", gitFile(GIT, "locales/de/rules.properties"));
        // gitFiles lists locales recursively. Filtering to rules.properties leaves de, en and fr,
        // and no es file.
        assertEquals(List.of("locales/de/rules.properties", "locales/en/rules.properties", "locales/fr/rules.properties"),
                     gitFiles(GIT, "locales").stream().filter(path -> path.endsWith("/rules.properties")).toList());
    }

    @Test
    void incompleteLocaleIsDownloadedOnlyWhenForcedOrOnChange() throws Exception {
        // a file without strings: Dalverix counts no completed string for it, so never complete
        addSources(GIT, "quiet/en/empty.properties", "\n", "locales/en/empty.properties", "\n");
        // This repository is set to downloadTranslations.trigger = ONCHANGE.
        addSources(ONCHANGE, "quiet/en/empty.properties", "\n");
        deliver(GIT, "de-DE", "quiet/en/empty.properties", "#\n");
        deliver(ONCHANGE, "de-DE", "quiet/en/empty.properties", "#\n");

        // The status check: ONCHANGE downloads its incomplete de translation, while GIT leaves its
        // quiet/ one out.
        assertEquals(200, run.get("tasks/update-translation-progress").statusCode());
        // the callback's import is forced
        deliver(GIT, "de-DE", "locales/en/empty.properties", "#\n");

        // The status check's commit for ONCHANGE, then the callback's forced commit for GIT.
        StandIns.await(() -> !gitCommits(ONCHANGE, "quiet/de/empty.properties").isEmpty());
        StandIns.await(() -> !gitCommits(GIT, "locales/de/empty.properties").isEmpty());
        // After the GIT callback commit, the status check has still committed nothing for GIT's
        // quiet/ file.
        assertEquals(List.of(), gitCommits(GIT, "quiet/de/empty.properties"));
    }

    @Test
    void ftsBuildIsGeneratedBeforeTheTranslationIsDownloaded() throws Exception {
        addSources(GIT, "fts/en/app.json", "{\"greeting\": \"Hello\"}\n");
        // Read before delivery, to build the generation-status request below.
        String fileUri = fileUri(GIT, "fts/en/app.json");
        deliver(GIT, "de-DE", "fts/en/app.json", "{\"greeting\": \"Hallo\"}\n");

        // The first check only starts the build for the JSON file; waitForFtsBuild holds the
        // download until the build is ready.
        assertEquals(200, run.get("tasks/update-translation-progress").statusCode());
        // Polls the Dalverix server until the build for de-DE reports SUCCESS.
        StandIns.await(() -> "SUCCESS".equals(generationState(fileUri)));
        // the repository leaves includeOriginalStrings at its default, false
        assertFalse(StandIns.uploads(GIT).getJSONObject(fileUri).getJSONObject("generations").getJSONObject("de-DE")
                            .getBoolean("includeOriginalContent"));
        // No commit yet, although the translation was delivered.
        assertEquals(List.of(), gitCommits(GIT, "fts/de/app.json"));

        // The second check finds the build finished and downloads the translation.
        assertEquals(200, run.get("tasks/update-translation-progress").statusCode());
        StandIns.await(() -> !gitCommits(GIT, "fts/de/app.json").isEmpty());
        assertEquals("{\"greeting\": \"Hallo\"}", gitFile(GIT, "fts/de/app.json"));
    }

    private static String generationState(String fileUri) throws Exception {
        // Asks about a single file and the de-DE locale; the state is read from the first item of
        // the answer.
        String body = "{\"items\": [{\"itemKey\": \"k\", \"fileUri\": \"" + fileUri + "\", \"locales\": [\"de-DE\"]}]}";
        return StandIns.api("POST", "/files-api/v2/projects/" + GIT + "/file/generate-translation-status", body)
                .getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("generationState");
    }

    @Test
    void preCommitHookListIsWhatGetsCommitted() throws Exception {
        // the hook keeps de alone: fr would be new, it changes an earlier translation
        for (String repository : List.of(HOOK_GIT, HOOK_SVN)) {
            // quiet/it is committed together with the sources, so the it-IT delivery changes a
            // translation that already exists.
            addSources(repository, "quiet/en/hook.properties", "greeting=Hello\n", "quiet/it/hook.properties", "greeting=Salve\n");
            deliver(repository, "de-DE", "quiet/en/hook.properties", "greeting=Hallo\n");
            deliver(repository, "fr-FR", "quiet/en/hook.properties", "greeting=Bonjour\n");
            deliver(repository, "it-IT", "quiet/en/hook.properties", "greeting=Ciao\n");
        }

        // One status check imports for both repositories. The hook's grep removes the fr and it
        // paths from the list before the commit.
        assertEquals(200, run.get("tasks/update-translation-progress").statusCode());

        StandIns.await(() -> !gitCommits(HOOK_GIT, "quiet/de/hook.properties").isEmpty());
        // No quiet/fr file exists, and the it file still holds the earlier Salve.
        assertEquals(List.of("quiet/de/hook.properties", "quiet/en/hook.properties", "quiet/it/hook.properties"), gitFiles(HOOK_GIT, "quiet"));
        assertEquals("greeting=Salve", gitFile(HOOK_GIT, "quiet/it/hook.properties"));
        StandIns.await(() -> svnHas(HOOK_SVN, "quiet/de/hook.properties"));
        // Folders appear with trailing slashes, and there is no fr/ entry.
        assertEquals(List.of("de/", "de/hook.properties", "en/", "en/hook.properties", "it/", "it/hook.properties"), svnFiles(HOOK_SVN, "quiet"));
        assertEquals("greeting=Salve", StandIns.svn(StandIns.ROOT, "cat", svnUrl(HOOK_SVN) + "/quiet/it/hook.properties"));
    }

    @Test
    void pushRejectedForAConflictingTranslationLeavesTheCloneReadyForTheNextOne() throws Exception {
        addSources(ONCE, "locales/en/clash.properties", "greeting=Hello\n");
        // a developer's own translation reaches the host between the connector's update and its push
        Path clone = StandIns.gitClone(gitUrl(ONCE));
        Files.createDirectories(clone.resolve("locales/de"));
        Files.writeString(clone.resolve("locales/de/clash.properties"), "greeting=Servus\n");
        StandIns.git(clone, "add", "locales/de/clash.properties");
        StandIns.git(clone, "commit", "-q", "-m", "developer");
        // The developer's push is left as the once step. The connector's pre-commit hook runs it,
        // so the host moves ahead just before the connector's own push.
        Files.writeString(ONCE_STEP, "git -C " + clone + " push -q origin HEAD:refs/heads/main\n");
        deliver(ONCE, "de-DE", "locales/en/clash.properties", "greeting=Hallo\n");
        // The hook deletes the step file after running it, so its absence shows that the
        // developer's push has happened.
        StandIns.await(() -> !Files.exists(ONCE_STEP));

        // the next translation meets an unrelated change pushed the same way, which a rebase takes in
        StandIns.git(clone, "fetch", "-q", "origin");
        // Puts the clone onto the host's main as it is by now, so the next commit builds on it.
        StandIns.git(clone, "reset", "-q", "--hard", "origin/main");
        Files.writeString(clone.resolve("notes.txt"), "notes\n");
        StandIns.git(clone, "add", "notes.txt");
        StandIns.git(clone, "commit", "-q", "-m", "notes");
        // Armed again, for the connector's next commit.
        Files.writeString(ONCE_STEP, "git -C " + clone + " push -q origin HEAD:refs/heads/main\n");
        // One second later, because Dalverix keeps modification times in whole seconds.
        Thread.sleep(1100);
        deliver(ONCE, "fr-FR", "locales/en/clash.properties", "greeting=Bonjour\n");

        StandIns.await(() -> !gitCommits(ONCE, "locales/fr/clash.properties").isEmpty());
        // The de file ends as Hallo rather than Servus, the fr translation is committed, and the
        // notes change pushed during that commit is still there.
        assertEquals("greeting=Hallo", gitFile(ONCE, "locales/de/clash.properties"));
        assertEquals("greeting=Bonjour", gitFile(ONCE, "locales/fr/clash.properties"));
        assertEquals("notes", gitFile(ONCE, "notes.txt"));
    }

    @Test
    void callbackIsRefusedUnlessTheLocaleIsValidAndTheFileKnown() throws Exception {
        addSources(GIT, "locales/en/auth.properties", "greeting=Hello\n");
        String fileUri = URLEncoder.encode(fileUri(GIT, "locales/en/auth.properties"), StandardCharsets.UTF_8);

        // A de_DE locale, a missing locale, an unknown fileUri and a missing fileUri are each
        // answered with 401.
        assertEquals(401, run.get("dalverix?fileUri=" + fileUri + "&locale=de_DE").statusCode());
        assertEquals(401, run.get("dalverix?fileUri=" + fileUri).statusCode());
        assertEquals(401, run.get("dalverix?fileUri=unknown%2Fauth.properties&locale=de-DE").statusCode());
        assertEquals(401, run.get("dalverix?locale=de-DE").statusCode());
    }
}
