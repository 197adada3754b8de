/*
 * Runs HTTP requests for scripts and registers the script syntax and helper functions that reach
 * them. Each request goes through request(), which refuses the main thread, builds headers and a
 * body, then loops over retry attempts and, inside each, over redirect hops. Every hop is checked
 * by checkTarget (scheme, allow list, private addresses) and counted by rate() before it is sent.
 * All requests share one static HttpClient and one per-minute counter. A final 2xx-or-other
 * response becomes the result map; 502/503/504 and I/O failures are retried only for idempotent
 * verbs.
 */
package dev.sytevel.vextent.core.ext;

import dev.sytevel.vextent.core.ast.Expr;
import dev.sytevel.vextent.core.error.ErrorCategory;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.func.Param;
import dev.sytevel.vextent.core.run.Engine;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.run.Settings;
import dev.sytevel.vextent.core.storage.Json;
import dev.sytevel.vextent.core.syntax.Registry;
import dev.sytevel.vextent.core.value.Types;
import dev.sytevel.vextent.core.value.Values;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLParameters;

/**
 * HTTP support, registered as syntax like anything else.
 *
 * <p>Access is controlled by the {@code httpAllow} setting: HTTP fails closed, and
 * an empty allow list means no access at all.
 *
 * <h3>Response shape</h3>
 * Every call returns the same map: {@code status} (number), {@code ok} (bool),
 * {@code body} (text), {@code json} (parsed value or {@code null}),
 * {@code headers} (map), {@code url} (final URL after redirects) and
 * {@code millis} (elapsed time). Timeouts, TLS failures and DNS failures surface
 * as ordinary structured script errors.
 */
public final class HttpAccess {

    private HttpAccess() {
    }

    /** One client shared by requests; rebuilt when the timeout changes. */
    private static volatile HttpClient client;
    /**
     * Starts at -1 so it never equals a real timeout; together with the null check this makes the
     * first call build the client.
     */
    private static volatile int clientTimeout = -1;

