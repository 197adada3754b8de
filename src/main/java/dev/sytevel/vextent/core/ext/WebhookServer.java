package dev.sytevel.vextent.core.ext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import dev.sytevel.vextent.core.run.Engine;
import dev.sytevel.vextent.core.run.Platform;
import dev.sytevel.vextent.core.run.Settings;
import dev.sytevel.vextent.core.script.WebhookExchange;
import dev.sytevel.vextent.core.script.WebhookSpec;
import dev.sytevel.vextent.core.storage.Json;
import dev.sytevel.vextent.core.value.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * The inbound-webhook HTTP server. It authenticates every request against
 * {@code webhooks.token}, applies an optional IP allow-list and per-IP rate limit,
 * caps the body size, and parses JSON. Matching requests are handed to the main
 * thread, where the handler runs; the HTTP worker waits for it (up to the configured
 * timeout) and then sends the handler's response, or a default {@code ok} reply.
 *
 * <p>The handler never executes on an HTTP worker thread.
 */
public final class WebhookServer {

    private final Engine e;
    private HttpServer server;
    private ExecutorService pool;
    private boolean tls;
    /** Per-IP fixed window: {@code [windowMinute, count]}. */
    private final ConcurrentHashMap<String, long[]> rates = new ConcurrentHashMap<>();

    /**
     * Creates a server bound to {@code e}. It does not listen until {@link #start}.
     *
     * @param e the owning engine
     */
    public WebhookServer(Engine e) {
        this.e = e;
    }

    /** {@code true} while the HTTP listener is running. */
    public synchronized boolean running() {
        return server != null;
    }

