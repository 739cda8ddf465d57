/*
 * Converts quantities between units and parses field values into decimals leniently.
 */
package kd.scm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 通用数值工具
 */
public class CommonUtil {

	/**
	 * 按物料的计量单位换算把 qty 从 srcUnit 换算到 desUnit：任一参数为空返回 0，单位相同原样返回。
	 */
	public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
		if (material == null || srcUnit == null || qty == null || desUnit == null) {
			return BigDecimal.ZERO;
		}
		// When both units have the same key, qty is returned as is and the conversion service is
		// not called. For example, 5 pieces to pieces stays 5.
		if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
			return qty;
		}
		return BaseDataServiceHelper.getDesmuCount(material.getLong("id"), srcUnit.getLong("id"), qty, desUnit.getLong("id"));
	}

	/** 宽松转换为 BigDecimal：空值、空白或非数字均为 0 */
	public static BigDecimal getBigDecimalPro(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		// Other types are parsed from their trimmed text. For example, " 12.50 " gives 12.50 and
		// "abc" gives 0.
		if (v == null || v.toString().trim().isEmpty()) {
			return BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}
}
