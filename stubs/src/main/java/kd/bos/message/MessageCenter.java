// Stand-in for the host platform's message centre: records every message sent, for the runner to
// print and the tests to read.
package kd.bos.message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageCenter {
	private static final List<Map<String, Object>> SENT = new ArrayList<>();

	public static void send(Collection<Long> userIds, Map<String, String> params) {
		Map<String, Object> message = new LinkedHashMap<>(params);
		message.put("userIds", new ArrayList<>(userIds));
		SENT.add(message);
	}

	public static List<Map<String, Object>> getSent() {
		return SENT;
	}

	public static void clear() {
		SENT.clear();
	}
}
