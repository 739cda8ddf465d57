/*
 * Drives the sou_inquiry operations submit, audit, unaudit, delete, save and openbid end to end.
 * Each test loads rows into the store through data, runs one operation on chosen ids through run,
 * then reads the stored rows back. It checks fields, each bill's messages, and side effects such
 * as sent messages, voided quotes and requests to the local API server. Two helpers make results
 * comparable: assertMessages gathers one bill's messages in result order, and vals joins several
 * field values so one assertion covers them. Every test starts from the emptied store and fixed
 * clock that JobTestBase sets.
 */
package kd.scm.sou.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.message.MessageCenter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stubs.Store;
import stub.eas.EasApiServer;

/** Jobs of sou_inquiry. */
public class InquiryJobsTest extends JobTestBase {

	/**
	 * Shared reference data. Unit 3 is enabled and is material 5's base unit, unit 4 (number kg)
	 * is disabled, and org 100 gives the name seen in messages. Tests append it after their own
	 * entities inside the outer braces.
	 */
	private static final String UNITS = "'bd_measureunits':[{'id':3,'enable':'1','status':'C'},{'id':4,'number':'kg','enable':'0','status':'C'}],"
			+ "'bd_material':[{'id':5,'number':'M1','baseunit':3}],'bos_org':[{'id':100,'name':'Org'}]";

