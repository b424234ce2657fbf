/*
 * Starts the connector inside this JVM through its command-line entry point, drives it over HTTP,
 * and stops it again. The constructor picks two free ports, copies the log and resources
 * configuration into a fresh directory, and writes repo-connector.conf. start() points the
 * configuration loader at that directory and runs -start. close() runs -stop and waits for both
 * the manage port and the embedded broker to go down. Between a close() and another start(),
 * configure() may rewrite the repositories while the folder and its database stay.
 */
package com.dalverix.repoconnector;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import com.typesafe.config.ConfigFactory;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;

/**
 * The connector as its README starts it (RepoConnector -start -configuration DIR), in this JVM,
 * against the stand-ins: a configuration directory made from the given configuration text,
 * with cfg/logback.xml and cfg/resources.conf beside it.
 */
final class ConnectorRun implements AutoCloseable {
    /**
     * Both ports are fixed when the instance is made and written by every configure(), so a run
     * that is stopped and started again answers on the same ports.
     */
    final int managePort = freePort();
    final int httpPort = freePort();
    final String base = "http://127.0.0.1:" + httpPort + "/";
    final Path directory;
    private final HttpClient http = HttpClient.newHttpClient();

    ConnectorRun(String configuration) throws Exception {
        // Each run gets its own directory under target, named "connector" plus a random suffix, so
        // separate runs never share configuration, database or queue folders.
        directory = Files.createTempDirectory(StandIns.ROOT.resolve("target"), "connector");
        Files.copy(StandIns.ROOT.resolve("cfg/logback.xml"), directory.resolve("logback.xml"));
        Files.copy(StandIns.ROOT.resolve("cfg/resources.conf"), directory.resolve("resources.conf"));
        configure(configuration);
    }

    /** (Re)writes repo-connector.conf; a stopped run started again keeps its folder and database. */
    void configure(String configuration) throws IOException {
        // The fixed settings are written first and the caller's text last, so in HOCON a key the
        // caller repeats overrides the fixed value. The zero quiet periods and the one-unit metric
        // period keep imports and the metrics CSV prompt enough for tests that poll them.
        Files.writeString(directory.resolve("repo-connector.conf"), String.join("\n",
                "manager.managePort = " + managePort,
                "manager.metricPeriod = 1",
                "http { port = " + httpPort + ", callbackUrl = \"" + base + "\" }",
                "dalverix.apiHost = \"localhost:18443\"",
                "scheduler.quietPeriod = 0",
                "queue.messages.quietPeriod = 0",
                configuration));
    }

    /** A repository block of the configuration: the host's credentials, a Dalverix project, and extra settings. */
    static String repository(String alias, String type, String url, String projectId, String extra) {
        // The values are spliced into HOCON without escaping, so alias, url, projectId and extra
        // must not hold double quotes. extra goes last inside the braces, so it can add keys or
        // repeat one to override it.
        return "{ alias = \"" + alias + "\", type = " + type + ", url = \"" + url + "\"\n"
                + "  userPassword { user = \"" + StandIns.USER + "\", password = \"" + StandIns.PASSWORD + "\" }\n"
                + "  dalverixProject { projectId = \"" + projectId + "\", userIdentifier = \"tester\", tokenSecret = \"secret\" }\n"
                + "  " + extra + " }\n";
    }

    /** Starts it; answers whether it runs afterwards (a failed start stops itself). */
    boolean start() {
        // RepoConnector reads "configurationDirectory" back through ConfigFactory.load(), which
        // keeps the system properties of its first use in this JVM: without a reload every later
        // run would use the first run's database and queue folders
        System.setProperty("configurationDirectory", directory.toString());
        ConfigFactory.invalidateCaches();
        RepoConnector.main(new String[] {"-start", "-configuration", directory.toString()});
        // isRunning only probes the manage port, so a start that failed and stopped itself answers
        // false here.
        return isRunning();
    }

    private static int freePort() throws IOException {
        // Port 0 lets the operating system pick an unused port. The socket is closed before the
        // number is returned, so the connector can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    boolean isRunning() {
        // A successful TCP connect is the only sign of life used. The socket is closed at once and
        // nothing is sent on it.
        try (Socket ignored = new Socket("127.0.0.1", managePort)) {
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    HttpResponse<String> get(String path) throws Exception {
        // The response is returned whatever its status code, so callers assert on it. A refused
        // connection throws instead.
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> post(String path, String json) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
                                    .POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                         HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Stops it through the manage socket, as -stop does, and waits until it is down and its broker
     * has stopped: the manage port closes first, and a broker still stopping would take the name
     * "repoConnector" out of this JVM's BrokerRegistry after the next run has registered under it.
     */
    @Override
    public void close() throws Exception {
        // The broker is looked up before -stop, because once it is stopping it may leave the
        // registry, and the wait below would then have nothing to watch.
        BrokerService broker = BrokerRegistry.getInstance().lookup("repoConnector");
        RepoConnector.main(new String[] {"-stop", "-configuration", directory.toString()});
        StandIns.await(() -> !isRunning() && (broker == null || broker.isStopped()));
    }
}
