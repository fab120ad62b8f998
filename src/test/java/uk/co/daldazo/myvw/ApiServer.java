package uk.co.daldazo.myvw;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts the API stand-in (stubs/api/server.py) in its own process, once per test JVM, where
 * assets/config.properties points (localhost:8443), and talks to its control endpoints.
 */
public final class ApiServer {

    /** Where assets/config.properties points; -Dapi.port moves it (with TestVolkswagenApp) for parallel runs. */
    public static final int PORT = Integer.getInteger("api.port", 8443);
    /**
     * One process shared by all tests in the JVM; once set, it is never cleared.
     */
    private static Process sProcess;

    private ApiServer() {
    }

    /** Starts the stand-in if it is not running yet, and resets its state. */
    public static synchronized void start() throws Exception {
        // Only the first call starts the process; later calls only reset its state.
        if (sProcess == null) {
            String script = System.getProperty("api.server", "stubs/api/server.py");
            String state = System.getProperty("api.state", "target/api-state");
            new File(state).mkdirs();
            ProcessBuilder builder = new ProcessBuilder("python3", script, "--port", String.valueOf(PORT), "--state-dir", state);
            // Stderr is merged into stdout so one reader sees everything, and start-up errors show
            // in the log.
            builder.redirectErrorStream(true);
            sProcess = builder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(sProcess.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // Blocks until a line starting with READY; the lines before it are echoed with an
            // [api] prefix.
            while ((line = reader.readLine()) != null && !line.startsWith("READY")) {
                System.out.println("[api] " + line);
            }
            // The output ended before READY, so the process has exited.
            if (line == null) {
                throw new IllegalStateException("the API stand-in did not start");
            }
            // Keeps reading output after READY so the process does not block on a full pipe.
            Thread drain = new Thread(() -> {
                try {
                    while (reader.readLine() != null) {
                        // keeps the pipe flowing
                    }
                } catch (Exception ignored) {
                    // the process ended
                }
            });
            drain.setDaemon(true);
            drain.start();
            // Stops the process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> sProcess.destroy()));
        }
        // Every start resets the state, so each test begins the same way.
        control("POST", "reset", "{}");
    }

    /** Calls a control endpoint of the stand-in (standing in for the workshop, factory and SMS systems). */
    public static String control(String method, String path, String json) throws Exception {
        return call(method, "/control/" + path, json, null);
    }

    /** Calls the stand-in directly; returns the body, or "HTTP <code> <body>" for an error. */
    public static String call(String method, String path, String json, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost:" + PORT + path).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so a 3xx answer returns its Location, which signIn passes to
        // the app.
        connection.setInstanceFollowRedirects(false);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        if (code >= 300 && code < 400) {
            return connection.getHeaderField("Location");
        }
        // getInputStream throws for 4xx and 5xx, so their body comes from getErrorStream, which
        // can be null.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : readAll(in);
        return code < 400 ? body : "HTTP " + code + " " + body;
    }

    private static String readAll(InputStream in) throws Exception {
        StringBuilder builder = new StringBuilder();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            builder.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
        }
        return builder.toString();
    }
}
