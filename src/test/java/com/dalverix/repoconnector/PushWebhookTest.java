/*
 * Runs one connector for three repositories and posts push payloads to its github and beanstalkapp
 * endpoints. The plain repository is reached over HTTP with a branch pattern. The secure one is
 * reached over HTTPS with an account added to the host's htpasswd file. The widgets one names a
 * host that does not resolve, so its import can only fail. Accepted pushes are followed through
 * the files and uploads that StandIns reports, or, for widgets, through log events caught by a
 * root-logger appender; rejected pushes must answer 401.
 */
package com.dalverix.repoconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.core.AppenderBase;

/**
 * Push webhooks: a GitHub push and a Beanstalk push are accepted, queued and imported; pushes that
 * no vote accepts answer 401.
 */
class PushWebhookTest {
    private static final long N = System.nanoTime();
    /**
     * The beanstalkapp endpoint's userIdentifier parameter must match the widgets project's
     * userIdentifier; any other value answers 401.
     */
    private static final String BEANSTALK_USER = "beanstalker" + N;
    /** A host account whose password holds characters that URLs reserve. */
    private static final String SECURE_USER = "pusher" + N;
    private static final String SECURE_PASSWORD = "p@ss:w/rd?#";
    private static String plainUrl;
    private static String httpsUrl;
    private static ConnectorRun run;

    @BeforeAll
    static void start() throws Exception {
        plainUrl = StandIns.newRepository("git", "plain" + N);
        // The repository is created under its name and the connector is then given an HTTPS URL to
        // it, while tests push to it over plain HTTP.
        httpsUrl = StandIns.newRepository("git", "secure" + N).replace("http://" + StandIns.HOST, "https://localhost:18444");
        // htpasswd -b takes the password from the command line and adds or updates SECURE_USER in
        // the host's file under the project root.
        StandIns.run(StandIns.ROOT, "htpasswd", "-b", "stubs/run/vcs-host/htpasswd", SECURE_USER, SECURE_PASSWORD);
        // secure and widgets are written out by hand because they use an http credentials block
        // instead of the userPassword block that ConnectorRun.repository writes.
        run = new ConnectorRun("repositories = [\n"
                + ConnectorRun.repository("plain", "GIT", plainUrl, "plain" + N,
                                          "branches = \"main|feature-.*\", serverResourcesConfig = \"resources.conf\"")
                + "{ alias = \"secure\", type = GIT, url = \"" + httpsUrl + "\"\n"
                + "  http { user = \"" + SECURE_USER + "\", password = \"" + SECURE_PASSWORD + "\" }\n"
                + "  dalverixProject { projectId = \"secure" + N + "\", userIdentifier = \"tester\", tokenSecret = \"secret\" }\n"
                + "  serverResourcesConfig = \"resources.conf\" }\n"
                + "{ alias = \"widgets\", type = GIT, url = \"git@acme.git.beanstalkapp.com:/acme/widgets.git\"\n"
                + "  http { user = \"" + StandIns.USER + "\", password = \"" + StandIns.PASSWORD + "\" }\n"
                + "  dalverixProject { projectId = \"widgets" + N + "\", userIdentifier = \"" + BEANSTALK_USER + "\", tokenSecret = \"secret\" } }\n"
                + "]");
        assertTrue(run.start());
    }

    @AfterAll
    static void stop() throws Exception {
        run.close();
    }

    static String githubPush(String url, String ref, String after) throws Exception {
        // Builds a minimal push body with ref, after and repository.clone_url, for example ref
        // refs/heads/main for a push to main.
        return new JSONObject(Map.of("ref", ref, "after", after, "repository", Map.of("clone_url", url))).toString();
    }

    static String beanstalkPush(String changesetUrl, String branch, String after) throws Exception {
        // The Beanstalk body carries its push as a JSON string under "payload", so the inner
        // object is serialized first and then wrapped.
        String payload = new JSONObject(Map.of("branch", branch, "after", after,
                "commits", List.of(Map.of("changeset_url", changesetUrl)))).toString();
        return new JSONObject(Map.of("payload", payload)).toString();
    }

