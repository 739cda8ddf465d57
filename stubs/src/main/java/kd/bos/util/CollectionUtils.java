// Stand-in for the host platform (kd.bos).
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
