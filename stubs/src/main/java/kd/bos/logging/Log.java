// Stand-in for the host platform (kd.bos): a log.
package kd.bos.logging;

public interface Log {
	void info(String message);

	void info(String message, Object... args);

	void error(String message);
}
