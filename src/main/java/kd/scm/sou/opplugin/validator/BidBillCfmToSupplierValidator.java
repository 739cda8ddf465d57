/*
 * Blocks this push-down operation for any selected bill whose billstatus is not the value of
 * BillStatusEnum.AUDIT, and adds one error per such bill naming the operation.
 */
package kd.scm.sou.opplugin.validator;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.sou.common.SouCommonUtil;

/**
 * @description 竞价下推供应商校验
 */
public class BidBillCfmToSupplierValidator extends AbstractValidator {
    
    @Override
    public void validate() {
        String operateKey = getOperateKey();
        // The operation's display name is looked up once, before the loop, and every bill's error
        // message reuses it.
        String operateName = SouCommonUtil.getOperateName(entityKey, operateKey, "");

        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = rowDataEntity.getDataEntity();
            String status = dynamicObject.getString("billstatus");
            // The constant is on the left, so a null billstatus counts as not audited and gets the
            // error instead of throwing.
            if (!BillStatusEnum.AUDIT.getVal().equals(status)) {
                addErrorMessage(rowDataEntity, MessageFormat.format(ResManager
                        .loadKDString("非审核状态的单据不能下推{0}。", "BidBillCfmToSupplierValidator_0", "scm-sou-opplugin",
                                new Object[0]), operateName));
            }
        }
    }
    
}
