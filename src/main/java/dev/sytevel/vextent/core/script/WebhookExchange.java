package dev.sytevel.vextent.core.script;

import java.util.Map;

/**
 * One webhook request, together with the response its handler sets.
 */
public final class WebhookExchange {

	public final String method;
	public final String path;
	public final String ip;
	public final String body;
	public final Map<Object, Object> headers;
	public final Map<Object, Object> query;
	/** parsed JSON request body */
	public final Object json;

	/* the response */
	public volatile int status = 200;
	public volatile Object responseBody;
	public volatile boolean responded;

	public WebhookExchange(String method, String path, String ip, String body,
			Map<Object, Object> headers, Map<Object, Object> query, Object json) {
		this.method = method;
		this.path = path;
		this.ip = ip;
		this.body = body;
		this.headers = headers;
		this.query = query;
		this.json = json;
	}
}
