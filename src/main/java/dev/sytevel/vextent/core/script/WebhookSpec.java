package dev.sytevel.vextent.core.script;

import dev.sytevel.vextent.core.ast.BlockCursor;
import dev.sytevel.vextent.core.ast.Stmt;
import dev.sytevel.vextent.core.run.Frame;

/** A {@code webhook} trigger: an HTTP endpoint bound to a method and path. */
public final class WebhookSpec extends Trigger {
    public final String path;
    /** Allowed HTTP method, or null for any. */
    public final String method;
    /** The endpoint body. */
    public final Stmt[] body;
    public final int scopeSize;

    public WebhookSpec(CompiledScript s, int line, String method, String path, Stmt[] body, int scope) {
        super(s, "webhook " + (method == null ? "" : method + " ") + path, line);
        this.path = path;
        this.method = method;
        this.body = body;
        this.scopeSize = scope;
    }

    /** The registry key: "METHOD path", with {@code *} for any method. */
    public String key() { return (method == null ? "*" : method) + " " + path; }

    /**
     * Each request gets its own Frame sized to scopeSize, so concurrent requests never share local
     * slots. The exchange rides in extra and the body is pushed before the frame is fired.
     */
    public void handle(WebhookExchange x) {
        Frame f = new Frame(script.engine, this, scopeSize);
        f.extra = x;
        f.push(new BlockCursor(body));
        script.engine.fire(f);
    }
}
