// Stand-in for the host platform (kd.bos): base of the validators. The operation hands it the bills
// still valid; a bill given an error (or a warning) goes no further.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
	protected String entityKey;
	protected ExtendedDataEntity[] dataEntities;
	private String operateKey;
	private String operationName;
	private OperateOption option;
	private final List<OperateErrorInfo> messages = new ArrayList<>();
	private final Set<ExtendedDataEntity> refused = new HashSet<>();
	private final Set<ExtendedDataEntity> warned = new HashSet<>();

	/** Called by the operation before initializeConfiguration(). */
	public void setContext(String entityKey, String operateKey, String operationName, OperateOption option,
			ExtendedDataEntity[] dataEntities) {
		this.entityKey = entityKey;
		this.operateKey = operateKey;
		this.operationName = operationName;
		this.option = option;
		this.dataEntities = dataEntities;
	}

	public abstract void validate();

	public void initializeConfiguration() {
	}

	public void initialize() {
	}

	public Set<String> preparePropertys() {
		return new HashSet<>();
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public OperateOption getOption() {
		return option;
	}

	public void addErrorMessage(ExtendedDataEntity entity, String message) {
		add(entity, "Error", message);
	}

	public void addMessage(ExtendedDataEntity entity, String message) {
		add(entity, "Error", message);
	}

	public void addWarningMessage(ExtendedDataEntity entity, String message) {
		add(entity, "Warning", message);
	}

	private void add(ExtendedDataEntity entity, String level, String message) {
		messages.add(new OperateErrorInfo(entity.getDataEntity().getPkValue(), level, message));
		("Warning".equals(level) ? warned : refused).add(entity);
	}

	public List<OperateErrorInfo> getMessages() {
		return messages;
	}

	/** Whether the bill got an error, or a warning that the option "ignorewarn" does not let through. */
	public boolean isRefused(ExtendedDataEntity entity) {
		boolean ignoreWarn = option != null && "true".equals(option.getVariableValue("ignorewarn", "false"));
		return refused.contains(entity) || !ignoreWarn && warned.contains(entity);
	}
}
