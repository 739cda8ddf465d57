/*
 * Blocks pushing a bill down unless its billstatus equals the audited value, and names the
 * attempted operation in the message.
 */
package kd.scm.sou.opplugin.validator;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.sou.common.SouCommonUtil;
import kd.sdk.annotation.SdkDeprecated;

/** 下推前校验单据是否已审核 */
@SdkDeprecated
public class SouCompareBillToSupplierValidator extends AbstractValidator {

  /** 校验函数 */
  public void validate() {
    /** 获取操作名称 */
    String operateKey = getOperateKey();
    // Resolves the display name of the current operation on this validator's entity; it is used as
    // {0} in the message.
    String operateName = SouCommonUtil.getOperateName(entityKey, operateKey, "");

    for (ExtendedDataEntity dataEntity : getDataEntities()) {
      DynamicObject dataObject = dataEntity.getDataEntity();

      String status = dataObject.getString("billstatus");

      // A missing status also fails, because equals is called on the enum's value rather than on
      // the status.
      if (!BillStatusEnum.AUDIT.getVal().equals(status)) {
        addErrorMessage(
            dataEntity,
            MessageFormat.format(
                ResManager.loadKDString(
                    "非审核状态的单据不能下推{0}。",
                    "SouCompareBillToSupplierValidator_0",
                    "scm-sou-opplugin",
                    new Object[0]),
                operateName));
      }
    }
  }
}
