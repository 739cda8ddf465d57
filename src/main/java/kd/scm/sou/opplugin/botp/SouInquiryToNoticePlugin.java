/*
 * Builds the body of an invitation notice pushed down from inquiry bills and then adjusts the
 * notice's supplier scope. During field mapping, unless afterFieldMappByTemplate takes over, each
 * notice gets an HTML table with one header row and one row per material entry of its source
 * inquiries, plus a text listing the source bill numbers. After conversion, each notice copies its
 * supplier scope from the source inquiry's scope log. When that scope is "2", repeated supplier
 * rows are dropped.
 */
package kd.scm.sou.opplugin.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 询价单下推邀请函
 **/
public class SouInquiryToNoticePlugin extends SouToNoticePlugin {

    /**
     * Runs over every generated notice and writes the whole HTML into content and the source
     * numbers into srcbillno, replacing whatever the mapping rules put in those fields.
     */
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // 拿到单据数据包
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entityRows = entitySet.FindByEntityKey("sou_notice");
        // When afterFieldMappByTemplate returns true, the notices are left as that method produced
        // them and no table is built.
        if (afterFieldMappByTemplate(e)) {
            return;
        }
        // 拿到表头数据包
        for (ExtendedDataEntity entityRow : entityRows) {
            StringBuilder content = new StringBuilder();
            DynamicObject targetRow = entityRow.getDataEntity();
            // ConvertSource holds the source rows merged into this notice; the loop below
            // deduplicates them by id, so an inquiry listed more than once is counted once.
            List<DynamicObject> srcRows = (List<DynamicObject>) entityRow.getValue("ConvertSource");
            // 封装邀请函html表格结构
            // 表格样式
            content.append("<table style='border:1px solid #A6C1E4; text-align:center; font-family:Arial; height:20px; font-size:15px; border-collapse:collapse;'>")
                    // 行
                    .append("<tr>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:200px'>")
                    .append(ResManager.loadKDString("物料名称", "SouInquiryToNoticePlugin_1",
                            "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:200px'>")
                    .append(ResManager.loadKDString("规格型号", "SouInquiryToNoticePlugin_2",
                            "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:300px'>")
                    .append(ResManager.loadKDString("详细描述", "SouInquiryToNoticePlugin_3",
                            "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
                    .append(ResManager.loadKDString("计量单位", "SouInquiryToNoticePlugin_4",
                            "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
                    .append(ResManager.loadKDString("订货数量", "SouInquiryToNoticePlugin_5",
                            "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
                    .append(ResManager.loadKDString("询价日期", "SouInquiryToNoticePlugin_6",
                            "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
                    .append(ResManager.loadKDString("报价截至日期", "SouInquiryToNoticePlugin_7",
                            "scm-sou-opplugin", new Object[0]))
                    .append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:200px'>")
                    .append(ResManager.loadKDString("备注", "SouInquiryToNoticePlugin_8", "scm-sou-opplugin",
                            new Object[0]))
                    .append("</th>");
            // Collects one label per distinct inquiry: the source type name, a full-width colon
            // and the bill number, appended back to back with no separator between labels.
            StringBuilder billNo = new StringBuilder();
            // 正文内容
            Set<Long> billIds = new HashSet<>(srcRows.size());
            for (DynamicObject row : srcRows) {
                long id = row.getLong("id");
                // 源单描述
                // 询单：XXX
                if (billIds.add(id)) {
                    billNo.append(getSrcMainTypeName()).append('：').append(row.getString("billno"));
                }
            }
            // 封装询单数据（表体数据）
            if (billIds.size() > 0) {
                // The materialentry paths flatten the query, so each returned row is one material
                // entry carrying its inquiry's billno, billdate and enddate; each entry becomes a
                // table row, and the dates repeat on every row of the same inquiry.
                String selectFields = "billno,materialentry.material,materialentry.material.number,"
                        + "materialentry.material.name,materialentry.material.modelnum,materialentry.materialdesc,"
                        + "materialentry.unit.name,materialentry.unit.precisionaccount,materialentry.unit.precision,materialentry.qty,materialentry.note,billdate,"
                        + "enddate,materialentry.materialnametext";
                DynamicObjectCollection inquiryDC = QueryServiceHelper.query("sou_inquiry", selectFields,
                        new QFilter[] { new QFilter("id", "in", billIds) });
                // 封装表体数据
                for (DynamicObject inquiryDO : inquiryDC) {
                    // Every text cell is HTML-escaped before it goes into the markup, so
                    // characters such as < or & in names and notes show as text instead of
                    // breaking the table.
                    String name = StringEscapeUtils.escapeHtml(inquiryDO.getString("materialentry.material.name"));
                    String model = StringEscapeUtils.escapeHtml(
                            inquiryDO.getString("materialentry.material.modelnum"));
                    String desc = StringEscapeUtils.escapeHtml(inquiryDO.getString("materialentry.materialdesc"));
                    // 物料名称文本优先
                    String materialnametext =
                            StringEscapeUtils.escapeHtml(inquiryDO.getString("materialentry.materialnametext"));
                    // A non-blank free-text material name replaces the master data name, even when
                    // the entry also points to a material record.
                    if (!StringUtils.isBlank(materialnametext)) {
                        name = materialnametext;
                    }
                    // precisionaccount picks the rounding mode for the quantity: 1 rounds half up,
                    // 2 rounds toward negative infinity, 3 rounds toward positive infinity, and
                    // any other value falls back to half up.
                    int precisionaccount = inquiryDO.getInt("materialentry.unit.precisionaccount");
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
                    String unit = StringEscapeUtils.escapeHtml(inquiryDO.getString("materialentry.unit.name"));
                    int newScale = inquiryDO.getInt("materialentry.unit.precision");
                    // The quantity is rescaled to the unit's precision; for example, 2.345 with
                    // precision 2 gives 2.35 under HALF_UP, 2.34 under FLOOR and 2.35 under
                    // CEILING, and 3 with precision 2 prints as 3.00.
                    String qty = String.valueOf(
                            new BigDecimal(inquiryDO.getString("materialentry.qty")).setScale(newScale, rm));
                    // Dates are rendered as yyyy-MM-dd and come from the inquiry header, not from
                    // the entry.
                    String billdate = DateUtil.date2str(inquiryDO.getDate("billdate"), "yyyy-MM-dd");
                    String enddate = DateUtil.date2str(inquiryDO.getDate("enddate"), "yyyy-MM-dd");
                    String note = StringEscapeUtils.escapeHtml(inquiryDO.getString("materialentry.note"));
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
                            .append("</td>");
                }
            }
            // The closing tag is appended only here, after all source rows, so each notice stores
            // a single table.
            targetRow.set("content", content.append("</table>").toString());
            targetRow.set("srcbillno", billNo.toString());
        }
    }

    /**
     * Runs after the notices are built: it first overwrites supscope from the source inquiry's
     * scope log, then, for scope "2", removes repeated suppliers from the notice's entryentity.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject noticeDT = entity.getDataEntity();
            // SourceRowsGroupKey is read as the id of the source inquiry this notice was grouped
            // from, and it is parsed as a long for the load filter.
            String id = String.valueOf(entity.getValue("SourceRowsGroupKey"));
            if (StringUtils.isNotBlank(id)) {
                // Loads the inquiry with its scope log, asking for entrylogscope in descending
                // order. The value copied is the one on the last log entry as loaded. If the
                // inquiry or its log is missing, the notice keeps its mapped supscope.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sou_inquiry",
                        "id,billno,supscope,entryentity.supplier,entrylog.entrylogscope",
                        new QFilter[] { new QFilter("id", "=", Long.parseLong(id)) }, "entrylog.entrylogscope desc");
                if (dynamicObjects.length > 0) {
                    DynamicObjectCollection entrylog = dynamicObjects[0].getDynamicObjectCollection("entrylog");
                    if (entrylog != null && entrylog.size() > 0) {
                        noticeDT.set("supscope", entrylog.get(entrylog.size() - 1).getString("entrylogscope"));
                    }
                }
            }
            // Only under scope "2" are duplicates collapsed: the first row for each supplier_id
            // stays and later rows with the same id are removed, so suppliers A, B, A become A, B.
            // Rows with a blank supplier are all kept.
            if ("2".equals(noticeDT.getString("supscope"))) {
                DynamicObjectCollection collection = noticeDT.getDynamicObjectCollection("entryentity");
                if (collection != null && collection.size() > 0) {
                    Iterator<DynamicObject> dynamicObjectIterator = collection.iterator();
                    Map<String, DynamicObject> map = new HashMap<>();
                    while (dynamicObjectIterator.hasNext()) {
                        DynamicObject dynamicObject = dynamicObjectIterator.next();
                        String key = dynamicObject.getString("supplier_id");
                        if (StringUtils.isNotBlank(key)) {
                            if (map.get(key) != null) {
                                // Removal goes through the iterator, so the collection can shrink
                                // while the loop is still walking it.
                                dynamicObjectIterator.remove();
                            } else {
                                map.put(key, dynamicObject);
                            }
                        }
                    }
                }
            }
        }
    }
}
