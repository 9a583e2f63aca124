/*
 * A JUnit rule that, before each test, makes Robolectric run AsyncTasks inline and starts a JDK
 * HttpServer on the host and port of the content_server string; it stops the server after the
 * test. Every request path is recorded in requests. The handler answers from extra first, then
 * from the file at the same path under stubs/content, and otherwise with 404 and no body. Tests
 * fill extra before starting the activity, so the activity's first fetch already sees the
 * override.
 */
package com.welledor.notificationanimations;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves stubs/content, plus any path a test puts in {@link #extra}, at the content_server address
 * while a test runs, and runs AsyncTasks inline so that their results are posted at once.
 */
class ContentServer extends ExternalResource {
    /**
     * Synchronized because the server's handler thread appends while the test thread reads or
     * clears the list.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    final Map<String, String> extra = new HashMap<>();
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        URI base = URI.create(RuntimeEnvironment.getApplication().getString(R.string.content_server));
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            File file = new File("stubs/content", path);
            byte[] body = extra.containsKey(path) ? extra.get(path).getBytes()
                    : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            // Android's URLConnection.getContent hands any type over as a stream; the JVM's would
            // decode an image type itself, so pictures go out untyped.
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // A length of -1 tells HttpServer that no body follows, which the 404 case needs.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    protected void after() {
        // Stopping with no delay frees the port for the next test's rule.
        server.stop(0);
    }
}
