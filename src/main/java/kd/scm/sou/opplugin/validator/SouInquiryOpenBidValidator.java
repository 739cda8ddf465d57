/*
 * Decides whether inquiry bills may open bids. validate first counts valid quotes per inquiry
 * number for all selected bills in one query. It then appends each bill's failure reasons to a
 * StringBuilder and reports them as a single error. Bills whose business status is END get only
 * the terminated message. Others run the audit, already-opened, supplier-quote, valid-quote and
 * deadline checks in that order, so later checks can see earlier text, and for a single bill the
 * deadline check may add a warning instead of an error.
 */
package kd.scm.sou.opplugin.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 *SouInquiry校验器
 */
@SdkDeprecated
public class SouInquiryOpenBidValidator extends AbstractValidator {

	/**
	 * Field name shared by the quote query's select, filter, ordering and grouping.
	 */
	private static final String INQUIRY_NO = "inquiryno";

	/*
	 * (non-Jsdoc)
	 * 
	 * @see kd.bos.entity.validate.AbstractValidator#validate()
	 */
	@Override
	public void validate() {
		Map<String, Integer> quoteByInquiryNo = getQuoteByInquiryNo(getDataEntities());
		// 需要遍历每个校验的数据包
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			StringBuilder inquiryMsg = new StringBuilder();
			// 获取询价单的DynamicObject
			DynamicObject dynamicObject = rowDataEntity.getDataEntity();

			String billno = dynamicObject.getString("billno");
			Object bizStatus = dynamicObject.get("bizstatus");
			Object billStatus = dynamicObject.get("billstatus");
			Object endDate = dynamicObject.get("enddate");
			int supquonum = rowDataEntity.getDataEntity().getInt("supquonum");
			// An empty status also takes the check path, where checkValidOpenBid treats it as not
			// yet opened.
			if ("".equals(bizStatus) || !BizStatusEnum.END.getVal().equals(bizStatus.toString())) {
				// 判断项目是否已审核
				checkBillStatus(inquiryMsg, billStatus);
				// 判断项目是否已开标，已开标则无需重复开标
				checkValidOpenBid(bizStatus, inquiryMsg);
				// 供应商无报价，弹出错误提示“没有供应商报价，不允许开标。
				checkSupplierQuotes(inquiryMsg, supquonum);
				// 没有有效报价单，弹出错误提示“没有有效的报价单，不允许开标。
				checkValidQuotes(inquiryMsg, billno, quoteByInquiryNo);
				// Must run last, because for a single bill it warns only when no earlier check
				// wrote text.
				checkBidDeadline(inquiryMsg, endDate, rowDataEntity);
			} else {// 已终止，不能开标，弹出错误提示“项目已终止，不能开标”
				checkBizStatus(inquiryMsg);
			}
			// All reasons for a bill end up in one error message; a bill with no reasons gets
			// none, though checkBidDeadline may already have added a warning.
			if (inquiryMsg.length() != 0) {
				this.addErrorMessage(rowDataEntity, inquiryMsg.toString());
			}
		}
	}

	/**
	 * 已终止，不能开标，弹出错误提示“项目已终止，不能开标”
	 * 
	 * @param inquiryMsg
	 */
	private void checkBizStatus(StringBuilder inquiryMsg) {
		inquiryMsg.append(ResManager.loadKDString("项目已终止，不能开标。", "SouInquiryOpenBidValidator_1",
				"scm-sou-opplugin", new Object[0]));
	}

	/**
	 * 判断询价项目是否已审核
	 * 
	 * @param inquiryMsg
	 */
	private void checkBillStatus(StringBuilder inquiryMsg, Object billStatus) {
		// A null status counts as not audited.
		if (billStatus == null || !BillStatusEnum.AUDIT.getVal().equals(billStatus.toString())) {
			inquiryMsg.append(ResManager.loadKDString("项目未审核", "SouInquiryOpenBidValidator_2",
					"scm-sou-opplugin", new Object[0]));
		}
	}

	/**
	 * 判断是否有供应商报价
	 * 
	 * @param inquiryMsg
	 */
	private void checkSupplierQuotes(StringBuilder inquiryMsg, int supquonum) {
		// supquonum is the bill's own supplier-quote count; only exactly 0 fails here.
		if (supquonum == 0) {
			inquiryMsg.append(ResManager.loadKDString("没有供应商报价，不允许开标。",
					"SouInquiryOpenBidValidator_9", "scm-sou-opplugin", new Object[0]));
		}
	}

	/**
	 * 判断是否有有效报价单
	 * 
	 * @param inquiryMsg
	 */
	private void checkValidQuotes(StringBuilder inquiryMsg, String billno,
			Map<String, Integer> quoteByInquiryNo) {
		// A missing inquiry number in the map means no audited quote with an entry in status "A"
		// was found.
		if (quoteByInquiryNo.get(billno) == null || quoteByInquiryNo.get(billno).intValue() == 0) {
			inquiryMsg.append(ResManager.loadKDString("没有有效的报价单，不允许开标。",
					"SouInquiryOpenBidValidator_10", "scm-sou-opplugin", new Object[0]));
		}
	}

	/**
	 * 判断项目是否已开标
	 * 
	 * @param inquiryMsg
	 */
	private void checkValidOpenBid(Object bizStatus, StringBuilder inquiryMsg) {
		// Statuses empty, ENROLMENT and "F" mean bidding can still be opened; any other value
		// means it already was.
		if (!"".equals(bizStatus) && !BizStatusEnum.ENROLMENT.getVal().equals(bizStatus.toString())
				&& !"F".equals(bizStatus.toString())) {
			// Both branches append the same text under different resource keys; the separator is
			// added only when earlier reasons exist.
			if (inquiryMsg.length() > 0) {
				inquiryMsg.append("、");
				inquiryMsg.append(ResManager.loadKDString("项目已开标，无需重复开标。",
						"SouInquiryOpenBidValidator_3", "scm-sou-opplugin", new Object[0]));
			} else {
				inquiryMsg.append(ResManager.loadKDString("项目已开标，无需重复开标。",
						"SouInquiryOpenBidValidator_4", "scm-sou-opplugin", new Object[0]));
			}
		}
	}

	/**
	 * 判断是否到报价截止时间
	 * 
	 * @param inquiryMsg
	 */
	private void checkBidDeadline(StringBuilder inquiryMsg, Object endDate,
			ExtendedDataEntity rowDataEntity) {
		int supquonum = rowDataEntity.getDataEntity().getInt("supquonum");
		// 批量开标
		if (this.getDataEntities().length > 1) {
			if (endDate == null || TimeServiceHelper.now().before((Date) endDate)) {
				if (inquiryMsg.length() > 0) {
					inquiryMsg.append("、");
				}
				inquiryMsg.append(ResManager.loadKDString(
						"未到报价截止时间，不能开标。如需提前开标，请单独对该询价单操作。",
						"SouInquiryOpenBidValidator_7", "scm-sou-opplugin", new Object[0]));
			}
		} else {
			// With one bill, early opening is allowed with a warning, but only if no other check
			// failed and suppliers quoted. Example: supquonum 2 and a deadline tomorrow give a
			// warning holding the deadline line and, on a new line, the fewer-than-three
			// suggestion.
			if (inquiryMsg.length() == 0 && supquonum != 0) {
				if (endDate == null || TimeServiceHelper.now().before((Date) endDate)) {
					StringBuilder infoMessage = new StringBuilder();
					infoMessage.append(ResManager.loadKDString("未到报价截止时间。",
							"SouInquiryOpenBidValidator_13", "scm-sou-opplugin", new Object[0]));
					if (supquonum < 3) {
						infoMessage.append(System.lineSeparator());
						infoMessage.append(ResManager.loadKDString("报价供应商较少，建议三家供应商报价再开标。",
								"SouInquiryOpenBidValidator_14", "scm-sou-opplugin", new Object[0]));

					}
					this.addWarningMessage(rowDataEntity,infoMessage.toString());
					return;
				}
			}
		}
	}

	/**
	 * 获取询价单的有效报价单数量
	 *
	 * @return Map<String,Integer>
	 */
	public Map<String, Integer> getQuoteByInquiryNo(ExtendedDataEntity[] inquiryDyns) {

		Map<String, Integer> quoteMap = new HashMap<>(8);

		List<QFilter> filters = buildCondition(inquiryDyns);
		// Only inquiryno is selected and distinct collapses duplicates, so the count is 1 for each
		// inquiry number present; numbers without matching quotes stay out of the map.
		try (DataSet quoteDataSet = QueryServiceHelper.queryDataSet("SouInquiryOpenBidValidator",
				"sou_quote", INQUIRY_NO, filters.toArray(new QFilter[0]), INQUIRY_NO).distinct()) {
			GroupbyDataSet groupby = quoteDataSet.groupBy(new String[]{INQUIRY_NO});
			groupby = groupby.count("count");
			try (DataSet countDataSet = groupby.finish()) {
				for (Row row : countDataSet) {
					quoteMap.put(row.getString(INQUIRY_NO), row.getInteger("count"));
				}
			}
		}
		return quoteMap;
	}

	/**
	 * 构造查询条件
	 *
	 * @return
	 */
	private List<QFilter> buildCondition(ExtendedDataEntity[] inquiryDyns) {
		List<QFilter> filters = new ArrayList<>(8);
		List<String> billNos = new ArrayList<>(8);
		// Every selected bill's number goes into one "in" filter, so one query serves the whole
		// batch.
		for (ExtendedDataEntity inquiryDyn : inquiryDyns) {
			billNos.add(inquiryDyn.getDataEntity().getString("billno"));
		}
		QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		QFilter billnoFilter = new QFilter(INQUIRY_NO, "in", billNos);
		QFilter entryStatusFilter = new QFilter("materialentry.entrystatus", "=", "A");
		filters.add(statusFilter);
		filters.add(billnoFilter);
		filters.add(entryStatusFilter);

		return filters;
	}

	/**
	 * 获取询价单的有效报价单
	 *
	 * @return DynamicObjectCollection
	 */
	public DynamicObjectCollection getQuoteByInquiryNo(DynamicObject inquiryDyn) {
		// Single-bill variant that returns the ids of matching quotes instead of counts.
		List<QFilter> filters = buildCondition(inquiryDyn);
		return QueryServiceHelper.query("sou_quote", "id", filters.toArray(new QFilter[0]));
	}

	/**
	 * 构造查询条件
	 *
	 * @return
	 */
	public List<QFilter> buildCondition(DynamicObject inquiryDyn) {
		List<QFilter> filters = new ArrayList<>();
		// Unlike the batch builder, this one also restricts quotes to the inquiry's organization.
		Long org = inquiryDyn.getLong("org.id");
		if (null != org) {
			QFilter orgFilter = new QFilter("org", "=", org);
			filters.add(orgFilter);
		}
		QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		QFilter billnoFilter = new QFilter(INQUIRY_NO, "=", inquiryDyn.getString("billno"));
		QFilter entryStatusFilter = new QFilter("materialentry.entrystatus", "=", "A");
		filters.add(statusFilter);
		filters.add(billnoFilter);
		filters.add(entryStatusFilter);

		return filters;
	}

}
