/*
 * Runs the save, submit, audit, unaudit and delete operations of sou_quote through run() against
 * seeded data and checks stored bills and operation results. The save tests cover how row currency
 * and exchange rate are filled from the header and the rate table in BASE. The submit tests cover
 * which checks refuse a bill and which warnings hold it back. Audit and unaudit are also checked
 * against the calls recorded by the IQuoteOperateService stub. That stub keeps state across calls,
 * so it is cleared before and after each test to keep recorded bills from leaking between tests.
 */
package kd.scm.sou.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import stub.dispatch.scm.quo.IQuoteOperateService;

/** Jobs of sou_quote: save, submit, audit, unaudit, delete. */
public class QuoteJobsTest extends JobTestBase {

	/**
	 * Shared master data: one org, currencies 1 and 2, and rate table 7 whose single entry
	 * converts 1 to 2 at a direct rate of 7.1 and an indirect rate of 0.14.
	 */
	private static final String BASE = "'bos_org':[{'id':100}],'bd_currency':[{'id':1},{'id':2}],'bd_exratetable':[{'id':7}],"
			+ "'bd_exrate_tree':[{'id':70,'exctable':7,'orgcur':1,'cur':2,'excval':'7.1','indirectexrate':'0.14'}]";

	@Before
	public void clearService() {
		// getAudited and getUnAudited return what earlier operations recorded, so the list must
		// start empty for the exact-list assertions below.
		IQuoteOperateService.clear();
	}

	@After
	public void clearServiceAfter() {
		IQuoteOperateService.clear();
	}

	/**
	 * Reads the bill back through stored() after the operation, so it checks what was persisted
	 * rather than an in-memory copy.
	 */
	private static DynamicObject row(String entity, long id, int index) {
		return stored(entity, id).getDynamicObjectCollection("materialentry").get(index);
	}

