/*
 * Runs the operations of bid bills, bid awards and bid confirmations over seeded records and
 * checks the stored results. Each test loads JSON data through the inherited data helper and calls
 * run with an entity, an operation key and bill ids. It then checks the messages in the
 * OperationResult and the records read back through stored. Tests that post to the EAS side start
 * a local EasApiServer and point the eas.url system property at it. stopEas runs after every test
 * and removes that property and the server again.
 */
package kd.scm.sou.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.message.MessageCenter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stubs.Store;
import stub.eas.EasApiServer;

/** Jobs of sou_bidbill, sou_bidaward and sou_bidbillcfm. */
public class BidJobsTest extends JobTestBase {

	/**
	 * Shared reference data. Suppliers 5 and 6 share business partner 50, whose user 7 holds a
	 * permission row on org 100. Supplier 8 has no partner, so no user can hold that permission
	 * for it.
	 */
	private static final String SUPS = "'bos_org':[{'id':100,'name':'Org'}],"
			+ "'bd_supplier':[{'id':5,'name':'甲','bizpartner':50},{'id':6,'name':'乙','bizpartner':50},{'id':8,'name':'丙'}],"
			+ "'bos_bizpartneruser':[{'id':1,'bizpartner':50,'user':7,'enable':'1'}],"
			+ "'perm_userperm':[{'id':1,'user':7,'org':100,'entity':'quo_bidbill','permitem':'47150e89000000ac'}]";

	/**
	 * Set only by eas(), so stopEas stops a server only in tests that started one.
	 */
	private EasApiServer eas;

	/**
	 * Until this runs, eas.url is unset; cfmToSupplierRefusals runs an operation before calling it
	 * so that the call gets no reply.
	 */
	private EasApiServer eas() {
		eas = EasApiServer.start();
		System.setProperty("eas.url", eas.url());
		return eas;
	}

	/**
	 * The property is cleared before the server stops, so no later test sees an address left over
	 * from this one.
	 */
	@After
	public void stopEas() {
		System.clearProperty("eas.url");
		if (eas != null) {
			eas.stop();
		}
	}

