// Stand-in for the host platform (kd.bos): the languages.
package kd.bos.lang;

public enum Lang {
	/**
	 * zh_CN is the only language here, unlike the platform's Lang, which has others such as en_US.
	 */
	zh_CN
}
