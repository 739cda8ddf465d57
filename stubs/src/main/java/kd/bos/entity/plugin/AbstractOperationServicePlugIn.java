// Stand-in for the host platform (kd.bos): base of the operation plug-ins; every event a no-op.
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeforeSaveAuditLogArg;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
	protected MainEntityType billEntityType;
	private OperateOption option;

	/**
	 * This stub ignores operateMeta and keeps only the entity type and the option.
	 */
	public void setContext(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option) {
		this.billEntityType = billEntityType;
		this.option = option;
	}

	public OperateOption getOption() {
		return option;
	}

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}

	public void beforeSaveAuditLog(BeforeSaveAuditLogArg e) {
	}
}
