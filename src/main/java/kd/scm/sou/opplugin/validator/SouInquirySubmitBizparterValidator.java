/*
 * Supplies an inquiry bill's suppliers to the base SouBizparterValidator. One method gathers
 * supplier ids from every selected bill's entryentity rows. The other groups a single bill's
 * supplier names under the business-partner id that supidBizpartneridMap gives for each supplier.
 */
package kd.scm.sou.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 询价单提交时根据供应商基本信息校验往来单位。
 */
public class SouInquirySubmitBizparterValidator extends SouBizparterValidator{
	
	@Override
	public HashMap<Long, List<String>> getBizpartnerSupMap(ExtendedDataEntity dataEntity,HashMap<Long, Long> supidBizpartneridMap){
		HashMap<Long, List<String>> bizpartnerSupMap = new HashMap<>();
		DynamicObject inquiry = dataEntity.getDataEntity();
		DynamicObjectCollection entryentity = inquiry.getDynamicObjectCollection("entryentity");
		long supplier;
		List<String> supnames;
		for(DynamicObject entry:entryentity){
			supplier = entry.getLong("supplier.id");
			// Suppliers without a mapping share the null key, which HashMap accepts.
			supnames = bizpartnerSupMap.get(supidBizpartneridMap.get(supplier));
			// The first name for a partner starts a new list; later suppliers with the same
			// partner are appended to it.
			if (supnames == null) {
				supnames = new ArrayList<>(1);
				supnames.add(entry.getString("supplier.name"));
				bizpartnerSupMap.put(supidBizpartneridMap.get(supplier), supnames);
				continue;
			}
			supnames.add(entry.getString("supplier.name"));
		}
		return bizpartnerSupMap;
	};

	@Override
	protected ArrayList<Long> getSupplierIdList() {
		DynamicObjectCollection entryentity;
		ArrayList<Long> supidList = new ArrayList<>(this.getDataEntities().length);
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject inquiryBillObject = rowDataEntity.getDataEntity();
			entryentity = inquiryBillObject.getDynamicObjectCollection("entryentity");
			for(DynamicObject entry:entryentity){
				// Duplicates across rows and bills are kept.
				supidList.add(entry.getLong("supplier.id"));
			}
		}
		return supidList;
	}

}
