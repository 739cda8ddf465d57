// Stand-in for the host platform (kd.bos): unit conversion and exchange rates computed from the
// base data in the store (bd_measureunitconv, bd_exrate_tree).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stubs.Store;

public class BaseDataServiceHelper {
	/**
	 * The quantity in the target unit: by the material's own conversion, else the general one
	 * (material empty); srcunit * numerator = desunit * denominator. Null when none exists.
	 */
	public static BigDecimal getDesmuCount(Long materialId, long srcUnitId, BigDecimal qty, long desUnitId) {
		if (srcUnitId == desUnitId || qty == null) {
			return qty;
		}
		DynamicObject general = null;
		boolean reverse = false;
		for (DynamicObject conv : Store.list("bd_measureunitconv")) {
			long src = conv.getLong("srcunit");
			long des = conv.getLong("desunit");
			boolean direct = src == srcUnitId && des == desUnitId;
			if (!direct && !(src == desUnitId && des == srcUnitId)) {
				continue;
			}
			if (materialId != null && conv.getLong("material") == materialId) {
				return convert(qty, conv, !direct);
			}
			if (conv.getLong("material") == 0L && general == null) {
				general = conv;
				reverse = !direct;
			}
		}
		return general == null ? null : convert(qty, general, reverse);
	}

	private static BigDecimal convert(BigDecimal qty, DynamicObject conv, boolean reverse) {
		BigDecimal num = conv.getBigDecimal("numerator");
		BigDecimal den = conv.getBigDecimal("denominator");
		BigDecimal value = reverse ? qty.multiply(den).divide(num, 10, RoundingMode.HALF_UP)
				: qty.multiply(num).divide(den, 10, RoundingMode.HALF_UP);
		value = value.stripTrailingZeros();
		return value.scale() < 0 ? value.setScale(0) : value;
	}

	/**
	 * The rate from the source currency to the target currency in the table on the date: a record
	 * (orgcur local, cur foreign) holds excval (direct quote) and indirectexrate (indirect quote).
	 */
	public static BigDecimal getExchangeRateByQuoteType(Long srcCurrId, Long tgtCurrId, Long exRateTableId, Date date,
			boolean indirect) {
		if (srcCurrId.equals(tgtCurrId)) {
			return BigDecimal.ONE;
		}
		for (DynamicObject rate : Store.list("bd_exrate_tree")) {
			if (rate.getLong("exctable") != exRateTableId || date != null && (rate.getDate("effectdate") != null
					&& date.before(rate.getDate("effectdate"))
					|| rate.getDate("expirydate") != null && date.after(rate.getDate("expirydate")))) {
				continue;
			}
			if (rate.getLong("cur") == srcCurrId && rate.getLong("orgcur") == tgtCurrId) {
				return rate.getBigDecimal(indirect ? "indirectexrate" : "excval");
			}
			if (rate.getLong("cur") == tgtCurrId && rate.getLong("orgcur") == srcCurrId) {
				return rate.getBigDecimal(indirect ? "excval" : "indirectexrate");
			}
		}
		return null;
	}
}
