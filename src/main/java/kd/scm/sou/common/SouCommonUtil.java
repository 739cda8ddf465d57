/*
 * Static sourcing helpers that read an operation name from entity metadata, check whether purchase
 * request entries already carry a downstream order number, read an integration flag, and build
 * unit-conversion lookups from bd_measureunitconv. The methods share no state. Each one runs its
 * own query and returns a new map.
 */
package kd.scm.sou.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ApiConfigUtil;

/**
 * 寻源公共方法
 */
public class SouCommonUtil {

	/**
	 * 从实体元数据取操作名称，取不到时返回 defaultName
	 */
	public static String getOperateName(String entityKey, String operateKey, String defaultName) {
		JSONObject operation = EntityMetadataCache.getDataEntityType(entityKey).getOperation(operateKey);
		// A missing operation and a blank name both fall back to defaultName on the next line.
		String name = operation == null ? null : operation.getString("name");
		return StringUtils.isBlank(name) ? defaultName : name;
	}

	/**
	 * 查询单据中这些采购申请分录是否已生成下游订单（分录上已有订单号 pobillno）
	 *
	 * @return 已生成订单的采购申请分录ID -> true
	 */
	public static Map<String, Boolean> existBelowOrdersByEntryIds(Set<String> prBillIds, Set<String> prEntryIds, String entity) {
		Map<String, Boolean> result = new HashMap<>();
		// If either set is empty, an empty map is returned without querying. The query filters on
		// entry IDs only, so the bill check is done per row below.
		if (prBillIds.isEmpty() || prEntryIds.isEmpty()) {
			return result;
		}
		QFilter filter = new QFilter("materialentry.prentryid", "in", prEntryIds);
		for (DynamicObject row : QueryServiceHelper.query(entity,
				"materialentry.prbillid,materialentry.prentryid,materialentry.pobillno", filter.toArray())) {
			// A row counts only when its bill is in prBillIds and pobillno is non-blank. Entries
			// without an order are absent from the map; they are never mapped to false.
			if (prBillIds.contains(row.getString("materialentry.prbillid"))
					&& StringUtils.isNotBlank(row.getString("materialentry.pobillno"))) {
				result.put(row.getString("materialentry.prentryid"), Boolean.TRUE);
			}
		}
		return result;
	}

	/**
	 * 是否星空版（集成配置 scm.xkgalaxy=true）
	 */
	public static boolean isXKGalaxy() {
		// Boolean.parseBoolean gives false for null and for any text other than "true" (case
		// ignored), so a missing config reads as false.
		return Boolean.parseBoolean(ApiConfigUtil.getConfig("scm.xkgalaxy"));
	}

	/**
	 * 通用单位换算（不指定物料的换算关系）
	 *
	 * @return 物料基本单位ID -> 与其有通用换算的单据单位ID
	 */
	public static Map<Long, Set<Long>> cacheUnitConvs(Set<Long> materialBaseUnitIds, Set<Long> unitIds) {
		Map<Long, Set<Long>> result = new HashMap<>();
		for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "material,srcunit,desunit",
				new QFilter[] { new QFilter("srcunit", "in", unitIds).or(new QFilter("desunit", "in", unitIds)) })) {
			// Rows bound to a specific material are skipped, so only generic conversions count
			// here.
			if (conv.getLong("material") != 0) {
				continue;
			}
			long srcUnit = conv.getLong("srcunit");
			long desUnit = conv.getLong("desunit");
			// A conversion may be stored in either direction, so both directions are checked. E.g.
			// a row with srcunit=10 and desunit=20, where 20 is a base unit and 10 is in unitIds,
			// yields 20 -> {10}.
			if (materialBaseUnitIds.contains(srcUnit) && unitIds.contains(desUnit)) {
				result.computeIfAbsent(srcUnit, k -> new HashSet<>()).add(desUnit);
			}
			if (materialBaseUnitIds.contains(desUnit) && unitIds.contains(srcUnit)) {
				result.computeIfAbsent(desUnit, k -> new HashSet<>()).add(srcUnit);
			}
		}
		return result;
	}

	/**
	 * 物料多计量单位（指定物料的换算关系中的单位）
	 *
	 * @return 物料ID -> 单位ID
	 */
	public static Map<Long, Set<Long>> cacheMaterialUnits(Set<Long> materialIds) {
		Map<Long, Set<Long>> result = new HashMap<>();
		// An empty input returns an empty map without querying.
		if (materialIds.isEmpty()) {
			return result;
		}
		for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "material,srcunit,desunit",
				new QFilter[] { new QFilter("material", "in", materialIds) })) {
			// Both units of every conversion for the material are added, so the set holds every
			// unit that appears in that material's conversions.
			Set<Long> units = result.computeIfAbsent(conv.getLong("material"), k -> new HashSet<>());
			units.add(conv.getLong("srcunit"));
			units.add(conv.getLong("desunit"));
		}
		return result;
	}
}
