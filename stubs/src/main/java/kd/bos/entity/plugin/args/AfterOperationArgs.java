// Stand-in for the host platform (kd.bos): the arguments of one operation event.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs extends OperationArgs {

	public AfterOperationArgs(String operationKey, List<ExtendedDataEntity> entities) {
		super(operationKey, entities);
	}
}
