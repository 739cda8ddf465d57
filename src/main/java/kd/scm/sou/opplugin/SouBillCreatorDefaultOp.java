/*
 * Fills in creation data before the transaction. For each bill in the request, an empty creator is
 * set to the current user id from RequestContext, and an empty createtime to the current time.
 */
package kd.scm.sou.opplugin;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 *  设置单据创建信息
 */
public class SouBillCreatorDefaultOp extends AbstractOperationServicePlugIn {
    
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
    	// Loading creator and createtime lets the null checks below see the stored values.
    	List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill: dataEntities) {
            if (null == bill.getDynamicObject("creator")) {
                // The reference is tested through getDynamicObject but written through the
                // creator_id key.
                bill.set("creator_id", RequestContext.get().getUserId());
            }
            if (null == bill.getDate("createtime")) {
                // Existing values are never overwritten, so saving again keeps the first creation
                // time.
                bill.set("createtime", new Date());
            }
        }
    }


}
