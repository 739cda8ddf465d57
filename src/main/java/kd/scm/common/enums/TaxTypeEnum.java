/*
 * Tax calculation modes stored as the strings "1" to "3", with toString returning that string.
 * Each description matches one formula in CalculateUtils.
 */
package kd.scm.common.enums;

/**
 * 计税类型（taxtype）
 */
public enum TaxTypeEnum {
	/** 含税价+含税金额 */ TAXSINPRICE_INTAX("1"),
	/** 不含税价+不含税金额 */ TAXSEXPRICE_EXTAX("2"),
	/** 不含税价+含税金额 */ TAXSEXPRICE_INTAX("3");

	private final String val;

	TaxTypeEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}

	@Override
	public String toString() {
		return val;
	}
}
