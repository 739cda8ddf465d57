// Stand-in for the host platform (kd.bos): what every operation event hands on.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class OperationArgs {
	private final String operationKey;
	private final List<ExtendedDataEntity> entities;

	public OperationArgs(String operationKey, List<ExtendedDataEntity> entities) {
		this.operationKey = operationKey;
		this.entities = entities;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public DynamicObject[] getDataEntities() {
		return entities.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
	}

	/**
	 * All bills given here, unlike the platform, which keeps only those that passed validation.
	 */
	public List<ExtendedDataEntity> getValidExtDataEntities() {
		return entities;
	}

	public List<ExtendedDataEntity> getSelectedRows() {
		return entities;
	}
}