	/**
	 * Joins, each followed by '|', the messages whose primary key equals id. It returns "" when
	 * none match. The key is compared through Number.longValue, so Integer and Long keys both
	 * match, and messages without a key are dropped.
	 */
	private static String message(OperationResult result, long id) {
		StringBuilder sb = new StringBuilder();
		for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
			if (info.getPkValue() != null && ((Number) info.getPkValue()).longValue() == id) {
				sb.append(info.getMessage()).append('|');
			}
		}
		return sb.toString();
	}

	private static String bid(long id, String field) {
		return stored("sou_bidbill", id).getString(field);
	}

	/** The field of each row, joined. */
	private static String join(List<DynamicObject> rows, String field) {
		// Every value, null included, gets a trailing comma, so expected strings end with ',' and
		// an empty entry gives "".
		StringBuilder sb = new StringBuilder();
		for (DynamicObject row : rows) {
			sb.append(row.getString(field)).append(',');
		}
		return sb.toString();
	}

	/**
	 * Reads the bill back from the store and joins one field over the rows of the named entry.
	 */
	private static String rows(String entity, long id, String entry, String field) {
		return join(stored(entity, id).getDynamicObjectCollection(entry), field);
	}

	private static String sups(long id, String field) {
		return rows("sou_bidbill", id, "supquoentry", field);
	}

	private static String sent(long id) {
		return rows("sou_bidbillcfm", id, "entryentity", "isupdateasinfo");
	}

	/**
	 * The result's message becomes the failure text, so a refused operation shows its reason.
	 */
	private static void ok(OperationResult result) {
		assertTrue(result.getMessage(), result.isSuccess());
	}

	/**
	 * Asserts the refusal and returns the message for the caller to check exactly.
	 */
	private static String refused(OperationResult result) {
		assertFalse(result.isSuccess());
		return result.getMessage();
	}

	/**
	 * Compares by value, so a stored "163.00" matches an expected "163".
	 */
	private static void assertDecimal(String expected, String actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual)));
	}

	// submit: B; pushresult "0" unless it is "1"
	@Test
	public void submitSetsStatusAndPushResult() {
		// Bill 1 already has pushresult "1" and a supplier whose partner user holds the
		// permission; bill 2 has no pushresult and must end with "0".
		data("{'sou_bidbill':[{'id':1,'billstatus':'A','biztype':'2','org':100,'bidnumber':1,'checkperm':true,"
				+ "'pushresult':'1','supquoentry':[{'id':11,'entrysupplier':5}]},{'id':2,'billstatus':'A','biztype':'1','delidate1':'2026-07-01'}]," + SUPS + "}");
		ok(run("sou_bidbill", "submit", 1, 2));
		assertEquals("B", bid(1, "billstatus"));
		assertEquals("1", bid(1, "pushresult"));
		assertEquals("0", bid(2, "pushresult"));
	}

	// submit refusals: enrolment past, result after delivery, supplier without permission, too few, one partner
	@Test
	public void submitRefusals() {
		// Bill 1 breaks several rules at once: the enrolment date, delivery after the result date,
		// and bidnumber 3 with only two supplier rows. Its row 1 (supplier 5) has a permitted
		// user, so no row-1 message may appear. Bill 2 lists suppliers 5 and 6, which share
		// partner 50. Bill 3 carries the same enrolment date but skips registration.
		data("{'sou_bidbill':[{'id':1,'billstatus':'A','biztype':'2','org':100,'bidnumber':3,'checkperm':true,"
				+ "'enrolldate':'2026-05-01','delidate1':'2026-07-01','resultdate':'2026-08-01',"
				+ "'supquoentry':[{'id':11,'entrysupplier':5},{'id':12,'entrysupplier':8}]},"
				+ "{'id':2,'billstatus':'A','biztype':'1','supquoentry':[{'id':21,'entrysupplier':5},{'id':22,'entrysupplier':6},{'id':23,'entrysupplier':8}]},"
				+ "{'id':3,'billstatus':'A','biztype':'1','enrolldate':'2026-05-01','skipregistration':true}]," + SUPS + "}");
		OperationResult result = run("sou_bidbill", "submit", 1, 2, 3);
		assertFalse(result.isSuccess());
		String m = message(result, 1);
		assertTrue(m, m.contains("报名截止时间") && m.contains("交货日期应晚于") && m.contains("不应小于3家") && !m.contains("第1行"));
		assertTrue(m, m.contains("参与供应商第2行：丙，没有Org的的竞价查询权限"));
		assertTrue(message(result, 2), message(result, 2).contains("以下供应商同属一个商务伙伴：[甲, 乙]"));
		// Bill 3 gets no message and is submitted even though the run as a whole fails, so
		// refusals apply per bill.
		assertEquals("", message(result, 3));
		assertEquals("A", bid(1, "billstatus"));
		assertEquals("B", bid(3, "billstatus"));
	}

	// audit: C, enrolment, now; skipped registration enrols the rows; suppliers' users get the message
	@Test
	public void auditEnrolsAndSendsMessage() {
		// Both bills skip registration. Bill 1 has checktype 3 and its supplier rows must become
		// B; bill 2 has checktype 1 and its row must become A. Material row 101 has no prbillid,
		// while row 102 already carries 800/801.
		data("{'sou_bidbill':[{'id':1,'billno':'B1','billstatus':'B','biztype':'2','org':100,'creator':1,'skipregistration':true,"
				+ "'checktype':'3','enrollnum':1,'supquoentry':[{'id':11,'entrysupplier':5},{'id':12,'entrysupplier':8}],"
				+ "'materialentry':[{'id':101,'srcbillid':'900','srcentryid':'901'},{'id':102,'srcbillid':'900','srcentryid':'902','prbillid':'800','prentryid':'801'}]},"
				+ "{'id':2,'billstatus':'B','biztype':'1','org':100,'skipregistration':true,'checktype':'1','delidate1':'2026-07-01','supquoentry':[{'id':21,'entrysupplier':6}]}]," + SUPS + "}");
		ok(run("sou_bidbill", "audit", 1, 2));
		assertEquals("C", bid(1, "billstatus"));
		assertEquals("A", bid(1, "bidstatus"));
		assertEquals("2026-06-01 12:00:00", bid(1, "billdate"));
		assertEquals("2026-06-01 12:00:00", bid(1, "enrolldate"));
		assertEquals("3", bid(1, "enrollnum"));
		// The row order follows the seeded supplier rows 11 and 12.
		assertEquals("B,B,", sups(1, "supentrystatus"));
		assertEquals("A,", sups(2, "supentrystatus"));
		// Row 101 takes its source ids 900/901 as purchase-request ids, and row 102 keeps its own.
		assertEquals("900,800,", rows("sou_bidbill", 1, "materialentry", "prbillid"));
		assertEquals("901,801,", rows("sou_bidbill", 1, "materialentry", "prentryid"));
		// Exactly one message is expected: to user 7, the partner user of supplier 5, with the
		// bill creator 1 as sender.
		List<Map<String, Object>> sent = MessageCenter.getSent();
		assertEquals(1, sent.size());
		assertEquals(List.of(7L), sent.get(0).get("userIds"));
		assertEquals("Org通知：你有竞价单B1待竞价，请处理。", sent.get(0).get("content"));
		assertEquals("1", sent.get(0).get("senderId"));
	}

	// audit refusals
	@Test
	public void auditRefusals() {
		// bidnumber is 2 but only one supplier row exists, which must add the count message to the
		// two date messages.
		data("{'sou_bidbill':[{'id':1,'billstatus':'B','biztype':'2','org':100,'bidnumber':2,"
				+ "'enrolldate':'2026-05-01','delidate1':'2026-07-01','resultdate':'2026-08-01','supquoentry':[{'id':11,'entrysupplier':5}]}]," + SUPS + "}");
		String m = refused(run("sou_bidbill", "audit", 1));
		assertTrue(m, m.contains("报名截止时间") && m.contains("交货日期应晚于") && m.contains("不应小于2家"));
		assertEquals("B", bid(1, "billstatus"));
		// A refused audit must send no message.
		assertTrue(MessageCenter.getSent().isEmpty());
	}

	// unaudit: enrolment cleared, bidstatus emptied; refused once the project has started
	@Test
	public void unauditClearsEnrolmentOrRefuses() {
		// All four bills share these supplier rows, one with status B and one with a blank status.
		String rows = "'supquoentry':[{'id':11,'entrysupplier':5,'supentrystatus':'B'},{'id':12,'entrysupplier':6,'supentrystatus':' '}]";
		// Only bill 1 (bidstatus B, skipped registration, checktype 3) may be unaudited. Bills 2
		// to 4 each change one of these: no skip flag, checktype 1, or bidstatus C.
		data("{'sou_bidbill':[{'id':1,'billstatus':'C','bidstatus':'B','skipregistration':true,'checktype':'3','enrollnum':2,"
				+ "'enrolldate':'2026-05-01'," + rows + "},"
				+ "{'id':2,'billstatus':'C','bidstatus':'A','checktype':'3'," + rows + "},"
				+ "{'id':3,'billstatus':'C','bidstatus':'A','skipregistration':true,'checktype':'1'," + rows + "},"
				+ "{'id':4,'billstatus':'C','bidstatus':'C','skipregistration':true,'checktype':'3'," + rows + "}]}");
		ok(run("sou_bidbill", "unaudit", 1));
		assertEquals("A", bid(1, "billstatus"));
		assertEquals("", bid(1, "bidstatus"));
		assertNull(bid(1, "enrolldate"));
		assertEquals("0", bid(1, "enrollnum"));
		assertEquals(",,", sups(1, "supentrystatus"));
		// Each bill runs alone, so refused sees exactly one message.
		for (long id = 2; id <= 4; id++) {
			assertEquals("项目已经开始进行，不能反审核。", refused(run("sou_bidbill", "unaudit", id)));
			assertEquals("C", bid(id, "billstatus"));
		}
	}

	// delete: gone; with EAS the source ids are posted
	@Test
	public void deletePostsSourceIdsToEas() {
		// Both material rows come from source bill 900, which the request must name once with both
		// entry ids.
		data("{'sou_bidbill':[{'id':1,'billstatus':'A','materialentry':[{'id':11,'srcbillid':'900','srcentryid':'901'},"
				+ "{'id':12,'srcbillid':'900','srcentryid':'902'}]}]}");
		eas();
		ok(run("sou_bidbill", "delete", 1));
		assertNull(stored("sou_bidbill", 1));
		assertEquals(1, eas.requests().size());
		String request = eas.requests().get(0);
		// The logged request starts with the API name followed by a space, and must also contain
		// "code":200.
		assertTrue(request, request.startsWith("souBillDeleteEAS ") && request.contains("\"soubid\":[\"900\"]")
				&& request.contains("\"901\"") && request.contains("\"902\"") && request.contains("\"code\":200"));
	}

	/**
	 * Material 40 uses unit 30 and line type 70; the line type's service attribute 60 belongs to
	 * the bd_material entity. Currency 1 rounds amounts to 2 places.
	 */
	private static final String BASE = "'bos_entityobject':[{'id':90,'number':'bd_material'}],'bd_currency':[{'id':1,'amtprecision':2}],"
			+ "'bd_serviceattribute':[{'id':60,'entity':90}],'bd_linetype':[{'id':70,'number':'LT','name':'物料','serviceattribute':60}],"
			+ "'bd_measureunits':[{'id':30,'number':'PCS','enable':'1','status':'C'}],"
			+ "'bd_material':[{'id':40,'number':'M1','baseunit':30,'serviceattribute':[60]}]";

	// save: row tax by tax type and currency precision; sums of taxamount
	@Test
	public void saveComputesTaxAndSums() {
		// Expected taxes follow from the rate of 13 and 2-place rounding. With taxtype 1, 113 −
		// 113/1.13 = 13.00, and row 12 keeps its given tax of 1. With taxtype 2, 100.05 × 0.13 =
		// 13.0065, which rounds to 13.01. With taxtype 3, 100 − 100/1.13 = 11.504, which rounds to
		// 11.50. Bill 1's sum is 113 + 50 = 163.
		data("{'sou_bidbill':[{'id':1,'billstatus':'A','taxtype':'1','curr':1,'materialentry':["
				+ "{'id':11,'material':40,'unit':30,'linetype':70,'taxrate':13,'taxamount':113},{'id':12,'taxrate':13,'taxamount':50,'tax':1}]},"
				+ "{'id':2,'billstatus':'A','taxtype':'2','curr':1,'materialentry':[{'id':21,'taxrate':13,'amount':100.05}]},"
				+ "{'id':3,'billstatus':'A','taxtype':'3','curr':1,'materialentry':[{'id':31,'taxrate':13,'taxamount':100}]}]," + BASE + "}");
		ok(run("sou_bidbill", "save", 1, 2, 3));
		assertEquals("13.00,1,", rows("sou_bidbill", 1, "materialentry", "tax"));
		assertDecimal("163", bid(1, "sumtaxamount"));
		assertDecimal("163", bid(1, "maxamount"));
		assertEquals("0", bid(1, "pushresult"));
		assertEquals("13.01,", rows("sou_bidbill", 2, "materialentry", "tax"));
		assertDecimal("0", bid(2, "sumtaxamount"));
		assertEquals("11.50,", rows("sou_bidbill", 3, "materialentry", "tax"));
	}

	// ISC: of the data file's new bills, the one whose billno is not stored goes through the save helper; both stored
	@Test
	public void saveIscHandsNewBillsToSaveUtil() {
		// The store holds JJ-1, and the data file's new bills are another JJ-1 and JJ-2, both from
		// source bill 500.
		data("{'sou_bidbill':[{'id':1,'billno':'JJ-1','billstatus':'A'}],'new':{'sou_bidbill':["
				+ "{'billno':'JJ-1','materialentry':[{'srcbillid':'500'}]},{'billno':'JJ-2','materialentry':[{'srcbillid':'500'}]}]}}");
		// Set inside try/finally so the ISC switch never leaks into other tests.
		System.setProperty("isc.enabled", "true");
		try {
			ok(OperationServiceHelper.executeOperate("save", "sou_bidbill", Store.newBills("sou_bidbill"), OperateOption.create()));
		} finally {
			System.clearProperty("isc.enabled");
		}
		// One part per stored bill: billno, billdate, then the joined prbillid of its material
		// rows, ending in '|'.
		StringBuilder sb = new StringBuilder();
		for (DynamicObject bill : Store.list("sou_bidbill")) {
			sb.append(bill.getString("billno")).append(' ').append(bill.getString("billdate")).append(' ')
					.append(join(bill.getDynamicObjectCollection("materialentry"), "prbillid")).append('|');
		}
		// Only JJ-2 gets a bill date and 500 as prbillid; the new JJ-1 is stored as it came.
		assertEquals("JJ-1 null |JJ-1 null ,|JJ-2 2026-06-01 12:00:00 500,|", sb.toString());
	}

	// start bidding: open date now (pause start when paused, only with checktype 3); qualified rows without deposit refused
	@Test
	public void startSetsOpenDateAndRefusesDeposit() {
		// Bill 1 has checktype 3 and a deposit of 500. Row 11 is at status D with a payment date,
		// and row 12 is at B without one. Bills 2 and 3 have bidstatus H; bill 3 has checktype 1.
		data("{'sou_bidbill':[{'id':1,'billstatus':'C','bidstatus':'B','checktype':'3','cashdeposit':500,'bidnumber':1,"
				+ "'opendate':'2020-01-01','supquoentry':[{'id':11,'entrysupplier':5,'supentrystatus':'D','suppaydate':'2026-05-01'},"
				+ "{'id':12,'entrysupplier':6,'supentrystatus':'B'}]},"
				+ "{'id':2,'billstatus':'C','bidstatus':'H','checktype':'3','bidnumber':1,'opendate':'2020-01-01',"
				+ "'supquoentry':[{'id':21,'entrysupplier':5,'supentrystatus':'B'}]},"
				+ "{'id':3,'billstatus':'C','bidstatus':'H','checktype':'1','bidnumber':1,'opendate':'2020-01-01',"
				+ "'supquoentry':[{'id':31,'entrysupplier':5,'supentrystatus':'B'}]}]," + SUPS + "}");
		ok(run("sou_bidbill", "bidstart", 1, 2));
		assertEquals("2026-06-01 12:00:00", bid(1, "opendate"));
		// The row without a deposit payment goes from B to E, while the paid row keeps D.
		assertEquals("D,E,", sups(1, "supentrystatus"));
		assertEquals("B", bid(1, "bidstatus"));
		// The paused bill keeps its open date and only records the pause start.
		assertEquals("2020-01-01 00:00:00", bid(2, "opendate"));
		assertEquals("2026-06-01 12:00:00", bid(2, "pausestarttime"));
		assertEquals("B,", sups(2, "supentrystatus"));
		// With checktype 1 the paused bill is refused and gets no pause start.
		assertFalse(run("sou_bidbill", "bidstart", 3).isSuccess());
		assertNull(stored("sou_bidbill", 3).getDate("pausestarttime"));
	}

	// start refusals
	@Test
	public void startRefusals() {
		// Bill 1 has no supplier rows at all; the loop appends bills 2 to 11.
		StringBuilder json = new StringBuilder("{'sou_bidbill':[{'id':1,'billstatus':'C'}");
		// Each string holds the head fields of one bill. The keys 's' and 't' are not bill fields:
		// 's' sets the first supplier row's status, and 't' adds a second row for supplier 6 at
		// status A.
		String[] bills = { "'bidstatus':'G'", "'bidstatus':'E'", "'bidstatus':'C'", "'bidstatus':'D'",
				"'opendate':'2026-06-02'", "'bidnumber':2", "'bidnumber':1,'s':' '",
				"'checktype':'1','bidnumber':1,'s':'C','t':'A'", "'checktype':'2','cashdeposit':9,'bidnumber':1,'s':'B'",
				"'checktype':'3','bidnumber':1,'s':'A'" };
		for (int i = 0; i < bills.length; i++) {
			String b = bills[i];
			// For "'bidnumber':1,'s':' '" this yields a blank status; without 's' the row gets
			// status B.
			String s = b.contains("'s'") ? b.replaceAll(".*'s':'(.)'.*", "$1") : "B";
			// The row id is the bill id followed by 2, e.g. 92 for bill 9.
			String t = b.contains("'t'") ? ",{'id':" + (i + 2) + "2,'entrysupplier':6,'supentrystatus':'A'}" : "";
			// A past open date is added unless the case sets its own. The replaceAll removes the
			// 's' and 't' pairs before the head fields are written.
			json.append(",{'id':").append(i + 2).append(",'billstatus':'C',").append(b.contains("opendate") ? "" : "'opendate':'2020-01-01',")
					.append(b.replaceAll(",?'[st]':'.'", "")).append(",'supquoentry':[{'id':").append(i + 2)
					.append("1,'entrysupplier':5,'supentrystatus':'").append(s).append("'}").append(t).append("]}");
		}
		data(json.append("],").append(SUPS).append("}").toString());
		OperationResult result = run("sou_bidbill", "bidstart", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
		assertFalse(result.isSuccess());
		// expected[i] is the joined message of bill i+1. Bill 9 needs two messages, one for each
		// of its supplier rows.
		String[] expected = { "没有供应商报名，不允许启动竞价。|", "已流标无法开始竞价启动。|", "项目已定标，无法启动竞价。|", "项目已在竞价中。|",
				"项目正在评标中，不能启动竞价。|", "预计竞价开始时间未到，不能开启竞价。|", "参与供应商少于2家。|", "参与供应商少于1家。|",
				"参与供应商（甲）资审未通过。|参与供应商（乙）未资审。|", "参与供应商（甲）未交保证金。|", "参与供应商（甲）未报名。|" };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], message(result, i + 1));
		}
		// A refused bill keeps its open date.
		assertEquals("2020-01-01 00:00:00", bid(11, "opendate"));
	}

	// a bill with no planned start is started
	@Test
	public void startWithoutOpenDate() {
		// No open date and no checktype; the start must still succeed and set the open date to the
		// current time.
		data("{'sou_bidbill':[{'id':1,'billstatus':'C','bidstatus':'B','bidnumber':1,'supquoentry':[{'id':11,'entrysupplier':5,'supentrystatus':'B'}]}]," + SUPS + "}");
		ok(run("sou_bidbill", "bidstart", 1));
		assertEquals("2026-06-01 12:00:00", bid(1, "opendate"));
	}

	/**
	 * Award 7 (taxtype 1) comes from bid bill 1, where suppliers 5 and 6 win with tax amounts 500
	 * and 300 and supplier 8 does not. Award 9 (taxtype 2) comes from bid bill 2, where supplier 5
	 * wins with 450 before tax.
	 */
	private static final String AWARD = "'bd_supplier':[{'id':5},{'id':6},{'id':8}],"
			+ "'sou_bidaward':[{'id':7,'billno':'D1','billstatus':'B','sourcebillid':1,'taxtype':'1','audit':'x',"
			+ "'quosumentry':[{'id':71,'supplier':5,'isbid':true,'bidrate':60,'bidtaxamount':500,'bidamount':450},"
			+ "{'id':72,'supplier':6,'isbid':true,'bidrate':40,'bidtaxamount':300,'bidamount':270},{'id':73,'supplier':8,'bidtaxamount':400}],"
			+ "'quoentry':[{'id':81,'winsupplier':5,'materiel':40},{'id':82,'winsupplier':6,'materiel':41},{'id':83,'winsupplier':5,'materiel':41}]},"
			+ "{'id':9,'billno':'D2','billstatus':'B','sourcebillid':2,'taxtype':'2','quosumentry':[{'id':91,'supplier':5,'isbid':true,'bidtaxamount':500,'bidamount':450}],"
			+ "'quoentry':[{'id':92,'winsupplier':5,'materiel':40}]}]";

	// award audit: bid bill E with amount, saving and win status; one quo_bidresult per winner
	@Test
	public void awardAuditWritesBackAndBuildsResults() {
		// Bill 1 takes the winners' tax amounts: 500 + 300 = 800, and the saving is 1000 − 800 =
		// 200. Bill 2's source taxtype 2 uses amounts before tax: 450, and 900 − 450 = 450.
		data("{'sou_bidbill':[{'id':1,'billstatus':'C','bidstatus':'D','taxtype':'1','sumtaxamount':1000,'sumamount':900,"
				+ "'supquoentry':[{'id':11,'entrysupplier':5},{'id':12,'entrysupplier':6},{'id':13,'entrysupplier':8}]},"
				+ "{'id':2,'billstatus':'C','bidstatus':'D','taxtype':'2','sumtaxamount':1000,'sumamount':900,'supquoentry':[{'id':21,'entrysupplier':5}]}],"
				+ AWARD + "}");
		ok(run("sou_bidaward", "audit", 7, 9));
		assertEquals("E", bid(1, "bidstatus"));
		assertEquals("x", bid(1, "audit"));
		assertDecimal("800", bid(1, "bidamount"));
		assertDecimal("200", bid(1, "bidprofit"));
		// Winners 5 and 6 get B, and supplier 8 gets C.
		assertEquals("B,B,C,", sups(1, "supentrywinstatus"));
		// source taxtype "2": bid amount and saving without tax
		assertDecimal("450", bid(2, "bidamount"));
		assertDecimal("450", bid(2, "bidprofit"));
		assertEquals("B,", sups(2, "supentrywinstatus"));
		// One result per winning supplier, in award order: two for award 7 and one for award 9.
		List<DynamicObject> results = Store.list("quo_bidresult");
		assertEquals("7,7,9,", join(results, "sourcebillid"));
		assertEquals("D1,D1,D2,", join(results, "billno"));
		// Supplier 5's result collects its winning rows 81 and 83, i.e. materials 40 and 41, and
		// carries its bidrate 60.
		assertEquals("40,41,", join(results.get(0).getDynamicObjectCollection("quoentry"), "material_id"));
		assertEquals("5,", join(results.get(0).getDynamicObjectCollection("quosumentry"), "supplier_id"));
		assertEquals("60,", join(results.get(0).getDynamicObjectCollection("quosumentry"), "bidrate"));
		assertEquals("6,", join(results.get(1).getDynamicObjectCollection("quosumentry"), "supplier_id"));
	}

	// award unaudit: bid bill back to D, zero amounts, win status A; its results deleted
	@Test
	public void awardUnauditResetsAndDeletesResults() {
		// Results 91 and 92 belong to award 7 and result 93 to award 9; only award 7 is unaudited.
		data("{'sou_bidbill':[{'id':1,'billstatus':'C','bidstatus':'E','bidamount':800,'bidprofit':200,"
				+ "'supquoentry':[{'id':11,'entrysupplier':5,'supentrywinstatus':'B'},{'id':12,'entrysupplier':8,'supentrywinstatus':'C'}]}],"
				+ "'quo_bidresult':[{'id':91,'sourcebillid':'7'},{'id':92,'sourcebillid':'7'},{'id':93,'sourcebillid':'9'}]," + AWARD + "}");
		ok(run("sou_bidaward", "unaudit", 7));
		assertEquals("D", bid(1, "bidstatus"));
		assertDecimal("0", bid(1, "bidamount"));
		assertDecimal("0", bid(1, "bidprofit"));
		assertEquals("A,A,", sups(1, "supentrywinstatus"));
		assertNull(stored("quo_bidresult", 91));
		assertNull(stored("quo_bidresult", 92));
		// The other award's result must survive.
		assertEquals("9", stored("quo_bidresult", 93).getString("sourcebillid"));
		assertEquals("A", stored("sou_bidaward", 7).getString("billstatus"));
	}

	/**
	 * Bill 1 is audited: rows 11 and 13 have winner 5, and row 12 has none. Bill 2 is not audited,
	 * and bill 3's only row is already sent.
	 */
	private static final String CFM = "'bos_org':[{'id':100,'number':'O1'}],'bd_supplier':[{'id':5,'number':'S5'}],'bd_material':[{'id':40,'number':'M1'}],"
			+ "'bd_measureunits':[{'id':30,'number':'PCS'}],'sou_bidbillcfm':[{'id':1,'billstatus':'C','org':100,'taxtype':'1',"
			+ "'entryentity':[{'id':11,'winsupplier':5,'material':40,'unit':30,'qty':10,'wintaxprice':11.3,'taxrate':13},{'id':12,'material':40,'unit':30},"
			+ "{'id':13,'winsupplier':5,'material':40,'unit':30,'qty':2,'wintaxprice':5}]},"
			+ "{'id':2,'billstatus':'B','entryentity':[{'id':21,'winsupplier':5,'material':40,'unit':30}]},"
			+ "{'id':3,'billstatus':'C','entryentity':[{'id':31,'winsupplier':5,'material':40,'unit':30,'isupdateasinfo':true}]}]";

	// send to supplier side: rows with a winner posted; rows answered "200" flagged and saved
	@Test
	public void cfmToSupplierPostsAndFlagsRows() {
		data("{" + CFM + "}");
		eas();
		// Only rows with a winner are posted and flagged; row 12 keeps false.
		ok(run("sou_bidbillcfm", "tosupplier", 1));
		assertEquals("true,false,true,", sent(1));
		String request = eas.requests().get(0);
		// Posted rows are keyed by entry id, so row 13 appears and row 12 does not.
		assertTrue(request, request.startsWith("souCompareUpdateSupp ") && request.contains("\"action\":\"toOrder\"")
				&& request.contains("\"purorg\":\"O1\"") && request.contains("\"13\":{") && !request.contains("\"12\":{")
				&& request.contains("\"supplier\":\"S5\"") && request.contains("\"seq\":\"2\""));
	}

	// refusals: not audited, all rows already sent, an empty reply, a winning row of quantity 0 (the others flagged)
	@Test
	public void cfmToSupplierRefusals() {
		// Row 13's quantity becomes 0 for the last refusal.
		data("{" + CFM.replace("'qty':2", "'qty':0") + "}");
		OperationResult result = run("sou_bidbillcfm", "tosupplier", 2);
		// The refusal for bill 2 is tied to its primary key.
		assertEquals("非审核状态的单据不能下推批准供应商。|", message(result, 2));
		assertEquals("已生成批准供应商，不允许多次生成。", refused(run("sou_bidbillcfm", "tosupplier", 3)));
		// eas() has not run yet, so eas.url is unset and the call gets no usable reply.
		assertEquals("返回数据异常", refused(run("sou_bidbillcfm", "tosupplier", 1)));
		eas();
		// Row 13 is the third row, so its message names row 3.
		assertEquals("第3行row 13 (bill 1) lacks quantity above zero\n", refused(run("sou_bidbillcfm", "tosupplier", 1)));
		// Row 11 is still flagged although the operation is refused.
		assertEquals("true,false,false,", sent(1));
	}
}
