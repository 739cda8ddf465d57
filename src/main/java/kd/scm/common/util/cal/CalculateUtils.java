/*
 * Computes tax from an amount, a percentage rate and an amount precision, with one method per tax
 * mode.
 */
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 税额计算。税率为百分数（13 表示 13%），结果按金额精度四舍五入。
 */
public class CalculateUtils {

	private static final BigDecimal HUNDRED = new BigDecimal(100);

	/** 不含税价+含税金额：先由含税金额算出不含税金额（按精度），税额 = 含税金额 - 不含税金额 */
	public static BigDecimal calTaxWhenPriceExludeTax(BigDecimal taxAmount, BigDecimal taxRate, int amtprecision) {
		// Example: 113.00 at rate 13 and precision 2 gives a net amount of 100.00 and tax of
		// 13.00. Because tax is the gross minus the rounded net, the two always add up to the
		// gross.
		BigDecimal amount = taxAmount.divide(BigDecimal.ONE.add(rate(taxRate)), amtprecision, RoundingMode.HALF_UP);
		return taxAmount.subtract(amount).setScale(amtprecision, RoundingMode.HALF_UP);
	}

	/** 不含税价+不含税金额：税额 = 不含税金额 × 税率 */
	public static BigDecimal calTax(BigDecimal amount, BigDecimal taxRate, int amtprecision) {
		return amount.multiply(rate(taxRate)).setScale(amtprecision, RoundingMode.HALF_UP);
	}

	/** 含税价+含税金额：税额 = 含税金额 × 税率 / (1 + 税率) */
	public static BigDecimal calTaxWhenPriceInludeTax(BigDecimal taxAmount, BigDecimal taxRate, int amtprecision) {
		BigDecimal rate = rate(taxRate);
		// Multiplying before dividing means the result is rounded only once. For example, 113 ×
		// 0.13 / 1.13 = 13.00.
		return taxAmount.multiply(rate).divide(BigDecimal.ONE.add(rate), amtprecision, RoundingMode.HALF_UP);
	}

	private static BigDecimal rate(BigDecimal taxRate) {
		// Rate 13 becomes 0.13. Dividing by 100 always terminates, so no scale is needed.
		return taxRate.divide(HUNDRED);
	}
}
