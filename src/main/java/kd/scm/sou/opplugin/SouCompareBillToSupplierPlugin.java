/*
 * Sends a comparison bill's material rows to a remote supplier-side service and cancels the
 * operation if every row is already marked as sent. onPreparePropertys loads the fields the
 * payload needs, and onAddValidators attaches the validator. beforeExecuteOperationTransaction
 * indexes material rows and ladder rows by id. It then builds one payload per bill and per quote
 * currency through getBillMultParam, getMultParam and wrapEntry, and sends each payload through
 * sendData. sendData sets isUpdateASInfo on the rows the service accepted, after which the bills
 * are saved. getMultParam temporarily overwrites the bill's "curr" field and restores it before
 * that save.
 */
package kd.scm.sou.opplugin;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.opplugin.validator.SouCompareBillToSupplierValidator;

/** 
 * @Description: 比价单同步供应商信息操作执行插件
*/
public class SouCompareBillToSupplierPlugin extends AbstractOperationServicePlugIn {
	@Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
		// These fields must be loaded here, because wrapEntry, buildBaseEntryMap, setHeadParam and
		// the isUpdateASInfo check read them from the data entities.
		final List<String> fieldKeys = e.getFieldKeys();
    	fieldKeys.add("materialentry.seq");
    	fieldKeys.add("materialentry.qty");
    	fieldKeys.add("materialentry.taxamount");
    	fieldKeys.add("materialentry.taxrate");
    	fieldKeys.add("materialentry.srcbillid");
    	fieldKeys.add("materialentry.srcentryid");
    	fieldKeys.add("materialentry.material");
    	fieldKeys.add("materialentry.material.number");
    	fieldKeys.add("materialentry.unit");
    	fieldKeys.add("materialentry.isUpdateASInfo");
    	fieldKeys.add("materialentry.supplier");
    	fieldKeys.add("materialentry.price");
    	fieldKeys.add("materialentry.taxprice");
    	fieldKeys.add("materialentry.minorderqty");
    	fieldKeys.add("materialentry.purleadday");
    	fieldKeys.add("materialentry.quotecurr");
    	fieldKeys.add("org");
    	fieldKeys.add("paycond");
    	fieldKeys.add("curr");
    	fieldKeys.add("loccurr");
    	fieldKeys.add("person");
    	fieldKeys.add("taxtype");
    	fieldKeys.add("settletype");
    	fieldKeys.add("openladder");
    	//“阶梯子单据体”的字段
    	fieldKeys.add("laddersubentry.ladderqtyfrom");
    	fieldKeys.add("laddersubentry.ladderqtyto");
    	fieldKeys.add("laddersubentry.ladderprice");
    	fieldKeys.add("laddersubentry.laddertaxprice");
    	//单据头部信息
    	fieldKeys.add("billno");
    	fieldKeys.add("datefrom");
    	fieldKeys.add("dateto");
    	fieldKeys.add("billstatus");
    }
	@Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
		// The validator runs before beforeExecuteOperationTransaction is reached.
		e.addValidator(new SouCompareBillToSupplierValidator());
    }
	 @SuppressWarnings("unchecked")
	 @Override
     public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
		 DynamicObject[] objs = e.getDataEntities(); 
		 String entityType = null;
	        // This returns early so that objs[0] is never read on an empty selection.
	        if (objs.length == 0) {
	            return;
	        }
	        entityType = objs[0].getDataEntityType().getName(); 
	                
	        DynamicObject obj = null;
	        DynamicObjectCollection entrys = null;
	        DynamicObject entry = null;
	        // The map is keyed by the string id of each material row and of each ladder sub-row,
	        // and both kinds of key map to the parent material row. These are the same ids
	        // wrapEntry uses as payload keys, so sendData can map each response key back to the
	        // row it flags.
	        Map<String, DynamicObject> id_entryMap = new HashMap<String, DynamicObject>();
	        // The flag starts true and turns false as soon as any row of any bill lacks
	        // isUpdateASInfo. The operation is therefore cancelled only when all rows are already
	        // flagged, or when there are no rows at all.
	        boolean is2Supplier = true; 
	        for (int i = 0; i < objs.length; i++) {
	        	 
	            obj = objs[i]; 
	            //物料信息
	            entrys = obj.getDynamicObjectCollection("materialentry");
	            for (int j = 0; j < entrys.size(); j++) { 
	                entry = entrys.get(j); 
	                id_entryMap.put(String.valueOf(entry.getLong("id")), entry);  
	                //存放“阶梯子单据体”id  
	                DynamicObjectCollection laddersubentrys = entry.getDynamicObjectCollection("laddersubentry");
	                if(laddersubentrys != null){
		                for(DynamicObject sub : laddersubentrys){
		                	id_entryMap.put(String.valueOf(sub.getLong("id")), entry);
		                } 
	                }
	                if(!entry.getBoolean("isUpdateASInfo")){
	                	is2Supplier = false;
	                }
	            }
	        }
	        //不允许多次生成，取消操作
	       if(is2Supplier){ 
	    	   // The operation's display name fills {0} in the cancel message.
	    	   String operateName = SouCommonUtil.getOperateName(entityType, e.getOperationKey(), "");
               // 已生成{0}，不允许多次生成
	    	   e.setCancelMessage(MessageFormat.format(ResManager.loadKDString("已生成{0}，不允许多次生成。",
                       "SouCompareBillToSupplierPlugin_0", "scm-sou-opplugin",new Object[0]),operateName));
               e.setCancel(true); 
               return;
	       } 
	       // Each list element is a one-key map from a bill id to that bill's payload for one
	       // quote currency, so a bill with two currencies is sent in two calls.
	       List<Map<String, Map<String, Object>>> billInfoMapList = getBillMultParam(objs);
	       for(Map<String, Map<String, Object>> billInfoMap:billInfoMapList){
	    	   if(billInfoMap.size() > 0){
		    	   Map<String, Object> param = new HashMap<String, Object>();
		           param.put("data", billInfoMap);
		           sendData(param, entityType , e, id_entryMap);  
	    		} 
	       }
	       // The save persists the isUpdateASInfo values set in sendData. It runs whenever at
	       // least one payload was built, even if a sendData call set cancel.
	       if(billInfoMapList.size() > 0){
	    	   SaveServiceHelper.save(objs); 
	       }
	}
	  /** 
	* @Description: 调用远程暴露接口
	* @param param
	* @param entityType 
	*/
	private void sendData(Map<String, Object> param, String entityType , BeforeOperationArgs e,Map<String, DynamicObject> id_entryMap){
		if(param.isEmpty()){
			return;
		}
		// The fixed billtype, action and code keys are added beside "data" in every request.
		param.put("billtype", entityType);
		param.put("action", "toOrder");
		param.put("code", "200");
		// Only sou_compare bills are sent; for any other entity type this method neither calls the
		// service nor cancels.
		if (entityType.equals("sou_compare")) {
			String msg = ApiUtil.souCompareUpdateSupp(param);
			if (!msg.isEmpty()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = JacksonJsonUtil.fromJson(msg, Map.class);
				boolean isSuccess = true;
				StringBuilder errorStr = new StringBuilder();
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					@SuppressWarnings("unchecked")
					Map<String, Object> msgmap = (Map<String, Object>) entry.getValue();
					String status = msgmap.get("status").toString();
					// On status "200" the matching material row is flagged. For ladder keys the
					// parent row is flagged, so a single accepted ladder row flags the whole
					// material row.
					if ("200".equals(status)) {
						DynamicObject entryRow = id_entryMap.get(entry.getKey());
						if (entryRow != null) {
							entryRow.set("isUpdateASInfo", "1");
						}
					} else {
						isSuccess = false;
						DynamicObject entryRow = id_entryMap.get(entry.getKey());
						// Failed rows without an "error" value set isSuccess to false but add no
						// text, which leads to the generic message below.
						if (null != msgmap.get("error")) {
							if (null != entryRow) {
								// For example, a failed row with seq 3 and error "x" adds the
								// resource text with {0}=3 and {1}="x", followed by a newline.
								errorStr.append(MessageFormat.format(ResManager.loadKDString("第{0}行{1}",
										"SouCompareBillToSupplierPlugin_1", "scm-sou-opplugin", new Object[0]),
										entryRow.getInt("seq"), msgmap.get("error").toString()))
										.append('\n');
							} else {
								// When the key matches no known row, the raw error text is added
								// without a row number.
								errorStr.append(msgmap.get("error")).append('\n');
							}
						}
					}
				}
				if (!isSuccess) {
					if (errorStr.length() > 0) {
						// Each failing call replaces the cancel message, so after several payloads
						// only the last failure's text is kept.
						e.setCancelMessage(errorStr.toString());
					} else {
						// 生成失败，请联系管理员。
						e.setCancelMessage(ResManager.loadKDString("生成失败，请联系管理员。",
								"SouCompareBillToSupplierPlugin_2", "scm-sou-opplugin", new Object[0]));
					}
					e.setCancel(true);
				}
			} else {
				// 返回数据异常。
				e.setCancelMessage(ResManager.loadKDString("返回数据异常",
						"SouCompareBillToSupplierPlugin_3", "scm-sou-opplugin", new Object[0]));
				e.setCancel(true);
			}
		}
	}
	  /** 
	 * @Description: 单据信息
	 * @param objs
	 * @return
	 */
	protected Map<String, Map<String, Object>> getBillParam(DynamicObject[] objs) {
 
        // The capacity is length/0.75 so all bills fit under the default load factor. Each bill
        // maps to a single payload that uses all rows and the bill's own currency.
        Map<String, Map<String, Object>> billMap = new HashMap<String, Map<String, Object>>((int) (objs.length / 0.75));
        for (DynamicObject obj : objs) {
            Map<String, Object> detailMap = getParam(obj);
            String billIdStr = String.valueOf(obj.getPkValue());
            billMap.put(billIdStr, detailMap);
        }

        return billMap;
    }
	/** 
	* @Description: 构建参数列表
	* @param objs
	* @return
	*/
	protected List<Map<String, Map<String, Object>>> getBillMultParam(DynamicObject[] objs) {
		 // The list is flattened, so two currency groups of one bill become two elements that both
		 // use the same bill id key.
		 List<Map<String, Map<String, Object>>> billMapList = new ArrayList<Map<String, Map<String, Object>>>();
        for (DynamicObject obj : objs) { 
            List<Map<String, Object>> detailMapList = getMultParam(obj);
            String billIdStr = String.valueOf(obj.getPkValue());
            if(detailMapList != null){
            	for(Map<String, Object> info :detailMapList){
            		Map<String, Map<String, Object>> billMap = new HashMap<String, Map<String, Object>>(); 
            		billMap.put(billIdStr, info);
            		billMapList.add(billMap);
            	}
            }
            
        }

        return billMapList;
    }

	/** 
	* @Description: 获取所有信息
	* @param bill
	* @return
	*/
	protected Map<String, Object> getParam(DynamicObject bill) {

        Map<String, Object> paramMap = new HashMap<String, Object>();
        DynamicObjectCollection entryCols = bill.getDynamicObjectCollection("materialentry");
        // Source quotes are queried once for all rows of the bill before the payload is built.
        DynamicObject[] srcBillObjs = querySrcBillInfo(entryCols, "materialentry");
        // 表头信息
        setHeadParam(paramMap, bill); 
        //设置表体信息
        paramMap.put("entry", wrapEntry(entryCols, srcBillObjs,bill));

        return paramMap;
    }
	/** 
	* @Description: 获取所有信息，重载方法，不同币别分别返回
	* @param bill
	* @return
	*/
    protected List<Map<String, Object>> getMultParam(DynamicObject bill) {
        List<Map<String, Object>> paramMapList = new ArrayList<Map<String, Object>>();
        DynamicObjectCollection entryCols = bill.getDynamicObjectCollection("materialentry");
        // The source quotes are queried once and shared by every currency group of this bill.
        DynamicObject[] srcBillObjs = querySrcBillInfo(entryCols, "materialentry");
        //获得不同币别的子信息
        Map<Long ,List<DynamicObject>> currEntryMap = new HashMap<Long,List<DynamicObject>>();
        List<DynamicObject> list = null;
        Long quotecurrId = null;
        for(DynamicObject entry:entryCols){
        	quotecurrId = entry.getLong("quotecurr_id");
        	// Rows without a quote currency are skipped and are never sent. If no row has one, the
        	// list comes back empty and nothing is sent for this bill.
        	if(quotecurrId == null || quotecurrId == 0L){
        		continue;
        	}
        	// For example, rows whose currencies are A, B and A produce two groups, {A: rows 1 and
        	// 3} and {B: row 2}. Because a HashMap is used, the order of the payloads is not
        	// fixed.
        	list = currEntryMap.get(entry.getLong("quotecurr_id"));
        	if(list != null){
        		list.add(entry);
        	}else{
        		list = new ArrayList<DynamicObject>();
        		list.add(entry);
        		currEntryMap.put(entry.getLong("quotecurr_id"), list);
        	}
        }
        //设置列表信息
        if(currEntryMap.size() > 0){
        	Set<Map.Entry<Long,List<DynamicObject>>> entries =currEntryMap.entrySet();
        	Iterator<Map.Entry<Long,List<DynamicObject>>> iterator = entries.iterator();
        	Map<String, Object> paramMap = null;
        	// 表头信息按各币别发送，发送后还原单据本身的结算币别
        	DynamicObject curr = bill.getDynamicObject("curr");
        	while(iterator.hasNext()){
        		paramMap = new HashMap<String, Object>();
        		Map.Entry<Long,List<DynamicObject>> next = iterator.next();
        		if(next.getValue() != null && next.getValue().size() > 0){
        			bill.set("curr", next.getValue().get(0).getDynamicObject("quotecurr"));
        			setHeadParam(paramMap, bill);
        			Map<String, Object> billMap = wrapEntry(next.getValue(),srcBillObjs,bill);
        			paramMap.put("entry", billMap);
        			paramMapList.add(paramMap);
        		}
        	}
        	// The original currency is restored because the bills are saved after sending. Without
        	// this, the last group's currency would be persisted.
        	bill.set("curr", curr);
        }
        
        return paramMapList;
    }
    
   
	protected Map<String,Object> wrapEntry(List<DynamicObject> entryCols, DynamicObject[] srcBillObjs,DynamicObject bill) {
        // index numbers the output rows across both ladder rows and plain rows. It is incremented
        // before the source check, so dropped rows still use up a number. For example, an entry
        // with three ladder rows gets seq 1 to 3, and the next plain entry gets seq 4.
        int index = 1;
        Map<String, Object> billMap = new HashMap<String, Object>(entryCols.size()); 
       // If openladder is true but a row has no ladder sub-rows, that row takes the plain branch.
       boolean openladder =  bill.getBoolean("openladder");  
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject entryCol : entryCols) { 
            String srcBillEntryId = entryCol.getString("srcentryid");
            String srcBillId = entryCol.getString("srcbillid");
            
            
            String entryIdStr = String.valueOf(entryCol.getPkValue());
            //开启阶梯是否存在阶梯单据体
            DynamicObjectCollection laddersubentrys = entryCol.getDynamicObjectCollection("laddersubentry");
            if(openladder && laddersubentrys.size() > 0){
            	for(DynamicObject laddersubentry : laddersubentrys){
            		// Each ladder row is keyed by its own id, which id_entryMap maps back to the
            		// parent material row.
            		String idStr = String.valueOf(laddersubentry.getPkValue());
            		Map<String, Object> entryMap = buildBaseEntryMap(entryCol, bill, formatter, index);
            		  //阶梯子单据体相关信息
                    entryMap.put("qtyfrom", laddersubentry.get("ladderqtyfrom"));
                    entryMap.put("qtyto", laddersubentry.get("ladderqtyto"));
                    entryMap.put("price", laddersubentry.get("ladderprice")); 
                    entryMap.put("confirmtaxprice", laddersubentry.get("laddertaxprice")); 
            		index ++;
            		// A ladder row or material row whose source quote row cannot be found is left
            		// out of the payload.
            		DynamicObject srcObjEntry = getSrcBillEntry(srcBillObjs, srcBillId, srcBillEntryId);
                    if (srcObjEntry == null) {
                        continue;
                    }
                    fillSrcBillInfo(entryMap, entryCol, srcObjEntry);
                    billMap.put(idStr, entryMap);
            	}
            
            }else{
            	Map<String, Object> entryMap = buildBaseEntryMap(entryCol, bill, formatter, index);
            	 // Without ladder pricing, the row's own price and tax price are sent.
            	 entryMap.put("price", entryCol.get("price"));
            	 entryMap.put("confirmtaxprice", entryCol.get("taxprice")); 	
            	 index ++;
            	 DynamicObject srcObjEntry = getSrcBillEntry(srcBillObjs, srcBillId, srcBillEntryId);
                 if (srcObjEntry == null) {
                     continue;
                 }
                 fillSrcBillInfo(entryMap, entryCol, srcObjEntry);
                 billMap.put(entryIdStr, entryMap);
            }
            
        }

        return billMap;
    }

    /**
     * The supplier number, or "" when there is no supplier, is sent along with the unit number,
     * material number, quantity and tax rate. The string index goes into seq, billno fills both
     * projectbillno and number, and dates are sent as yyyy-MM-dd or "".
     */
    private Map<String, Object> buildBaseEntryMap(DynamicObject entryCol, DynamicObject bill,
                                                  SimpleDateFormat formatter, int index) {
        final Map<String, Object> entryMap = new HashMap<>();
        DynamicObject supplier = entryCol.getDynamicObject("supplier");
        entryMap.put("supplier", supplier == null ? "" : supplier.getString("number"));
        entryMap.put("confirmqty", entryCol.get("qty"));
         entryMap.put("unit", entryCol.getDynamicObject("unit").getString("number"));
        entryMap.put("material", entryCol.getDynamicObject("material").getString("number"));
      
        entryMap.put("taxrate", entryCol.get("taxrate")); 

        entryMap.put("seq", String.valueOf(index));
        entryMap.put("projectbillno", bill.getString("billno"));
        entryMap.put("number", bill.getString("billno"));
        Date dateFrom = bill.getDate("datefrom");
        entryMap.put("datefrom", dateFrom !=null ? formatter.format(dateFrom) : "");
        Date dateTo = bill.getDate("dateto");
        entryMap.put("dateto", dateTo !=null ? formatter.format(dateTo) : "");
        return entryMap;
    }

    /**
     * srcbillid and srcbillentryid are read from the quote row's own source fields, one level
     * further upstream. The minimum order quantity and lead days come from the comparison row.
     */
    private void fillSrcBillInfo(Map<String, Object> entryMap, DynamicObject entryCol, DynamicObject srcObjEntry) {
        entryMap.put("srcbillid", srcObjEntry.getString("srcbillid"));
        entryMap.put("srcbillentryid", srcObjEntry.getString("srcentryid"));
        entryMap.put("minorderqty", entryCol.get("minorderqty"));
        entryMap.put("purleadday", entryCol.get("purleadday"));
    }
    /** 
	* @Description: 设置表头信息 
	*/
    protected void setHeadParam(Map<String, Object> headMap, DynamicObject bill) {

        // A missing reference becomes "" in the header, while taxtype is passed through as the
        // stored string.
        DynamicObject org = bill.getDynamicObject("org");
        headMap.put("purorg", org == null ? "" : org.getString("number"));

        DynamicObject curr = bill.getDynamicObject("curr");
        headMap.put("settlecurr", curr == null ? "" : curr.getString("number"));

        DynamicObject loccurr = bill.getDynamicObject("loccurr");
        headMap.put("localcurr", loccurr == null ? "" : loccurr.getString("number"));

        DynamicObject payCond = bill.getDynamicObject("paycond");
        headMap.put("paycond", payCond == null ? "" : payCond.getString("number"));

        DynamicObject person = bill.getDynamicObject("person");
        headMap.put("purperson", person == null ? "" : person.getString("number"));

        String taxType = bill.getString("taxtype");
        headMap.put("taxtype", taxType);

        DynamicObject settleType = bill.getDynamicObject("settletype");
        headMap.put("settletype", settleType == null ? "" : settleType.getString("number"));
    }
    
	 /** 
	 * @Description: 查询源单据
	 * @param entryCol
	 * @param entryEntity
	 * @return
	 */
	protected DynamicObject[] querySrcBillInfo(DynamicObjectCollection entryCol, String entryEntity) {
 
        // Quote bills are loaded by the srcbillid values of the comparison rows. Their material
        // rows carry the fields that getSrcBillEntry matches on and fillSrcBillInfo reads.
        String selectFields = "id,billno,materialentry.id,materialentry.srcbillid,materialentry.srcentryid";
        Map<String, Map<String, Object>> paramMap = new HashMap<String, Map<String, Object>>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        idMap.put("in", getIdList(entryCol, entryEntity));
        paramMap.put("id", idMap);
        return ORMUtil.query("sou_quote", selectFields, paramMap);
    }
	/** 
	* @Description: 获取上游报价单id列表
	* @param entryCol
	* @param entryEntity
	* @return
	*/
	private Set<Object> getIdList(DynamicObjectCollection entryCol, String entryEntity) {

        Set<Object> idList = new HashSet<Object>();

        for (DynamicObject entry : entryCol) {
            Object srcBillIdVal = entry.get("srcbillid");
            Object srcEntryIdVal = entry.get("srcentryid");

            // Rows missing either source id, or having only blanks in it, are skipped. A
            // non-numeric srcbillid makes Long.valueOf throw NumberFormatException.
            if (srcEntryIdVal == null || srcEntryIdVal.toString().trim().isEmpty() ||
                    srcBillIdVal == null || srcBillIdVal.toString().trim().isEmpty()) {
                continue;
            }

            Long srcBillId = Long.valueOf(srcBillIdVal.toString());
            // The Set drops duplicate bill ids when several rows come from the same quote.
            idList.add(srcBillId);
        }

        return idList;
    }
    /** 
	* @Description: 获取上游报价单的信息
	* @param srcBillObjs
	* @param srcBillId
	* @param srcBillEntryId 
	*/
    private DynamicObject getSrcBillEntry(DynamicObject[] srcBillObjs, Object srcBillId, Object srcBillEntryId) {

        // This is a linear scan that compares string forms of primary keys, because wrapEntry
        // passes srcbillid and srcentryid as strings. It returns the first matching quote row, or
        // null.
        for (DynamicObject srcBill : srcBillObjs) {
            String billId = String.valueOf(srcBill.getPkValue());

            if (!srcBillId.equals(billId)) {
                continue;
            }

            DynamicObjectCollection entryCols = srcBill.getDynamicObjectCollection("materialentry");
            for (DynamicObject entryCol : entryCols) {
                String billEntryId = String.valueOf(entryCol.getPkValue());

                if (!srcBillEntryId.equals(billEntryId)) {
                    continue;
                }

                return entryCol;
            }
        }

        return null;
    }
}
