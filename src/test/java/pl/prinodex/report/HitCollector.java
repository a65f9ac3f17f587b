/*
 * A local HTTP server that records every request it receives, so tests can check what a reporter
 * sent. A test points code at url(path), then calls await(count) to block until enough requests
 * have arrived, and finally calls stop(). The requests list is shared between the server's handler
 * thread and the test thread. It is guarded by its own monitor, and the handler notifies that
 * monitor on each addition.
 */
package pl.prinodex.report;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Tiny statistics collector for tests: listens on 127.0.0.1 (free port), answers 200 to every
 * request and records "METHOD uri body".
 */
public class HitCollector {
    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();

    public HitCollector() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads the whole request body before recording it, so the stored line carries the
            // full payload.
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.toString("UTF-8"));
                // Wakes any thread blocked in await so it can recheck the count.
                requests.notifyAll();
            }
            byte[] ok = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits up to 10 s for at least count requests and returns a copy of all recorded. */
    public List<String> await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (requests) {
            while (requests.size() < count && System.currentTimeMillis() < end) requests.wait(100);
            // Returns a copy, so requests arriving later do not change the list the caller holds.
            return new ArrayList<>(requests);
        }
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
