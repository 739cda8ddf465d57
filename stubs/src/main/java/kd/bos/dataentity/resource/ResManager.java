// Stand-in for the host platform (kd.bos): gives back the text itself, formatted with its arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
	public static String loadKDString(String text, String resId, String project) {
		// Ignores resId, unlike the platform's resource lookup.
		return text;
	}

	public static String loadKDString(String text, String resId, String project, Object... args) {
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}
}
