/*
 * Posts a parameter map as JSON to eas.url joined with a method name, and returns the response
 * body. Each public method names one EAS method. Failures are logged and return "", so an empty
 * result covers no configuration, a failed call and an empty reply alike.
 */
package kd.scm.common.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 调用 EAS 接口：把参数以 JSON 提交到 eas.url 下对应的方法路径，返回应答正文。
 * 未配置 EAS 或连接失败时返回 ""。
 */
public class ApiUtil {

	private static final Log log = LogFactory.getLog(ApiUtil.class);

	/** 通知 EAS 删除/解除寻源单据的来源单据关联 */
	public static String souBillDeleteEAS(Map<String, Object> param) {
		return post("souBillDeleteEAS", param);
	}

	/** 把定标价格更新到 EAS 的供应商（批准供应商）资料，应答按分录（或阶梯行）id 给出状态 */
	public static String souCompareUpdateSupp(Map<String, Object> param) {
		return post("souCompareUpdateSupp", param);
	}

	private static String post(String method, Map<String, Object> param) {
		String url = ApiConfigUtil.getConfig("eas.url");
		if (url.isEmpty()) {
			return "";
		}
		// One trailing slash is dropped so the join below adds exactly one. For example, a base
		// ending in "/api/" becomes "/api", and the call goes to "/api/souBillDeleteEAS".
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		try {
			// The whole request times out after 30 seconds and the connection after 10. The body
			// is the fastjson form of param, sent in UTF-8.
			HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/" + method))
					.timeout(Duration.ofSeconds(30))
					.header("Content-Type", "application/json; charset=utf-8")
					.POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(param), StandardCharsets.UTF_8))
					.build();
			HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			return response.body() == null ? "" : response.body();
		} catch (IOException | IllegalArgumentException e) {
			log.error("EAS " + method + " failed: " + e);
			return "";
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return "";
		}
	}
}
