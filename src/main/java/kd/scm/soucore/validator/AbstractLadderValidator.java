/*
 * Checks the ladder (tiered quantity) sub-rows under every material row of each bill and reports
 * every broken rule without stopping at the first. Each tier's from-quantity must be below its
 * to-quantity and must equal the previous tier's to-quantity. Any ladder price or tax-price field
 * the entry declares must be positive. Subclasses supply only the source key, which selects the
 * resource project the error texts come from.
 */
package kd.scm.soucore.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 阶梯价格校验：物料行的阶梯（materialentry.laddersubentry）数量从小于数量至、阶梯连续、阶梯价格大于 0。
 * 最后一个阶梯的数量至可为空（不设上限）。
 */
public abstract class AbstractLadderValidator extends AbstractValidator {

	/**
	 * 来源应用（如 sou），用于取该应用的提示信息
	 */
	protected abstract String validateSource();

	@Override
	public void validate() {
		// With a source of "sou" this gives "scm-sou-opplugin", the project the localized messages
		// are loaded from.
		String project = "scm-" + validateSource() + "-opplugin";
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
				DynamicObjectCollection ladders = row.getDynamicObjectCollection("laddersubentry");
				// The price checks below read the ladder entry's declared properties, so a ladder
				// type without ladderprice or laddertaxprice skips that check.
				DataEntityPropertyCollection properties = ladders.getDynamicObjectType().getProperties();
				// Null for each material row's first tier, so the continuity check starts at the
				// second tier.
				BigDecimal lastQtyTo = null;
				for (int i = 0; i < ladders.size(); i++) {
					DynamicObject ladder = ladders.get(i);
					BigDecimal qtyFrom = ladder.getBigDecimal("ladderqtyfrom");
					BigDecimal qtyTo = ladder.getBigDecimal("ladderqtyto");
					// Only the last tier may leave its to-quantity at zero or below to mean no
					// upper limit; tiers 0–10 then 10–0 pass, while 10–0 in the middle fails
					// because 10 is not below 0.
					boolean openEnd = i == ladders.size() - 1 && qtyTo.signum() <= 0;
					if (!openEnd && qtyFrom.compareTo(qtyTo) >= 0) {
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行物料第%2$s行阶梯：数量从必须小于数量至。",
								"AbstractLadderValidator_0", project, new Object[0]), row.getInt("seq"), i + 1));
					}
					// compareTo ignores scale, so a from-quantity of 10.00 matches a previous
					// to-quantity of 10.
					if (lastQtyTo != null && qtyFrom.compareTo(lastQtyTo) != 0) {
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行物料第%2$s行阶梯：数量从必须等于上一阶梯的数量至。",
								"AbstractLadderValidator_1", project, new Object[0]), row.getInt("seq"), i + 1));
					}
					if (properties.containsKey("ladderprice") && ladder.getBigDecimal("ladderprice").signum() <= 0) {
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行物料第%2$s行阶梯：单价必须大于0。",
								"AbstractLadderValidator_2", project, new Object[0]), row.getInt("seq"), i + 1));
					}
					if (properties.containsKey("laddertaxprice") && ladder.getBigDecimal("laddertaxprice").signum() <= 0) {
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行物料第%2$s行阶梯：含税单价必须大于0。",
								"AbstractLadderValidator_3", project, new Object[0]), row.getInt("seq"), i + 1));
					}
					// The open last tier also stores its to-quantity here, but no later tier reads
					// it.
					lastQtyTo = qtyTo;
				}
			}
		}
	}
}
