// Replacement for the outside system: the EAS ERP / supplier-side HTTP API that
// kd.scm.common.util.ApiUtil posts JSON to. A small HTTP server on 127.0.0.1 (ephemeral port)
// that computes its reply from each request and records the requests it received.
package stub.eas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EasApiServer {

	private final HttpServer server;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private volatile String status = "200";

	private EasApiServer(HttpServer server) {
		this.server = server;
	}

	public static EasApiServer start() {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			EasApiServer eas = new EasApiServer(server);
			server.createContext("/", eas::handle);
			server.start();
			return eas;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Base URL, e.g. http://127.0.0.1:PORT (the value for the eas.url setting). */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The status the server answers with ("200" = accepted). */
	public void setStatus(String status) {
		this.status = status;
	}

	/** Requests received, each as "method body", e.g. "souBillDeleteEAS {...}". */
	public List<String> requests() {
		return new ArrayList<>(requests);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = path.substring(path.lastIndexOf('/') + 1);
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		requests.add(method + " " + body);
		String reply;
		int code = 200;
		if ("souBillDeleteEAS".equals(method)) {
			reply = deleteReply(body);
		} else if ("souCompareUpdateSupp".equals(method)) {
			reply = updateSuppReply(body);
		} else {
			code = 404;
			reply = "{}";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** {"result":{"status":..,"error":..}}; the error names the source ids that could not be released. */
	private String deleteReply(String body) {
		String current = status;
		JSONObject data = JSON.parseObject(body).getJSONObject("data");
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("status", current);
		result.put("error", "200".equals(current) ? "" : "EAS could not release the source bills " + (data == null ? "{}" : data.toJSONString()));
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("result", result);
		return JSON.toJSONString(reply);
	}

	/** One {"status":..} per entry (or ladder row) id of every bill in data; an error text when not 200. */
	private String updateSuppReply(String body) {
		String current = status;
		Map<String, Object> reply = new LinkedHashMap<>();
		JSONObject data = JSON.parseObject(body).getJSONObject("data");
		if (data != null) {
			for (String billId : data.keySet()) {
				JSONObject entries = data.getJSONObject(billId).getJSONObject("entry");
				if (entries == null) {
					continue;
				}
				for (String rowId : entries.keySet()) {
					Map<String, Object> row = new LinkedHashMap<>();
					row.put("status", current);
					if (!"200".equals(current)) {
						row.put("error", "supplier data of row " + rowId + " (bill " + billId + ") not updated, status " + current);
					}
					reply.put(rowId, row);
				}
			}
		}
		return JSON.toJSONString(reply);
	}
}
