/*
 * Loads an inquiry's quotes by inquiry number and writes bid-opening statistics and round logs
 * onto inquiries. validRows is the single rule for which quote rows count. updateInquiryBill
 * changes inquiries only in memory, while logTurnsQuote saves them.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 询价单与其报价单（sou_quote，inquiryno = 询价单号）
 */
public class InquiryUtil {

	private static final String QUOTE = "sou_quote";

	/** 询价单的正常报价单：含有效（entrystatus = "A"）物料行的报价单 */
	public static DynamicObject[] getNormalQuoteBillByInquiryBill(List<String> inquiryBillNos) {
		QFilter filter = new QFilter("inquiryno", "in", inquiryBillNos);
		filter.and(new QFilter("materialentry.entrystatus", "=", "A"));
		return BusinessDataServiceHelper.load(QUOTE, "id,billno,inquiryno,materialentry.entrystatus", new QFilter[] { filter });
	}

	/** 询价单的全部报价单 */
	public static DynamicObject[] getQuoteBillByInquiryBillNo(List<String> inquiryBillNos) {
		// Loads every quote whatever its status, with exactly the fields updateInquiryBill reads.
		return BusinessDataServiceHelper.load(QUOTE,
				"id,billno,inquiryno,billstatus,bizstatus,supplier,createtime,materialentry.entrystatus,materialentry.srcentryid,materialentry.amount,materialentry.taxamount",
				new QFilter[] { new QFilter("inquiryno", "in", inquiryBillNos) });
	}

	/**
	 * 开标统计：有效报价单 = 已审核且含有效物料行的报价单，金额取其有效行合计。
	 * 写入询价单的报价单数、含税/不含税合计的最低、最高（及其供应商）和平均值，
	 * 物料行的有效报价数（validnum）及参与供应商行的报价日期（quotedate）。
	 */
	public static void updateInquiryBill(DynamicObject[] inquiries, DynamicObject[] quotes) {
		Map<String, List<DynamicObject>> quotesByInquiry = new HashMap<>();
		for (DynamicObject quote : quotes) {
			// Only audited quotes with at least one valid row enter the statistics. A draft quote,
			// or one whose rows are all invalid, is ignored everywhere below.
			if (BillStatusEnum.AUDIT.getVal().equals(quote.getString("billstatus")) && !validRows(quote).isEmpty()) {
				quotesByInquiry.computeIfAbsent(quote.getString("inquiryno"), k -> new ArrayList<>()).add(quote);
			}
		}
		for (DynamicObject inquiry : inquiries) {
			// An inquiry with no valid quotes gets quotenum 0, zero amounts, null suppliers and
			// validnum 0 on every row. This replaces any earlier statistics.
			List<DynamicObject> valid = quotesByInquiry.getOrDefault(inquiry.getString("billno"), new ArrayList<>());
			inquiry.set("quotenum", valid.size());
			// Runs once for tax-inclusive totals and once for tax-exclusive totals, each with its
			// own target fields.
			setAmountStat(inquiry, valid, "taxamount", "minsumamount", "minsupplier", "maxsumamount", "maxsupplier", "avgsumamount");
			setAmountStat(inquiry, valid, "amount", "minuntaxamount", "minuntaxsupplier", "maxuntaxsumamount", "maxuntaxsupplier", "avgsumuntaxamount");
			for (DynamicObject row : inquiry.getDynamicObjectCollection("materialentry")) {
				String rowId = String.valueOf(row.getPkValue());
				int validNum = 0;
				for (DynamicObject quote : valid) {
					for (DynamicObject quoteRow : validRows(quote)) {
						// A quote row counts toward the inquiry row whose primary key equals its
						// srcentryid. For example, two valid quotes each holding row 5 give
						// validnum 2.
						if (rowId.equals(quoteRow.getString("srcentryid"))) {
							validNum++;
						}
					}
				}
				row.set("validnum", validNum);
			}
			for (DynamicObject supplierRow : inquiry.getDynamicObjectCollection("entryentity")) {
				for (DynamicObject quote : valid) {
					// Supplier rows with no supplier are skipped. When one supplier has several
					// valid quotes, the last in list order sets quotedate.
					if (supplierRow.getLong("supplier_id") != 0L && supplierRow.getLong("supplier_id") == quote.getLong("supplier_id")) {
						supplierRow.set("quotedate", quote.getDate("createtime"));
					}
				}
			}
		}
	}

	/**
	 * 记录报价轮次日志：每张询价单新增一行 entrylog（轮次、处理人、处理时间、说明、截止时间、供应商范围）并保存。
	 */
	public static void logTurnsQuote(DynamicObject[] inquiries, String note) {
		// The time and user are read once, so every log row written in one call carries the same
		// values.
		Date now = TimeServiceHelper.now();
		long userId = RequestContext.get().getCurrUserId();
		for (DynamicObject inquiry : inquiries) {
			// Log rows are appended, so each call adds a round entry. All inquiries are saved
			// together at the end.
			DynamicObject log = inquiry.getDynamicObjectCollection("entrylog").addNew();
			log.set("turns_log", inquiry.getString("turns"));
			log.set("handler_id", userId);
			log.set("handletime", now);
			log.set("note_log", note);
			log.set("logdeadline", inquiry.getDate("enddate"));
			log.set("entrylogscope", inquiry.getString("supscope"));
		}
		SaveServiceHelper.save(inquiries);
	}

	private static List<DynamicObject> validRows(DynamicObject quote) {
		List<DynamicObject> rows = new ArrayList<>();
		for (DynamicObject row : quote.getDynamicObjectCollection("materialentry")) {
			if ("A".equals(row.getString("entrystatus"))) {
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * Totals each quote over its valid rows only, and an amount that cannot be parsed counts as 0.
	 */
	private static void setAmountStat(DynamicObject inquiry, List<DynamicObject> quotes, String amountField,
			String minField, String minSupplierField, String maxField, String maxSupplierField, String avgField) {
		BigDecimal min = null;
		BigDecimal max = null;
		BigDecimal sum = BigDecimal.ZERO;
		DynamicObject minSupplier = null;
		DynamicObject maxSupplier = null;
		for (DynamicObject quote : quotes) {
			BigDecimal total = BigDecimal.ZERO;
			for (DynamicObject row : validRows(quote)) {
				total = total.add(CommonUtil.getBigDecimalPro(row.get(amountField)));
			}
			sum = sum.add(total);
			// Strict comparisons keep the first quote on a tie. For example, with totals 100, 80
			// and 80, the minimum supplier comes from the second quote.
			if (min == null || total.compareTo(min) < 0) {
				min = total;
				minSupplier = quote.getDynamicObject("supplier");
			}
			if (max == null || total.compareTo(max) > 0) {
				max = total;
				maxSupplier = quote.getDynamicObject("supplier");
			}
		}
		inquiry.set(minField, min == null ? BigDecimal.ZERO : min);
		inquiry.set(maxField, max == null ? BigDecimal.ZERO : max);
		inquiry.set(minSupplierField, minSupplier);
		inquiry.set(maxSupplierField, maxSupplier);
		// The average is rounded half up to 2 places, or to the sum's scale if that is larger. For
		// example, 100.00 + 50.01 = 150.01, and 150.01 / 2 = 75.005, which rounds to 75.01.
		inquiry.set(avgField, quotes.isEmpty() ? BigDecimal.ZERO
				: sum.divide(new BigDecimal(quotes.size()), Math.max(sum.scale(), 2), RoundingMode.HALF_UP));
	}
}
