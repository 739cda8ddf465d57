/*
 * Copies a bill's operator number, and the number of that operator's purchasing business group,
 * into a header map used when syncing compare or award bills.
 */
package kd.scm.sou.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 比价/定标单同步数据的公共方法
 */
public class SouCompareBillUtil {

	/**
	 * 写入操作员及其业务组编码（operator、operatorgroup）；操作员的业务组取 person 为该操作员的采购业务员
	 *
	 * @param omitEmpty true 时空值不写入，false 时空值写入空字符串
	 */
	public static void setOperatorAndGroupInfo(Map<String, Object> headMap, DynamicObject bill, boolean omitEmpty) {
		DynamicObject operator = bill.getDynamicObject("operator");
		String operatorNumber = operator == null ? "" : operator.getString("number");
		String groupNumber = "";
		if (operator != null) {
			// The group comes from the pur_bizperson record whose person is the operator. If there
			// is no such record, or it has no group, the group number stays empty.
			DynamicObject bizPerson = BusinessDataServiceHelper.loadSingle("pur_bizperson", "group",
					new QFilter[] { new QFilter("person", "=", operator.getPkValue()) });
			DynamicObject group = bizPerson == null ? null : bizPerson.getDynamicObject("group");
			groupNumber = group == null ? "" : group.getString("number");
		}
		// With omitEmpty false, both keys are always written, as empty strings when unknown. With
		// omitEmpty true, an empty value leaves any existing key in headMap untouched.
		if (!omitEmpty || !operatorNumber.isEmpty()) {
			headMap.put("operator", operatorNumber);
		}
		if (!omitEmpty || !groupNumber.isEmpty()) {
			headMap.put("operatorgroup", groupNumber);
		}
	}
}
