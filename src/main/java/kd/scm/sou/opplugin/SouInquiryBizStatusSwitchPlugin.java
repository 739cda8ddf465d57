/*
 * Recomputes each inquiry's header bizstatus from the statuses of its material rows when the
 * operation transaction begins, using InquiryBizStatusSwitchHelper to combine them.
 */
package kd.scm.sou.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.util.StringUtils;
import kd.scm.sou.common.helper.InquiryBizStatusSwitchHelper;

public class SouInquiryBizStatusSwitchPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("bizstatus");
        e.getFieldKeys().add("materialentry.entrybizstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection materialentry = dataEntity.getDynamicObjectCollection("materialentry");
            // A set keeps only distinct row statuses, so rows with statuses A, A and B reach the
            // helper as {A, B}; row count and order play no part.
            Set<String> entrybizstatus = new HashSet<>();
            for (DynamicObject row : materialentry) {
                entrybizstatus.add(row.getString("entrybizstatus"));
            }
            String bizStatus = InquiryBizStatusSwitchHelper.calculateOverallStatus(entrybizstatus);
            // An empty or null result from the helper leaves the stored header status untouched.
            if (StringUtils.isNotEmpty(bizStatus)) {
                dataEntity.set("bizstatus", bizStatus);
            }
        }

    }
}
