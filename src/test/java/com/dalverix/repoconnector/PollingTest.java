/*
 * Starts one connector for a git repository polled on its own schedule and an SVN repository
 * polled only on request. The git test pushes to several branches and waits for the scheduled
 * polls to upload what the branch pattern and age limit allow. The SVN test commits to trunk,
 * makes a branch by server-side copy, and triggers the pull-all task. Both tests wait only on the
 * file list that StandIns reports for each project.
 */
package com.dalverix.repoconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Imports that the connector starts itself: the scheduled poll of a repository with a
 * pollingSchedule, and the poll of every repository on GET /tasks/pull-all-repositories.
 */
class PollingTest {
    private static final long N = System.nanoTime();
    private static String gitUrl;
    private static String svnUrl;
    private static ConnectorRun run;

    @BeforeAll
    static void start() throws Exception {
        gitUrl = StandIns.newRepository("git", "polled" + N);
        svnUrl = StandIns.newRepository("svn", "subversion" + N);
        // The git repository is polled every two seconds (a six-field cron with seconds), imports
        // only main and feature-* branches, and skips branches older than outdatedBranchesDays.
        run = new ConnectorRun("repositories = [\n"
                + ConnectorRun.repository("polled", "GIT", gitUrl, "polled" + N, "serverResourcesConfig = \"resources.conf\"\n"
                        + "  branches = \"main|feature-.*\", outdatedBranchesDays = 30, pollingSchedule = \"*/2 * * * * *\"")
                + ConnectorRun.repository("subversion", "SVN", svnUrl, "subversion" + N, "serverResourcesConfig = \"resources.conf\"")
                + "]");
        assertTrue(run.start());
    }

    @AfterAll
    static void stop() throws Exception {
        run.close();
    }

    @Test
    void theScheduledPollImportsEachSuitableBranchThatIsNotOutdated() throws Exception {
        String project = "polled" + N;
        Path clone = StandIns.gitClone(gitUrl);
        // No webhook is posted, so this upload can only come from a scheduled poll.
        StandIns.commitAndPush(clone, "main", "locales/en/a.properties", "a=A");
        StandIns.await(() -> StandIns.files(project).equals(List.of("polled/main/locales/en/a.properties")));

        StandIns.commitAndPush(clone, "feature-new", "locales/en/b.properties", "b=B");
        // wip fails the branches pattern. feature-old, below, fits the pattern, but its commit is
        // dated 2001, so the age limit must exclude it.
        StandIns.commitAndPush(clone, "wip", "locales/en/c.properties", "c=C");
        Files.writeString(clone.resolve("locales/en/d.properties"), "d=D");
        StandIns.git(clone, "add", "locales/en/d.properties");
        StandIns.git(clone, "commit", "-q", "--date=2001-01-01T00:00:00", "-m", "old");
        StandIns.git(clone, "push", "-q", "origin", "HEAD:refs/heads/feature-old");
        StandIns.await(() -> StandIns.files(project).contains("polled/feature-new/locales/en/b.properties"));

        // a later change on main shows that the polls in between are done
        StandIns.commitAndPush(clone, "main", "locales/en/e.properties", "e=E");
        StandIns.await(() -> StandIns.files(project).contains("polled/main/locales/en/e.properties"));
        // Both excluded branches are checked only after main's later file has arrived, so their
        // absence is not just polling lag.
        assertTrue(StandIns.files(project).stream().noneMatch(uri -> uri.startsWith("polled/wip/") || uri.startsWith("polled/feature-old/")),
                   StandIns.files(project).toString());
    }

    @Test
    void pullAllRepositoriesUploadsSvnTrunkAndBranchFiles() throws Exception {
        String project = "subversion" + N;
        Path workingCopy = Files.createTempDirectory("svn");
        // Only trunk is checked out. rel1 is made later by copying trunk on the server, so it
        // starts with the same t.properties.
        StandIns.svn(workingCopy, "checkout", "-q", svnUrl + "/trunk", ".");
        Files.createDirectories(workingCopy.resolve("locales/en"));
        Files.writeString(workingCopy.resolve("locales/en/t.properties"), "t=T");
        Files.writeString(workingCopy.resolve("notes.txt"), "not a resource");
        StandIns.svn(workingCopy, "add", "-q", "locales", "notes.txt");
        StandIns.svn(workingCopy, "commit", "-q", "-m", "resources");
        StandIns.svn(workingCopy, "copy", "-q", "-m", "branch", svnUrl + "/trunk", svnUrl + "/branches/rel1");

        var answer = run.get("tasks/pull-all-repositories");
        assertEquals(200, answer.statusCode());
        // The answer only acknowledges the request; the uploads themselves are awaited below.
        assertEquals("OK", answer.body());
        StandIns.await(() -> StandIns.files(project).size() == 2);
        // notes.txt matches no resources set. Each URI carries trunk, or the folder name under
        // branches, as its branch.
        assertEquals(List.of("subversion/rel1/locales/en/t.properties", "subversion/trunk/locales/en/t.properties"), StandIns.files(project));

        // Deleting from the trunk working copy leaves rel1 untouched, so only trunk's file must
        // disappear.
        StandIns.svn(workingCopy, "delete", "-q", "locales/en/t.properties");
        StandIns.svn(workingCopy, "commit", "-q", "-m", "gone");
        assertEquals(200, run.get("tasks/pull-all-repositories").statusCode());
        StandIns.await(() -> StandIns.files(project).equals(List.of("subversion/rel1/locales/en/t.properties")));
    }
}
