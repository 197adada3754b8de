package dev.sytevel.vextent.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Outgoing HTTP, the webhook server and the Java bridge, all on 127.0.0.1. */
class NetworkTest {

    @TempDir Path dir;
    HttpServer srv;

    @AfterEach void stopServer() { if (srv != null) srv.stop(0); }

    /** A local server: /text, /big, /redir (to itself), /slow, anything else echoes the request as JSON. */
    private String localServer() throws IOException {
        srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.setExecutor(Executors.newCachedThreadPool());
        srv.createContext("/", x -> {
            String in = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String p = x.getRequestURI().getPath(), ct = "application/json", out;
            int code = 200;
            switch (p) {
                case "/text" -> { ct = "text/plain"; out = "plain words"; }
                case "/big" -> out = "x".repeat(5000);
                case "/redir" -> { x.getResponseHeaders().set("Location", "/redir"); code = 302; out = ""; }
                case "/slow" -> { try { Thread.sleep(1500); } catch (InterruptedException e) { return; } out = "late"; }
                default -> out = "{\"method\":\"" + x.getRequestMethod() + "\",\"query\":\"" + x.getRequestURI().getQuery()
                        + "\",\"ctype\":\"" + x.getRequestHeaders().getFirst("Content-Type") + "\",\"xtest\":\""
                        + x.getRequestHeaders().getFirst("X-Test") + "\",\"body\":\"" + in.replace("\"", "\\\"") + "\"}";
            }
            byte[] b = out.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", ct);
            x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            if (b.length > 0) x.getResponseBody().write(b);
            x.close();
        });
        srv.start();
        return "http://127.0.0.1:" + srv.getAddress().getPort();
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** Runs a command as Steve and ticks until he was sent {@code lines} more lines; returns them. */
    private static String ask(Harness h, String cmd, int lines) {
        int before = h.server.player("Steve").received().size();
        h.console("@as Steve " + cmd);
        h.until(() -> h.server.player("Steve").received().size() >= before + lines);
        List<String> got = h.server.player("Steve").received();
        return String.join("\n", got.subList(before, got.size()));
    }

    private static Harness start(Path dir, String config, String... scripts) {
        Harness h = new Harness(dir, config, scripts);
        h.console("@join Steve");
        h.console("@op Steve");
        return h;
    }

    private static String http(String config) { return "security:\n  http:\n" + config.indent(4); }

    private static final String GATE = """
            command /gate <u: text>:
                trigger:
                    async:
                        try:
                            set {_g} to http get u
                            set {_m} to "ok %{_g}.status%"
                        catch {_e}:
                            set {_m} to "%{_e}.category%: %{_e}.message%"
                        sync:
                            send {_m}
            command /burst <u: text>:
                trigger:
                    async:
                        set {_m} to "no limit"
                        loop 25 times:
                            try:
                                set {_g} to http get u
                            catch {_e}:
                                set {_m} to {_e}.message
                                break
                        sync:
                            send {_m}
            command /mainget <u: text>:
                trigger:
                    try:
                        set {_g} to http get u
                    catch {_e}:
                        send {_e}.message
            """;

    @Test
    void scriptCallsLocalServerByGetAndPost() throws Exception {
        String url = localServer();
        try (Harness h = start(dir, http("allow: [\"127.0.0.1\"]\nallow-private: true\nallow-insecure: true"), "fetch.vxt", """
                command /fetch <u: text>:
                    trigger:
                        async:
                            set {_g} to http get "%u%/echo?q=%urlencode("a b=c")%" with headers [X-Test: "yes"]
                            set {_t} to http get "%u%/text"
                            set {_p} to http post "%u%/echo" with body [name: "Alex", n: 3]
                            sync:
                                send "get %{_g}.status% %{_g}.json.method% %{_g}.json.query% %{_g}.json.xtest% %{_g}.headers["content-type"]%"
                                send "text %{_t}.body% json=%{_t}.json% ms=%{_t}.millis >= 0%"
                                send "post %{_p}.ok% %{_p}.json.ctype% %{_p}.json.body% %tojson(fromjson("[7,{""a"":1}]"))%"
                """)) {
            String out = ask(h, "fetch " + url, 3);
            assertTrue(out.contains("get 200 GET q=a+b=c yes application/json"), out);
            assertTrue(out.contains("text plain words json=<none> ms=true"), out);
            assertTrue(out.contains("post true application/json {\"name\":\"Alex\",\"n\":3} [7,{\"a\":1}]"), out);
        }
    }

    @Test
    void httpGatesGiveTheirMessages() throws Exception {
        String url = localServer(), https = url.replace("http:", "https:");
        try (Harness h = start(dir, http("allow: [\"127.0.0.1\"]"), "gate.vxt", GATE)) {
            assertTrue(ask(h, "mainget " + url, 1).contains("must not run on the main server thread"));
            assertTrue(ask(h, "gate " + url, 1).contains("security: Plain http:// is not allowed"));
            assertTrue(ask(h, "gate " + https, 1).contains("security: '127.0.0.1' points to a private or local address"));
            assertTrue(ask(h, "gate https://localhost:1/", 1).contains("security: Host 'localhost' is not on the HTTP allow list"));

            Files.writeString(h.plugin.getDataFolder().toPath().resolve("config.yml"), http("""
                    allow: ["127.0.0.1"]
                    allow-private: true
                    allow-insecure: true
                    max-redirects: 1
                    max-response-bytes: 1024
                    timeout-ms: 500
                    retries: 0
                    max-requests-per-minute: 20"""));
            h.console("vextent reload");
            assertTrue(ask(h, "gate " + url + "/text", 1).contains("ok 200"));
            assertTrue(ask(h, "gate " + url + "/redir", 1).contains("runtime: Too many redirects"));
            assertTrue(ask(h, "gate " + url + "/big", 1).contains("limit: HTTP response is larger than 1024 bytes"));
            assertTrue(ask(h, "gate " + url + "/slow", 1).contains("HttpTimeoutException"));
            assertTrue(ask(h, "burst " + url + "/text", 1).contains("More than 20 HTTP requests in one minute"));
        }
    }

    private static final String HOOKS = """
            webhook "/vote" post:
                set {_user} to request-json.username
                broadcast "%{_user}% voted from %request-ip%"
                respond with status 201 and body [user: {_user}, method: request-method, path: request-path, src: request-query.src, test: request-headers["x-test"], raw: request-body]
            webhook "/plain":
                log "plain hit"
            """;

    private static String hookConfig(int port, String extra) {
        return "webhooks:\n  enabled: true\n  host: 127.0.0.1\n  port: " + port + "\n  token: \"t0k3n\"\n"
                + "  max-body-bytes: 1024\n  response-timeout-ms: 500\n" + extra;
    }

    private static HttpResponse<String> call(HttpClient c, String method, String url, String body, String... headers)
            throws Exception {
        var b = HttpRequest.newBuilder(URI.create(url)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) b.headers(headers);
        return c.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Sends a request from another thread while the main thread ticks, so the script can answer. */
    private static String hook(Harness h, HttpClient c, String method, String url, String body, String... headers) {
        var f = CompletableFuture.supplyAsync(() -> {
            try {
                var r = call(c, method, url, body, headers);
                return r.statusCode() + " " + r.body();
            } catch (Exception e) {
                return e.toString();
            }
        });
        assertTrue(h.until(f::isDone));
        return f.join();
    }

    private static final HttpClient PLAIN = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @Test
    void webhookCalledWithTokenIsAnsweredByScript() throws Exception {
        int port = freePort();
        try (Harness h = start(dir, hookConfig(port, ""), "hooks.vxt", HOOKS)) {
            assertTrue(String.join("\n", h.server.output()).contains("Webhook server listening on http://127.0.0.1:" + port));
            String r = hook(h, PLAIN, "POST", "http://127.0.0.1:" + port + "/vote/?Src=cli", "{\"username\":\"Steve\"}",
                    "Authorization", "Bearer t0k3n", "Content-Type", "application/json", "X-Test", "yes");
            assertEquals("201 {\"user\":\"Steve\",\"method\":\"POST\",\"path\":\"/vote\",\"src\":\"cli\",\"test\":\"yes\","
                    + "\"raw\":\"{\\\"username\\\":\\\"Steve\\\"}\"}", r);
            assertTrue(h.received("Steve").contains("Steve voted from 127.0.0.1"));
            String inspect = h.console("vextent inspect webhooks");
            assertTrue(inspect.contains("POST /vote") && inspect.contains("ANY /plain"), inspect);
        }
    }

    @Test
    void webhookAnswersForEachRefusal() throws Exception {
        int port = freePort(), port2 = freePort();
        String u = "http://127.0.0.1:" + port;
        try (Harness h = start(dir, hookConfig(port, "  max-requests-per-minute: 12\n"), "hooks.vxt", HOOKS)) {
            assertTrue(hook(h, PLAIN, "GET", u + "/plain", null).startsWith("401 "));
            assertTrue(hook(h, PLAIN, "GET", u + "/plain", null, "Authorization", "Bearer nope").startsWith("401 "));
            assertEquals("200 {\"ok\":true}", hook(h, PLAIN, "GET", u + "/plain", null, "X-Vextent-Token", "t0k3n"));
            assertTrue(hook(h, PLAIN, "GET", u + "/vote", null, "X-Vextent-Token", "t0k3n").startsWith("404 "));
            assertTrue(hook(h, PLAIN, "POST", u + "/vote", "a".repeat(2000), "X-Vextent-Token", "t0k3n").startsWith("413 "));
            assertEquals("400 {\"ok\":false,\"error\":\"invalid json\"}", hook(h, PLAIN, "POST", u + "/vote", "{\"username\":",
                    "X-Vextent-Token", "t0k3n", "Content-Type", "application/json"));
            // Nothing ticks the main thread here, so the script cannot answer in time.
            assertEquals(504, call(PLAIN, "GET", u + "/plain", null, "X-Vextent-Token", "t0k3n").statusCode());
            int status = 0;
            for (int i = 0; i < 15 && status != 429; i++) status = call(PLAIN, "GET", u + "/plain", null).statusCode();
            assertEquals(429, status);

            // A reload restarts the server with the new settings.
            Files.writeString(h.plugin.getDataFolder().toPath().resolve("config.yml"),
                    hookConfig(port2, "  allowed-ips: [\"127.0.0.2\"]\n"));
            h.console("vextent reload");
            assertThrows(ConnectException.class, () -> call(PLAIN, "GET", u + "/plain", null));
            assertEquals(403, call(PLAIN, "GET", "http://127.0.0.1:" + port2 + "/plain", null).statusCode());
        }
    }

    @Test
    void webhookOverHttpsWithKeytoolKeystoreAndStopsOnDisable() throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/Vextent"));
        Path p12 = data.resolve("hooks.p12");
        Process kt = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "vx", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", p12.toString(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        kt.getInputStream().readAllBytes();
        assertEquals(0, kt.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) { ks.load(in, "changeit".toCharArray()); }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks); // trusts the certificate of the key entry
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpClient client = HttpClient.newBuilder().sslContext(ssl).build();

        int port = freePort();
        String u = "https://127.0.0.1:" + port + "/vote";
        try (Harness h = start(dir, hookConfig(port, "  tls:\n    keystore: hooks.p12\n    password: changeit\n"), "hooks.vxt", HOOKS)) {
            assertTrue(String.join("\n", h.server.output()).contains("Webhook server listening on https://127.0.0.1:" + port));
            String r = hook(h, client, "POST", u, "{\"username\":\"Alex\"}", "Authorization", "Bearer t0k3n",
                    "Content-Type", "application/json");
            assertTrue(r.startsWith("201 {\"user\":\"Alex\""), r);
            h.server.stop();
            assertThrows(IOException.class, () -> call(client, "POST", u, "{}", "Authorization", "Bearer t0k3n"));
        }
    }

