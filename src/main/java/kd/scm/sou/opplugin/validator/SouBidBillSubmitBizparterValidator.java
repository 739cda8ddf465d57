/*
 * Specializes SouBizparterValidator for bid bills by reading participating suppliers from each
 * bill's supquoentry rows. getSupplierIdList gathers supplier ids across every bill in the batch.
 * getBizpartnerSupMap groups one bill's supplier names by the business-partner id that the
 * supplied map gives each supplier id. Both methods key on entrysupplier.id, so the map argument
 * is looked up with the same ids that getSupplierIdList returns.
 */
package kd.scm.sou.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;

public class SouBidBillSubmitBizparterValidator extends SouBizparterValidator {

	/**
	 * 按业务伙伴分组的参与供应商名称集合
	 */
	@Override
	public HashMap<Long, List<String>> getBizpartnerSupMap(ExtendedDataEntity rowDataEntity,
			HashMap<Long, Long> supidBizpartneridMap) {
		// 业务伙伴id -> 供应商名称集合
		HashMap<Long, List<String>> bizpartnerSupMap = new HashMap<Long, List<String>>();
		DynamicObject bidBill = rowDataEntity.getDataEntity();
		DynamicObjectCollection entryentity = bidBill.getDynamicObjectCollection("supquoentry");
		for (DynamicObject entry : entryentity) {
			long supplier = entry.getLong("entrysupplier.id");
			// If a supplier id is absent from supidBizpartneridMap, the lookup yields null, and
			// HashMap accepts null as a key. Such suppliers end up grouped together under null.
			List<String> supnames = bizpartnerSupMap.get(supidBizpartneridMap.get(supplier));
			if (supnames == null) {
				// The first supplier seen for a partner creates that partner's list. Later
				// suppliers append to the same list, so a supplier listed twice contributes its
				// name twice.
				supnames = new ArrayList<String>(1);
				supnames.add(entry.getString("entrysupplier.name"));
				bizpartnerSupMap.put(supidBizpartneridMap.get(supplier), supnames);
			} else {
				supnames.add(entry.getString("entrysupplier.name"));
			}
		}
		return bizpartnerSupMap;
	}

	/**
	 * 获取单据参与供应商id集合
	 */
	@Override
	protected ArrayList<Long> getSupplierIdList() {
		// The initial capacity is the number of bills, not rows, so the list grows as needed.
		ArrayList<Long> supidList = new ArrayList<>(this.getDataEntities().length);
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject bidBill = rowDataEntity.getDataEntity();
			DynamicObjectCollection entryentity = bidBill.getDynamicObjectCollection("supquoentry");
			// Ids are not deduplicated, so a supplier that takes part in several bills appears
			// once per row.
			for (DynamicObject entry : entryentity) {
				supidList.add(entry.getLong("entrysupplier.id"));
			}
		}
		return supidList;
	}


}
