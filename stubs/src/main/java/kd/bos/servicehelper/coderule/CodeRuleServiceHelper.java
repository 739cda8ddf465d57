// Stand-in for the host platform (kd.bos): bill numbers, counted per entity.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
	private static final Map<String, Integer> COUNTERS = new HashMap<>();

	/**
	 * The bill and orgId are ignored in this stub, which numbers each entity with one counter from
	 * 1 and a fixed pattern. The platform builds the number from the coding rule configured for
	 * the entity.
	 */
	public static synchronized String getNumber(String entity, DynamicObject bill, String orgId) {
		int n = COUNTERS.merge(entity, 1, Integer::sum);
		return entity.toUpperCase() + "-" + String.format("%06d", n);
	}
}
