// Stand-in for the host platform (kd.bos): the arguments of one operation event.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends OperationArgs {
	public boolean cancel;
	private String cancelMessage;

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}

	public String getCancelMessage() {
		return cancelMessage;
	}

	public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> entities) {
		super(operationKey, entities);
	}
}
