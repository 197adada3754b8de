package dev.sytevel.vextent.core.script;

import dev.sytevel.vextent.core.ast.Expr;
import dev.sytevel.vextent.core.error.VextentException;
import dev.sytevel.vextent.core.run.Frame;
import dev.sytevel.vextent.core.value.Type;
import dev.sytevel.vextent.core.value.Types;

/**
 * Read-only values of the current webhook exchange: body, method, path, ip,
 * headers, query and parsed JSON.
 * <p>
 * A request is only available inside a webhook block. Outside of it, it
 * throws a runtime error.
 */
public final class WebExpr extends Expr {

	public enum Kind { BODY, METHOD, PATH, IP, HEADERS, QUERY, JSON }

	private final Kind kind;

	public WebExpr(Kind kind) { this.kind = kind; }

	@Override public Object eval(Frame f) {
		// Requires the frame's extra to be a WebhookExchange. Any other frame throws when
		// evaluated.
		if (!(f.extra instanceof WebhookExchange x))
			throw VextentException.runtime("Request values are only available inside a webhook block.");
		return switch (kind) {
			case BODY -> x.body;
			case METHOD -> x.method;
			case PATH -> x.path;
			case IP -> x.ip;
			case HEADERS -> x.headers;
			case QUERY -> x.query;
			case JSON -> x.json;
		};
	}

	@Override public Type type() {
		// Must match eval(): headers and query are maps, json may be any value, and the rest are
		// text.
		return switch (kind) {
			case HEADERS, QUERY -> Types.MAP;
			case JSON -> Types.ANY;
			default -> Types.TEXT;
		};
	}
}
