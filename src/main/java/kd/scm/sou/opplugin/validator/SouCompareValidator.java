/*
 * Validates purchase comparison bills, adding error messages per bill. For the unaudit operation
 * it first gathers inquiry numbers and purchase-request bill and entry ids from each bill's
 * material entries. In the same pass it rejects bills with an entry already updated to
 * approved-supplier info, and it then asks SouCommonUtil which request entries already have
 * downstream orders. A second pass rejects bills whose entries appear in that result, and a third
 * rejects bills whose inquiry is terminated. Other operations leave both collections empty, so
 * only unaudit can produce errors.
 */
package kd.scm.sou.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.sou.common.SouCommonUtil;

/**
 * 比价单业务校验器
 */
public class SouCompareValidator extends AbstractValidator {

	@Override
	public void validate() {
		List<String> inquirynos = new ArrayList<>();
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Keyed by prentryid and filled only during unaudit.
		Map<String, Boolean> entryHasOrderMap = new HashMap<>(dataEntities.length);

		//如果有已生成后续单，不允许反审核
		if (this.getOperateKey().equals("unaudit")){
			// Display name inserted as %2$s in the message below; %1$s is the current operation's
			// name.
			String updateappr = SouCommonUtil.getOperateName("sou_compare", "updateappr", "");
			Set<String> prBillIds = new HashSet<>();
			Set<String> prEntryIds = new HashSet<>();
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject dynamicObject = dataEntity.getDataEntity();
				String inquiryno = dynamicObject.getString("inquiryno");
				if (StringUtils.isNotBlank(inquiryno)) {
					inquirynos.add(inquiryno);
				}
				DynamicObjectCollection materialCol = dynamicObject.getDynamicObjectCollection("materialentry");
				// Once an entry with isupdateasinfo set is found, the scan stops, so request ids
				// of later entries on that bill are not collected.
				boolean flag = false;
				for (DynamicObject entry : materialCol) {
					boolean isupdateasinfo = entry.getBoolean("isupdateasinfo");
					//更新到批准供应商
					if (isupdateasinfo) {
						flag = isupdateasinfo;
						break;
					} else {
						String prbillid = entry.getString("prbillid");
						if (StringUtils.isNotBlank(prbillid)) {
							prBillIds.add(prbillid);
							prEntryIds.add(entry.getString("prentryid"));
						}
					}
				}
				if (flag) {
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("已生成%2$s，不允许%1$s",
							"SouCompareValidator_2", "scm-sou-opplugin", new Object[0]), this.getOperationName(), updateappr));
					continue;
				}

			}
			// 查询比价单明细行是否已有下游订单
			entryHasOrderMap.putAll(SouCommonUtil.existBelowOrdersByEntryIds(prBillIds, prEntryIds, "sou_compare"));
		}

		for (ExtendedDataEntity rowDataEntity : dataEntities) {
			DynamicObject compareBillObject = rowDataEntity.getDataEntity();
			// 审核时，如果采购单已经被引用，则不允许反审核。
			DynamicObjectCollection materialCol = compareBillObject
					.getDynamicObjectCollection("materialentry");

			Boolean hasOrder = null;
			for (DynamicObject dynamicObject : materialCol) {
				// Any entry whose prentryid is a key in the map ends the scan and fails the bill,
				// whatever Boolean it maps to.
				hasOrder = entryHasOrderMap.get(dynamicObject.getString("prentryid"));
				if (hasOrder != null) {
					//任一明细行存在后续单据就退出遍历
					break;
				}
			}
			if (hasOrder != null) {
				this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("已生成采购订单，不允许%1$s",
						"SouCompareValidator_3", "scm-sou-opplugin", new Object[0]), this.getOperationName()));
				continue;
			}

			
		}
		Set<String> inquirySet = new HashSet<>(inquirynos.size());
		// One query finds which collected numbers belong to inquiries with business status END;
		// each bill is then checked by set lookup.
		if (!inquirynos.isEmpty()) {
			// 根据询价单编号查找已终止的询价单编号
			QFilter qFilter = new QFilter("billno", "in", inquirynos);
			qFilter.and("bizstatus", "=", BizStatusEnum.END.getVal());
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "sou_inquiry",
					"billno", new QFilter[]{qFilter}, null)) {
				dataSet.forEach(row -> inquirySet.add(row.getString("billno")));
			}
		}
		for (ExtendedDataEntity rowDataEntity : dataEntities) {
			DynamicObject compareBillObject = rowDataEntity.getDataEntity();
			// 判断询价单是否已终止
			String inquiryno = compareBillObject.getString("inquiryno");
			// Bills already rejected above can get this error too, as each pass checks all bills
			// independently.
			if (inquirySet.contains(inquiryno)){
				this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("该询价单已经终止，不允许%1$s",
						"SouCompareValidator_1", "scm-sou-opplugin", new Object[0]), this.getOperationName()));
			}
		}
	}

}
