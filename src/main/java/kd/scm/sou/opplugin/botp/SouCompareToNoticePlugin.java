/*
 * Builds the text of an inquiry result notice from comparison bills after field mapping. For each
 * target notice, the conversion's source rows give a set of distinct comparison bill ids and a
 * concatenated source bill number string. The material entries of those bills are then queried and
 * rendered as an HTML table, one row per entry, with escaped text and quantities rounded by the
 * unit's precision settings. The table, the bill number string and a fixed title are written into
 * the notice. The parent's template check runs first and, when it returns true, ends the event
 * before any notice is touched.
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

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 比价单生成询价结果公告插件
 *
 */

public class SouCompareToNoticePlugin extends SouToNoticePlugin {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // The notice entities are looked up before the template check but are only used when that
        // check returns false.
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entityRows = entitySet.FindByEntityKey("sou_notice");
        if (afterFieldMappByTemplate(e)) {
            // 如果模板被过滤返回
            return;
        }
        for (ExtendedDataEntity entityRow : entityRows) {
            // 拼接通知标题、通知内容
            StringBuilder content = new StringBuilder();
            DynamicObject targetRow = entityRow.getDataEntity();
            // ConvertSource holds the source rows that produced this notice, and several of them
            // can share one comparison bill id, which is why ids are de-duplicated below.
            List<DynamicObject> srcRows = (List) entityRow.getValue("ConvertSource");
            // The header columns run in this order: material name, model, description, unit,
            // quantity, supplier and note. Each data row below appends its cells in the same
            // order, so a column change must be made in both places.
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
            StringBuilder billNo = new StringBuilder();
            Set<Long> billIds = new HashSet<>(srcRows.size());
            for (DynamicObject row : srcRows) {
                long id = row.getLong("id");
                // A bill already described is not appended again. For example, two rows of
                // bill X give one "name：X".
                if (billIds.add(id)) {
                    billNo.append(this.getSrcMainTypeName()).append('：').append(row.getString("billno"));
                }
            }
            // With no source rows, no query is made and the notice gets a table holding only the
            // header row.
            if (billIds.size() > 0) {
                String selectFields = "billno,materialentry.material,materialentry.material.number,"
                        + "materialentry.material.name,"
                        + "materialentry.material.modelnum,materialentry.materialdesc,"
                        + "materialentry.unit.name,"
                        + "materialentry.unit.precisionaccount,materialentry.unit.precision,"
                        + "materialentry.qty,materialentry.note,"
                        + "materialentry.supplier.name,"
                        + "materialentry.materialnametext";
                // One query covers all bills of this notice. Because materialentry fields are
                // selected, each returned row is one material entry, so a bill with three entries
                // yields three table rows.
                DynamicObjectCollection compareDC = QueryServiceHelper.query("sou_compare",
                        selectFields,
                        new QFilter[]{new QFilter("id", "in", billIds)});
                for (DynamicObject compareDO : compareDC) {
                    String name = StringEscapeUtils
                            .escapeHtml(compareDO.getString("materialentry.material.name"));
                    String materialnametext = StringEscapeUtils
                            .escapeHtml(compareDO.getString("materialentry.materialnametext"));
                    // The free-text material name, when not blank, replaces the master-data name.
                    // Both are escaped before the choice, so whichever is kept is already escaped.
                    if (!StringUtils.isBlank(materialnametext)) {
                        name = materialnametext;
                    }
                    String model = StringEscapeUtils
                            .escapeHtml(compareDO.getString("materialentry.material.modelnum"));
                    String desc = StringEscapeUtils
                            .escapeHtml(compareDO.getString("materialentry.materialdesc"));
                    // Maps the unit's precision account to a rounding mode: 1 rounds half up, 2
                    // rounds toward negative infinity and 3 rounds toward positive infinity. Any
                    // other value falls back to half up.
                    int precisionaccount = compareDO.getInt("materialentry.unit.precisionaccount");
                    RoundingMode rm;
                    switch (precisionaccount) {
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
                    String unit = StringEscapeUtils
                            .escapeHtml(compareDO.getString("materialentry.unit.name"));
                    int newScale = compareDO.getInt("materialentry.unit.precision");
                    // The quantity is parsed from its string form and set to the unit's precision
                    // as scale. For example, 2.345 with precision 2 gives 2.35 under half up or
                    // ceiling and 2.34 under floor, while -2.345 under floor gives -2.35.
                    String qty = String.valueOf(new BigDecimal(compareDO.getString("materialentry.qty"))
                            .setScale(newScale, rm));
                    String note = StringEscapeUtils
                            .escapeHtml(compareDO.getString("materialentry.note"));
                    String supplier = StringEscapeUtils
                            .escapeHtml(compareDO.getString("materialentry.supplier.name"));
                    // Every text cell is HTML-escaped above, so markup in names, notes or supplier
                    // names shows as text rather than changing the table. The quantity is numeric
                    // and appended as is.
                    content.append("<tr><td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(name)
                            .append("</td>").append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
                            .append(model).append("</td>").append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
                            .append(desc).append("</td>").append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
                            .append(unit).append("</td>").append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
                            .append(qty).append("</td>").append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
                            .append(supplier).append("</td>").append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
                            .append(note).append("</td>");
                }
            }
            // The table is closed after all rows, and the whole string overwrites any content set
            // by field mapping.
            targetRow.set("content", content.append("</table>").toString());
            targetRow.set("srcbillno", billNo.toString());
            // The title is always the same localized text, not derived from the source bills.
            targetRow.set("noticetitle", ResManager.loadKDString("询价结果公告", "SouCompareToNoticePlugin_1", "scm-sou-opplugin", new Object[0]));
        }
    }
}