    private static final String BRIDGE = "security:\n  java-bridge:\n    enabled: %s\n    allow: %s\n";

    @Test
    void bridgeCallsListedMethodsAndRefusesOthers() {
        try (Harness h = start(dir, BRIDGE.formatted(true, "[\"java.lang.Integer#toHexString\", \"java.lang.String#toUpperCase\"]"),
                "bridge.vxt", """
                command /jhex <n: integer>:
                    trigger:
                        set {_hex} to java static "java.lang.Integer#toHexString" with n
                        java run "java.lang.Integer#toHexString" with n
                        send "%n% in hex is %{_hex}%, %java call "toUpperCase" on "vextent"%" # a comment
                        send "%replace("a#b", "#", "-")% and %java static "java.lang.Integer#toHexString" with n%"
                        try:
                            set {_x} to java static "java.lang.Math#max" with 1, 2
                        catch {_e}:
                            send {_e}.message
                """)) {
            String out = ask(h, "jhex 255", 3);
            assertTrue(out.contains("255 in hex is ff, VEXTENT"), out);
            assertTrue(out.contains("a-b and ff"), out);
            assertTrue(out.contains("'java.lang.Math#max' is not on the Java bridge allow list"), out);
        }
    }

    @Test
    void bridgeRefusalsAndFailures() throws Exception {
        try (Harness h = start(dir, BRIDGE.formatted(true, "[\"java.lang.Integer\", \"no.such.Clazz\"]"), "bridge.vxt", """
                command /jt <spec: text> <arg: text>:
                    trigger:
                        try:
                            set {_x} to java static spec with arg
                            send "got %{_x}%"
                        catch {_e}:
                            send {_e}.message
                command /jc:
                    trigger:
                        try:
                            set {_x} to java call "toLowerCase" on "ABC"
                        catch {_e}:
                            send {_e}.message
                """)) {
            assertTrue(ask(h, "jt java.lang.Integer#parseInt 42", 1).endsWith("got 42"));
            assertTrue(ask(h, "jt java.lang.Integer#parseInt zz", 1).contains("Java method Integer#parseInt threw NumberFormatException"));
            assertTrue(ask(h, "jt java.lang.Integer#rotateLeft x", 1).contains("No public method 'rotateLeft' on java.lang.Integer"));
            assertTrue(ask(h, "jt java.lang.Integer x", 1).contains("Write the target as \"package.Class#method\""));
            assertTrue(ask(h, "jt no.such.Clazz#x y", 1).contains("Java class 'no.such.Clazz' was not found."));
            assertTrue(ask(h, "jc", 1).contains("'java.lang.String#toLowerCase' is not on the Java bridge allow list"));
            Files.writeString(h.plugin.getDataFolder().toPath().resolve("config.yml"), BRIDGE.formatted(false, "[\"java.lang.Integer\"]"));
            h.console("vextent reload");
            assertTrue(ask(h, "jt java.lang.Integer#parseInt 42", 1).contains("The Java bridge is disabled"));
        }
    }
}
