/*
 * Guards and post-processes the push of comparison bills into purchase contracts. Before rows are
 * built, each selected comparison bill is traced to its inquiry by inquiry number, and an ended
 * inquiry blocks the push. After conversion, the source attachment-panel info of the target bills
 * is regrouped by source bill id. The bills are then passed to the contract service
 * "batPurContractDefValue" and re-parsed into the target set. Each rebuilt bill gets back the
 * panels of the source bills its entries point to, so the info must be captured before the
 * re-parse and written back after it.
 */
package kd.scm.sou.opplugin.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BizStatusEnum;

/**
 * 比价单生成采购合同下游插件
 *
 */
public class SouCompareToContractConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Issues two single-row queries per selected comparison bill: one for its inquiry number and
     * one for a matching ended inquiry.
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        if (e.getSelectedRows().isEmpty()) {
            return;
        }
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        for (ListSelectedRow selectedRow : selectedRows) {
            Long souComparePkId = (Long) selectedRow.getPrimaryKeyValue();
            QFilter qFilter1 = new QFilter("id", "=", souComparePkId);
            DynamicObject souCompareDyn = QueryServiceHelper.queryOne("sou_compare", "id,inquiryno", new QFilter[]{qFilter1});
            // A missing bill or an empty inquiry number skips only that row; the loop goes on with
            // the others.
            if (souCompareDyn == null || StringUtils.isEmpty(souCompareDyn.getString("inquiryno"))) {
                continue;
            }
            String inquiryNo = souCompareDyn.getString("inquiryno");
            QFilter qFilter2 = new QFilter("billno", "=", inquiryNo);
            qFilter2.and(new QFilter("bizstatus", "=", BizStatusEnum.END.getVal()));
            DynamicObject souInquiryDyn = QueryServiceHelper.queryOne("sou_inquiry", "id", new QFilter[]{qFilter2});
            // The message and the constant false expression are set on the shared event. One ended
            // inquiry anywhere in the selection therefore applies to the whole push, and no later
            // row resets them.
            if (souInquiryDyn != null) {
                e.setCustFilterDesc(ResManager.loadKDString("该询价单已经终止，不允许生成下游单据。", "SouCompareToContractConvertPlugin_0", "scm-sou-opplugin", new Object[0]));
                e.setCustFilterExpression("false");
            }
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // 调用合同的接口增加中台逻辑
        mserviceDeal(e);
    }

    /**
     * Target bills are found by the main entity key; if there are none, the contract service is
     * never called.
     */
    private void mserviceDeal(AfterConvertEventArgs e) {
        BillEntityType tgtMainType = this.getTgtMainType();
        ExtendedDataEntitySet tgt = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = tgt.FindByEntityKey(tgtMainType.toString());
        if (entities == null || entities.length == 0) {
            return;
        }
        // Collected from the entities the conversion produced, before Parse rebuilds the set from
        // the returned bills. The entities fetched again afterwards are the ones that receive the
        // info.
        Map<String, Map<String, List<AttachmentItemInfo>>> attachmentItemInfoMap = getAttachmentItemInfo(entities);
        List<DynamicObject> bills = Arrays.stream(entities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        if (!bills.isEmpty()) {
            // 合同下推处理中台逻辑
            List<DynamicObject> contBills = (List) DispatchServiceHelper.invokeBizService("scmc", "conm", "IContractBotpService", "batPurContractDefValue", new Object[]{bills});
            tgt.Parse(contBills.toArray(new DynamicObject[0]), getTgtMainType());
            // 重新设置附件的单据信息
            setAttachmentItemInfo(tgt.FindByEntityKey(getTgtMainType().toString()), attachmentItemInfoMap);
        }
    }

    /**
     * 按源单id收集附件面板信息
     * @param exEntities 单据数组
     * @return <源单id, <附件面板id, 附件面板附件信息>>
     */
    private Map<String, Map<String, List<AttachmentItemInfo>>> getAttachmentItemInfo(ExtendedDataEntity[] exEntities) {
        // One entity's panel map can hold items from several source bills, so items are split by
        // their own bill id rather than by entity. For example, panel P with item a of bill A and
        // item b of bill B gives {A: {P: [a]}, B: {P: [b]}}. The same panel of bill A met in two
        // entities appends to one list.
        Map<String, Map<String, List<AttachmentItemInfo>>> result = new HashMap<>(16);
        for (ExtendedDataEntity exEntity : exEntities) {
            // <附件面板id, 附件面板附件信息>
            Map<String, List<AttachmentItemInfo>> value = (Map<String, List<AttachmentItemInfo>>) exEntity.getValue("botp_source_attachmentpanel_infos");
            if (!ObjectUtils.isEmpty(value)) {
                for (Map.Entry<String, List<AttachmentItemInfo>> attachmentItemInfo : value.entrySet()) {
                    for (AttachmentItemInfo itemInfo : attachmentItemInfo.getValue()) {
                        // 单据id
                        String billPkId = itemInfo.getBillPkId();
                        Map<String, List<AttachmentItemInfo>> attachmentMap = result.computeIfAbsent(billPkId, k -> new HashMap<>());
                        // 附件面板id
                        attachmentMap.computeIfAbsent(attachmentItemInfo.getKey(), k -> new ArrayList<>(10)).add(itemInfo);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 按分录的源单id重新设置单据的附件面板信息
     * @param exEntities 单据数组
     * @param attachmentItemInfoMap <源单id, <附件面板id, 附件面板附件信息>>
     */
    private void setAttachmentItemInfo(
            ExtendedDataEntity[] exEntities,
            Map<String, Map<String, List<AttachmentItemInfo>>> attachmentItemInfoMap) {
        // Without any collected info, the rebuilt bills are left as Parse produced them.
        if (ObjectUtils.isEmpty(attachmentItemInfoMap)) {
            // 没有附件信息
            return;
        }
        for (ExtendedDataEntity exEntity : exEntities) {
            DynamicObject dataEntity = exEntity.getDataEntity();
            // 单据体
            DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("billentry");
            // <附件面板id, 附件面板附件信息>
            Map<String, List<AttachmentItemInfo>> allAttachments = new HashMap<>();
            // 防止同一源单的附件面板信息被重复添加
            Set<String> hasAddeds = new HashSet<>(4);
            // Entries whose srcbillid is blank or has no collected info add nothing. For entries
            // with ids A, A, B, A's panels are merged once and B's items are appended to the same
            // panel lists. One contract thus gets the union of the attachments of its distinct
            // source bills.
            for (DynamicObject entry : coll) {
                String srcbillid = entry.getString("srcbillid");
                Map<String, List<AttachmentItemInfo>> attachments = attachmentItemInfoMap.get(srcbillid);
                if (StringUtils.isNotBlank(srcbillid)
                        && !ObjectUtils.isEmpty(attachments)
                        && hasAddeds.add(srcbillid)) {
                    attachments.forEach((panel, items) -> allAttachments.computeIfAbsent(panel, k -> new ArrayList<>()).addAll(items));
                }
            }
            // A bill whose entries matched no source keeps its existing value, so an empty map is
            // never written.
            if (!allAttachments.isEmpty()) {
                exEntity.setValue("botp_source_attachmentpanel_infos", allAttachments);
            }
        }
    }

}
