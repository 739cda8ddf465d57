// Stand-in for the host platform (kd.bos): logs errors to standard error; info only
// with the system property log.info=true.
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(Class<?> cls) {
		return getLog(cls.getName());
	}

	public static Log getLog(String name) {
		return new Log() {
			public void info(String message) {
				if (Boolean.getBoolean("log.info")) {
					System.err.println("INFO " + name + ": " + message);
				}
			}

			public void info(String message, Object... args) {
				info(message + " " + java.util.Arrays.toString(args));
			}

			public void error(String message) {
				System.err.println("ERROR " + name + ": " + message);
			}
		};
	}
}
