/*
 * End-to-end tests that start the connector through ConnectorRun against repositories made by
 * StandIns. They check its HTTP pages, its single-instance behaviour and when it stops itself.
 * Each test uses a fresh repository name built from System.nanoTime. try-with-resources closes the
 * run even when an assertion fails.
 */
package com.dalverix.repoconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Start, pages and stop of the connector, and the start rules: it stops itself unless every
 * non-repository check is OK and at least one repository is.
 */
class ConnectorLifecycleTest {

    private static String gitRepository(String alias, String url, String projectId) {
        // Fixes the repository type to GIT for every test here.
        return ConnectorRun.repository(alias, "GIT", url, projectId, "");
    }

    @Test
    void startServesThePagesAndStopsThroughTheManageSocket() throws Exception {
        // The nanoTime suffix keeps the repositories of repeated runs apart.
        String url = StandIns.newRepository("git", "life" + System.nanoTime());
        try (ConnectorRun run = new ConnectorRun("repositories = [" + gitRepository("life", url, "life") + "]")) {
            assertTrue(run.start());
            // a second -start or a -help, from another process, finds the running instance and leaves it alone
            for (String option : new String[] {"-start", "-help"}) {
                // Runs in a new JVM with the test classpath and the same configuration directory,
                // so the command has to detect the running instance the way a separate process
                // would.
                StandIns.run(StandIns.ROOT, "java", "-cp", System.getProperty("java.class.path"), RepoConnector.class.getName(),
                             option, "-configuration", run.directory.toString());
            }
            assertTrue(run.isRunning());

            String health = run.get("health").body();
            // The health page must name both components and contain no error text.
            assertTrue(health.contains("ActiveMQProvider") && health.contains("HTTPSJerseyListener"), health);
            assertFalse(health.contains("Error"), health);
            assertEquals(200, run.get("health/db").statusCode());
            // The callback page answers with a script that closes its window.
            assertTrue(run.get("callback?code=x").body().contains("window.close()"));
            // An unknown path is answered with 401.
            assertEquals(401, run.get("unknown").statusCode());

            // Closing inside the block lets isRunning be checked afterwards, and
            // try-with-resources then calls close a second time.
            run.close();
            assertFalse(run.isRunning());
        }
    }

    @Test
    void httpsListenerServesThePagesOverTls() throws Exception {
        String url = StandIns.newRepository("git", "tls" + System.nanoTime());
        String keystore = StandIns.ROOT.resolve("stubs/run/tls/keystore.p12").toString();
        try (ConnectorRun run = new ConnectorRun("repositories = [" + gitRepository("tls", url, "tls") + "]\n"
                + "http { protocol = https, ssl { keystoreFile = \"" + keystore + "\", keystorePass = changeit, keyPass = changeit } }")) {
            assertTrue(run.start());
            // Calls the port directly over https instead of going through run.get.
            HttpResponse<String> health = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("https://localhost:" + run.httpPort + "/health")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertTrue(health.body().contains("HTTPSJerseyListener"), health.body());
        }
    }

    @Test
    void startStopsItselfWhenNoRepositoryIsReachable() throws Exception {
        // Nothing is created at this URL, so the only repository check cannot pass.
        String missing = "http://" + StandIns.HOST + "/git/missing" + System.nanoTime() + ".git";
        try (ConnectorRun run = new ConnectorRun("repositories = [" + gitRepository("missing", missing, "missing") + "]")) {
            // start reports false when the connector stops itself.
            assertFalse(run.start());
        }
    }

    @Test
    void startStopsItselfWhenDalverixIsDown() throws Exception {
        String url = StandIns.newRepository("git", "down" + System.nanoTime());
        int closedPort;
        // Binding port 0 lets the operating system pick a free port. The socket closes at once, so
        // dalverix.apiHost then points at a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (ConnectorRun run = new ConnectorRun("repositories = [" + gitRepository("down", url, "down") + "]\n"
                                                 + "dalverix.apiHost = \"localhost:" + closedPort + "\"")) {
            assertFalse(run.start());
        }
    }
}
