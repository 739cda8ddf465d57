/*
 * Fills in an open upper bound on the last row of a tiered (ladder) price.
 */
package kd.scm.soucore.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 阶梯价格
 */
public class LadderPriceHelper {

	/** 最后一个阶梯不设上限时的数量至 */
	public static final BigDecimal MAX_LADDER_QTY = new BigDecimal("9999999999");

	/**
	 * 最后一个阶梯的数量至为空或 0 时，表示不设上限，填为最大数量
	 */
	public static void handleLastLadderEntry(DynamicObjectCollection ladderRows) {
		// A null or empty collection is left as it is.
		if (ladderRows == null || ladderRows.isEmpty()) {
			return;
		}
		DynamicObject lastRow = ladderRows.get(ladderRows.size() - 1);
		BigDecimal qtyTo = lastRow.getBigDecimal("ladderqtyto");
		// Null, zero and negative values are all replaced, e.g. 0 becomes 9999999999. Any positive
		// bound is kept.
		if (qtyTo == null || qtyTo.signum() <= 0) {
			lastRow.set("ladderqtyto", MAX_LADDER_QTY);
		}
	}
}
