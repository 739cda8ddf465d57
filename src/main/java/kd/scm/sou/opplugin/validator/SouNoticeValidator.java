/*
 * Validates sourcing notices one by one, adding an error when scope "2" has no participating
 * suppliers and another when the due date has already passed.
 */
package kd.scm.sou.opplugin.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 寻源公告校验器
 */
public class SouNoticeValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = rowDataEntity.getDataEntity();
            String supscope = dynamicObject.getString("supscope");
            DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("entryentity");
            // A null grid counts as empty, so either case triggers the message.
            if ( supscope.equals("2")
                && (rows == null || rows.size() == 0)) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("当公告范围为指定供应商时，参与供应商不能为空。",
                    "SouNoticeValidator_0", "scm-sou-opplugin", new Object[0]));
            }
            Date duedate = dynamicObject.getDate("duedate");
            if (duedate != null) {
                // Compared with the local clock from new Date(); an empty due date skips this
                // check entirely.
                Date day = new Date();
                if (duedate.before(day)) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("到期时间不能小于当前时间。",
                        "SouNoticeValidator_2", "scm-sou-opplugin", new Object[0]));
                }
            }
        }
    }

}
