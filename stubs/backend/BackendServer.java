// Stand-in replacing the product's JSON-RPC backend (system, auth, navigation, payments and drm
// services, and its media hosts), for tests and local runs; not product code.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server: POST /rpc/{system,auth,navigation,payments,drm}/ answer JSON-RPC 2.0 (one endpoint per
 * service; getConfiguration hands out these URLs, built from the request's Host), GET /media/... the
 * media files, /pay/... the refusing payment page, /drm/... the refusing plain-HTTP licence URLs. See
 * README-section.md. In a test: {@code BackendServer s = BackendServer.start(new File("stubs/backend/catalogue.json"), 0);
 * s.systemUrl(); s.grantProduct("anna", "premium"); s.stop();}
 */
public final class BackendServer implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Catalogue catalogue;
    private final Services services;
    private volatile boolean verbose;
    private final List<String> hits = new ArrayList<>();
    private final List<String> mediaHits = new ArrayList<>();

    private BackendServer(File data, int port) throws IOException {
        catalogue = new Catalogue(data);
        services = new Services(catalogue);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        for (String service : new String[] {"system", "auth", "navigation", "payments", "drm"}) {
            http.createContext("/rpc/" + service, exchange -> serve(exchange, () -> rpc(exchange, service)));
        }
        http.createContext("/media/", exchange -> serve(exchange, () -> media(exchange)));
        http.createContext("/pay/", exchange -> serve(exchange, () -> pay(exchange)));
        http.createContext("/drm/", exchange -> serve(exchange, () -> send(exchange, 403, "application/json",
                "{\"resp\":{\"err_text\":\"Licence refused by the stand-in backend\",\"errcode\":403,\"errdesc\":\"LICENSE_REFUSED\",\"status\":-1}}")));
        http.createContext("/ads/", exchange -> serve(exchange, () -> send(exchange, 200, "text/xml", adverts(exchange))));
        http.createContext("/stats/", exchange -> serve(exchange, () -> stats(exchange)));
        pool = Executors.newFixedThreadPool(4, runnable -> {
            Thread t = new Thread(runnable, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port) with the data of the given file. */
    public static BackendServer start(File data, int port) throws IOException {
        return new BackendServer(data, port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:port", without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** The URL the app's system (getConfiguration) setting points at. */
    public String systemUrl() {
        return url() + "/rpc/system/";
    }

    /** Gives the user access to the product (checkProductAccess status 0, sources granted) until revoked. */
    public void grantProduct(String login, String productId) {
        services.grant(login, productId, true);
    }

    public void revokeProduct(String login, String productId) {
        services.grant(login, productId, false);
    }

    /** Moves this server's clock on (configuration time, session expiry), as time passing would. */
    public void advanceClock(long seconds) {
        services.advanceClock(seconds);
    }

    /** The statistics hits received so far under /stats/ (the collectors prePlayData names), as "METHOD uri body". */
    public List<String> statsHits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    /** The request URIs received so far under /media/ (path and query). */
    public List<String> mediaHits() {
        synchronized (mediaHits) {
            return new ArrayList<>(mediaHits);
        }
    }

    /** Logs each call to stderr. */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    /** java -cp ... backend.BackendServer [data file, default stubs/backend/catalogue.json] [port, default 8090] */
    public static void main(String[] args) throws IOException {
        BackendServer server = start(new File(args.length > 0 ? args[0] : "stubs/backend/catalogue.json"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        server.setVerbose(true);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in backend on " + server.url() + "; system URL for the app: " + server.systemUrl());
    }

    // --- HTTP ---

    private interface Handler {
        void handle() throws IOException;
    }

    private void serve(HttpExchange exchange, Handler handler) throws IOException {
        try {
            handler.handle();
        } catch (RuntimeException | IOException e) {
            if (verbose) e.printStackTrace();
            send(exchange, 500, "text/plain", "stand-in backend error: " + e);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + (type.contains("charset") ? "" : "; charset=utf-8"), body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        // A HEAD reply names the length of the body a GET would carry (the downloader sizes files so).
        if (head) exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Records a statistics hit and answers 200. */
    private void stats(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        synchronized (hits) {
            hits.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        }
        log("stats " + exchange.getRequestURI());
        send(exchange, 200, "text/plain", "OK");
    }

    /**
     * The advert server's answer (advert.response.AdvertParser) for /ads/{placement}/key=...: the
     * adverts the data file's "adverts" lists for that placement, each playing the named media's
     * progressive video.mp4 (a clip, not a stream), or an overlay's image; no placement gives noads.
     */
    private String adverts(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath().substring("/ads/".length());
        JsonObject all = Json.child(catalogue.root, "adverts");
        StringBuilder xml = new StringBuilder("<resp>");
        String placement = all == null ? null : all.keySet().stream().filter(k -> path.startsWith(k + "/")).findFirst().orElse(null);
        if (placement == null) {
            xml.append("<noads/>");
        } else {
            for (JsonObject ad : Json.objects(all, placement)) {
                if ("overlay".equals(Json.str(ad, "position"))) { // an image over the content from its time (s) for its length (s)
                    xml.append("<ado_banner_def src=\"").append(base(exchange)).append("/media/img/").append(Json.str(ad, "image"))
                            .append(".png\" url=\"").append(base(exchange)).append("/stats/ads/").append(placement).append("/impression\" pretimewindow=\"")
                            .append(Json.integer(ad, "at", 0)).append("\" posttimewindow=\"").append(Json.integer(ad, "for", 0)).append("\" width=\"")
                            .append(Json.integer(ad, "width", 0)).append("\" height=\"").append(Json.integer(ad, "height", 0)).append("\"/>");
                    continue;
                }
                xml.append("<ado_videoadv_def offset=\"").append(Json.str(ad, "offset")).append("\" block=\"").append(Json.integer(ad, "block", 0))
                        .append("\" dur=\"").append(Json.integer(ad, "dur", 0)).append("\" src=\"").append(base(exchange)).append("/media/vod/")
                        .append(Json.str(ad, "media")).append("/video.mp4\"/>");
            }
        }
        log("ads " + path + " -> " + (placement == null ? "noads" : placement));
        return xml.append("</resp>").toString();
    }

    /** The address the client used, so every URL this server hands out works from there. */
    private String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port() : host);
    }

    // --- JSON-RPC 2.0 ---

    private void rpc(HttpExchange exchange, String service) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/rpc/" + service) && !path.equals("/rpc/" + service + "/")) {
            send(exchange, 404, "text/plain", "not found");
        } else if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, "text/plain", "JSON-RPC 2.0 over POST only");
        } else {
            JsonObject reply;
            try (InputStream in = exchange.getRequestBody()) {
                reply = answer(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)), service, base(exchange));
            } catch (JsonParseException e) {
                reply = envelope(null, "error", new RpcError(RpcError.PARSE, "Parse error", "ParseError").toJson(null));
            }
            send(exchange, reply == null ? 204 : 200, "application/json", reply == null ? "" : reply.toString());
        }
    }

    /** The reply to one request (batches are not supported); null for a notification (no id). */
    private JsonObject answer(JsonElement request, String service, String base) {
        JsonObject r = request.isJsonObject() ? request.getAsJsonObject() : new JsonObject();
        JsonElement id = r.get("id");
        String method = Json.str(r, "method");
        JsonObject params = Json.child(r, "params") == null ? new JsonObject() : Json.child(r, "params");
        String messageId = Json.str(Json.child(params, "message"), "id");
        try {
            if (method == null || !"2.0".equals(Json.str(r, "jsonrpc"))) throw new RpcError(RpcError.INVALID_REQUEST, "Invalid request", "InvalidRequest");
            Services.Registered owner = services.methods.get(method);
            if (owner == null || !owner.service().equals(service)) {
                throw new RpcError(RpcError.METHOD_NOT_FOUND, "Method not found: " + method + (owner == null ? "" : " (a " + owner.service() + " method)"), "MethodNotFound");
            }
            if (r.has("params") && !r.get("params").isJsonObject()) throw RpcError.badParams("params must be an object");
            JsonElement result = services.call(method, params, base);
            log(service + "." + method + " -> ok");
            return id == null ? null : envelope(id, "result", result);
        } catch (RpcError e) {
            log(service + "." + method + " -> " + e.code + " " + e.getMessage());
            return id == null && e.code != RpcError.INVALID_REQUEST ? null : envelope(id, "error", e.toJson(messageId));
        } catch (Exception e) {
            if (verbose) e.printStackTrace();
            return envelope(id, "error", new RpcError(RpcError.INTERNAL, "Internal error: " + e, "InternalError").toJson(messageId));
        }
    }

    private static JsonObject envelope(JsonElement id, String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("jsonrpc", "2.0");
        o.add(key, value);
        o.add("id", id == null ? com.google.gson.JsonNull.INSTANCE : id);
        return o;
    }

    private void log(String line) {
        if (verbose) System.err.println("rpc " + line);
    }

    // --- plain HTTP ---

    private void media(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("GET") && !exchange.getRequestMethod().equals("HEAD")) {
            send(exchange, 405, "text/plain", "GET only");
            return;
        }
        synchronized (mediaHits) {
            mediaHits.add(exchange.getRequestURI().toString());
        }
        MediaFiles.Reply file = MediaFiles.get(exchange.getRequestURI().getPath().substring("/media/".length()), exchange.getRequestURI().getQuery(), catalogue);
        if (file == null) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        byte[] body = file.body();
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            long from = m.group(1).isEmpty() ? Math.max(0, body.length - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
            long to = m.group(1).isEmpty() || m.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Long.parseLong(m.group(2)));
            if (from >= body.length || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                send(exchange, 416, "text/plain", "range not satisfiable");
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            send(exchange, 206, file.type(), Arrays.copyOfRange(body, (int) from, (int) to + 1));
            return;
        }
        send(exchange, 200, file.type(), body);
    }

    private void pay(HttpExchange exchange) throws IOException {
        String back = services.paymentRedirect(exchange.getRequestURI().getPath().substring("/pay/".length()));
        if (back != null && !back.isEmpty()) exchange.getResponseHeaders().set("Location", back);
        send(exchange, back == null ? 404 : back.isEmpty() ? 402 : 302, "text/html", "<!DOCTYPE html><html><body><h1>Payment refused</h1></body></html>");
    }
}
