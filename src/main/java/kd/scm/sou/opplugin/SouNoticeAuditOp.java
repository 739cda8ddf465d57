/*
 * Audit plugin for notice bills. It asks the framework to load the header fields and entry rows
 * that the validator and this code read, and registers SouNoticeValidator. Before the transaction
 * it stamps each bill that passed validation with the current server time as its bill date and
 * sets every entry row's reply status to "2".
 */
package kd.scm.sou.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.sou.opplugin.validator.SouNoticeValidator;

public class SouNoticeAuditOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("biztype");
		fieldKeys.add("billdate");
		fieldKeys.add("duedate");
		fieldKeys.add("supscope");
		fieldKeys.add("entryentity");
		// The entry reply status has to be loaded because beforeExecuteOperationTransaction writes
		// it on every row.
		fieldKeys.add("entryentity.replystatus");
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// Only entities that passed the registered validators are changed; bills that were
		// rejected keep their date and reply statuses.
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		for(ExtendedDataEntity extendedDataEntity:validExtDataEntities) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			dynamicObject.set("billdate", TimeServiceHelper.now());
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			for(DynamicObject entry:entryentity) {
				entry.set("replystatus", "2");
			}
		}
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e){
		e.addValidator(new SouNoticeValidator());
	}
}
