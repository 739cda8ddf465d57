// Stand-in for the host platform (kd.bos): the site's address, from the system property ctx.domainUrl.
package kd.bos.url;

public class UrlService {
	public static String getDomainContextUrl() {
		return System.getProperty("ctx.domainUrl", "http://127.0.0.1:8080/ierp");
	}
}
