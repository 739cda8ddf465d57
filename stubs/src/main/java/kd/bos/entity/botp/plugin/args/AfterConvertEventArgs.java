// Stand-in for the host platform (kd.bos): the target bills of a push.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs {
	private final ExtendedDataEntitySet targetSet;

	public AfterConvertEventArgs(ExtendedDataEntitySet targetSet) {
		this.targetSet = targetSet;
	}

	public ExtendedDataEntitySet getTargetExtDataEntitySet() {
		return targetSet;
	}
}
