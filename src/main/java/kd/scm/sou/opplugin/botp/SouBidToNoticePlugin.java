/*
 * Builds the content of each target sou_notice as an HTML table of the material entries of its
 * source bid bills, and records those bills' numbers. afterFieldMapping first calls
 * afterFieldMappByTemplate and stops if it returns true. Otherwise, for each notice it collects
 * the distinct source bill ids from the converted rows, queries sou_bidbill once for their entries
 * and appends one escaped table row per entry. The finished table and the bill-number text are
 * stored in the notice's content and srcbillno fields.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 招标单创建通知单
 */
public class SouBidToNoticePlugin extends SouToNoticePlugin {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // When this returns true, the hand-built table is skipped for every notice.
        if (afterFieldMappByTemplate(e)) {
            return;
        }

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entityRows = entitySet.FindByEntityKey("sou_notice");

        for (ExtendedDataEntity entityRow : entityRows) {
            StringBuilder content = new StringBuilder();// 消息体
            DynamicObject targetRow = entityRow.getDataEntity();
            // ConvertSource holds the source rows merged into this notice; one bill can appear
            // once for each converted entry, which is why ids are deduplicated below.
            List<DynamicObject> srcRows = (List<DynamicObject>) entityRow.getValue("ConvertSource");

            // The header row uses localized titles, and the data rows appended later must keep the
            // same eight-column order: material name, model, description, unit, quantity, publish
            // date, enrolment deadline and note.
            content.append("<table style='border:1px solid #A6C1E4; text-align:center; font-family:Arial; height:20px; font-size:15px; border-collapse:collapse;'>")
                    .append("<tr>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:200px'>")
                    .append(ResManager.loadKDString("物料名称", "SouBidToNoticePlugin_1", "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:200px'>")
                    .append(ResManager.loadKDString("规格型号", "SouBidToNoticePlugin_2", "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:300px'>")
                    .append(ResManager.loadKDString("详细描述", "SouBidToNoticePlugin_3", "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
                    .append(ResManager.loadKDString("计量单位", "SouBidToNoticePlugin_4", "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
                    .append(ResManager.loadKDString("订货数量", "SouBidToNoticePlugin_5", "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
                    .append(ResManager.loadKDString("发布日期", "SouBidToNoticePlugin_6", "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
                    .append(ResManager.loadKDString("报名截至日期", "SouBidToNoticePlugin_7", "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:200px'>")
                    .append(ResManager.loadKDString("备注", "SouBidToNoticePlugin_8", "scm-sou-opplugin", new Object[0]))
                    .append("</th>");
            // Bill numbers are joined in source-row order with no separator between them; each is
            // prefixed by the source main type name and a full-width colon.
            StringBuilder billNo = new StringBuilder();

            // 收集源单ID集合
            Set<Long> billIds = new HashSet<>(srcRows.size());
            for (DynamicObject row : srcRows) {
                long id = row.getLong("id");


                // A bill number is appended only for the first row of its bill.
                if (billIds.add(id)) {
                    billNo.append(getSrcMainTypeName()).append('：')
                            .append(row.getString("billno"));
                }
            }

            // 查询招标单分录明细
            if (billIds.size() > 0) {
                String selectFields = "billno,materialentry.material,materialentry.material.number,materialentry.material.name,materialentry.material.modelnum,materialentry.materialdesc,materialentry.unit.name,materialentry.unit.precisionaccount,materialentry.unit.precision,materialentry.qty,materialentry.note,billdate,enrolldate,materialentry.materialnametext";
                // A single query covers all the bills, and each returned row is one material
                // entry; the bill date and enrolment date come from its bill header.
                DynamicObjectCollection bidBillDC = QueryServiceHelper.query("sou_bidbill", selectFields, new QFilter[]{new QFilter("id", "in", billIds)});

                for (DynamicObject bidBillDO : bidBillDC) {// 分录行
                    // Every text value is HTML-escaped before it goes into a cell, so characters
                    // such as < or & are shown as text and do not alter the table markup.
                    String name = StringEscapeUtils.escapeHtml(bidBillDO.getString("materialentry.material.name"));
                    String materialnametext = StringEscapeUtils.escapeHtml(bidBillDO.getString("materialentry.materialnametext"));
                    // A non-blank free-text material name replaces the material's master-data
                    // name.
                    if(!StringUtils.isBlank(materialnametext))
                        name =  materialnametext;
                    String model = StringEscapeUtils.escapeHtml(bidBillDO.getString("materialentry.material.modelnum"));
                    String desc = StringEscapeUtils.escapeHtml(bidBillDO.getString("materialentry.materialdesc"));
                    int precisionaccount = bidBillDO.getInt("materialentry.unit.precisionaccount");
                    RoundingMode rm;
                    // precisionaccount chooses the rounding mode: 2 rounds toward negative
                    // infinity, 3 rounds toward positive infinity, and 1 or any other value rounds
                    // half up.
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
                    String unit = StringEscapeUtils.escapeHtml(bidBillDO.getString("materialentry.unit.name"));
                    int newScale = bidBillDO.getInt("materialentry.unit.precision");
                    // The quantity is rescaled to the unit's precision: 3.456 with precision 2
                    // becomes 3.46 under HALF_UP or CEILING and 3.45 under FLOOR.
                    String qty = String.valueOf(new BigDecimal(bidBillDO.getString("materialentry.qty")).setScale(newScale,rm));
                    // Both dates are rendered as year-month-day text.
                    String billdate = DateUtil.date2str(bidBillDO.getDate("billdate"), "yyyy-MM-dd");
                    String enddate = DateUtil.date2str(bidBillDO.getDate("enrolldate"), "yyyy-MM-dd");
                    String note = StringEscapeUtils.escapeHtml(bidBillDO.getString("materialentry.note"));
                    // The cells follow the header's column order, one table row per queried entry.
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
                           .append(billdate)
                            .append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
                            .append(enddate)
                            .append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
                            .append(note)
                            .append("</td>")
                    ;
                }
            }


            // The table is closed once per notice, after all of its entry rows, and then the
            // content and bill-number text are written to the notice.
            targetRow.set("content", content.append("</table>").toString());
            targetRow.set("srcbillno", billNo.toString());
        }
    }
}