    /**
     * Synchronized, so two threads asking with different timeouts cannot build clients at once.
     * The cached client is replaced whenever the timeout differs from the last one, and its
     * connect timeout is the same value as the per-request timeout.
     */
    private static synchronized HttpClient client(int timeoutMs) {
        if (client == null || clientTimeout != timeoutMs) {
            var ssl = new SSLParameters();
            // TLS 1.3 and 1.2 only.
            ssl.setProtocols(new String[]{"TLSv1.3", "TLSv1.2"});
            // Hostname verification.
            ssl.setEndpointIdentificationAlgorithm("HTTPS");
            client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofMillis(timeoutMs))
                    // Redirects are followed by hand so each hop can be re-checked
                    // against the allow list -- auto-follow would let an allowed
                    // host bounce a script to a forbidden one.
                    .followRedirects(HttpClient.Redirect.NEVER)
                    // Use the system default proxy selector.
                    .proxy(ProxySelector.getDefault())
                    .version(HttpClient.Version.HTTP_2)
                    .sslParameters(ssl)
                    .build();
            clientTimeout = timeoutMs;
        }
        return client;
    }

    /** Does {@code host} match an allow entry ({@code api.example.com} or {@code *.example.com})? */
    static boolean allowed(Set<String> allow, String host) {
        // Hosts are compared in lower case, so the allow entries themselves must be lower case to
        // match.
        String h = host.toLowerCase(Locale.ROOT);
        if (allow.contains(h)) {
            return true;
        }
        for (String a : allow) {
            // For "*.example.com", a.substring(1) is ".example.com" (12 chars), so
            // "api.example.com" (15 chars) matches. The bare "example.com" does not end with the
            // dot and needs its own entry. The length test rejects a host that is only
            // ".example.com".
            if (a.startsWith("*.") && h.endsWith(a.substring(1)) && h.length() > a.length() - 1) {
                return true;
            }
        }
        return false;
    }

    // ---- Rate limiting: one fixed window per minute. ----
    private static final AtomicLong window = new AtomicLong();
    /**
     * Requests counted in the current window; shared by every script and thread.
     */
    private static final AtomicInteger count = new AtomicInteger();

    private static void rate(Engine e) {
        int max = e.settings.httpRatePerMinute;
        // Zero or a negative limit turns rate limiting off entirely.
        if (max <= 0) {
            return;
        }
        // This is the minute number since the epoch, and the counter resets when it changes.
        // The lock lets one thread do the reset, and the window moves only after the counter is
        // reset, so no thread counts the new minute on the old count.
        long now = System.currentTimeMillis() / 60_000L;
        if (window.get() != now) {
            synchronized (window) {
                if (window.get() != now) {
                    count.set(0);
                    window.set(now);
                }
            }
        }
        // Each redirect hop also passes through here, so one script call that follows three
        // redirects uses four slots.
        if (count.incrementAndGet() > max) {
            throw VextentException.limit("More than " + max + " HTTP requests in one minute",
                    "Cache responses in variables, or raise security.http.max-requests-per-minute.");
        }
    }

    /** Validate a URL before it is allowed anywhere near the network. */
    private static void checkTarget(Engine e, URI uri) {
        String host = uri.getHost();
        String scheme = uri.getScheme();
        if (host == null || scheme == null || (!scheme.equals("https") && !scheme.equals("http"))) {
            throw VextentException.runtime("Only https:// and http:// URLs are supported.");
        }
        // Scheme has already been narrowed to https or http above, so this only fires for plain
        // http.
        if (scheme.equals("http") && !e.settings.httpAllowInsecure) {
            throw new VextentException(ErrorCategory.SECURITY, "Plain http:// is not allowed", null,
                    "Use https://, or set security.http.allow-insecure: true if you really must.", null);
        }
        if (e.settings.httpAllow.isEmpty()) {
            throw new VextentException(ErrorCategory.SECURITY, "HTTP access is disabled", null,
                    "Add allowed hosts under security.http.allow in config.yml, for example: [\"api.example.com\"].", null);
        }
        if (!allowed(e.settings.httpAllow, host)) {
            throw new VextentException(ErrorCategory.SECURITY,
                    "Host '" + host + "' is not on the HTTP allow list", null,
                    "Add \"" + host + "\" to security.http.allow in config.yml.", null);
        }
        // The resolved addresses are checked here, but the HttpClient performs its own lookup when
        // it connects.
        if (!e.settings.httpAllowPrivate) {
            // Reject hosts that resolve to local, private or multicast addresses.
            try {
                // Every address the name resolves to must pass; one private address among several
                // public ones rejects the host.
                for (InetAddress a : InetAddress.getAllByName(host)) {
                    byte[] b = a.getAddress();
                    boolean ula = b.length == 16 && (b[0] & 0xfe) == 0xfc; // fc00::/7
                    if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress()
                            || a.isSiteLocalAddress() || a.isMulticastAddress() || ula) {
                        throw new VextentException(ErrorCategory.SECURITY,
                                "'" + host + "' points to a private or local address", null,
                                "Set security.http.allow-private: true only if the script is meant to reach machines on your own network.", null);
                    }
                }
            } catch (UnknownHostException ex) {
                throw new VextentException(ErrorCategory.RUNTIME, "Could not resolve host '" + host + "'", null,
                        "Check the spelling and your server's DNS.", null);
            }
        }
    }

    /** Encode a script value as a request body, deciding the right content type. */
    private static Object[] body(Object b) {
        // Returns a two-element pair: the body text (or null for no body) and a content type, or
        // null when request() should choose one.
        if (b == null) {
            return new Object[]{null, null};
        }
        if (b instanceof Map || b instanceof List) {
            return new Object[]{Json.stringify(b), "application/json"};
        }
        // Any other value is sent as its text form; request() then labels it text/plain.
        return new Object[]{Values.toText(b), null};
    }

    private static Object request(Frame f, String method, String url, Object body0, Object headers0) {
        Engine e = f.engine;
        Settings st = e.settings;

        // A slow request must wait somewhere; never on the main server thread.
        if (e.platform.isMainThread()) {
            // Checked before the URL is parsed, so even a malformed URL is reported as a thread
            // error on the main thread.
            throw VextentException.thread("HTTP requests must not run on the main server thread.",
                    "Put the request in an 'async:' block, then use 'sync:' to act on the result.");
        }

        URI uri;
        try {
            // URI.create throws IllegalArgumentException for a malformed string; it does not check
            // the scheme or host, which checkTarget does later.
            uri = URI.create(url);
        } catch (IllegalArgumentException ex) {
            throw VextentException.runtime("Invalid URL '" + url + "'.");
        }

        Object[] bd = body(body0);
        String body = (String) bd[0];

        Map<String, String> hs = new LinkedHashMap<>();
        // Defaults go in first, so a script header with exactly the same key replaces them through
        // put.
        hs.put("User-Agent", st.httpUserAgent);
        hs.put("Accept", "application/json, text/plain, */*");
        if (bd[1] != null) {
            hs.put("Content-Type", (String) bd[1]);
        } else if (body != null) {
            hs.put("Content-Type", "text/plain; charset=utf-8");
        }
        if (headers0 instanceof Map<?, ?> ho) {
            for (var en : ho.entrySet()) {
                // Keys and values are turned into text, so a number header value such as 5 is sent
                // as its text form.
                hs.put(Values.toText(en.getKey()), Values.toText(en.getValue()));
            }
        }

        // Started before the retry loop, so the reported millis includes backoff sleeps, failed
        // attempts and redirect hops.
        long t0 = System.nanoTime();
        // Retries are for idempotent verbs only.
        boolean idempotent = method.equals("GET") || method.equals("DELETE") || method.equals("PUT");
        // With httpRetries = 2, GET gets 3 attempts while POST and PATCH always get exactly 1; a
        // negative setting counts as 0.
        int attempts = 1 + (idempotent ? Math.max(0, st.httpRetries) : 0);
        IOException last = null;

        for (int attempt = 0; attempt < attempts; attempt++) {
            if (attempt > 0) {
                try {
                    // Attempt 1 sleeps 200 ms, attempt 2 sleeps 400 ms, attempt 3 sleeps 800 ms.
                    Thread.sleep(200L << (attempt - 1)); // exponential backoff: 200ms, 400ms, 800ms, ...
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw VextentException.runtime("HTTP request was interrupted.");
                }
            }
            URI cur = uri;
            String m = method;
            String b = body;
            // Fresh copies per attempt, because a redirect may change the method, drop the body or
            // strip headers, and a retry must start again from the original request.
            Map<String, String> h = new LinkedHashMap<>(hs);

            int hop = 0;
            try {
                while (true) {
                    // Runs on every hop, so a redirect target has to pass the same scheme,
                    // allow-list and private-address checks as the first URL.
                    checkTarget(e, cur);
                    rate(e);
                    e.dbOp();

                    var rb = HttpRequest.newBuilder(cur).timeout(Duration.ofMillis(st.httpTimeoutMs));
                    for (var en : h.entrySet()) {
                        rb.header(en.getKey(), en.getValue());
                    }
                    rb.method(m, b == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(b));
                    // The body arrives as a stream so it can be read with a byte cap instead of
                    // being buffered whole.
                    HttpResponse<InputStream> r = client(st.httpTimeoutMs)
                            .send(rb.build(), HttpResponse.BodyHandlers.ofInputStream());

                    int code = r.statusCode();
                    if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                        Optional<String> loc = r.headers().firstValue("location");
                        // The redirect body is drained up to 1 KB and the stream is closed before
                        // moving on to the next hop.
                        try (InputStream in = r.body()) {
                            in.readNBytes(1024);
                        }
                        // With httpMaxRedirects = 3, hops 0 through 2 are followed and the fourth
                        // redirect response fails here.
                        if (loc.isEmpty() || hop >= st.httpMaxRedirects) {
                            throw new VextentException(ErrorCategory.RUNTIME,
                                    "Too many redirects or a redirect with no target for " + url, null,
                                    "Request the final URL directly.", null);
                        }
                        URI next;
                        try {
                            // Relative Location values such as "/v2/x" are resolved against the
                            // current hop's URI.
                            next = cur.resolve(loc.get());
                        } catch (IllegalArgumentException ex) {
                            throw VextentException.runtime("Invalid redirect target '" + loc.get() + "' for " + url + ".");
                        }
                        // Never follow an https -> http downgrade.
                        if ("https".equals(cur.getScheme()) && "http".equals(next.getScheme())) {
                            throw new VextentException(ErrorCategory.SECURITY,
                                    "Refusing a redirect from https to http", null,
                                    "The remote server tried to downgrade the connection.", null);
                        }
                        // Drop credentials when leaving the host.
                        if (!Objects.equals(cur.getHost(), next.getHost())) {
                            h.remove("Authorization");
                            h.remove("authorization");
                            h.remove("Cookie");
                            h.remove("cookie");
                        }
                        // 307 and 308 keep the method and body; GET and HEAD have no body to drop.
                        if (code == 307 || code == 308 || m.equals("GET") || m.equals("HEAD")) {
                            cur = next;
                        } else {
                            // 301/302/303: the body is not replayed on the new location.
                            cur = next;
                            m = "GET";
                            b = null;
                            h.remove("Content-Type");
                        }
                        hop++;
                        continue;
                    }

                    // Retry server-side failures while attempts remain.
                    if ((code == 502 || code == 503 || code == 504) && attempt + 1 < attempts) {
                        try (InputStream in = r.body()) {
                            in.readNBytes(1024);
                        }
                        last = new IOException("HTTP " + code);
                        // Leaves the redirect loop for the outer for loop, which sleeps and then
                        // starts a new attempt with fresh copies.
                        break; // leave the while loop and retry
                    }

                    byte[] data;
                    try (InputStream in = r.body()) {
                        // Reading one byte more than the limit shows whether the body overflows:
                        // with a limit of 1000, getting 1001 bytes means it was too large.
                        data = in.readNBytes(st.httpMaxBytes + 1);
                    }
                    if (data.length > st.httpMaxBytes) {
                        throw VextentException.limit("HTTP response is larger than " + st.httpMaxBytes + " bytes",
                                "Request a smaller resource, or raise security.http.max-response-bytes.");
                    }
                    // The body is always decoded as UTF-8, whatever charset the response declares.
                    String text = new String(data, StandardCharsets.UTF_8);

                    Map<Object, Object> out = new LinkedHashMap<>();
                    // Stored as a long, like the millis value below.
                    out.put("status", (long) code);
                    out.put("ok", code >= 200 && code < 300);
                    out.put("body", text);
                    String ct = r.headers().firstValue("content-type").orElse("").toLowerCase(Locale.ROOT);
                    Object json = null;
                    // Matches any content type containing "json", such as application/json or
                    // application/problem+json; a blank body leaves json null.
                    if (ct.contains("json") && !text.isBlank()) {
                        try {
                            json = Json.parse(text);
                        } catch (RuntimeException ex) {
                            json = null; // a bad parse is not an error
                        }
                    }
                    out.put("json", json);
                    Map<Object, Object> rh = new LinkedHashMap<>();
                    for (var en : r.headers().map().entrySet()) {
                        // Header names are lower-cased, and repeated values are joined, so two
                        // Set-Cookie headers become one "a, b" entry.
                        rh.put(en.getKey().toLowerCase(Locale.ROOT), String.join(", ", en.getValue()));
                    }
                    out.put("headers", rh);
                    // The last hop's URI, which differs from the requested URL after any
                    // redirects.
                    out.put("url", cur.toString());
                    out.put("millis", (System.nanoTime() - t0) / 1_000_000L);
                    return out;
                }
            } catch (IOException ex) {
                last = ex;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw VextentException.runtime("HTTP request was interrupted.");
            }
        }

        // Built from the last recorded IOException, or from a synthetic "HTTP 503"-style one when
        // the final retry followed a 5xx response.
        String why = last == null ? "unknown error"
                : last.getClass().getSimpleName() + (last.getMessage() == null ? "" : ": " + last.getMessage());
        throw new VextentException(ErrorCategory.RUNTIME, "HTTP request to " + uri.getHost() + " failed: " + why, null,
                "Check the URL, your server's internet access, and that the remote server is up. " +
                        "Timeout is security.http.timeout-ms.", null);
    }

    // ---- syntax ----

    private static Object get(Frame f, String method, Expr[] s) {
        // s[0] is the URL and s[1] the optional headers map, which is null when the bracketed part
        // was left out.
        return request(f, method, Values.toText(s[0].eval(f)), null, s[1] == null ? null : s[1].eval(f));
    }

    private static Object send(Frame f, String method, Expr[] s) {
        // s[1] is the body and s[2] the optional headers; the body is always evaluated, because
        // the pattern requires it.
        return request(f, method, Values.toText(s[0].eval(f)), s[1].eval(f), s[2] == null ? null : s[2].eval(f));
    }

    public static void register(Registry r) {
        // Every HTTP expression returns the response map described in the class comment.
        r.expr("http get %text% [with headers %map%]", Types.MAP, (f, s) -> get(f, "GET", s));
        r.expr("http delete %text% [with headers %map%]", Types.MAP, (f, s) -> get(f, "DELETE", s));
        r.expr("http post %text% with body %object% [and headers %map%]", Types.MAP, (f, s) -> send(f, "POST", s));
        r.expr("http put %text% with body %object% [and headers %map%]", Types.MAP, (f, s) -> send(f, "PUT", s));
        r.expr("http patch %text% with body %object% [and headers %map%]", Types.MAP, (f, s) -> send(f, "PATCH", s));

        // Encodes as UTF-8 in form style, so a space becomes "+" rather than "%20".
        r.function("urlencode", Types.TEXT,
                (f, a) -> URLEncoder.encode(Values.toText(a[0]), StandardCharsets.UTF_8),
                Param.of("text", Types.TEXT));
        r.function("tojson", Types.TEXT, (f, a) -> Json.stringify(a[0]), Param.of("value", Types.ANY));
        // Parse failures become script runtime errors here, while the json field of a response map
        // silently falls back to null instead.
        r.function("fromjson", Types.ANY, (f, a) -> {
            try {
                return Json.parse(Values.toText(a[0]));
            } catch (RuntimeException ex) {
                throw VextentException.runtime("Invalid JSON: " + ex.getMessage(),
                        "Check the text is complete JSON.");
            }
        }, Param.of("text", Types.TEXT));
    }
}
