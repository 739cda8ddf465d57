/*
 * Adds quantities to, or subtracts them from, fields on source bill entries, then saves the
 * changed bills, one entry collection at a time.
 */
package kd.scm.sou.common;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 回写源单分录数量
 */
public class WriteBackUtil {

	/**
	 * 按分录ID把数量回写到源单分录的字段上并保存：delete 时扣减，其余累加
	 *
	 * @param entity 源单
	 * @param entryProps 分录标识 -> 回写字段
	 * @param entryIds 源单分录ID
	 * @param qtyMap 源单分录ID -> 数量
	 * @param mode 回写方式
	 */
	public static void writeBackBill(String entity, Map<String, List<String>> entryProps, List<Long> entryIds, Map<String, BigDecimal> qtyMap, String mode) {
		// Duplicate IDs collapse into a set, so each entry is adjusted once per call even if it is
		// listed twice.
		Set<Long> ids = new HashSet<>(entryIds);
		if (ids.isEmpty()) {
			return;
		}
		// Only the exact mode "delete" subtracts. Any other value, including null, adds.
		boolean isDelete = "delete".equals(mode);
		for (Map.Entry<String, List<String>> entryProp : entryProps.entrySet()) {
			String entryKey = entryProp.getKey();
			// Bills are loaded separately for each entry key, so a bill with matching rows under
			// two keys is loaded and saved twice.
			DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id",
					new QFilter[] { new QFilter(entryKey + ".id", "in", ids) });
			for (DynamicObject bill : bills) {
				for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
					// qtyMap keys must be the entry ID written as a decimal string, because that
					// is how the lookup is built.
					BigDecimal qty = qtyMap.get(String.valueOf(row.getPkValue()));
					// Rows of a loaded bill that were not requested, or that have no quantity, are
					// left as they are.
					if (!ids.contains(row.getLong("id")) || qty == null) {
						continue;
					}
					for (String prop : entryProp.getValue()) {
						BigDecimal value = row.getBigDecimal(prop);
						// E.g. a field holding 10 with qty 3 becomes 7 in delete mode and 13
						// otherwise.
						row.set(prop, isDelete ? value.subtract(qty) : value.add(qty));
					}
				}
			}
			if (bills.length > 0) {
				SaveServiceHelper.save(bills);
			}
		}
	}
}
