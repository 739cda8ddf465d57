/*
 * Runs the sou_compare operations over a seeded inquiry XJ-1, two quotes and compare bills built
 * from JSON fragments. The checks cover the returned messages and the records read back from the
 * inquiry, the quotes and the compare bills. The helpers build the inquiry with chosen statuses
 * and build compare bills whose first row points at quote row 21. The send-to-supplier tests start
 * an EasApiServer and set eas.url inside try/finally.
 */
package kd.scm.sou.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.message.MessageCenter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.stubs.Store;
import stub.eas.EasApiServer;

/** Jobs of sou_compare: submit, audit, unaudit, delete, save, send to supplier. */
public class CompareJobsTest extends JobTestBase {

	/** Inquiry XJ-1 (row 11, supplier rows 12/13), quote 2 (supplier 7, row 21) and quote 5 (supplier 8, row 51). */
	private static final String BASE = "'bos_user':[{'id':1,'name':'采购员'}],"
			+ "'bd_supplier':[{'id':7,'number':'SUP-7','bizpartner':70},{'id':8,'number':'SUP-8','bizpartner':80}],"
			+ "'bd_material':[{'id':5,'number':'MAT-5','baseunit':4}],'bd_measureunits':[{'id':4,'number':'PCS','enable':'1','status':'C'}],"
			+ "'bd_currency':[{'id':9,'number':'CNY'},{'id':10,'number':'USD'}],"
			+ "'sou_quote':[{'id':2,'billno':'BJ-1','bizstatus':'QS','inquiryno':'XJ-1','supplier':7,'turns':'1','creator':71,"
			+ "'materialentry':[{'id':21,'srcbillid':1,'srcentryid':11,'sumcompareqty':'10','result':'R'}]},"
			+ "{'id':5,'billno':'BJ-2','bizstatus':'QS','inquiryno':'XJ-1','supplier':8,'turns':'1','creator':81,'materialentry':[{'id':51,'srcbillid':1,'srcentryid':11}]}]";

	/**
	 * Sets the inquiry head status, the status of material row 11 and the status of supplier row
	 * 12 (supplier 7); supplier row 13 (supplier 8) always keeps F.
	 */
	private static String inquiry(String bizstatus, String rowStatus, String supStatus) {
		return "'sou_inquiry':[{'id':1,'billno':'XJ-1','bizstatus':'" + bizstatus + "','materialentry':[{'id':11,'material':5,'unit':4,'entrybizstatus':'"
				+ rowStatus + "'}],'entryentity':[{'id':12,'supplier':7,'entryturns':'1','supentrystatus':'" + supStatus
				+ "'},{'id':13,'supplier':8,'entryturns':'1','supentrystatus':'F'}]}]";
	}

	/** Compare bill on quote row 21; head and row add fields. */
	private static String compare(long id, String status, String head, String row) {
		// The row id is the bill id followed by 1, e.g. 31 for bill 3. The row string is pasted
		// inside the first row, so it can close that row and open further rows.
		return "{'id':" + id + ",'billno':'BXJ-" + id + "','billstatus':'" + status + "','inquiryno':'XJ-1','creator':1" + head
				+ ",'materialentry':[{'id':" + id + "1,'material':5,'unit':4,'qty':'6','price':'1','taxprice':'1.13','srcbillid':2,'srcentryid':21,'supplier':7" + row + "}]}";
	}

	/**
	 * Loads everything in one call, so all compare bills sit beside the same inquiry and quotes.
	 */
	private static void load(String inquiry, String... compares) {
		data("{" + BASE + "," + inquiry + ",'sou_compare':[" + String.join(",", compares) + "]}");
	}

	private static DynamicObject row(String entity, long id, String entry, int index) {
		return stored(entity, id).getDynamicObjectCollection(entry).get(index);
	}

