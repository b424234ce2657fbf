package com.dalverix.repoconnector;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The connector as its README starts it (RepoConnector -start -configuration DIR), in this JVM,
 * against the stand-ins: a configuration directory made from the given configuration text.
 */
final class ConnectorRun implements AutoCloseable {
    static final int MANAGE_PORT = 17100;
    static final int HTTP_PORT = 17180;
    static final String BASE = "http://127.0.0.1:" + HTTP_PORT + "/";
    final Path directory;
    private final HttpClient http = HttpClient.newHttpClient();

    ConnectorRun(String configuration) throws Exception {
        StandIns.start();
        directory = Files.createTempDirectory(StandIns.ROOT.resolve("target"), "connector");
        Files.copy(StandIns.ROOT.resolve("cfg/logback.xml"), directory.resolve("logback.xml"));
        Files.writeString(directory.resolve("repo-connector.conf"), String.join("\n",
                "manager.managePort = " + MANAGE_PORT,
                "manager.metricPeriod = 1",
                "http { port = " + HTTP_PORT + ", callbackUrl = \"" + BASE + "\" }",
                "dalverix.apiHost = \"localhost:18443\"",
                "scheduler.quietPeriod = 0",
                "queue.messages.quietPeriod = 0",
                configuration));
    }

    /** Starts it; answers whether it runs afterwards (a failed start stops itself). */
    boolean start() {
        RepoConnector.main(new String[] {"-start", "-configuration", directory.toString()});
        return isRunning();
    }

    static boolean isRunning() {
        try (Socket ignored = new Socket("127.0.0.1", MANAGE_PORT)) {
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(BASE + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> post(String path, String json) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(BASE + path)).header("Content-Type", "application/json")
                                    .POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                         HttpResponse.BodyHandlers.ofString());
    }

    /** Stops it through the manage socket, as -stop does, and waits until it is down. */
    @Override
    public void close() throws Exception {
        RepoConnector.main(new String[] {"-stop", "-configuration", directory.toString()});
        StandIns.await(() -> !isRunning());
    }
}