	/** The bill's messages ("Level:text") contain these parts, one each, in order. */
	private static void assertMessages(OperationResult result, long id, String... parts) {
		// Collects only messages whose pk equals id as a long, formatted Level:text, in the
		// result's order, so parts are matched position by position.
		List<String> got = new ArrayList<>();
		for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
			if (info.getPkValue() != null && ((Number) info.getPkValue()).longValue() == id) {
				got.add(info.getLevel() + ":" + info.getMessage());
			}
		}
		// The count must match exactly, so an extra message fails even when every part is found;
		// the collected list serves as the failure text.
		assertEquals(got.toString(), parts.length, got.size());
		for (int i = 0; i < parts.length; i++) {
			// This is a substring match, so a part can be just the level plus the start of the
			// text.
			assertTrue(got.toString(), got.get(i).contains(parts[i]));
		}
	}

	/**
	 * Reads the bill fresh from the store, so it shows what the operation saved; index is
	 * zero-based.
	 */
	private static DynamicObject row(String entity, long id, String entry, int index) {
		return stored(entity, id).getDynamicObjectCollection(entry).get(index);
	}

	/** The fields' values joined by "/". */
	private static String vals(DynamicObject o, String... fields) {
		StringBuilder sb = new StringBuilder();
		for (String f : fields) {
			Object v = o.get(f);
			// BigDecimals lose trailing zeros and print plain, so 10.00 becomes 10. Referenced
			// objects print their pk, and a null prints as null. That is why an unset date shows
			// as null while empty strings leave nothing between slashes.
			sb.append(f == fields[0] ? "" : "/").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
					: v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
		}
		return sb.toString();
	}

	// submit: B, open last ladder row topped, empty cost flag "0"
	@Test
	public void submitSetsStatusLadderAndCostFlag() {
		// Open ladders with a bounded first row and an empty last row, and no enablecostitem
		// value.
		data("{'sou_inquiry':[{'id':1,'billstatus':'A','org':100,'enddate':'2027-01-01','supcurrtype':'1','openladder':'1',"
				+ "'materialentry':[{'material':5,'unit':3,'laddersubentry':[{'ladderqtyto':'10'},{}]}]}]," + UNITS + "}");
		OperationResult result = run("sou_inquiry", "submit", 1);
		assertTrue(result.isSuccess());
		// The empty cost flag is saved as 0 while status moves from A to B.
		assertEquals("B/0", vals(stored("sou_inquiry", 1), "billstatus", "enablecostitem"));
		DynamicObject material = row("sou_inquiry", 1, "materialentry", 0);
		assertEquals("10", vals(material.getDynamicObjectCollection("laddersubentry").get(0), "ladderqtyto"));
		// The empty last ladder row is filled with the top bound; the bounded first row keeps 10.
		assertEquals("9999999999", vals(material.getDynamicObjectCollection("laddersubentry").get(1), "ladderqtyto"));
	}

	// submit refusals; dates and suppliers checked only in status A
	@Test
	public void submitRefusals() {
		// Bill 1 breaks the date rules, has scope 2 with no suppliers, supcurrtype 2 with no rate
		// data, and a disabled and an unknown unit. Bill 2's suppliers map to bizpartner 70, whose
		// user 90 lacks the permission row while user 91 holds it but is disabled. Bill 3 enables
		// cost items with one row lacking a model. Bill 4 has two suppliers of one partner. Bill 5
		// is already B with a past end date.
		data("{'sou_inquiry':["
				+ "{'id':1,'billstatus':'A','org':100,'enddate':'2026-05-01','datefrom':'2026-08-01','dateto':'2026-07-01',"
				+ "'delidate':'2026-04-01','supscope':'2','supcurrtype':'2','materialentry':[{'unit':3},{'unit':4},{'unit':99}]},"
				+ "{'id':2,'billstatus':'A','org':100,'enddate':'2027-01-01','supscope':'2','supcurrtype':'1','checkperm':true,"
				+ "'entryentity':[{'supplier':7},{'supplier':8}],'materialentry':[{'unit':3}]},"
				+ "{'id':3,'billstatus':'A','enddate':'2027-01-01','supcurrtype':'1','enablecostitem':'1',"
				+ "'materialentry':[{'unit':3,'costmodel':60},{'unit':3}]},"
				+ "{'id':4,'billstatus':'A','enddate':'2027-01-01','supscope':'2','supcurrtype':'1',"
				+ "'entryentity':[{'supplier':7},{'supplier':8},{'supplier':9}],'materialentry':[{'unit':3}]},"
				+ "{'id':5,'billstatus':'B','enddate':'2026-05-01','supscope':'2','supcurrtype':'1','materialentry':[{'unit':3}]}],"
				+ "'bd_supplier':[{'id':7,'name':'SupA','bizpartner':70},{'id':8,'name':'SupB','bizpartner':70},{'id':9,'name':'SupC','bizpartner':71}],"
				+ "'bos_bizpartneruser':[{'id':1,'bizpartner':70,'user':90,'enable':'1'},{'id':2,'bizpartner':70,'user':91,'enable':'0'}],"
				+ "'perm_userperm':[{'id':1,'user':91,'org':0,'entity':'quo_inquiry','permitem':'47150e89000000ac'}],"
				+ "'pbd_costmodel':[{'id':60}]," + UNITS + "}");
		OperationResult result = run("sou_inquiry", "submit", 1, 2, 3, 4, 5);
		assertFalse(result.isSuccess());
		// Only bill 5 passes: in status B its past end date and empty supplier list are not
		// checked.
		assertEquals(Arrays.asList(5L), result.getSuccessPkIds());
		// Bill 1 gets eight messages, header checks before row checks; rows count from 1, so unit
		// 4 is row 2 and the unknown unit 99 is row 3.
		assertMessages(result, 1, "截止时间不能小于", "有效期至", "交货日期", "参与供应商不能为空", "汇率表", "汇率日期", "行2，计量单位已被禁用",
				"第3行，没有这个计量单位");
		// user 90 has no permission, user 91 is disabled
		assertMessages(result, 2, "第1行：SupA，没有Org的", "第2行：SupB，没有Org的");
		// Only the second material row lacks a cost model; the first has model 60, which exists.
		assertMessages(result, 3, "Error:启用成本结构，第2行");
		// Suppliers 7 and 8 share bizpartner 70 and are named together; supplier 9, on partner 71,
		// is not.
		assertMessages(result, 4, "Error:以下供应商同属一个商务伙伴：[SupA, SupB]");
		// Refused bills keep their status: bill 1 stays A while bill 5 moves to B.
		assertEquals("A/B", vals(stored("sou_inquiry", 1), "billstatus") + "/" + vals(stored("sou_inquiry", 5), "billstatus"));
	}

	// audit: C, ENROLMENT, links, deadlines, admins notified, first round logged, request status
	@Test
	public void auditStartsEnrolment() {
		// Row 0 has only source ids, while row 1 also has its own pr ids. Supplier 7's partner has
		// two users but only 90 is admin, and supplier 8's partner has admin 92.
		data("{'sou_inquiry':[{'id':1,'billno':'XJ-1','billstatus':'B','org':100,'enddate':'2027-01-01','supscope':'2','turns':'1','creator':9,"
				+ "'entryentity':[{'supplier':7},{'supplier':8}],"
				+ "'materialentry':[{'srcbillid':'500','srcentryid':'501'},{'srcbillid':'500','srcentryid':'502','prbillid':'600','prentryid':'601'}]}],"
				+ "'bos_org':[{'id':100,'name':'Org'}],'bos_user':[{'id':9,'name':'Buyer'}],"
				+ "'bd_supplier':[{'id':7,'bizpartner':70},{'id':8,'bizpartner':71}],"
				+ "'bos_bizpartneruser':[{'id':1,'bizpartner':70,'user':90,'isadmin':true},{'id':2,'bizpartner':70,'user':91},{'id':3,'bizpartner':71,'user':92,'isadmin':true}],"
				+ "'pm_purapplybill':[{'id':500,'billentry':[{'id':501}]}]}");
		OperationResult result = run("sou_inquiry", "audit", 1);
		assertTrue(result.isSuccess());
		DynamicObject bill = stored("sou_inquiry", 1);
		// Audit sets billstatus C, business status A and billdate to the fixed clock.
		assertEquals("C/A", vals(bill, "billstatus", "bizstatus"));
		assertEquals(TimeServiceHelper.now(), bill.getDate("billdate"));
		// A row without pr ids gets them copied from srcbillid and srcentryid; a row that has them
		// keeps 600/601.
		assertEquals("500/501/A", vals(row("sou_inquiry", 1, "materialentry", 0), "prbillid", "prentryid", "entrybizstatus"));
		assertEquals("600/601/A", vals(row("sou_inquiry", 1, "materialentry", 1), "prbillid", "prentryid", "entrybizstatus"));
		DynamicObject supplier = row("sou_inquiry", 1, "entryentity", 1);
		// Each supplier row takes the header end date as its deadline and starts at round 1 with
		// count 1.
		assertEquals(bill.getDate("enddate"), supplier.getDate("deadline"));
		assertEquals("1/1", vals(supplier, "entryturns", "entrycount"));
		assertEquals(1, MessageCenter.getSent().size());
		// One message goes to the admins of all suppliers' partners together, in supplier order;
		// non-admin 91 is left out.
		assertEquals(Arrays.asList(90L, 92L), MessageCenter.getSent().get(0).get("userIds"));
		// The text is built from the org name and the billno.
		assertEquals("Org通知：你有询价单XJ-1待报价，请处理。", MessageCenter.getSent().get(0).get("content"));
		// The first log row records the first round with turns 1.
		assertEquals("首轮/1", vals(row("sou_inquiry", 1, "entrylog", 0), "note_log", "turns_log"));
		// Request row 501 is marked A; row 502 has no stored request row.
		assertEquals("A", row("pm_purapplybill", 500, "billentry", 0).getString("sourcestatus"));
	}

	// audit refusals, only for a submitted bill
	@Test
	public void auditRefusals() {
		// Bill 1 repeats the submit faults. Bill 2 has no end date, which still gives the end date
		// message. Bill 3 is in status A, so audit runs no checks on it.
		data("{'sou_inquiry':[{'id':1,'billstatus':'B','enddate':'2026-05-01','datefrom':'2026-08-01','dateto':'2026-07-01','delidate':'2026-04-01','supscope':'2'},"
				+ "{'id':2,'billstatus':'B','supscope':'1'},"
				+ "{'id':3,'billstatus':'A','enddate':'2026-05-01','supscope':'1'}]}");
		OperationResult result = run("sou_inquiry", "audit", 1, 2, 3);
		assertMessages(result, 1, "截止时间不能小于", "有效期至", "交货日期", "参与供应商不能为空");
		assertMessages(result, 2, "截止时间不能小于");
		// Bill 3 succeeds despite its past end date.
		assertEquals(Arrays.asList(3L), result.getSuccessPkIds());
	}

	// unaudit: statuses cleared, shown suppliers reset, quotes voided
	@Test
	public void unauditResetsAndVoidsQuotes() {
		// Supplier row 0 is shown (canshow) and row 1 is not. Quote 31 belongs to this bill by
		// inquiryno; quote 32 belongs to another.
		data("{'sou_inquiry':[{'id':1,'billno':'XJ-1','billstatus':'C','bizstatus':'A',"
				+ "'entryentity':[{'canshow':true,'entrycount':'1','entryturns':'1','deadline':'2027-01-01','supplierbizstatus':'A'},"
				+ "{'entryturns':'1','deadline':'2027-01-01'}],"
				+ "'materialentry':[{'entrybizstatus':'A','prbillid':'500','prentryid':'501'}]}],"
				+ "'sou_quote':[{'id':31,'inquiryno':'XJ-1','materialentry':[{'entrystatus':'A'},{'entrystatus':'A'}]},"
				+ "{'id':32,'inquiryno':'XJ-9','materialentry':[{'entrystatus':'A'}]}],"
				+ "'pm_purapplybill':[{'id':500,'billentry':[{'id':501,'sourcestatus':'A'}]}]}");
		OperationResult result = run("sou_inquiry", "unaudit", 1);
		assertTrue(result.isSuccess());
		assertEquals("A/", vals(stored("sou_inquiry", 1), "billstatus", "bizstatus"));
		assertEquals("", vals(row("sou_inquiry", 1, "materialentry", 0), "entrybizstatus"));
		// The shown supplier row has count, turns and status emptied and its deadline nulled.
		assertEquals("///null", vals(row("sou_inquiry", 1, "entryentity", 0), "entrycount", "entryturns", "supplierbizstatus", "deadline"));
		// The unshown row keeps its deadline even though its turns were set.
		assertNotNull(row("sou_inquiry", 1, "entryentity", 1).getDate("deadline"));
		// Every entry of a quote matched by billno becomes B; quote 32, with another inquiryno, is
		// untouched.
		assertEquals("B", row("sou_quote", 31, "materialentry", 1).getString("entrystatus"));
		assertEquals("A", row("sou_quote", 32, "materialentry", 0).getString("entrystatus"));
		// The source request row is released by emptying sourcestatus.
		assertEquals("", row("pm_purapplybill", 500, "billentry", 0).getString("sourcestatus"));
	}

	// delete: EAS refusal stops it; then bills gone, with the cost model if cost items
	@Test
	public void deleteReleasesSourceAndRemovesCostModel() {
		// A local API server is started and its url is passed through the eas.url property;
		// finally clears the property and stops the server so later tests never reach it.
		EasApiServer eas = EasApiServer.start();
		System.setProperty("eas.url", eas.url());
		try {
			data("{'sou_inquiry':[{'id':1,'billstatus':'A','enablecostitem':'1',"
					+ "'materialentry':[{'srcbillid':'500','srcentryid':'501'},{'srcbillid':'500','srcentryid':'502'}]},"
					+ "{'id':2,'billstatus':'A','enablecostitem':'0'},{'id':3,'billstatus':'A','materialentry':[{'srcbillid':'PR-1','srcentryid':'503'}]}],"
					+ "'pbd_billcostmodel':[{'id':40,'srcbill':1},{'id':41,'srcbill':2}]}");
			// Bill 3's srcbillid PR-1 is not numeric, so the server refuses, the delete stops with
			// the server's message and the bill stays stored.
			OperationResult refused = run("sou_inquiry", "delete", 3);
			assertFalse(refused.isSuccess());
			assertEquals("EAS could not release the source bills: not a number: inquiry PR-1", refused.getAllErrorOrValidateInfo().get(0).getMessage());
			assertNotNull(stored("sou_inquiry", 3));
			assertTrue(run("sou_inquiry", "delete", 1, 2).isSuccess());
			// The second request, after the refused one, lists source bill 500 once with both
			// entry ids, all from bill 1, since bill 2 has no rows.
			assertEquals("souBillDeleteEAS {\"code\":200,\"data\":{\"inquiry\":[\"500\"],\"inquirysrcentry\":[\"501\",\"502\"]}}", eas.requests().get(1));
			// Both bills are gone, and cost model 40, whose srcbill is bill 1 with enablecostitem
			// 1, goes with them.
			assertEquals(Arrays.asList(null, null, null), Arrays.asList(stored("sou_inquiry", 1), stored("sou_inquiry", 2), stored("pbd_billcostmodel", 40)));
			// Model 41 stays because bill 2 has enablecostitem 0.
			assertNotNull(stored("pbd_billcostmodel", 41));
		} finally {
			System.clearProperty("eas.url");
			eas.stop();
		}
	}

	// save: ladder, cost flag; a cost model per inquiry with cost items, the old one rewritten
	@Test
	public void saveBuildsCostModel() {
		// Bill 1 has an open ladder and no cost items. Bill 2 enables cost items with no model
		// record yet. Bill 3 already has model 40, whose one row points to entry 99, which is not
		// on the bill.
		data("{'sou_inquiry':[{'id':1,'billstatus':'A','openladder':'1','materialentry':[{'laddersubentry':[{'ladderqtyto':'0'}]}]},"
				+ "{'id':2,'billstatus':'A','enablecostitem':'1','materialentry':[{'id':13,'material':5,'unit':3,'costmodel':60},{'id':14,'material':5,'unit':3}]},"
				+ "{'id':3,'billstatus':'A','enablecostitem':'1','materialentry':[{'id':15,'material':5,'unit':3}]}],"
				+ "'pbd_billcostmodel':[{'id':40,'srcbill':3,'entryentity':[{'id':401,'srcbillentryid':99}]}],'pbd_costmodel':[{'id':60}]," + UNITS + "}");
		OperationResult result = run("sou_inquiry", "save", 1, 2, 3);
		assertTrue(result.isSuccess());
		assertEquals("0", vals(stored("sou_inquiry", 1), "enablecostitem"));
		// Like submit, save fills the empty cost flag with 0 and tops the last ladder row, here
		// replacing 0.
		assertEquals("9999999999", vals(row("sou_inquiry", 1, "materialentry", 0).getDynamicObjectCollection("laddersubentry").get(0), "ladderqtyto"));
		List<DynamicObject> models = Store.list("pbd_billcostmodel");
		// Model 40 is rewritten for bill 3 and a new one is added for bill 2, second in store
		// order; bill 1 gets none.
		assertEquals(2, models.size());
		DynamicObjectCollection rows = models.get(1).getDynamicObjectCollection("entryentity");
		assertEquals("2/2", vals(models.get(1), "srcbill") + "/" + rows.size());
		// One model row per material entry in entry order, carrying the entry id, its material and
		// its cost model or null.
		assertEquals("13/5/60 14/5/null", vals(rows.get(0), "srcbillentryid", "materiel", "costmodel") + " " + vals(rows.get(1), "srcbillentryid", "materiel", "costmodel"));
		rows = stored("pbd_billcostmodel", 40).getDynamicObjectCollection("entryentity");
		// The old row for entry 99 is replaced, leaving one row for entry 15.
		assertEquals("1/15", rows.size() + "/" + vals(rows.get(0), "srcbillentryid"));
	}

	// import checks: line type, unit missing/disabled/unconvertible; conversions pass
	@Test
	public void saveImportChecks() {
		// Row 1 is valid. Row 2's line type 82 has service attribute 72, not among material 5's.
		// Row 3 has no unit, and row 4 has disabled kg. Row 5's unit 6 has no conversion to base
		// unit 3. Row 6's unit 7 converts by a rule for any material, and row 7's unit 8 by one
		// for material 5. Row 8 has unit 6 but no material.
		data("{'sou_inquiry':[{'id':1,'materialentry':[{'material':5,'unit':3,'linetype':81},{'material':5,'unit':3,'linetype':82},"
				+ "{'material':5},{'material':5,'unit':4},{'material':5,'unit':6},{'material':5,'unit':7},{'material':5,'unit':8},{'unit':6}]}],"
				+ "'bos_entityobject':[{'id':1,'number':'bd_material'}],'bd_serviceattribute':[{'id':71,'entity':1},{'id':72,'entity':1}],"
				+ "'bd_linetype':[{'id':81,'number':'L1','name':'标准','serviceattribute':71},{'id':82,'number':'L2','name':'服务','serviceattribute':72}],"
				+ "'bd_measureunits':[{'id':3,'enable':'1','status':'C'},{'id':4,'number':'kg','enable':'0','status':'C'},{'id':6,'enable':'1','status':'C'},"
				+ "{'id':7,'enable':'1','status':'C'},{'id':8,'enable':'1','status':'C'}],"
				+ "'bd_measureunitconv':[{'id':91,'srcunit':7,'desunit':3},{'id':92,'material':5,'srcunit':8,'desunit':3}],"
				+ "'bd_material':[{'id':5,'number':'M1','baseunit':3,'serviceattribute':[71]}]}");
		OperationResult result = run("sou_inquiry", "save", 1);
		assertFalse(result.isSuccess());
		// Exactly four messages, for rows 2 to 5. Rows 6 and 7 pass by conversion, and row 8,
		// having no material, is not checked.
		assertMessages(result, 1, "物料‘M1’的业务属性与行类型‘L2服务’", "第3行计量单位不存在", "第4行计量单位kg不存在", "第5行计量单位不一致");
	}

	// ISC: only bills whose billno is new go through the save helper
	@Test
	public void saveIscHandsNewBillsToSaveUtil() {
		// XJ-1 is already stored, so a new bill with that billno counts as known.
		data("{'sou_inquiry':[{'id':1,'billno':'XJ-1','billstatus':'A'}]}");
		System.setProperty("isc.enabled", "true");
		try {
			DynamicObject fresh = newBill("XJ-2");
			DynamicObject known = newBill("XJ-1");
			// The bills go in as objects, not ids, so save sees data that is not yet stored.
			OperationResult result = OperationServiceHelper.executeOperate("save", "sou_inquiry", new DynamicObject[] { fresh, known }, OperateOption.create());
			assertTrue(result.isSuccess());
			// Only the fresh bill gets billdate and pr ids filled from its source ids; the known
			// one is saved as given.
			assertEquals(TimeServiceHelper.now(), stored("sou_inquiry", fresh.getLong("id")).getDate("billdate"));
			assertEquals("500/501", vals(row("sou_inquiry", fresh.getLong("id"), "materialentry", 0), "prbillid", "prentryid"));
			assertNull(stored("sou_inquiry", known.getLong("id")).getDate("billdate"));
			assertEquals("", vals(row("sou_inquiry", known.getLong("id"), "materialentry", 0), "prbillid"));
		} finally {
			System.clearProperty("isc.enabled");
		}
	}

	/**
	 * One material row with source ids 500/501 and no pr ids, so any copying shows after save.
	 */
	private static DynamicObject newBill(String billno) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sou_inquiry");
		bill.set("billno", billno);
		DynamicObject row = bill.getDynamicObjectCollection("materialentry").addNew();
		row.set("seq", 1);
		row.set("srcbillid", "500");
		row.set("srcentryid", "501");
		return bill;
	}

	/**
	 * Quotes for XJ-1: 41 is audited, round 1, supplier 7, one row in A. 42 is audited, round 2,
	 * supplier 8, with one row in A and one in B. 43 is still in status A.
	 */
	private static final String OPEN_QUOTES = "'sou_quote':["
			+ "{'id':41,'inquiryno':'XJ-1','turns':'1','billstatus':'C','supplier':7,'createtime':'2026-05-20','materialentry':[{'id':411,'entrystatus':'A','srcentryid':'11','amount':'100','taxamount':'113'}]},"
			+ "{'id':42,'inquiryno':'XJ-1','turns':'2','billstatus':'C','supplier':8,'materialentry':[{'id':421,'entrystatus':'A','srcentryid':'11','amount':'120','taxamount':'135.6'},"
			+ "{'id':422,'entrystatus':'B','amount':'10','taxamount':'11'}]},"
			+ "{'id':43,'inquiryno':'XJ-1','billstatus':'A','supplier':9,'materialentry':[{'id':431,'entrystatus':'A','amount':'1','taxamount':'1'}]}]";

	// open bid (early, warning ignored): opened, deadlines now, statuses, statistics
	@Test
	public void openBidComputesStatistics() {
		// The end date lies after the fixed clock, so opening is early. Supplier 7's row is shown
		// and 8's is not, and material row 12 is already C.
		data("{'sou_inquiry':[{'id':1,'billno':'XJ-1','billstatus':'C','bizstatus':'A','enddate':'2026-07-01','turns':'1','supquonum':2,"
				+ "'entryentity':[{'supplier':7,'canshow':true,'supentrystatus':'A','entryturns':'1'},{'supplier':8,'supentrystatus':'A','entryturns':'2'}],"
				+ "'materialentry':[{'id':11,'entrybizstatus':'A'},{'id':12,'entrybizstatus':'C'}],'entrylog':[{'turns_log':'1'}]}]," + OPEN_QUOTES + "}");
		OperateOption option = OperateOption.create();
		// ignorewarn true lets the early-opening warning pass instead of stopping the operation.
		option.setVariableValue("ignorewarn", "true");
		OperationResult result = run("sou_inquiry", "openbid", option, 1);
		assertTrue(result.isSuccess());
		DynamicObject bill = stored("sou_inquiry", 1);
		assertEquals("B/1", bill.getString("bizstatus") + "/" + bill.getLong("opener_id"));
		Date now = TimeServiceHelper.now();
		// Open date, header end date, the log row deadline and quote 41's end date all take now;
		// quote 42's end date stays unset.
		assertEquals(Arrays.asList(now, now, now, now), Arrays.asList(bill.getDate("opendate"), bill.getDate("enddate"),
				row("sou_inquiry", 1, "entrylog", 0).getDate("logdeadline"), stored("sou_quote", 41).getDate("enddate")));
		assertNull(stored("sou_quote", 42).getDate("enddate"));
		// Row 11 moves to B and counts two valid quotes, rows 411 and 421, whose srcentryid is 11;
		// row 12 stays C with 0.
		assertEquals("B/2 C/0", vals(row("sou_inquiry", 1, "materialentry", 0), "entrybizstatus", "validnum") + " "
				+ vals(row("sou_inquiry", 1, "materialentry", 1), "entrybizstatus", "validnum"));
		DynamicObject shown = row("sou_inquiry", 1, "entryentity", 0);
		// Only the shown supplier row moves to B and gets its deadline set to now.
		assertEquals("B/A", vals(shown, "supentrystatus") + "/" + vals(row("sou_inquiry", 1, "entryentity", 1), "supentrystatus"));
		assertEquals(now, shown.getDate("deadline"));
		assertEquals("B", vals(stored("sou_quote", 41), "bizstatus"));
		// Only A rows of audited quotes count: 411 (100 untaxed, 113 taxed, supplier 7) and 421
		// (120, 135.6, supplier 8). So the average taxed sum is (113 + 135.6) / 2 = 124.3 and the
		// average untaxed (100 + 120) / 2 = 110; row 422 and quote 43 add nothing.
		assertEquals("2/113/7/135.6/8/124.3/100/110", vals(bill, "quotenum", "minsumamount", "minsupplier", "maxsumamount", "maxsupplier",
				"avgsumamount", "minuntaxamount", "avgsumuntaxamount"));
	}

	// open bid refusals; before the deadline a single bill gets a warning
	@Test
	public void openBidRefusals() {
		// Bill 1 has bizstatus E. Bill 2 is unaudited, already opened and has no quotes. Bill 3
		// (XJ-1) ends after the clock with one quoting supplier. Bill 4 is past its end date, but
		// no quote carries XJ-4.
		data("{'sou_inquiry':[{'id':1,'billstatus':'C','bizstatus':'E'},"
				+ "{'id':2,'billno':'XJ-2','billstatus':'B','bizstatus':'B','supquonum':0},"
				+ "{'id':3,'billno':'XJ-1','billstatus':'C','bizstatus':'','enddate':'2026-07-01','supquonum':1},"
				+ "{'id':4,'billno':'XJ-4','billstatus':'C','bizstatus':'F','enddate':'2026-05-01','supquonum':3}]," + OPEN_QUOTES + "}");
		OperationResult batch = run("sou_inquiry", "openbid", 1, 2, 3, 4);
		assertMessages(batch, 1, "Error:项目已终止");
		// Several refusals for one bill are joined with 、 into a single message.
		assertMessages(batch, 2, "Error:项目未审核、项目已开标，无需重复开标。没有供应商报价，不允许开标。没有有效的报价单，不允许开标。、未到报价截止时间");
		assertMessages(batch, 3, "Error:未到报价截止时间，不能开标。");
		assertMessages(batch, 4, "Error:没有有效的报价单");
		assertTrue(batch.getSuccessPkIds().isEmpty());
		// Run alone, bill 3's early end date and low quote count become one warning of two lines
		// joined by the platform line separator; without ignorewarn the operation fails.
		OperationResult single = run("sou_inquiry", "openbid", 3);
		assertFalse(single.isSuccess());
		assertMessages(single, 3, "Warning:未到报价截止时间。" + System.lineSeparator() + "报价供应商较少");
		// The warning stops the operation, so bizstatus stays empty.
		assertEquals("", stored("sou_inquiry", 3).getString("bizstatus"));
	}

	// on save the header status follows the rows when they agree
	@Test
	public void statusSwitchFollowsRows() {
		data("{'sou_inquiry':[{'id':1,'billstatus':'C','bizstatus':'A','materialentry':[{'entrybizstatus':'C'},{'entrybizstatus':'C'}]},"
				+ "{'id':2,'billstatus':'C','bizstatus':'A','materialentry':[{'entrybizstatus':'C'},{'entrybizstatus':'B'}]}]}");
		assertTrue(run("sou_inquiry", "save", 1, 2).isSuccess());
		// Bill 1's rows all agree on C, so its header takes C; bill 2's rows differ and it keeps
		// A.
		assertEquals("C/A", vals(stored("sou_inquiry", 1), "bizstatus") + "/" + vals(stored("sou_inquiry", 2), "bizstatus"));
	}
}
