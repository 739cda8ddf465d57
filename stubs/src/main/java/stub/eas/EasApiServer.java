// Replacement for the outside system: the EAS ERP / supplier-side HTTP API that
// kd.scm.common.util.ApiUtil posts JSON to. A small HTTP server on 127.0.0.1 (ephemeral port)
// that computes its reply from each request and records the requests it received.
package stub.eas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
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

	/**
	 * {"result":{"status":..,"error":..}}: the release is refused ("400") when a listed source bill
	 * or row id is not a number (the EAS ids are numbers); the error names them.
	 */
	private String deleteReply(String body) {
		JSONObject data = JSON.parseObject(body).getJSONObject("data");
		List<String> wrong = new ArrayList<>();
		if (data != null) {
			for (String key : data.keySet()) {
				for (Object id : data.getJSONArray(key)) {
					if (!String.valueOf(id).matches("\\d+")) {
						wrong.add(key + " " + id);
					}
				}
			}
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("status", wrong.isEmpty() ? "200" : "400");
		result.put("error", wrong.isEmpty() ? "" : "EAS could not release the source bills: not a number: " + String.join(", ", wrong));
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("result", result);
		return JSON.toJSONString(reply);
	}

	/**
	 * One {"status":..} per entry (or ladder row) id of every bill in data: "200" when the row
	 * carries a supplier number, a material number and a quantity above zero, otherwise "400" with
	 * an error naming what the row lacks.
	 */
	private String updateSuppReply(String body) {
		Map<String, Object> reply = new LinkedHashMap<>();
		JSONObject data = JSON.parseObject(body).getJSONObject("data");
		if (data != null) {
			for (String billId : data.keySet()) {
				JSONObject entries = data.getJSONObject(billId).getJSONObject("entry");
				if (entries == null) {
					continue;
				}
				for (String rowId : entries.keySet()) {
					JSONObject entry = entries.getJSONObject(rowId);
					List<String> lacks = new ArrayList<>();
					if (entry.getString("supplier") == null || entry.getString("supplier").isEmpty()) {
						lacks.add("supplier number");
					}
					if (entry.getString("material") == null || entry.getString("material").isEmpty()) {
						lacks.add("material number");
					}
					BigDecimal qty = entry.getBigDecimal("confirmqty");
					if (qty == null || qty.signum() <= 0) {
						lacks.add("quantity above zero");
					}
					Map<String, Object> row = new LinkedHashMap<>();
					row.put("status", lacks.isEmpty() ? "200" : "400");
					if (!lacks.isEmpty()) {
						row.put("error", "row " + rowId + " (bill " + billId + ") lacks " + String.join(", ", lacks));
					}
					reply.put(rowId, row);
				}
			}
		}
		return JSON.toJSONString(reply);
	}
}
