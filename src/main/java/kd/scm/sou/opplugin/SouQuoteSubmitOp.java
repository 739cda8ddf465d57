/*
 * Submit plugin for quote bills. It declares the header and material entry fields to load and
 * registers SouQuoSubmitValidator. Inside the transaction it writes the login IP address returned
 * by IPHelper into each submitted bill's ipaddress field. The audit log hook only delegates to the
 * base class.
 */
package kd.scm.sou.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeSaveAuditLogArg;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.helper.IPHelper;
import kd.scm.sou.opplugin.validator.SouQuoSubmitValidator;

public class SouQuoteSubmitOp  extends AbstractOperationServicePlugIn {

	public final void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("inquiryno");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("bizstatus");
		e.getFieldKeys().add("supplier");
		e.getFieldKeys().add("opentype");
		e.getFieldKeys().add("enddate");
		e.getFieldKeys().add("totalinquiry");
		e.getFieldKeys().add("supplier_id");
		// ipaddress is among the prepared fields so the value set in beginOperationTransaction is
		// on the loaded entity.
		e.getFieldKeys().add("ipaddress");
		e.getFieldKeys().add("supplier");
		e.getFieldKeys().add("taxtype");
		e.getFieldKeys().add("materialentry.quotecurr");
		e.getFieldKeys().add("materialentry.taxprice");
		e.getFieldKeys().add("materialentry.exrate");
		e.getFieldKeys().add("materialentry.price");
		e.getFieldKeys().add("materialentry.taxrate");
		e.getFieldKeys().add("materialentry.amount");
		e.getFieldKeys().add("materialentry.taxamount");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// The base handler runs first; the IP is then written to every bill in the batch, not just
		// the valid ones.
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			dataEntity.set("ipaddress", IPHelper.getLoginIp());
		}
	}

	public final void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SouQuoSubmitValidator());
	}

    @Override
    public void beforeSaveAuditLog(BeforeSaveAuditLogArg e) {
        super.beforeSaveAuditLog(e);
    }
    
}
