// Stand-in for the host platform (kd.bos).
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
	public static boolean isEmpty(Object o) {
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		return o == null || o.toString().isEmpty();
	}
}
