/*
 * Pushes confirmed bid results to the supplier side before the operation's transaction, and
 * records which entry rows were sent. onPreparePropertys loads the entry and header fields that
 * the later steps read. beforeExecuteOperationTransaction indexes every entry row by id and
 * cancels when all rows are already flagged as sent. Otherwise it builds a payload through
 * getBillParam, getParam and setHeadParam. sendData posts the payload only for sou_bidbillcfm
 * bills, flags each row that the response reports with status 200, and cancels with row-numbered
 * errors otherwise; the bills are then saved so the flags persist.
 */
package kd.scm.sou.opplugin;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.SouCompareBillUtil;

/**
 * 同步数据到供应商
 **/
public class BidBillCfmToSupplierPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();

        // isUpdateASInfo drives the duplicate check and seq labels error messages. winsupplier,
        // unit and material are read as references whose number goes into the payload.
        fieldKeys.add("entryentity.qty");
        fieldKeys.add("entryentity.taxamount");
        fieldKeys.add("entryentity.taxrate");
        fieldKeys.add("entryentity.srcbillid");
        fieldKeys.add("entryentity.srcentryid");
        fieldKeys.add("entryentity.material");
        fieldKeys.add("entryentity.material.number");


        fieldKeys.add("entryentity.unit");
        fieldKeys.add("entryentity.isUpdateASInfo");
        fieldKeys.add("entryentity.wintaxprice");
        fieldKeys.add("entryentity.winprice");
        fieldKeys.add("entryentity.winsupplier");
        fieldKeys.add("entryentity.seq");

        // Header references read by setHeadParam; billno is also copied into every entry of the
        // payload.
        fieldKeys.add("org");
        fieldKeys.add("paycond");
        fieldKeys.add("curr");
        fieldKeys.add("loccurr");
        fieldKeys.add("person");
        fieldKeys.add("taxtype");
        fieldKeys.add("settletype");
        fieldKeys.add("billno");
        fieldKeys.add("supplier");
        fieldKeys.add("billstatus");
        fieldKeys.add("operator");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        String entityType = null;
        // With no bills there is nothing to send; otherwise the first bill's entity name is taken
        // as the type for the whole batch.
        if (objs.length == 0) {
            return;
        } else {
            entityType = objs[0].getDataEntityType().getName();
        }
        DynamicObject obj = null;
        DynamicObjectCollection entrys = null;
        DynamicObject entry = null;
        // idEntryMap spans all bills and is keyed by entry id as a string, so sendData can map
        // response keys back to rows.
        Map<String, DynamicObject> idEntryMap = new HashMap<>();
        // is2Supplier stays true only when every entry of every bill already has isUpdateASInfo
        // set, and a single unsent row lets the whole batch go on. If the bills have no entries at
        // all it also stays true, so the operation is cancelled.
        boolean is2Supplier = true;
        for (int i = 0; i < objs.length; i++) {
            obj = objs[i];
            entrys = obj.getDynamicObjectCollection("entryentity");
            for (int j = 0; j < entrys.size(); j++) {
                entry = entrys.get(j);
                idEntryMap.put(String.valueOf(entry.getLong("id")), entry);
                if (!entry.getBoolean("isUpdateASInfo")) {
                    is2Supplier = false;
                }
            }
        }
        if (is2Supplier) {
            String operateName = SouCommonUtil.getOperateName(entityType, e.getOperationKey(), "");
            e.setCancelMessage(MessageFormat.format(ResManager.loadKDString("已生成{0}，不允许多次生成。",
                    "BidBillCfmToSupplierPlugin_0", "scm-sou-opplugin",
                    new Object[0]), operateName));
            e.setCancel(true);
            return;
        }
        Map<String, Map<String, Object>> billInfoMap = getBillParam(objs);

        // billInfoMap holds one item per distinct bill, so it is non-empty whenever objs is; the
        // payload wraps it under the key data.
        if (billInfoMap.size() > 0) {
            Map<String, Object> param = new HashMap<>();
            param.put("data", billInfoMap);
            sendData(param, entityType, e, idEntryMap);

            // Saving writes back the isUpdateASInfo flags that sendData set on rows from
            // idEntryMap, which are the same row objects held by objs.
            SaveServiceHelper.save(objs);//保存已经同步到供应商的标志
        }
    }

    private void sendData(Map<String, Object> param, String entityType, BeforeOperationArgs e, Map<String, DynamicObject> idEntryMap) {
        if (param.isEmpty()) {
            return;
        }
        // billtype, action and code are added beside data before the call.
        param.put("billtype", entityType);
        param.put("action", "toOrder");
        param.put("code", "200");

        // Only this entity type is posted; for any other type nothing is sent and no flag changes.
        if (entityType.equals("sou_bidbillcfm")) {
            String msg = ApiUtil.souCompareUpdateSupp(param);
            if (!msg.isEmpty()) {
                // The response is read as a JSON object. Its keys are matched against entry ids,
                // and its values are objects carrying status and, on failure, error.
                Map<String, Object> map = JacksonJsonUtil.fromJson(msg, Map.class);
                boolean isSuccess = true;
                StringBuilder errorStr = new StringBuilder();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    DynamicObject entryRow = null;
                    Map<String, Object> msgmap = (Map<String, Object>) entry.getValue();
                    String status = msgmap.get("status").toString();
                    // A row is marked sent only when its status is 200; a 200 key that matches no
                    // row is ignored.
                    if ("200".equals(status)) {
                        entryRow = idEntryMap.get(entry.getKey());
                        if(entryRow!=null){
                            entryRow.set("isUpdateASInfo", "1"); //将已经同步生成到供应商的标识更新成是 1
                        }
                    } else {
                        isSuccess = false;
                        entryRow = idEntryMap.get(entry.getKey());
                        // When the key matches a row, the error text is prefixed with that row's
                        // seq, e.g. row 3 failing with text X gives a line for row 3 followed by
                        // X; unmatched keys add the bare text. A failure without error text adds
                        // nothing, which leads to the generic message below.
                        if (null != msgmap.get("error")) {
                            if (null != entryRow) {
                                // 第{0}行 + 错误信息
                                errorStr.append(MessageFormat.format(ResManager.loadKDString("第{0}行{1}",
                                        "BidBillCfmToSupplierPlugin_1",
                                        "scm-sou-opplugin", new Object[0]),
                                        entryRow.getInt("seq"), msgmap.get("error").toString())).append('\n');
                            } else {
                                errorStr.append(msgmap.get("error")).append('\n');
                            }
                        }
                    }
                }
                // Any non-200 status cancels the operation even if other rows succeeded, while the
                // rows that succeeded keep their flag.
                if (!isSuccess) {
                    if (errorStr.length() > 0) {
                        e.setCancelMessage(errorStr.toString());
                    } else {
                        e.setCancelMessage(ResManager.loadKDString("生成失败，请联系管理员。",
                                "BidBillCfmToSupplierPlugin_2",
                                "scm-sou-opplugin",
                                new Object[0]));
                    }
                    e.setCancel(true);
                }
            } else {
                // An empty response string is treated as a failure of the whole call.
                e.setCancelMessage(ResManager.loadKDString("返回数据异常",
                        "BidBillCfmToSupplierPlugin_3",
                        "scm-sou-opplugin",
                        new Object[0]));
                e.setCancel(true);
            }
        }
    }

    private Map<String, Map<String, Object>> getBillParam(DynamicObject[] objs) {
        // Presized for the default 0.75 load factor, e.g. 3 bills give capacity 4, so the map
        // holds all bills without resizing.
        Map<String, Map<String, Object>> billMap = new HashMap<>((int)(objs.length / 0.75));
        for (DynamicObject obj : objs) {
            Map<String, Object> detailMap = getParam(obj);
            // Bills are keyed by primary key as a string, so the same bill passed twice yields one
            // item.
            String billIdStr = String.valueOf(obj.getPkValue());
            billMap.put(billIdStr, detailMap);
        }
        return billMap;
    }

    private Map<String, Object> getParam(DynamicObject bill) {

        Map<String, Object> paramMap = new HashMap<>();
        DynamicObjectCollection entryCols = bill.getDynamicObjectCollection("entryentity");
        // Header fields and the entry map share paramMap, with the entries nested under the key
        // entry.
        setHeadParam(paramMap, bill);

        Map<String, Object> billMap = new HashMap<>();
        // index counts only rows that are sent, so seq runs 1, 2, ... without gaps. With rows 1 to
        // 3 and row 2 lacking a winning supplier, rows 1 and 3 go out as seq 1 and 2.
        int index = 1;
        for (DynamicObject entryCol : entryCols) {
            String entryIdStr = String.valueOf(entryCol.getPkValue());
            Map<String, Object> entryMap = new HashMap<>();
            DynamicObject supplier = entryCol.getDynamicObject("winsupplier");
            // Rows without a winning supplier are left out of the payload entirely.
            if(supplier == null){
                continue;
            }
            entryMap.put("supplier", supplier == null ? "" : supplier.getString("number"));
            entryMap.put("confirmqty", entryCol.get("qty"));
            entryMap.put("unit", entryCol.getDynamicObject("unit").getString("number"));
            entryMap.put("material", entryCol.getDynamicObject("material").getString("number"));
            // Both price and confirmtaxprice take the tax-inclusive winning price; winprice is
            // loaded but not sent.
            entryMap.put("price", entryCol.get("wintaxprice"));
            entryMap.put("confirmtaxprice", entryCol.get("wintaxprice"));
            entryMap.put("taxrate", entryCol.get("taxrate"));
            entryMap.put("seq", String.valueOf(index));
            // Each entry carries the bill number, so the receiver can relate rows to their bill.
            entryMap.put("number", bill.getString("billno"));
            index++;
            billMap.put(entryIdStr, entryMap);
        }
        paramMap.put("entry", billMap);
        return paramMap;
    }

    private void setHeadParam(Map<String, Object> headMap, DynamicObject bill) {
        // Each reference header field falls back to an empty string when unset, so the payload
        // always has these keys.
        DynamicObject org = bill.getDynamicObject("org");
        headMap.put("purorg", org == null ? "" : org.getString("number"));// 采购组织

        DynamicObject curr = bill.getDynamicObject("curr");
        headMap.put("settlecurr", curr == null ? "" : curr.getString("number"));// 结算币种

        DynamicObject loccurr = bill.getDynamicObject("loccurr");
        headMap.put("localcurr", loccurr == null ? "" : loccurr.getString("number"));// 本位币

        DynamicObject payCond = bill.getDynamicObject("paycond");
        headMap.put("paycond", payCond == null ? "" : payCond.getString("number"));// 付款条件

        DynamicObject person = bill.getDynamicObject("person");
        headMap.put("purperson", person == null ? "" : person.getString("number"));// 采购员

        // 操作人及分组信息
        SouCompareBillUtil.setOperatorAndGroupInfo(headMap, bill, false);

        // 税种
        String taxType = bill.getString("taxtype");
        // Tax type is a plain value rather than a reference, so it is passed as read, without the
        // empty-string fallback.
        headMap.put("taxtype", taxType);

        // 结算方式
        DynamicObject settleType = bill.getDynamicObject("settletype");
        headMap.put("settletype", settleType == null ? "" : settleType.getString("number"));
    }

    private DynamicObject[] querySrcBillInfo(DynamicObjectCollection entryCol, String entryEntity) {
        String selectFields = "id,billno,materialentry.id,materialentry.srcbillid,materialentry.srcentryid";
        Map<String, Map<String, Object>> paramMap = new HashMap<>();
        Map<String, Object> idMap = new HashMap<>();
        idMap.put("in", getIdList(entryCol, entryEntity));
        paramMap.put("id", idMap);
        return ORMUtil.query("sou_quote", selectFields, paramMap);
    }

    /**
     * 获取比价单中寻源单id
     */
    private Set<Object> getIdList(DynamicObjectCollection entryCol, String entryEntity) {
        Set<Object> idList = new HashSet<>();
        for (DynamicObject entry : entryCol) {
            Object srcBillIdVal = entry.get("srcbillid");
            Object srcEntryIdVal = entry.get("srcentryid");
            if (srcEntryIdVal == null || srcEntryIdVal.toString().trim().isEmpty() || srcBillIdVal == null || srcBillIdVal.toString().trim().isEmpty()) {
                continue;
            }
            Long srcBillId = Long.valueOf(srcBillIdVal.toString());
            idList.add(srcBillId);
        }
        return idList;
    }

    private DynamicObject getSrcBillEntry(DynamicObject[] srcBillObjs, Object srcBillId, Object srcBillEntryId) {
        for (DynamicObject srcBill : srcBillObjs) {
            String billId = String.valueOf(srcBill.getPkValue());
            if (srcBillId.equals(billId)) {
                DynamicObjectCollection entryCols = srcBill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryCol : entryCols) {
                    String billEntryId = String.valueOf(entryCol.getPkValue());
                    if (srcBillEntryId.equals(billEntryId)) {
                        return entryCol;
                    }
                }
            }
        }
        return null;
    }
}
