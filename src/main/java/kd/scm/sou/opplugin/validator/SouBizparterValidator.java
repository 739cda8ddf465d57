/*
 * Rejects a bill whose supplier entries include two or more suppliers belonging to the same
 * business partner. A subclass supplies the supplier ids for all bills and, per bill, groups
 * supplier names by business partner id. validate looks up each supplier's business partner in one
 * query and hands that map to the subclass. It then adds one combined message per bill, covering
 * every group with more than one name.
 */
package kd.scm.sou.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

public abstract class SouBizparterValidator extends AbstractValidator {

    /**
     * 校验同属一个商务伙伴的多个供应商
     */
    public void validate(){
        //获取供应商id
        ArrayList<Long> supidList = getSupplierIdList();
        // No supplier ids means there is nothing to check, and the query below is skipped.
        if (CollectionUtils.isEmpty(supidList)){
            return;
        }
        QFilter filter = new QFilter("id", "in", supidList );
        DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id, bizpartner, name", filter.toArray());
        HashMap<Long, Long>  supidBizpartneridMap = new HashMap<>();
        for (DynamicObject sup : suppliers){
            // Maps supplier id to business partner id; it is built once and shared by every bill
            // in this call.
            supidBizpartneridMap.put(sup.getLong("id"), sup.getLong("bizpartner"));
        }
        for (final ExtendedDataEntity dataEntity:this.getDataEntities()){
            HashMap<Long, List<String>> bizpartnerSupMap = getBizpartnerSupMap(dataEntity, supidBizpartneridMap);
            if (bizpartnerSupMap == null || bizpartnerSupMap.isEmpty()){
                continue;
            }
            StringBuilder message = new StringBuilder();
            for (final Map.Entry<Long, List<String>> mapentry: bizpartnerSupMap.entrySet()){
                List<String> value = mapentry.getValue();
                // Groups of a single supplier carry no risk and add nothing to the message.
                if (value != null && value.size()  > 1){
                    if (message.length() == 0) {
                        appendMessage(message, value);
                    } else {
                        // appendMessage already ends each group with a line break, so groups after
                        // the first are followed by a second one.
                        appendMessage(message, value);
                        message.append("\n");
                    }
                }
            }
            if (message.length() != 0) {
                this.addErrorMessage(dataEntity, message.toString());
            }
        }
    }

    /**
     * Returns, for one bill, a map from business partner id to supplier names; a null or empty
     * result skips the bill.
     */
    public abstract HashMap<Long, List<String>> getBizpartnerSupMap(ExtendedDataEntity dataEntity,
                                                                    HashMap<Long, Long> supidBizpartneridMap);

    /** 获取供应商id
     */
    protected abstract ArrayList<Long> getSupplierIdList();

    private void appendMessage(StringBuilder message, List<String> value) {
        // The list fills %1$s through its toString, so suppliers named A and B show as [A, B].
        message.append(String.format(ResManager.loadKDString("以下供应商同属一个商务伙伴：%1$s，存在串标风险，请修改后重新提交。",
                "SouInquirySubmitBizparterValidator_0", "scm-sou-opplugin", new Object[0]),
                value)).append('\n');

    }
}
