/*
 * Operation plugin for sales out-stock bills. A public afterConvert method fills in a default
 * delivery date and organization, then copies the header settlement organization onto every
 * material entry. beginOperationTransaction cancels the operation when it receives no data
 * entities.
 */
package kd.scm.sou.opplugin.botp;

import java.util.Date;
import java.util.HashSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class TitleWriteBackInquiryPlugin extends AbstractOperationServicePlugIn {



    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("scp_saloutstock");
        for (ExtendedDataEntity extendedDataEntity : entitys) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            setDefaultValue(dynamicObject);
            Object settleOrg = dynamicObject.get("settleorg");
            // Entries are updated only when settleorg holds a loaded DynamicObject; any other
            // value leaves entry settlement organizations untouched.
            if (null != settleOrg && settleOrg instanceof DynamicObject) {
                DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("materialentry");
                for (DynamicObject dynamicObjectInner : dynamicObjects) {
                    dynamicObjectInner.set("entrysettleorg",settleOrg);
                }
            }
        }

    }
    /**
     * Only empty fields are filled: delidate gets the current time, and org gets the request's
     * organization id.
     */
    private void setDefaultValue(DynamicObject dynamicObject) {
        if (dynamicObject.get("delidate") == null) {
            dynamicObject.set("delidate", new Date());
        }
        if (dynamicObject.get("org") == null) {
            dynamicObject.set("org", RequestContext.get().getOrgId());
        }
    }

    /**
     * 在开启事务前准备数据
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        HashSet<Object> billIds = new HashSet<>();
        // A null or empty entity array cancels the operation before its transaction starts.
        if (null!=dynamicObjects&&dynamicObjects.length>0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Object billId = dynamicObject.getPkValue();
                if (billId != null) {
                    billIds.add(billId);
                }
            }
        } else {
            // 取消操作
            e.setCancelOperation(true);
        }

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {


    }

}
