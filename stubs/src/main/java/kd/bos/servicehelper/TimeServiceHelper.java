// Stand-in for the host platform (kd.bos): the server clock; the system property clock.now
// ("yyyy-MM-dd HH:mm:ss") fixes it.
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.stubs.Values;

public class TimeServiceHelper {
	public static Date now() {
		String now = System.getProperty("clock.now");
		return now == null ? new Date() : Values.toDate(now);
	}
}
