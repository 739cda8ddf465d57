/*
 * Builds the content of each target sou_notice as an HTML table of the material entries of its
 * source bid confirmation bills, including the winning supplier, and records the source bill
 * numbers. beforeGetSourceData first limits the conversion to entries that have a winning
 * supplier. afterFieldMapping then stops if afterFieldMappByTemplate returns true. Otherwise it
 * gathers the distinct source ids, queries sou_bidbillcfm once and appends one escaped row per
 * entry. The results go into the notice's content and srcbillno fields.
 */
package kd.scm.sou.opplugin.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 招标确认单创建通知单
 */
public class SouBidbillcfmToNoticePlugin extends SouToNoticePlugin {
    @Override
    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
        List<QFilter> qFilters = e.getQFilters();
        // Only entries whose winsupplier is not 0 are pulled into the conversion.
        QFilter filter = new QFilter("entryentity.winsupplier", "!=", 0);
        qFilters.add(filter);
    }
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // The notice entities are looked up before the template check, so this lookup still runs
        // when the method returns early.
        ExtendedDataEntity[] entityRows = entitySet.FindByEntityKey("sou_notice");


        // A true result skips the hand-built table for every notice.
        if (afterFieldMappByTemplate(e)) {
            return;
        }

        for (ExtendedDataEntity entityRow : entityRows) {
            StringBuilder content = new StringBuilder();// 消息体
            DynamicObject targetRow = entityRow.getDataEntity();
            // One source bill can appear here once for each converted entry.
            List<DynamicObject> srcRows = (List<DynamicObject>) entityRow.getValue("ConvertSource");

            // The header titles use resource keys named for an inquiry plugin. The data rows below
            // must match these seven columns: material name, model, description, unit, quantity,
            // confirmed supplier and note.
            content.append("<table style='border:1px solid #A6C1E4; text-align:center; font-family:Arial; height:20px; font-size:15px; border-collapse:collapse;'>")
                    .append("<tr>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:200px'>")
                    .append(ResManager.loadKDString("物料名称", "SouInquiryToNoticePlugin_1", "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:200px'>")
                    .append(ResManager.loadKDString("规格型号", "SouInquiryToNoticePlugin_2", "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:300px'>")
                    .append(ResManager.loadKDString("详细描述", "SouInquiryToNoticePlugin_3", "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
                    .append(ResManager.loadKDString("计量单位", "SouInquiryToNoticePlugin_4", "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
                    .append(ResManager.loadKDString("订货数量", "SouInquiryToNoticePlugin_5", "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
                    .append(ResManager.loadKDString("确定供应商", "SouInquiryToNoticePlugin_9", "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:200px'>")
                    .append(ResManager.loadKDString("备注", "SouInquiryToNoticePlugin_8", "scm-sou-opplugin", new Object[0]))
                    .append("</th>");
            // For each new bill id, the source type name, a full-width colon and the bill number
            // are added, with no separator between bills.
            StringBuilder billNo = new StringBuilder();

            // 收集源单ID集合
            Set<Long> billIds = new HashSet<>(srcRows.size());
            for (DynamicObject row : srcRows) {
                // The id set removes repeated bill numbers and also supplies the query filter.
                long id = row.getLong("id");


                // A bill number is appended only for the first row of its bill.
                if (billIds.add(id)) {
                    billNo.append(getSrcMainTypeName()).append('：')
                            .append(row.getString("billno"));
                }
            }

            // 查询源单分录明细
            if (billIds.size() > 0) {
                String selectFields = "billno,entryentity.material,entryentity.material.number,entryentity.material.name,entryentity.material.modelnum,entryentity.materialdesc,entryentity.unit.name,entryentity.unit.precisionaccount,entryentity.unit.precision,entryentity.qty,entryentity.note,entryentity.winsupplier.name,entryentity.materialnametext";
                // A single query covers all collected ids, and each returned row is one
                // confirmation entry.
                DynamicObjectCollection bidBillCfmDC = QueryServiceHelper.query("sou_bidbillcfm", selectFields, new QFilter[]{new QFilter("id", "in", billIds)});

                for (DynamicObject bidBillCfmDO : bidBillCfmDC) {// 分录行
                    // Every text value is HTML-escaped before it goes into a cell, so markup
                    // characters in names or notes cannot alter the table.
                    String name = StringEscapeUtils.escapeHtml(bidBillCfmDO.getString("entryentity.material.name"));
                    String model = StringEscapeUtils.escapeHtml(bidBillCfmDO.getString("entryentity.material.modelnum"));
                    String desc = StringEscapeUtils.escapeHtml(bidBillCfmDO.getString("entryentity.materialdesc"));
                    // A non-blank free-text material name replaces the master-data name.
                    String materialnametext = StringEscapeUtils.escapeHtml(bidBillCfmDO.getString("entryentity.materialnametext"));
                    if(!StringUtils.isBlank(materialnametext))
                        name =  materialnametext;
                    int precisionaccount = bidBillCfmDO.getInt("entryentity.unit.precisionaccount");
                    RoundingMode rm;
                    // 2 rounds toward negative infinity, 3 rounds toward positive infinity, and 1
                    // or any other value rounds half up.
                    switch (precisionaccount){
                        case 1:
                            rm = RoundingMode.HALF_UP;
                            break;
                        case 2:
                            rm = RoundingMode.FLOOR;
                            break;
                        case 3:
                            rm = RoundingMode.CEILING;
                            break;
                        default:
                            rm = RoundingMode.HALF_UP;
                            break;
                    }
                    String unit = StringEscapeUtils.escapeHtml(bidBillCfmDO.getString("entryentity.unit.name"));
                    int newScale = bidBillCfmDO.getInt("entryentity.unit.precision");
                    // For example, qty 2.5 with precision 0 gives 3 under HALF_UP or CEILING and 2
                    // under FLOOR.
                    String qty = String.valueOf(new BigDecimal(bidBillCfmDO.getString("entryentity.qty")).setScale(newScale,rm));
                    String note = StringEscapeUtils.escapeHtml(bidBillCfmDO.getString("entryentity.note"));
                    // An entry without a winning supplier name is shown as an empty cell rather
                    // than the text null.
                    String supplier = StringEscapeUtils.escapeHtml(bidBillCfmDO.getString("entryentity.winsupplier.name"));
                    content.append("<tr><td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
                            .append(name)
                            .append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
                            .append(model)
                            .append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
                            .append(desc)
                            .append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
                            .append(unit)
                            .append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
                            .append(qty)
                            .append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
                            .append(supplier == null ? "" : supplier)
                            .append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
                            .append(note)
                            .append("</td>")
                    ;
                }
            }


            // The closing tag and both stored strings are written per notice, after all of its
            // entry rows.
            targetRow.set("content", content.append("</table>").toString());
            targetRow.set("srcbillno", billNo.toString());
        }
    }
}
