/*
 * Checks bills when they are audited, but only those whose billstatus is "B"; every other bill
 * passes untouched. Three independent checks follow: the enrollment deadline against the current
 * time, the delivery date against the result date, and, for biztype "2", the supplier row count
 * against bidnumber. Each failed check adds its own error, so one bill can collect up to three
 * messages.
 */
package kd.scm.sou.opplugin.validator;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;

public class SouBidAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject bill = rowDataEntity.getDataEntity();
            String biztype = bill.getString("biztype");
            String billstatus = bill.getString("billstatus");
            int bidnumber = bill.getInt("bidnumber");
            Date delidate1 = bill.getDate("delidate1");
            Date resultdate = bill.getDate("resultdate");
            Date enrolldate = bill.getDate("enrolldate");
            boolean skipregistration = bill.getBoolean("skipregistration");
            if (billstatus.equals("B")) {
                // A bill with skipregistration set, or with no enrolldate, skips this check.
                // Otherwise an enrollment deadline earlier than TimeServiceHelper.now() fails.
                if (!skipregistration && (enrolldate != null) && (enrolldate.before(TimeServiceHelper.now()))) {
                    addErrorMessage(rowDataEntity, ResManager.loadKDString("报名截止时间不能小于当前时间。",
                            "SouBidAuditValidator_0", "scm-sou-opplugin", new Object[0]));
                }
                // Both dates must be present for this check to run. Because before is strict, a
                // delivery date equal to the result date passes.
                if ((delidate1 != null) && (resultdate != null) && (delidate1.before(resultdate))) {
                    addErrorMessage(rowDataEntity, ResManager.loadKDString("交货日期应晚于公布结果时间。",
                            "SouBidAuditValidator_1", "scm-sou-opplugin", new Object[0]));
                }
                // Only biztype "2" bills need at least bidnumber rows in supquoentry. For example,
                // bidnumber 3 with 2 rows fails. A missing collection also fails.
                if (biztype.equals("2")) {
                    DynamicObjectCollection rows = bill.getDynamicObjectCollection("supquoentry");
                    if (rows == null || rows.size() < bidnumber) {
                        addErrorMessage(rowDataEntity, MessageFormat.format(ResManager.loadKDString("参与供应商不应小于{0}家。",
                                "SouBidAuditValidator_2", "scm-sou-opplugin", new Object[0]), bidnumber));
                    }
                }
            }
        }
    }
}
