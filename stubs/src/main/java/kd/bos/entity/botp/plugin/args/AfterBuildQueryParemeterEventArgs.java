// Stand-in for the host platform (kd.bos): the source fields a push is asked to read.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class AfterBuildQueryParemeterEventArgs {
	private final List<String> srcFields = new ArrayList<>();

	public void addSrcField(String field) {
		srcFields.add(field);
	}
}