	/**
	 * Joins "level:message" for every error or validation entry whose pk equals id, with no
	 * separator between entries, so a bill with two entries yields both run together. Entries
	 * without a pk are skipped. The pk must be a Number or the cast fails.
	 */
	private static String message(OperationResult result, long id) {
		StringBuilder sb = new StringBuilder();
		for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
			if (info.getPkValue() != null && ((Number) info.getPkValue()).longValue() == id) {
				sb.append(info.getLevel()).append(':').append(info.getMessage());
			}
		}
		return sb.toString();
	}

	private static List<Long> ids(List<DynamicObject> bills) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject bill : bills) {
			ids.add(bill.getLong("id"));
		}
		return ids;
	}

	/**
	 * compareTo ignores scale, so "7.1" equals 7.10.
	 */
	private static void assertDecimal(String expected, BigDecimal actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(actual));
	}

	// an empty row currency takes the header currency; the empty rate is looked up
	@Test
	public void saveFillsRowCurrencyAndRate() {
		data("{'sou_quote':[{'id':1,'billno':'BJ-1','org':100,'curr':1,'loccurr':1,'exchtype':7,"
				+ "'materialentry':[{'id':11},{'id':12,'quotecurr':2}]}]," + BASE + "}");
		OperationResult result = run("sou_quote", "save", 1);
		assertTrue(result.isSuccess());
		// Row 11 has no quotecurr, so it takes header currency 1. That equals local currency 1,
		// which makes its rate exactly 1.
		assertEquals(1L, row("sou_quote", 1, 0).getLong("quotecurr_id"));
		assertDecimal("1", row("sou_quote", 1, 0).getBigDecimal("exrate"));
		assertEquals(2L, row("sou_quote", 1, 1).getLong("quotecurr_id"));
		// Row 12 is in currency 2. Its empty rate is looked up in table 7 for 1→2, and the default
		// quotation gives the indirect value 0.14.
		assertDecimal("0.14", row("sou_quote", 1, 1).getBigDecimal("exrate"));
	}

	// rules: the quotation type picks direct or indirect rate; a set rate is kept (zero is not);
	// without local currency the rows are left as they are
	@Test
	public void saveRateRules() {
		data("{'sou_quote':[{'id':1,'billno':'BJ-1','org':100,'curr':1,'loccurr':1,'exchtype':7,'ratedate':'2026-05-01',"
				+ "'materialentry':[{'id':11,'quotecurr':2,'entryquotation':'0'},{'id':12,'quotecurr':2,'exrate':'3'},"
				+ "{'id':13,'quotecurr':2,'exrate':'0'}]},"
				+ "{'id':2,'billno':'BJ-2','org':100,'curr':1,'exchtype':7,'materialentry':[{'id':21}]}]," + BASE + "}");
		assertTrue(run("sou_quote", "save", 1, 2).isSuccess());
		// entryquotation "0" selects the direct rate 7.1.
		assertDecimal("7.1", row("sou_quote", 1, 0).getBigDecimal("exrate"));
		assertDecimal("3", row("sou_quote", 1, 1).getBigDecimal("exrate"));
		// A rate of 0 counts as unset and is replaced by 0.14, while row 12's 3 is kept.
		assertDecimal("0.14", row("sou_quote", 1, 2).getBigDecimal("exrate"));
		// Bill 2 has no loccurr, so its row gets neither a currency nor a rate.
		assertNull(row("sou_quote", 2, 0).getDynamicObject("quotecurr"));
		assertDecimal("0", row("sou_quote", 2, 0).getBigDecimal("exrate"));
	}

	/**
	 * A row that passes every submit check: currency, rate 1, tax price 11.3 = 10 × 1.13, tax rate
	 * 13 and both amounts.
	 */
	private static final String PRICED = "'quotecurr':1,'exrate':'1','taxprice':'11.3','price':'10','taxrate':'13','amount':'10','taxamount':'11.3'";

	// a fully priced quote on an open inquiry: status B and the login ip stamped
	@Test
	public void submitStampsStatusAndIp() {
		data("{'sou_quote':[{'id':1,'billno':'BJ-1','billstatus':'A','inquiryno':'XJ-1','supplier':300,'taxtype':'1',"
				+ "'totalinquiry':true,'materialentry':[{'id':11," + PRICED + "}]}],"
				+ "'sou_inquiry':[{'id':50,'billno':'XJ-1','billstatus':'C','enddate':'2027-01-01','supscope':'1'}],"
				+ "'bd_supplier':[{'id':300}],'bd_currency':[{'id':1}]}");
		OperationResult result = run("sou_quote", "submit", 1);
		assertTrue(result.isSuccess());
		// Submit moves billstatus to B and stamps the login address into ipaddress.
		assertEquals("B", stored("sou_quote", 1).getString("billstatus"));
		assertEquals("127.0.0.1", stored("sou_quote", 1).getString("ipaddress"));
	}

	// refusals: the quote service's answer, row errors (before the whole-bill check), the
	// whole-bill check, no priced row, and the warnings that hold a bill back
	@Test
	public void submitRefusals() {
		// Each bill trips one check: 1 points at unaudited inquiry XJ-2. 2 has a row lacking
		// currency, rate and amount. 3 is a whole-bill inquiry with unpriced row 32. 4 has no
		// valid price. 5 has tax rate 0 and an unpriced row, which give warnings only.
		data("{'sou_quote':["
				+ "{'id':1,'billno':'BJ-1','inquiryno':'XJ-2','supplier':300,'materialentry':[{'id':11," + PRICED + "}]},"
				+ "{'id':2,'billno':'BJ-2','taxtype':'1','totalinquiry':true,'materialentry':["
				+ "{'id':21,'taxprice':'5','exrate':'0','amount':'0','taxamount':'5','taxrate':'13'},{'id':22}]},"
				+ "{'id':3,'billno':'BJ-3','taxtype':'1','totalinquiry':true,'materialentry':[{'id':31," + PRICED + "},{'id':32}]},"
				+ "{'id':4,'billno':'BJ-4','taxtype':'2','materialentry':[{'id':41,'price':'0','taxrate':'0'}]},"
				+ "{'id':5,'billno':'BJ-5','taxtype':'3','materialentry':[{'id':51," + PRICED.replace("'13'", "'0'")
				+ "},{'id':52,'taxrate':'13'}]}],"
				+ "'sou_inquiry':[{'id':50,'billno':'XJ-2','billstatus':'A','enddate':'2027-01-01'}],"
				+ "'bd_supplier':[{'id':300}],'bd_currency':[{'id':1}]}");
		OperationResult result = run("sou_quote", "submit", 1, 2, 3, 4, 5);
		assertFalse(result.isSuccess());
		// Even bill 5, which has only warnings, is not among the successful ids.
		assertTrue(result.getSuccessPkIds().isEmpty());
		assertEquals("Error:询价单未审核，不能报价。", message(result, 1));
		// Bill 2 reports only its row errors. Row 22 is empty and does not trigger the whole-bill
		// message, because row checks come first.
		assertEquals("Error:第1行报价币种为空。\n第1行汇率为空,请与采购商联系维护汇率关系。\n"
				+ "第1行未税金额或含税金额为空,请确认价格数据是否正确。" + System.lineSeparator(), message(result, 2));
		assertEquals("Error:询价单是整单询价，必须对全部商品进行报价。", message(result, 3));
		assertEquals("Error:请至少对一个商品进行有效报价。", message(result, 4));
		// The warning names row 1 for its zero tax rate and row 2 for its empty tax price.
		assertEquals("Warning:商品明细分录有商品未填税率（税率为0）或报价：\n第1行税率为空（税率为0）\n第2行含税单价为空\n",
				message(result, 5));
		for (long id = 1; id <= 5; id++) {
			// A refused bill is not written with a status, so billstatus stays as seeded, empty.
			assertEquals("", stored("sou_quote", id).getString("billstatus"));
		}
	}

	// the option mobopvartaxrate silences the price and tax-rate warnings (and with them _3)
	@Test
	public void submitWarningsSilencedByMobileOption() {
		data("{'sou_quote':[{'id':4,'billno':'BJ-4','taxtype':'2','materialentry':[{'id':41,'price':'0','taxrate':'0'}]},"
				+ "{'id':5,'billno':'BJ-5','taxtype':'1','materialentry':[{'id':51," + PRICED.replace("'13'", "'0'") + "}]}],"
				+ "'bd_currency':[{'id':1}]}");
		OperateOption option = OperateOption.create();
		// With this variable set, the same bills 4 and 5 that were refused or warned in
		// submitRefusals both reach status B.
		option.setVariableValue("mobopvartaxrate", "1");
		OperationResult result = run("sou_quote", "submit", option, 4, 5);
		assertTrue(result.isSuccess());
		assertEquals("B", stored("sou_quote", 4).getString("billstatus"));
		assertEquals("B", stored("sou_quote", 5).getString("billstatus"));
	}

	// status C, bizstatus by open type, the quote service receives the audited bills; an
	// unsubmitted quote is refused
	@Test
	public void auditSetsBizStatusAndCallsService() {
		data("{'sou_quote':[{'id':1,'billno':'BJ-1','billstatus':'B','opentype':'1'},"
				+ "{'id':2,'billno':'BJ-2','billstatus':'B','opentype':'0'},{'id':3,'billno':'BJ-3','billstatus':'A'}]}");
		OperationResult result = run("sou_quote", "audit", 1, 2, 3);
		// Bill 3 is still status A, so only the two submitted bills pass.
		assertEquals(2, result.getSuccessPkIds().size());
		assertEquals("C", stored("sou_quote", 1).getString("billstatus"));
		// opentype "1" gives bizstatus B and opentype "0" gives A.
		assertEquals("B", stored("sou_quote", 1).getString("bizstatus"));
		assertEquals("A", stored("sou_quote", 2).getString("bizstatus"));
		assertEquals("Error:只有已提交的报价单才能审核。", message(result, 3));
		assertEquals("A", stored("sou_quote", 3).getString("billstatus"));
		// The service gets the audited bills in pk order, and never the refused bill 3.
		assertEquals(List.of(1L, 2L), ids(IQuoteOperateService.getAudited()));
	}

	// status A, bizstatus cleared, the service receives the bill; an adopted or unaudited quote
	// is refused
	@Test
	public void unauditClearsBizStatusAndCallsService() {
		data("{'sou_quote':[{'id':1,'billno':'BJ-1','billstatus':'C','bizstatus':'B'},"
				+ "{'id':2,'billno':'BJ-2','billstatus':'C','bizstatus':'C'},{'id':3,'billno':'BJ-3','billstatus':'B'}]}");
		OperationResult result = run("sou_quote", "unaudit", 1, 2, 3);
		assertEquals(List.of(1L), result.getSuccessPkIds());
		assertEquals("A", stored("sou_quote", 1).getString("billstatus"));
		assertEquals("", stored("sou_quote", 1).getString("bizstatus"));
		// bizstatus C blocks unaudit even though billstatus is C.
		assertEquals("Error:报价单已定标，不能反审核。", message(result, 2));
		assertEquals("Error:只有已审核的报价单才能反审核。", message(result, 3));
		assertEquals("C", stored("sou_quote", 2).getString("bizstatus"));
		// Only bill 1 reaches the service. Refused bills 2 and 3 are never passed on.
		assertEquals(List.of(1L), ids(IQuoteOperateService.getUnAudited()));
	}

	// the quote and its cost-item records go; another quote's stay
	@Test
	public void deleteRemovesQuoteAndCostItems() {
		data("{'sou_quote':[{'id':1,'billno':'BJ-1','billstatus':'A'},{'id':2,'billno':'BJ-2','billstatus':'A'}],"
				+ "'pbd_billcostmodel':[{'id':90,'srcbill':1,'entryentity':[{'id':91,'srcbillentryid':11}]},{'id':92,'srcbill':2}]}");
		assertTrue(run("sou_quote", "delete", 1).isSuccess());
		assertNull(stored("sou_quote", 1));
		// Cost model 90 has srcbill 1, so it goes with quote 1. Model 92 points at quote 2 and
		// stays.
		assertNull(stored("pbd_billcostmodel", 90));
		assertEquals(2L, stored("sou_quote", 2).getLong("id"));
		assertEquals(2L, stored("pbd_billcostmodel", 92).getLong("srcbill"));
	}
}