    /** The listener's URL (scheme, host and port), or {@code null} when stopped. */
    public synchronized String address() {
        return server == null ? null
                : (tls ? "https://" : "http://")
                        + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /**
     * Starts the listener, resolving any keystore path against {@code dataDir}.
     *
     * @param dataDir the plugin data folder
     * @throws Exception if no token is set and anonymous access is off, the port cannot
     *                   be bound or the keystore cannot be loaded
     */
    public synchronized void start(Path dataDir) throws Exception {
        // Calling start again while running keeps the existing listener and settings.
        if (server != null) {
            return;
        }
        Settings s = e.settings;
        // Without a token, requests are only accepted when anonymous access is explicitly on.
        // Otherwise the server refuses to start.
        if ((s.webhookToken == null || s.webhookToken.isBlank()) && !s.webhookAnonymous) {
            throw new IllegalStateException("webhooks.token is empty. Set a long random token, or "
                    + "webhooks.allow-anonymous: true.");
        }
        InetSocketAddress addr = new InetSocketAddress(s.webhookHost, s.webhookPort);
        if (s.webhookKeystore != null && !s.webhookKeystore.isBlank()) {
            // A missing password is treated as an empty one.
            char[] pw = s.webhookKeystorePassword == null ? new char[0]
                    : s.webhookKeystorePassword.toCharArray();
            KeyStore ks = KeyStore.getInstance(
                    s.webhookKeystore.toLowerCase(Locale.ROOT).endsWith(".jks") ? "JKS" : "PKCS12");
            try (InputStream in = Files.newInputStream(dataDir.resolve(s.webhookKeystore))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            HttpsServer hs = HttpsServer.create(addr, 64);
            hs.setHttpsConfigurator(new HttpsConfigurator(ctx) {
                @Override
                public void configure(HttpsParameters p) {
                    SSLParameters sp = getSSLContext().getDefaultSSLParameters();
                    // Only TLS 1.3 and 1.2 are offered to clients.
                    sp.setProtocols(new String[]{"TLSv1.3", "TLSv1.2"});
                    p.setSSLParameters(sp);
                }
            });
            server = hs;
            tls = true;
        } else {
            server = HttpServer.create(addr, 64);
            tls = false;
        }
        // Bounded pool so a flood cannot spawn unbounded threads.
        pool = new ThreadPoolExecutor(2, 8, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(64),
                r -> {
                    Thread t = new Thread(r, "vextent-webhook");
                    // Daemon threads do not keep the JVM alive if stop is never called.
                    t.setDaemon(true);
                    return t;
                },
                new ThreadPoolExecutor.AbortPolicy());
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Stops the listener and releases the worker pool. Safe to call repeatedly. */
    public synchronized void stop() {
        if (server != null) {
            // With a delay of 0, the listener closes at once without waiting for open exchanges.
            server.stop(0);
            server = null;
        }
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
        rates.clear();
    }

    /**
     * Writes a status-and-body reply: maps and lists become JSON, anything else plain text.
     *
     * @param x      the exchange to respond on
     * @param status the HTTP status code
     * @param body   the body value, or {@code null} for no body
     * @throws IOException if the response cannot be written
     */
    private static void reply(HttpExchange x, int status, Object body) throws IOException {
        byte[] data;
        String ct;
        if (body == null) {
            data = new byte[0];
            ct = "text/plain; charset=utf-8";
        } else if (body instanceof Map || body instanceof List) {
            data = Json.stringify(body).getBytes(StandardCharsets.UTF_8);
            ct = "application/json; charset=utf-8";
        } else {
            data = Values.toText(body).getBytes(StandardCharsets.UTF_8);
            ct = "text/plain; charset=utf-8";
        }
        x.getResponseHeaders().set("Content-Type", ct);
        x.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
        x.getResponseHeaders().set("Cache-Control", "no-store");
        if (data.length == 0) {
            // Per the HttpServer API, a length of -1 means the reply has no body.
            x.sendResponseHeaders(status, -1);
        } else {
            x.sendResponseHeaders(status, data.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(data);
            }
        }
        x.close();
    }

    /**
     * Builds a small JSON error map for a non-2xx reply.
     *
     * @param m the error message
     * @return the error map
     */
    private static Map<Object, Object> err(String m) {
        Map<Object, Object> r = new LinkedHashMap<>();
        r.put("ok", false);
        r.put("error", m);
        return r;
    }

    /**
     * Authenticates a request against {@code webhooks.token} in constant time.
     *
     * @param x the incoming exchange
     * @return {@code true} when the request may proceed
     */
    private boolean tokenOk(HttpExchange x) {
        String expected = e.settings.webhookToken;
        if (expected == null || expected.isBlank()) {
            return e.settings.webhookAnonymous;
        }
        String given = x.getRequestHeaders().getFirst("Authorization");
        // The "Bearer " prefix is matched case-insensitively. Any other Authorization value falls
        // back to the X-Vextent-Token header.
        if (given != null && given.regionMatches(true, 0, "Bearer ", 0, 7)) {
            given = given.substring(7).trim();
        } else {
            given = x.getRequestHeaders().getFirst("X-Vextent-Token");
        }
        if (given == null) {
            return false;
        }
        // This comparison does not exit early on the first differing byte.
        return MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8),
                expected.getBytes(StandardCharsets.UTF_8));
    }

    /** Per-IP fixed-minute rate limit. */
    private boolean rateOk(String ip) {
        int max = e.settings.webhookRatePerMinute;
        if (max <= 0) {
            return true;
        }
        // Windows are fixed calendar minutes. A client can send up to max requests just before a
        // minute boundary and max more just after it.
        long minute = System.currentTimeMillis() / 60000;
        // compute runs atomically per key, so concurrent requests from one IP cannot lose
        // increments.
        long[] r = rates.compute(ip, (k, v) -> {
            if (v == null || v[0] != minute) {
                return new long[]{minute, 1};
            }
            v[1]++;
            return v;
        });
        if (rates.size() > 10_000) {
            rates.values().removeIf(v -> v[0] != minute);
        }
        return r[1] <= max;
    }

    /** Handles one request end-to-end. */
    private void handle(HttpExchange x) throws IOException {
        try {
            Settings s = e.settings;
            String ip = x.getRemoteAddress().getAddress().getHostAddress();
            // An empty IP list admits every address.
            if (!s.webhookIps.isEmpty() && !s.webhookIps.contains(ip)) {
                reply(x, 403, err("forbidden"));
                return;
            }
            // The rate limit runs before authentication, so unauthenticated requests also count
            // against an IP's quota.
            if (!rateOk(ip)) {
                reply(x, 429, err("rate limited"));
                return;
            }
            if (!tokenOk(x)) {
                x.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                reply(x, 401, err("unauthorized"));
                return;
            }
            String method = x.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = x.getRequestURI().getPath();
            // A trailing slash is trimmed so "/x/" and "/x" share a route. A bare "/" is kept as
            // it is.
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            // A method-specific route takes precedence over a "*" route on the same path.
            WebhookSpec spec = e.webhooks.get(method + " " + path);
            if (spec == null) {
                spec = e.webhooks.get("* " + path);
            }
            if (spec == null) {
                reply(x, 404, err("no webhook at this path"));
                return;
            }

            byte[] raw;
            try (InputStream in = x.getRequestBody()) {
                // Reading one byte past the limit tells a body of exactly the limit apart from an
                // oversized one. With a limit of 1024, a 1025-byte read means 413.
                raw = in.readNBytes(s.webhookMaxBody + 1);
            }
            if (raw.length > s.webhookMaxBody) {
                reply(x, 413, err("body too large"));
                return;
            }
            String body = new String(raw, StandardCharsets.UTF_8);

            Map<Object, Object> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> h : x.getRequestHeaders().entrySet()) {
                String k = h.getKey().toLowerCase(Locale.ROOT);
                // The credential headers are withheld from the handler, so scripts never see the
                // token.
                if (!k.equals("authorization") && !k.equals("x-vextent-token")) {
                    headers.put(k, String.join(", ", h.getValue()));
                }
            }
            Map<Object, Object> query = new LinkedHashMap<>();
            String q = x.getRequestURI().getRawQuery();
            if (q != null) {
                for (String part : q.split("&")) {
                    if (part.isEmpty()) {
                        continue;
                    }
                    int i = part.indexOf('=');
                    String k = URLDecoder.decode(i < 0 ? part : part.substring(0, i),
                            StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
                    String v = i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8);
                    query.put(k, v);
                }
            }
            Object json = null;
            String ct = x.getRequestHeaders().getFirst("Content-Type");
            // JSON is parsed only when the content type mentions json and the body is not blank.
            // Otherwise json stays null.
            if (ct != null && ct.toLowerCase(Locale.ROOT).contains("json") && !body.isBlank()) {
                try {
                    json = Json.parse(body);
                } catch (RuntimeException ex) {
                    reply(x, 400, err("invalid json"));
                    return;
                }
            }

            WebhookExchange ex = new WebhookExchange(method, path, ip, body, headers, query, json);
            CompletableFuture<Void> done = new CompletableFuture<>();
            WebhookSpec target = spec;
            e.platform.runMain(() -> {
                try {
                    // An inactive spec is skipped, and the request still gets the default ok
                    // reply.
                    if (target.isActive()) {
                        target.handle(ex);
                    }
                } catch (Throwable t) {
                    e.platform.log(Platform.Level.ERROR, "[Vextent] webhook " + target.path + " failed: " + t);
                } finally {
                    // Completing in finally releases the waiting worker even when the handler
                    // throws.
                    done.complete(null);
                }
            });
            try {
                // On timeout the handler may still run later on the main thread. Any response it
                // sets then is discarded.
                done.get(s.webhookTimeoutMs, TimeUnit.MILLISECONDS);
            } catch (TimeoutException t) {
                reply(x, 504, err("timed out"));
                return;
            } catch (InterruptedException | ExecutionException t) {
                reply(x, 500, err("internal error"));
                return;
            }
            // The handler's own status and body replace the default only when it marked the
            // exchange as responded.
            if (ex.responded) {
                reply(x, ex.status, ex.responseBody);
            } else {
                Map<Object, Object> ok = new LinkedHashMap<>();
                ok.put("ok", true);
                reply(x, 200, ok);
            }
        } catch (Throwable t) {
            try {
                // Any failure, including one thrown partway through a reply, ends as a 500 where
                // the client is still reachable.
                reply(x, 500, err("internal error"));
            } catch (IOException ignore) {
                // The client is gone.
            }
        }
    }
}
