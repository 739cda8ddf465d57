/*
 * Fills in each bill's billtype_id with the default bill type for its form when the field holds 0,
 * just before the operation's transaction starts. onPreparePropertys makes sure billtype_id is
 * loaded so the value can be read and set.
 */
package kd.scm.sou.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 设置单据类型为默认值
 */
public class SouBillTypeDefaultOp extends AbstractOperationServicePlugIn {
    private long defaultTypeId = 0L;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billtype_id");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        // The default is looked up once, from the first entity's form name, and applied to every
        // entity in the batch. All entities in one operation are therefore assumed to share a
        // form.
        long defaultBillType = this
                .getDefaultBillType(dataEntities[0].getDataEntityType().getName());
        for (DynamicObject dataEntity : dataEntities) {
            long billType = dataEntity.getLong("billtype_id");
            if (0L == billType) {
                dataEntity.set("billtype_id", defaultBillType);
            }
        }
    }

    /**
     * Finds the bos_billtype marked default for formId that is also enabled and audited, read
     * through the cache. It returns 0 when there is none, and the bills then keep 0.
     */
    public long getDefaultBillType(String formId) {
        // When defaultTypeId is nonzero it is returned without any query.
        if (defaultTypeId != 0) {
            return defaultTypeId;
        }
        QFilter qFilter = new QFilter("isdefault", "=",
                Boolean.TRUE);
        qFilter.and("billformid", "=", formId);
        qFilter.and("enable", "=", "1");
        qFilter.and("status", "=", "C");
        DynamicObject dynamicObject = BusinessDataServiceHelper
                .loadSingleFromCache("bos_billtype",
                        "id", new QFilter[]{qFilter});
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        } else {
            return 0;
        }
    }
}