    @Test
    void githubPushUploadsTheBranchFilesNamedByTheRequestedResourcesConfig() throws Exception {
        // The clone reaches the same repository over plain HTTP that the connector reaches over
        // HTTPS.
        Path clone = StandIns.gitClone(httpsUrl.replace("https://localhost:18444", "http://" + StandIns.HOST));
        StandIns.commitAndPush(clone, "main",
                "l10n/strings.conf", "resourcesSets = [ { pathRegex = \"strings/.+\\\\.json\", fileType = JSON, localesMapping { \"de-DE\" = de } } ]",
                "strings/app.json", "{\"title\": \"Hello\"}",
                "locales/en/app.properties", "title=Hello");
        String revision = StandIns.git(clone, "rev-parse", "HEAD");

        assertEquals(200, run.post("github?resourcesConfig=l10n/strings.conf", githubPush(httpsUrl, "refs/heads/main", revision)).statusCode());
        StandIns.await(() -> StandIns.files("secure" + N).contains("secure/main/strings/app.json"));
        // the request's configuration replaces the server's, whose set would take the properties file
        assertEquals(List.of("secure/main/strings/app.json"), StandIns.files("secure" + N));
        // a set without a path expression gets no translations back, so no callback
        assertTrue(StandIns.uploads("secure" + N).getJSONObject("secure/main/strings/app.json").isNull("callbackUrl"));
    }

    @Test
    void beanstalkPushIsQueuedForTheConfiguredRepositoryAndItsImportFailsOnlyOnTheUnreachableHost() throws Exception {
        List<ILoggingEvent> events = new CopyOnWriteArrayList<>();
        AppenderBase<ILoggingEvent> appender = new AppenderBase<>() {
            @Override
            protected void append(ILoggingEvent event) {
                events.add(event);
            }
        };
        // The cast works because logback backs SLF4J in these tests. The appender is started
        // before it is added and detached in finally, so later tests do not feed it.
        Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        appender.start();
        root.addAppender(appender);
        try {
            String body = beanstalkPush("https://acme.beanstalkapp.com/widgets/changesets/4f2a9c", "main", "4f2a9c");
            assertEquals(200, run.post("beanstalkapp?userIdentifier=" + BEANSTALK_USER, body).statusCode());

            // The SSH-style URL from the configuration appears in the log key as an https URL on
            // the same host, prefixed by the type GIT: and followed by #main.
            String key = "GIT:https://acme.git.beanstalkapp.com/widgets.git#main";
            // Waits for an import event of type VCS2DALVERIX for that key whose cause chain holds
            // an UnknownHostException naming the repository host.
            StandIns.await(() -> events.stream().anyMatch(e -> key.equals(e.getMDCPropertyMap().get("repositoryKey"))
                    && "VCS2DALVERIX".equals(e.getMDCPropertyMap().get("type")) && unknownHost(e.getThrowableProxy())));
            // An event for the same key logged on receipt shows that the push went through the
            // queue before the import failed.
            assertTrue(events.stream().anyMatch(e -> key.equals(e.getMDCPropertyMap().get("repositoryKey"))
                    && e.getFormattedMessage().contains("has received from queue")));
        }
        finally {
            root.detachAppender(appender);
        }
    }

    private static boolean unknownHost(IThrowableProxy throwable) {
        // Walks the whole cause chain, since the UnknownHostException may be wrapped in other
        // exceptions.
        for (IThrowableProxy t = throwable; t != null; t = t.getCause()) {
            if (t.getClassName().equals("java.net.UnknownHostException") && t.getMessage().contains("acme.git.beanstalkapp.com")) {
                return true;
            }
        }
        return false;
    }

    @Test
    void pushesThatNoVoteAcceptsAnswer401() throws Exception {
        String changeset = "https://acme.beanstalkapp.com/widgets/changesets/4f2a9c";
        // The user is unknown here. The next push names the right user but a changeset URL of a
        // repository that is not configured.
        assertEquals(401, run.post("beanstalkapp?userIdentifier=someoneelse", beanstalkPush(changeset, "main", "4f2a9c")).statusCode());
        assertEquals(401, run.post("beanstalkapp?userIdentifier=" + BEANSTALK_USER,
                beanstalkPush("https://acme.beanstalkapp.com/unknown/changesets/4f2a9c", "main", "4f2a9c")).statusCode());

        String revision = "0123456789abcdef0123456789abcdef01234567";
        // Each push fails a different check: an unknown repository URL, a branch outside
        // main|feature-.*, a tag ref, and a body with no push fields.
        assertEquals(401, run.post("github", githubPush("http://" + StandIns.HOST + "/git/unknown" + N + ".git", "refs/heads/main", revision)).statusCode());
        // the repository allows main and feature-* only
        assertEquals(401, run.post("github", githubPush(plainUrl, "refs/heads/wip", revision)).statusCode());
        assertEquals(401, run.post("github", githubPush(plainUrl, "refs/tags/v1", revision)).statusCode());
        assertEquals(401, run.post("github", "{\"zen\": \"ping\"}").statusCode());
    }
}