	/**
	 * Each entry is "key:message"; a message without a key prints as "null:", as several expected
	 * lists show.
	 */
	private static List<String> messages(OperationResult result) {
		List<String> list = new ArrayList<>();
		for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
			list.add(info.getPkValue() + ":" + info.getMessage());
		}
		return list;
	}

	private static void assertDecimal(String expected, BigDecimal actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(actual));
	}

	// submit: status B, pushresult "0" unless "1"
	@Test
	public void submit() {
		// Bill 4 carries pushresult "1" and must keep it, while bill 3 must get "0".
		load(inquiry("B", "B", "B"), compare(3, "A", "", ""), compare(4, "A", ",'pushresult':'1'", ""));
		OperationResult result = run("sou_compare", "submit", 3, 4);
		assertTrue(messages(result).toString(), result.isSuccess());
		assertEquals("B", stored("sou_compare", 3).getString("billstatus"));
		assertEquals("0", stored("sou_compare", 3).getString("pushresult"));
		assertEquals("1", stored("sou_compare", 4).getString("pushresult"));
	}

	// refusals: inquiry ended, its row still quoting, another submitted compare bill on the row, dates reversed
	@Test
	public void submitRefusals() {
		// Each case holds the inquiry data (case 3 adds a compare bill 4 at status C on the same
		// quote row), the head fields of compare 3, and the single expected message.
		String[][] cases = {
				{ inquiry("E", "B", "B"), "", "3:该询价单已经终止，不允许提交。" },
				{ inquiry("B", "A", "B"), "", "3:请检查价单XJ-1:物料（MAT-5）行项目状态“报价中”，不允许提交。" },
				{ inquiry("B", "B", "B") + ",'sou_compare':[" + compare(4, "C", "", "") + "]", "", "3:请检查询价单XJ-1:物料（MAT-5）是否已有“已提交”或“已审核”的比价单。" },
				{ inquiry("B", "B", "B"), ",'datefrom':'2026-07-01','dateto':'2026-06-30'", "3:价格有效期至不能早于“价格有效期从”。" } };
		for (String[] c : cases) {
			// Clears the store so each case starts empty. The second data call then adds compare 3
			// to what the first loaded, which gives case 3 both compare bills.
			Store.clear();
			data("{" + BASE + "," + c[0] + "}");
			data("{'sou_compare':[" + compare(3, "A", c[1], "") + "]}");
			OperationResult result = run("sou_compare", "submit", 3);
			assertFalse(result.isSuccess());
			assertEquals(List.of(c[2]), messages(result));
			assertEquals("A", stored("sou_compare", 3).getString("billstatus"));
		}
	}

	// audit: quotes adopted, partly or not, the inquiry decided, each supplier's quote users told; the bill dated by the audit
	@Test
	public void audit() {
		// Quote entries: supplier 7 adopted on BJ-1, supplier 9 adopted on BJ-3, supplier 8 not
		// adopted on BJ-2. The row fragment adds row 35 for supplier 9, taken from quote 6 row 61.
		load(inquiry("B", "B", "B"), compare(3, "B", ",'remark':'选7','quoentry':[{'id':32,'isadopt':true,'entrysupplier':7,'quobillno':'BJ-1'},"
				+ "{'id':33,'isadopt':true,'entrysupplier':9,'quobillno':'BJ-3'},{'id':34,'isadopt':false,'entrysupplier':8,'quobillno':'BJ-2'}]",
				"},{'id':35,'material':5,'unit':4,'srcbillid':6,'srcentryid':61,'supplier':9"));
		// Quote 6 has two rows but only row 61 is compared, which is the case the message calls
		// partly adopted.
		data("{'bd_supplier':[{'id':9,'bizpartner':90}],'sou_quote':[{'id':6,'billno':'BJ-3','inquiryno':'XJ-1','supplier':9,'turns':'1','creator':91,"
				+ "'materialentry':[{'id':61,'srcbillid':1,'srcentryid':11},{'id':62,'srcbillid':1,'srcentryid':12}]}]}");
		OperationResult result = run("sou_compare", "audit", 3);
		assertTrue(messages(result).toString(), result.isSuccess());
		DynamicObject compare = stored("sou_compare", 3);
		assertEquals("C", compare.getString("billstatus"));
		assertEquals(TimeServiceHelper.now(), compare.getDate("auditdate"));
		assertEquals(TimeServiceHelper.now(), compare.getDate("billdate"));
		assertEquals(1L, compare.getLong("auditor_id"));
		assertEquals("C", stored("sou_quote", 2).getString("bizstatus"));
		// The adopted row takes the compare row's quantity 6 and tax price 1.13.
		DynamicObject adopted = row("sou_quote", 2, "materialentry", 0);
		assertEquals("1", adopted.getString("result"));
		assertDecimal("6", adopted.getBigDecimal("cfmqty"));
		assertDecimal("1.13", adopted.getBigDecimal("cfmtaxprice"));
		assertEquals("D", stored("sou_quote", 6).getString("bizstatus"));
		assertEquals("E", stored("sou_quote", 5).getString("bizstatus"));
		assertEquals("0", row("sou_quote", 5, "materialentry", 0).getString("result"));
		DynamicObject inquiry = stored("sou_inquiry", 1);
		assertEquals(1L, inquiry.getLong("decider_id"));
		assertEquals(TimeServiceHelper.now(), inquiry.getDate("decidedate"));
		assertEquals("选7", inquiry.getString("audit"));
		assertEquals("C", row("sou_inquiry", 1, "materialentry", 0).getString("entrybizstatus"));
		assertEquals("C", row("sou_inquiry", 1, "entryentity", 0).getString("supentrystatus"));
		assertEquals("E", row("sou_inquiry", 1, "entryentity", 1).getString("supentrystatus"));
		// Messages follow quotes 2, 6 and 5, whose creators are users 71, 91 and 81.
		List<Map<String, Object>> sent = MessageCenter.getSent();
		assertEquals(3, sent.size());
		String[][] told = { { "[71]", "已采纳" }, { "[91]", "部分采纳" }, { "[81]", "未采纳" } };
		for (int i = 0; i < told.length; i++) {
			assertEquals(told[i][0], String.valueOf(sent.get(i).get("userIds")));
			assertTrue(String.valueOf(sent.get(i).get("content")).endsWith("结果状态为" + told[i][1] + "，请您查阅。"));
		}
	}

	// unaudit: auditor and audit date cleared, quotes reset, inquiry back to opened; a supplier that did not quote keeps its status
	@Test
	public void unaudit() {
		// Inserts a decide date and an audit remark into the inquiry head just after its billno.
		load(inquiry("C", "C", "C") .replace("'XJ-1',", "'XJ-1','decidedate':'2026-05-01','audit':'x',"),
				compare(3, "C", ",'auditor':1,'auditdate':'2026-05-01'", ""));
		OperationResult result = run("sou_compare", "unaudit", 3);
		assertTrue(messages(result).toString(), result.isSuccess());
		assertEquals("A", stored("sou_compare", 3).getString("billstatus"));
		assertNull(stored("sou_compare", 3).getDynamicObject("auditor"));
		assertNull(stored("sou_compare", 3).getDate("auditdate"));
		assertEquals("B", stored("sou_quote", 2).getString("bizstatus"));
		assertEquals("", row("sou_quote", 2, "materialentry", 0).getString("result"));
		DynamicObject inquiry = stored("sou_inquiry", 1);
		assertEquals("B", inquiry.getString("bizstatus"));
		assertNull(inquiry.getDate("decidedate"));
		assertEquals("", inquiry.getString("audit"));
		assertEquals("B", row("sou_inquiry", 1, "materialentry", 0).getString("entrybizstatus"));
		assertEquals("B", row("sou_inquiry", 1, "entryentity", 0).getString("supentrystatus"));
		// Supplier 8's row stays F because that supplier never quoted.
		assertEquals("F", row("sou_inquiry", 1, "entryentity", 1).getString("supentrystatus"));
	}

	// refusals: sent to the supplier side, orders below, inquiry ended; a contract number cancels the batch
	@Test
	public void unauditRefusals() {
		// Compare 3's row is already sent and compare 4's row carries order ids. Compare 6 points
		// at inquiry XJ-9, which is loaded with status E, and compare 7's row carries contract
		// HT-1.
		load(inquiry("B", "C", "C"), compare(3, "C", "", ",'isupdateasinfo':true"),
				compare(4, "C", "", ",'prbillid':'100','prentryid':'101','pobillno':'PO-1'"),
				compare(6, "C", "", "").replace("'XJ-1'", "'XJ-9'"), compare(7, "C", "", ",'pcbillno':'HT-1'"));
		data("{'sou_inquiry':[{'id':9,'billno':'XJ-9','bizstatus':'E'}]}");
		OperationResult result = run("sou_compare", "unaudit", 3, 4, 6, 7);
		assertFalse(result.isSuccess());
		assertEquals(List.of("3:已生成批准供应商，不允许反审核", "4:已生成采购订单，不允许反审核", "6:该询价单已经终止，不允许反审核",
				"null:已经生成单据，HT-1 不能反审核。"), messages(result));
		assertEquals("C", stored("sou_compare", 7).getString("billstatus"));
		assertEquals("QS", stored("sou_quote", 2).getString("bizstatus"));
	}

	// delete releases the compared quantity; deleting bills together releases each bill's rows once
	@Test
	public void delete() {
		// Quote rows 21 and 22 have compared 10 and 4. Row 21 gets 10 − 6 − 1 = 3 and row 22 gets
		// 4 − 3 = 1. Compare 4's row 42 has no source and releases nothing.
		data("{'sou_quote':[{'id':2,'materialentry':[{'id':21,'sumcompareqty':'10'},{'id':22,'sumcompareqty':'4'}]}],'sou_compare':["
				+ "{'id':3,'materialentry':[{'id':31,'qty':'6','srcentryid':21},{'id':32,'qty':'3','srcentryid':22}]},"
				+ "{'id':4,'materialentry':[{'id':41,'qty':'1','srcentryid':21},{'id':42,'qty':'1'}]}]}");
		OperationResult result = run("sou_compare", "delete", 3, 4);
		assertTrue(messages(result).toString(), result.isSuccess());
		assertNull(stored("sou_compare", 3));
		assertNull(stored("sou_compare", 4));
		assertDecimal("3", row("sou_quote", 2, "materialentry", 0).getBigDecimal("sumcompareqty"));
		assertDecimal("1", row("sou_quote", 2, "materialentry", 1).getBigDecimal("sumcompareqty"));
	}

	// save: mainmaterial follows material, link rows rebuilt to the inquiry row (others kept)
	@Test
	public void save() {
		// The id of the inquiry's material table, so a seeded link row can point at it.
		long inquiryTable = EntityMetadataCache.loadTableDefine("sou_inquiry", "materialentry").getTableId();
		// Link 301 points at the inquiry table with source row 99, and link 302 points at table 1
		// with source row 98.
		load(inquiry("B", "B", "B"), compare(3, "A", "", ",'materialentry_lk':[{'id':301,'materialentry_lk_stableid':" + inquiryTable
				+ ",'materialentry_lk_sid':99},{'id':302,'materialentry_lk_stableid':1,'materialentry_lk_sid':98}]"));
		OperationResult result = run("sou_compare", "save", 3);
		assertTrue(messages(result).toString(), result.isSuccess());
		DynamicObject entry = row("sou_compare", 3, "materialentry", 0);
		assertEquals(5L, entry.getLong("mainmaterial_id"));
		DynamicObjectCollection links = entry.getDynamicObjectCollection("materialentry_lk");
		// Link 302 stays first, and the inquiry link is rebuilt to bill 1 row 11, the source of
		// quote row 21.
		assertEquals(2, links.size());
		assertEquals(98L, links.get(0).getLong("materialentry_lk_sid"));
		assertEquals(inquiryTable, links.get(1).getLong("materialentry_lk_stableid"));
		assertEquals(1L, links.get(1).getLong("materialentry_lk_sbillid"));
		assertEquals(11L, links.get(1).getLong("materialentry_lk_sid"));
	}

	// the inquiry save failing refuses the compare save
	@Test
	public void saveRefusedWhenInquirySaveFails() {
		// Removing the unit from the inquiry row makes the inquiry save fail.
		load(inquiry("B", "B", "B").replace("'unit':4,", ""), compare(3, "A", "", ""));
		OperationResult result = run("sou_compare", "save", 3);
		assertFalse(result.isSuccess());
		assertEquals(List.of("null:第1行计量单位不存在。"), messages(result));
		// The refused save leaves mainmaterial unset, so it reads 0.
		assertEquals(0L, row("sou_compare", 3, "materialentry", 0).getLong("mainmaterial_id"));
	}

	// send to supplier side: one call per quote currency, ladder rows sent by id, answered rows flagged, the bill's currency kept
	@Test
	public void sendToSupplier() {
		// Row 31 (quote currency 10) has ladder rows 311 and 312. Row 32 (currency 9) is for
		// supplier 8. Row 33 has no currency and no supplier and must stay unsent.
		load(inquiry("C", "C", "C"), compare(3, "C", ",'openladder':true,'curr':9", ",'quotecurr':10,'laddersubentry':[{'id':311},{'id':312}]},"
				+ "{'id':32,'material':5,'unit':4,'qty':'2','supplier':8,'srcbillid':2,'srcentryid':21,'quotecurr':9},{'id':33,'material':5,'unit':4,'srcbillid':2,'srcentryid':21"));
		EasApiServer eas = EasApiServer.start();
		System.setProperty("eas.url", eas.url());
		try {
			OperationResult result = run("sou_compare", "updateappr", 3);
			assertTrue(messages(result).toString(), result.isSuccess());
			// Two currencies give two calls, and row 31 is sent through its ladder ids instead of
			// its own id.
			assertEquals(2, eas.requests().size());
			String all = eas.requests().toString();
			assertTrue(all, all.contains("\"311\":{") && all.contains("\"312\":{") && all.contains("\"32\":{") && all.contains("\"action\":\"toOrder\""));
			assertTrue(row("sou_compare", 3, "materialentry", 0).getBoolean("isupdateasinfo"));
			assertTrue(row("sou_compare", 3, "materialentry", 1).getBoolean("isupdateasinfo"));
			assertFalse(row("sou_compare", 3, "materialentry", 2).getBoolean("isupdateasinfo"));
			assertEquals(9L, stored("sou_compare", 3).getLong("curr_id"));
		} finally {
			System.clearProperty("eas.url");
			eas.stop();
		}
	}

	// refusals: not audited, all rows sent, an empty reply, a row without supplier (the good row flagged)
	@Test
	public void sendToSupplierRefusals() {
		// Compare 3 is only submitted and compare 4's row is already sent. Compare 6 adds row 62,
		// which has no supplier.
		load(inquiry("C", "C", "C"), compare(3, "B", "", ",'quotecurr':9"), compare(4, "C", "", ",'quotecurr':9,'isupdateasinfo':true"),
				compare(6, "C", "", ",'quotecurr':9},{'id':62,'material':5,'unit':4,'qty':'1','srcbillid':2,'srcentryid':21,'quotecurr':9"));
		assertEquals(List.of("3:非审核状态的单据不能下推批准供应商。"), messages(run("sou_compare", "updateappr", 3)));
		assertEquals(List.of("null:已生成批准供应商，不允许多次生成。"), messages(run("sou_compare", "updateappr", 4)));
		// No server is running yet, so the call gets no usable reply.
		assertEquals(List.of("null:返回数据异常"), messages(run("sou_compare", "updateappr", 6)));
		EasApiServer eas = EasApiServer.start();
		System.setProperty("eas.url", eas.url());
		try {
			OperationResult result = run("sou_compare", "updateappr", 6);
			assertFalse(result.isSuccess());
			// Row 62 is the second row, so its message names row 2; row 61 is still flagged.
			assertEquals(List.of("null:第2行row 62 (bill 6) lacks supplier number\n"), messages(result));
			assertTrue(row("sou_compare", 6, "materialentry", 0).getBoolean("isupdateasinfo"));
			assertFalse(row("sou_compare", 6, "materialentry", 1).getBoolean("isupdateasinfo"));
		} finally {
			System.clearProperty("eas.url");
			eas.stop();
		}
	}
}
