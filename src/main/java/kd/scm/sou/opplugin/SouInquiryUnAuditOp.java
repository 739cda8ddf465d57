/*
 * Reverses the audit of inquiry bills. Before the transaction, each valid bill's business status
 * and every material-row status are cleared. Supplier rows shown according to
 * InquirySupParticipateUtils.isShowSelect have their round count, round, deadline and supplier
 * status reset. After the transaction, a status updater built by InquiryFactory for this entity
 * and operation runs. Then every material row of the normal quotation bills found by the
 * inquiries' bill numbers gets entrystatus "B", and those bills are saved.
 */
package kd.scm.sou.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.pmapply.InquiryFactory;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdate;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdateFactory;
import kd.scm.common.util.InquirySupParticipateUtils;
import kd.scm.common.util.InquiryUtil;
import kd.scm.sou.opplugin.validator.SouInquiryUnAuditValidator;

/**
 * 询价单反审核参与状态初始化
 *
 */
public class SouInquiryUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The fields cleared in beforeExecuteOperationTransaction are loaded here so they can be
        // set on the data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bizstatus");
        fieldKeys.add("enddate");
        fieldKeys.add("entryentity");
        fieldKeys.add("srcbilltype");
        fieldKeys.add("srcbillid");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.quotedate");
        fieldKeys.add("entryentity.entrycount");//报价轮次
        fieldKeys.add("entryentity.entryturns");//报价轮次次
        fieldKeys.add("entryentity.canshow");
        fieldKeys.add("entryentity.deadline");
        fieldKeys.add("entryentity.supplierbizstatus");
        fieldKeys.add("prbillid");
        fieldKeys.add("prentryid");
        fieldKeys.add("materialentry.entrybizstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SouInquiryUnAuditValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // bizstatus and entrybizstatus are cleared with null. On supplier rows the text fields
            // are reset with empty strings and the deadline with null.
            dynamicObject.set("bizstatus", null);
            // 物料行业务状态
            DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                row.set("entrybizstatus", null);
            }
            DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("entryentity");
            // The null check lets a bill without a supplier collection skip the reset.
            if (dynamicObjects != null) {
                dynamicObjects.forEach(info -> {
                    // 判断供应商是否显示
                    if (InquirySupParticipateUtils.isShowSelect(info)) {
                        info.set("entrycount", "");
                        info.set("entryturns", "");
                        info.set("deadline", null);
                        info.set("supplierbizstatus", "");
                    }
                });
            }

        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // The updater is built from this entity's name, the operation key, an empty string and the
        // processed bills, and it runs before the quotation bills are voided.
        PmApplyStatusUpdateFactory pmApplyStatusUpdateFactory = new InquiryFactory();
        PmApplyStatusUpdate pmApplyStatusUpdate =   pmApplyStatusUpdateFactory.create(this.billEntityType.getName(), e.getOperationKey(),
            "", e.getDataEntities());
        pmApplyStatusUpdate.execute();
        //并将相应的报价单作废
        invalidQuoBill(e.getDataEntities());
    }


    /**
     * 将询价单对应的正常报价单的物料行状态置为作废
     * @param dataEntities 询价单
     */
    public void invalidQuoBill(final DynamicObject[] dataEntities) {
        // Quotation bills are looked up by inquiry bill number, not by id.
        List<String> billnos = new ArrayList<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            billnos.add(dynamicObject.getString("billno"));
        }
        DynamicObject[] quoteBills = InquiryUtil.getNormalQuoteBillByInquiryBill(billnos);
        for (DynamicObject quoteBill : quoteBills) {
            DynamicObjectCollection materialentrys = quoteBill.getDynamicObjectCollection("materialentry");//物料
            for (DynamicObject entry : materialentrys) {
                // Every material row of each found quotation bill gets "B", whatever its current
                // value.
                entry.set("entrystatus", "B");
            }
        }
        // All found quotation bills are saved in one call.
        SaveServiceHelper.save(quoteBills);
    }
}
