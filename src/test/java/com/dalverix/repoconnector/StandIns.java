/*
 * Static helpers that the integration tests share for the local servers under stubs/. The class
 * initializer runs their start scripts once per JVM. The methods then run git and svn as child
 * processes, make repositories, clones and commits, call the Dalverix API with a fresh bearer
 * token each time, read the server's data folder and poll for conditions. Every command goes
 * through run, which throws IllegalStateException with the collected output on a non-zero exit or
 * a timeout, so a failing step surfaces in the calling test.
 */
package com.dalverix.repoconnector;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Test access to the stand-ins of stubs/: starts them once (Dalverix API on 18443, git/SVN host on
 * 18080/18444), makes repositories on the host, works in clones, and reads or feeds the Dalverix
 * stand-in through its HTTP API.
 */
final class StandIns {
    /**
     * The working directory of the test JVM, taken as the project root. The scripts, the stubs/run
     * data folder and target are all resolved against it.
     */
    static final Path ROOT = Path.of("").toAbsolutePath();
    static final String API = "https://localhost:18443";
    static final String HOST = "127.0.0.1:18080";
    static final String USER = "connector";
    static final String PASSWORD = "connector-secret";
    /**
     * One client for every API call, created only after the start scripts have run.
     */
    private static final HttpClient http;

    static {
        try {
            // before any TLS use: the scripts make the trust store that the test JVM is started with
            run(ROOT, "bash", "stubs/dalverix-api/start.sh");
            run(ROOT, "bash", "stubs/vcs-host/start.sh");
        }
        catch (Exception e) {
            // The first test that touches StandIns fails with this error. Any later use in the
            // same JVM gets NoClassDefFoundError instead of running the scripts again.
            throw new ExceptionInInitializerError(e);
        }
        http = HttpClient.newHttpClient();
    }

    private StandIns() {
    }

    static String run(Path dir, String... command) throws IOException, InterruptedException {
        // Merging stderr into stdout gives a single stream to read, so the child cannot stall on
        // an unread error pipe.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before the wait; readAllBytes returns once the child closes its
        // output.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Because of the short-circuit, exitValue is called only on a process that has ended;
        // called on a running one, it would throw IllegalThreadStateException.
        if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IllegalStateException(Arrays.toString(command) + " failed: " + output);
        }
        // The output is trimmed, so callers can split on newlines and test for an empty answer
        // without a trailing line break.
        return output.trim();
    }

    /** A new repository on the host ("git" or "svn"); answers its plain URL. */
    static String newRepository(String type, String name) throws Exception {
        run(ROOT, "bash", "stubs/vcs-host/new-repo.sh", type, name);
        return "git".equals(type) ? "http://" + HOST + "/git/" + name + ".git" : "http://" + HOST + "/svn/" + name;
    }

    static String withCredentials(String url) {
        return url.replace("://", "://" + USER + ":" + PASSWORD + "@");
    }

    /** Clones a git repository of the host into a new folder. */
    static Path gitClone(String url) throws Exception {
        // A new temporary folder is empty, which git clone into "." requires.
        Path dir = Files.createTempDirectory("clone");
        run(dir, "git", "clone", "-q", withCredentials(url), ".");
        // A local identity, so commits in the clone do not depend on the machine's git
        // configuration.
        git(dir, "config", "user.email", "dev@example.com");
        git(dir, "config", "user.name", "dev");
        return dir;
    }

    static String git(Path dir, String... args) throws Exception {
        // An ArrayList, because List.of is immutable and the arguments are appended to it.
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(Arrays.asList(args));
        return run(dir, command.toArray(new String[0]));
    }

    static String svn(Path dir, String... args) throws Exception {
        // --non-interactive keeps svn from waiting at a prompt, and --no-auth-cache keeps these
        // credentials out of the user's svn cache.
        List<String> command = new ArrayList<>(List.of("svn", "--username", USER, "--password", PASSWORD,
                                                       "--non-interactive", "--no-auth-cache"));
        command.addAll(Arrays.asList(args));
        return run(dir, command.toArray(new String[0]));
    }

    /** Writes files (path, content, path, content...) and commits and pushes them. */
    static void commitAndPush(Path clone, String branch, String... pathsAndContents) throws Exception {
        // Reads the arguments two at a time. With an odd count, index i + 1 runs past the array
        // and throws.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            Path file = clone.resolve(pathsAndContents[i]);
            // Creates any missing folders. A path without a folder has the clone itself as its
            // parent, which already exists.
            Files.createDirectories(file.getParent());
            Files.writeString(file, pathsAndContents[i + 1]);
            git(clone, "add", pathsAndContents[i]);
        }
        // One commit for all the files. With no pairs nothing is staged, so git commit fails and
        // run throws.
        git(clone, "commit", "-q", "-m", "change");
        // HEAD:refs/heads/<branch> pushes the current commit to the named branch whatever the
        // local branch is called, and creates that branch if it is missing.
        git(clone, "push", "-q", "origin", "HEAD:refs/heads/" + branch);
    }

    static JSONObject api(String method, String path, String body) throws Exception {
        // A new token is fetched before every request, so each API call makes two round trips.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(API + path)).header("Authorization", "Bearer " + token());
        HttpResponse<String> response = http.send(request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // The HTTP status is not looked at. An answer without a response object makes
        // getJSONObject throw JSONException.
        return new JSONObject(response.body()).getJSONObject("response");
    }

    private static String token() throws Exception {
        // Fixed test credentials; the accessToken is taken from response.data of the answer.
        HttpRequest request = HttpRequest.newBuilder(URI.create(API + "/auth-api/v2/authenticate"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"userIdentifier\":\"test\",\"userSecret\":\"test\"}")).build();
        JSONObject answer = new JSONObject(http.send(request, HttpResponse.BodyHandlers.ofString()).body());
        return answer.getJSONObject("response").getJSONObject("data").getString("accessToken");
    }

    /** The file URIs that the Dalverix stand-in holds for a project. */
    static List<String> files(String projectId) throws Exception {
        // Collects the fileUri of each entry in data.items; no items give an empty list.
        JSONArray items = api("GET", "/files-api/v2/projects/" + projectId + "/files/list", null)
                .getJSONObject("data").getJSONArray("items");
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            uris.add(items.getJSONObject(i).getString("fileUri"));
        }
        return uris;
    }

    /**
     * What the Dalverix stand-in keeps of each uploaded file of a project (fileUri to its record:
     * fileType, directives, callbackUrl, authorizedLocales, lastUploaded), read from its data folder.
     */
    static JSONObject uploads(String projectId) throws Exception {
        // Read straight from the data folder under stubs/run rather than through the API. A
        // project without an index file gives an empty object.
        Path index = ROOT.resolve("stubs/run/dalverix-api/data/projects/" + projectId + "/index.json");
        return Files.exists(index) ? new JSONObject(Files.readString(index)) : new JSONObject();
    }

    /** The translators' part: delivers a locale's translation, which calls the file's callback. */
    static JSONObject deliver(String projectId, String locale, String fileUri, String content) throws Exception {
        // The fileUri is URL-encoded because it is a query parameter and holds slashes; the
        // content goes as the PUT body.
        return api("PUT", "/standin/projects/" + projectId + "/translations/" + locale + "?fileUri="
                + URLEncoder.encode(fileUri, StandardCharsets.UTF_8), content);
    }

    /** Polls until the condition holds, for up to a minute. */
    static void await(Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline. The condition is checked first, so one that already holds returns
        // without sleeping, and an exception from it propagates at once.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within a minute");
            }
            Thread.sleep(500);
        }
    }
}
