// Stand-in for the host platform (kd.bos): the arguments of one operation event.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class BeginOperationTransactionArgs extends OperationArgs {
	private boolean cancelOperation;

	public void setCancelOperation(boolean cancelOperation) {
		this.cancelOperation = cancelOperation;
	}

	public boolean isCancelOperation() {
		return cancelOperation;
	}

	public BeginOperationTransactionArgs(String operationKey, List<ExtendedDataEntity> entities) {
		super(operationKey, entities);
	}
}
