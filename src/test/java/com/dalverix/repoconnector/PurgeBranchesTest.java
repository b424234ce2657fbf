/*
 * Exercises the purge of branches that were deleted on the git host; each test has its own
 * connector and project. uploadTwoBranches starts a run, pulls both branches, and waits until
 * three files are uploaded and the feature branch has two stored rows. After a branch is deleted,
 * the test watches the health/db page and the purge metrics CSV until files and rows have gone, or
 * have stayed. The second test restarts the same run twice with new configuration, keeping its
 * database, to show that a failed purge is retried.
 */
package com.dalverix.repoconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * purgeBranchesSchedule: a branch deleted on the host loses its Dalverix files and its stored
 * records (resources, revision, repository row); the other branch keeps its own.
 */
class PurgeBranchesTest {

    /**
     * A six-field cron with seconds, so the purge is due every second.
     */
    private static final String EVERY_SECOND = "* * * * * *";

    private static String repository(String alias, String url, String projectId, String extra) {
        // branches = ".*" lets both master and feature be imported, and extra starts on its own
        // line inside the repository block.
        return ConnectorRun.repository(alias, "GIT", url, projectId, "branches = \".*\", serverResourcesConfig = \"resources.conf\"\n  " + extra);
    }

    /** A repository with a master and a feature branch, both uploaded and stored; answers the clone. */
    private static Path uploadTwoBranches(ConnectorRun run, String url, String projectId) throws Exception {
        Path clone = StandIns.gitClone(url);
        StandIns.commitAndPush(clone, "master", "locales/en/main.properties", "a=A\n");
        StandIns.commitAndPush(clone, "feature", "locales/en/feature.properties", "b=B\n");
        assertTrue(run.start());
        run.get("tasks/pull-all-repositories");
        // Three files means main.properties on master, plus main.properties and feature.properties
        // on feature, which is pushed from the same clone after master. That gives two rows ending
        // in #feature.
        StandIns.await(() -> StandIns.files(projectId).size() == 3 && storedRows(run, "#feature") == 2);
        return clone;
    }

    private static int storedRows(ConnectorRun run, String branchSuffix) throws Exception {
        // Counts table cells that end with the suffix. With limit -1, trailing empty pieces are
        // kept, so n matches always give n+1 pieces; for example, two cells give three pieces and
        // the method returns 2.
        return run.get("health/db").body().split(branchSuffix + "</td>", -1).length - 1;
    }

    /** Completed purge runs, from the connector's metrics CSV (one row a second). */
    private static int purgeRuns(ConnectorRun run) throws Exception {
        Path csv = run.directory.resolve("metrics/DeletedBranchesChecker.processingTime.csv");
        // Before the metrics file exists, no purge run has completed.
        if (!Files.exists(csv)) {
            return 0;
        }
        List<String> lines = Files.readAllLines(csv);
        // The count is the second column of the last line. A file holding only its header line, or
        // a last row with a single column, counts as zero.
        String[] last = lines.get(lines.size() - 1).split(",");
        return lines.size() < 2 || last.length < 2 ? 0 : Integer.parseInt(last[1]);
    }

    @Test
    void deletedBranchIsPurgedOnTheGlobalScheduleAndTheOtherBranchStays() throws Exception {
        String projectId = "purge" + System.nanoTime();
        String url = StandIns.newRepository("git", projectId);
        // a malformed polling schedule leaves the repository unpolled and the other schedules in place
        try (ConnectorRun run = new ConnectorRun("purgeBranchesSchedule = \"" + EVERY_SECOND + "\"\n"
                                                 + "repositories = [" + repository("purge", url, projectId, "pollingSchedule = \"now and then\"") + "]")) {
            Path clone = uploadTwoBranches(run, url, projectId);

            // Only the host changes here; the purge schedule has to notice the deleted branch by
            // itself.
            StandIns.git(clone, "push", "-q", "origin", "--delete", "feature");
            StandIns.await(() -> storedRows(run, "#feature") == 0);
            assertEquals(List.of("purge/master/locales/en/main.properties"), StandIns.files(projectId));
            // One master row left shows that the purge removed only the deleted branch's records.
            assertEquals(1, storedRows(run, "#master"));
        }
    }

    @Test
    void failedDeleteKeepsTheBranchForTheNextRunAndAFileMissingOnDalverixCountsAsDeleted() throws Exception {
        String projectId = "purge" + System.nanoTime();
        String url = StandIns.newRepository("git", projectId);
        String healthyId = "healthy" + System.nanoTime();
        String healthy = repository("healthy", StandIns.newRepository("git", healthyId), healthyId, "");
        String schedule = "purgeBranchesSchedule = \"" + EVERY_SECOND + "\"";
        // No purge schedule is set at first, so this start only uploads both branches. The run is
        // then closed before feature is deleted.
        try (ConnectorRun run = new ConnectorRun("repositories = [" + repository("purge", url, projectId, "") + "]")) {
            Path clone = uploadTwoBranches(run, url, projectId);
            run.close();
            StandIns.git(clone, "push", "-q", "origin", "--delete", "feature");

            // a project id that the Dalverix stand-in refuses (over 128 characters): every delete
            // fails; the other repository is there for the start, which needs one healthy repository
            String refused = "p".repeat(129);
            // Only the purge repository gets the schedule and the refused id. The healthy
            // repository has neither.
            run.configure("repositories = [" + repository("purge", url, refused, schedule) + ", " + healthy + "]");
            assertTrue(run.start());
            StandIns.await(() -> purgeRuns(run) >= 1);
            // After at least one completed purge run, all three files and both feature rows
            // remain, so the branch is still there for the next run.
            assertEquals(3, StandIns.files(projectId).size());
            assertEquals(2, storedRows(run, "#feature"));
            run.close();

            // one of the branch's files is already gone from Dalverix: file.not.found counts as deleted
            String featureFile = "purge/feature/locales/en/feature.properties";
            // The file is deleted directly through the files API, so the connector's own delete of
            // it meets file.not.found.
            StandIns.api("POST", "/files-api/v2/projects/" + projectId + "/file/delete", "{\"fileUri\":\"" + featureFile + "\"}");
            // With the real project id back, the rows kept from the failed run must now be purged,
            // despite the missing file.
            run.configure("repositories = [" + repository("purge", url, projectId, schedule) + "]");
            assertTrue(run.start());
            StandIns.await(() -> storedRows(run, "#feature") == 0);
            assertEquals(List.of("purge/master/locales/en/main.properties"), StandIns.files(projectId));
            assertEquals(1, storedRows(run, "#master"));
        }
    }
}
