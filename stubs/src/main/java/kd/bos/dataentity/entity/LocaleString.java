// Stand-in for the host platform (kd.bos): a text per language, keyed by the language's name.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public LocaleString(String value) {
		put("zh_CN", value);
	}

	public String getLocaleValue() {
		// Reads zh_CN only; the platform reads the current language.
		return get("zh_CN");
	}

	@Override
	public String toString() {
		String v = getLocaleValue();
		return v == null ? "" : v;
	}
}
