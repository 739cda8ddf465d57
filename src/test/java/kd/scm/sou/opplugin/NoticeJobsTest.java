/*
 * Covers sou_notice: the pushes that build notices from inquiry, compare, bid, bid confirmation
 * and award bills, and the submit, audit and unaudit operations. Push tests load a source bill
 * with the shared BASE data and a unit from unit, call push, and inspect the returned notices.
 * They check the table or template content, source fields, supplier rows and contacts. Operation
 * tests load the four NOTICES rows and check statuses and reply statuses, using messages to tie
 * validator texts to bills.
 */
package kd.scm.sou.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Jobs of sou_notice: the pushes that make notices and submit / audit / unaudit.
 */
public class NoticeJobsTest extends JobTestBase {

	/**
	 * Supplier 32's name holds angle brackets to show escaping; only supplier 31's contact is
	 * marked default.
	 */
	private static final String BASE = "'bd_material':[{'id':5,'name':'Pump','modelnum':'P-1'}],"
			+ "'bd_supplier':[{'id':31,'name':'S31'},{'id':32,'name':'S<32>'}],"
			+ "'bd_supplierlinkman':[{'id':51,'supplierid':31,'contactperson':'Li','phone':'123','email':'li@x','isdefault_linkman':'1'},"
			+ "{'id':52,'supplierid':32,'contactperson':'Wu','phone':'9','email':'wu@x','isdefault_linkman':'0'}]";

	/**
	 * Unit 7 with the given precision and precisionaccount; the trailing comma lets BASE follow.
	 */
	private static String unit(int precision, int account) {
		return "'bd_measureunits':[{'id':7,'name':'pcs','precision':" + precision + ",'precisionaccount':" + account + "}],";
	}

	/**
	 * Supplier ids of a notice's rows in row order, duplicates kept.
	 */
	private static List<Long> suppliers(DynamicObject notice) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject row : notice.getDynamicObjectCollection("entryentity")) {
			ids.add(row.getLong("supplier_id"));
		}
		return ids;
	}

	private static String messages(OperationResult r) {
		StringBuilder s = new StringBuilder();
		for (OperateErrorInfo info : r.getAllErrorOrValidateInfo()) {
			// Each message is prefixed with its pk in brackets, so a test can prove which bill a
			// message belongs to.
			s.append('[').append(info.getPkValue()).append(']').append(info.getMessage());
		}
		return s.toString();
	}

	// table of the inquiry rows, scope from the log, duplicate suppliers dropped, no contacts
	@Test
	public void inquiryPushBuildsInvitation() {
		// Header scope is 1 but the log row says 2; supplier 31 appears twice.
		data("{'sou_inquiry':[{'id':1,'billno':'XJ-1','billdate':'2026-05-01','enddate':'2026-07-01','supscope':'1','inquirytitle':'Pumps',"
				+ "'materialentry':[{'id':11,'material':5,'unit':7,'qty':'10.125','materialdesc':'d<1>','note':'n1'},"
				+ "{'id':12,'material':5,'unit':7,'qty':'3','materialnametext':'Typed'}],"
				+ "'entryentity':[{'id':21,'supplier':31},{'id':22,'supplier':32},{'id':23,'supplier':31}],"
				+ "'entrylog':[{'id':41,'entrylogscope':'2'}]}]," + unit(2, 2) + BASE + "}");
		List<DynamicObject> notices = push("sou_inquiry", "sou_notice", 1L);
		assertEquals(1, notices.size());
		DynamicObject n = notices.get(0);
		String content = n.getString("content");
		// Row names come from the material, or from materialnametext when typed.
		assertTrue(content.contains(">Pump</td>") && content.contains(">Typed</td>"));
		// With precision 2 and precisionaccount 2, 10.125 shows as 10.12, and 3 is padded to 3.00.
		assertTrue(content.contains(">10.12</td>") && content.contains(">3.00</td>"));
		// Text is HTML-escaped, and the end date appears in the table.
		assertTrue(content.contains(">d&lt;1&gt;</td>") && content.contains(">2026-07-01</td>"));
		assertTrue(content.endsWith("</table>"));
		assertEquals("询价单：XJ-1", n.getString("srcbillno"));
		assertEquals("Pumps", n.getString("noticetitle"));
		// Scope comes from the log row, not the header.
		assertEquals("2", n.getString("supscope"));
		// The repeated supplier 31 is dropped, keeping its first place.
		assertEquals(List.of(31L, 32L), suppliers(n));
		// No contact is filled, even for supplier 31, which has a default one.
		assertEquals("", n.getDynamicObjectCollection("entryentity").get(0).getString("supcontacter"));
	}

	// a scope "1" log keeps every row; a template not in status C is not used (table built)
	@Test
	public void inquiryPushPublicScopeAndUnusableTemplate() {
		data("{'sou_inquiry':[{'id':1,'billno':'XJ-1','supscope':'2',"
				+ "'materialentry':[{'id':11,'material':5,'unit':7,'qty':'1'}],"
				+ "'entryentity':[{'id':21,'supplier':31},{'id':23,'supplier':31}],"
				+ "'entrylog':[{'id':41,'entrylogscope':'1'}]}],"
				+ "'pds_noticetpl':[{'id':61,'bizobject':'sou_inquiry','isdefault':true,'status':'B','enable':'1','content':'T'}],"
				+ unit(0, 1) + BASE + "}");
		// With log scope 1 both rows for supplier 31 are kept. The default template is in status
		// B, so the built table is used and no template id is set.
		DynamicObject n = push("sou_inquiry", "sou_notice", 1L).get(0);
		assertEquals("1", n.getString("supscope"));
		assertEquals(List.of(31L, 31L), suppliers(n));
		assertTrue(n.getString("content").startsWith("<table"));
		assertEquals(0L, n.getLong("noticetpl_id"));
	}

	// compare rows with their supplier, fixed title, default contacts only
	@Test
	public void comparePushBuildsResultNotice() {
		data("{'sou_compare':[{'id':1,'billno':'BJ-1','materialentry':["
				+ "{'id':11,'material':5,'unit':7,'qty':'2.345','supplier':31,'note':'a'},{'id':12,'material':5,'unit':7,'qty':'1','supplier':32}]}],"
				+ unit(2, 3) + BASE + "}");
		DynamicObject n = push("sou_compare", "sou_notice", 1L).get(0);
		String content = n.getString("content");
		// With precision 2 and precisionaccount 3, 2.345 shows as 2.35, and the supplier name cell
		// follows the quantity cell.
		assertTrue(content.contains(">2.35</td><td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>S31</td>"));
		assertTrue(content.contains(">S&lt;32&gt;</td>"));
		assertEquals("比价单：BJ-1", n.getString("srcbillno"));
		assertEquals("询价结果公告", n.getString("noticetitle"));
		assertEquals("2", n.getString("supscope"));
		DynamicObjectCollection rows = n.getDynamicObjectCollection("entryentity");
		// Supplier 31's default contact fills contacter, email and phone; supplier 32's only
		// contact is not default, so its fields stay empty.
		assertEquals("Li", rows.get(0).getString("supcontacter"));
		assertEquals("li@x", rows.get(0).getString("supemail"));
		assertEquals("123", rows.get(0).getString("supphone"));
		assertEquals("", rows.get(1).getString("supcontacter"));
	}

	// the default template renders the compare bill, keeps the first supplier only
	@Test
	public void comparePushWithTemplate() {
		// Template 61 is default, enabled and in status C. Its placeholders name entity$field, and
		// the inquiry is found by the compare bill's inquiryno.
		data("{'sou_compare':[{'id':1,'billno':'BJ-1','inquiryno':'XJ-1','materialentry':["
				+ "{'id':11,'material':5,'unit':7,'qty':'1','supplier':31},{'id':12,'material':5,'unit':7,'qty':'1','supplier':32}]}],"
				+ "'sou_inquiry':[{'id':9,'billno':'XJ-1','inquirytitle':'T<&>'}],"
				+ "'pds_noticetpl':[{'id':61,'bizobject':'sou_compare','isdefault':true,'status':'C','enable':'1',"
				+ "'content':'{sou_compare$billno}: {sou_inquiry$inquirytitle}'}]," + unit(0, 1) + BASE + "}");
		DynamicObject n = push("sou_compare", "sou_notice", 1L).get(0);
		// Both values are escaped, and with a template the billno carries no prefix.
		assertEquals("BJ-1: T&lt;&amp;&gt;", n.getString("content"));
		assertEquals("BJ-1", n.getString("srcbillno"));
		assertEquals(61L, n.getLong("noticetpl_id"));
		assertEquals(1L, n.getLong("srcbillid"));
		assertEquals("询价结果公告", n.getString("noticetitle"));
		// Only the first row's supplier is kept.
		assertEquals(List.of(31L), suppliers(n));
		assertEquals("Li", n.getDynamicObjectCollection("entryentity").get(0).getString("supcontacter"));
	}

	// bid bill rows with bill and enrol dates; quantity rounded up to the unit's precision
	@Test
	public void bidPushBuildsNotice() {
		data("{'sou_bidbill':[{'id':1,'billno':'ZB-1','biztype':'2','billdate':'2026-05-01','enrolldate':'2026-06-10',"
				+ "'materialentry':[{'id':11,'material':5,'unit':7,'qty':'2.1','note':'x'}],"
				+ "'supquoentry':[{'id':21,'entrysupplier':31},{'id':22,'entrysupplier':32}]}]," + unit(0, 3) + BASE + "}");
		DynamicObject n = push("sou_bidbill", "sou_notice", 1L).get(0);
		String content = n.getString("content");
		// The unit name precedes the quantity; at precision 0 and precisionaccount 3, 2.1 rounds
		// up to 3.
		assertTrue(content.contains(">pcs</td><td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>3</td>"));
		assertTrue(content.contains(">2026-05-01</td>") && content.contains(">2026-06-10</td>") && content.contains(">x</td>"));
		assertEquals("竞价单：ZB-1", n.getString("srcbillno"));
		// Suppliers come from supquoentry's entrysupplier.
		assertEquals(List.of(31L, 32L), suppliers(n));
		assertEquals("Li", n.getDynamicObjectCollection("entryentity").get(0).getString("supcontacter"));
	}

	// only confirmations with a winning supplier, and only those rows become notice rows (numbered from 1)
	@Test
	public void bidConfirmPushKeepsWinners() {
		// Bill 1 has one winning row (row 12 has no winner); bill 2 has none.
		data("{'sou_bidbillcfm':[{'id':1,'billno':'QR-1','entryentity':[{'id':12,'material':5,'unit':7,'qty':'4'},"
				+ "{'id':11,'material':5,'unit':7,'qty':'2','winsupplier':32}]},"
				+ "{'id':2,'billno':'QR-2','entryentity':[{'id':14,'material':5,'unit':7,'qty':'1'}]}]," + unit(1, 1) + BASE + "}");
		List<DynamicObject> notices = push("sou_bidbillcfm", "sou_notice", 1L, 2L);
		// Bill 2 makes no notice.
		assertEquals(1, notices.size());
		DynamicObject n = notices.get(0);
		assertEquals(1L, n.getLong("srcbillid"));
		assertEquals(List.of(32L), suppliers(n));
		assertEquals("", n.getDynamicObjectCollection("entryentity").get(0).getString("supcontacter"));
		// The kept row is renumbered from 1, and qty 2 shows as 2.0 at precision 1.
		assertEquals(1, n.getDynamicObjectCollection("entryentity").get(0).getInt("seq"));
		assertTrue(n.getString("content").contains(">2.0</td><td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>S&lt;32&gt;</td>"));
		assertEquals("竞价确认单：QR-1", n.getString("srcbillno"));
	}

	// one notice a winning supplier; entry placeholders render the trimmed source rows in row order
	@Test
	public void templateRendersTrimmedEntryRows() {
		// No unit rows are loaded. Confirmation rows 11 and 12 win for 31 and 32, and row 13 has
		// no winner.
		data("{'sou_bidbillcfm':[{'id':1,'billno':'QR-1','entryentity':[{'id':11,'qty':'2','winsupplier':31},"
				+ "{'id':12,'qty':'4','winsupplier':32},{'id':13,'qty':'9'}]}],"
				+ "'sou_compare':[{'id':1,'materialentry':[{'id':21,'qty':'3','supplier':31},{'id':22,'qty':'5','supplier':32},"
				+ "{'id':23,'qty':'6','supplier':31}]}],"
				+ "'pds_noticetpl':[{'id':61,'bizobject':'sou_bidbillcfm','isdefault':true,'status':'C','enable':'1',"
				+ "'content':'{sou_bidbillcfm$entryentity.winsupplier}: {sou_bidbillcfm$entryentity.qty}'},"
				+ "{'id':62,'bizobject':'sou_compare','isdefault':true,'status':'C','enable':'1',"
				+ "'content':'{sou_compare$materialentry.supplier.name}: {sou_compare$materialentry.qty}'}]," + BASE + "}");
		List<DynamicObject> notices = push("sou_bidbillcfm", "sou_notice", 1L);
		assertEquals(2, notices.size());
		// One notice per winning supplier, in row order, rendering only that supplier's row; a
		// supplier reference renders as its escaped name.
		assertEquals("S31: 2", notices.get(0).getString("content"));
		assertEquals("S&lt;32&gt;: 4", notices.get(1).getString("content"));
		// The compare notice keeps supplier 31 only, so rows 21 and 23 render, values joined with
		// 、 in row order.
		assertEquals("S31、S31: 3、6", push("sou_compare", "sou_notice", 1L).get(0).getString("content"));
	}

	// only bid suppliers; content only from a template, none without one
	@Test
	public void awardPushUsesTemplateOnly() {
		// Row 11 is a bid with supplier 31, row 12 is not a bid, and row 13 is a bid with no
		// supplier; bill 2 has no bid.
		String award = "'sou_bidaward':[{'id':1,'billno':'DB-1','quosumentry':[{'id':11,'supplier':31,'isbid':true},"
				+ "{'id':12,'supplier':32,'isbid':false},{'id':13,'isbid':true}]},"
				+ "{'id':2,'billno':'DB-2','quosumentry':[{'id':14,'supplier':32,'isbid':false}]}],";
		data("{" + award + "'pds_noticetpl':[{'id':61,'bizobject':'sou_bidaward','isdefault':true,'status':'C','enable':'1',"
				+ "'content':'Award {sou_bidaward$billno}'}]," + BASE + "}");
		List<DynamicObject> notices = push("sou_bidaward", "sou_notice", 1L, 2L);
		// Only bill 1 makes a notice, holding supplier 31 with its default contact's email.
		assertEquals(1, notices.size());
		DynamicObject n = notices.get(0);
		assertEquals("Award DB-1", n.getString("content"));
		assertEquals("DB-1", n.getString("srcbillno"));
		assertEquals(List.of(31L), suppliers(n));
		assertEquals("li@x", n.getDynamicObjectCollection("entryentity").get(0).getString("supemail"));

		// The store is reset mid-test so the award data load again with no template.
		clearStore();
		data("{" + award + BASE + "}");
		n = push("sou_bidaward", "sou_notice", 1L).get(0);
		// Without a template the award notice has empty content and empty srcbillno.
		assertEquals("", n.getString("content"));
		assertEquals("", n.getString("srcbillno"));
	}

	/**
	 * Notice 1 is pinned with two supplier rows and a reply. Notice 2 has scope 2, no suppliers
	 * and a future due date. Notice 3 has scope 1 and a past due date. Notice 4 has scope 1 and no
	 * due date.
	 */
	private static final String NOTICES = "{'sou_notice':["
			+ "{'id':1,'billno':'GG-1','billstatus':'A','supscope':'2','billdate':'2026-01-01','duedate':'2099-07-01','istop':true,"
			+ "'entryentity':[{'id':11,'supplier':31,'replystatus':'0'},{'id':12,'supplier':32}],"
			+ "'replyentity':[{'id':21,'replyname':'r','replytext':'t'}]},"
			+ "{'id':2,'billno':'GG-2','billstatus':'A','supscope':'2','duedate':'2099-07-01','istop':false},"
			+ "{'id':3,'billno':'GG-3','billstatus':'A','supscope':'1','duedate':'2020-05-01','istop':false},"
			+ "{'id':4,'billno':'GG-4','billstatus':'A','supscope':'1','istop':false}]," + BASE + "}";

	// submit: B, reply status "0"
	@Test
	public void submitNotice() {
		data(NOTICES);
		OperationResult r = run("sou_notice", "submit", 1L);
		assertTrue(messages(r), r.isSuccess());
		assertEquals("B", stored("sou_notice", 1).getString("billstatus"));
		// Submitting sets row reply status to 0.
		assertEquals("0", stored("sou_notice", 1).getDynamicObjectCollection("entryentity").get(0).getString("replystatus"));
	}

	// submit and audit: specified scope without suppliers (_0), due date past (_2); no due date passes
	@Test
	public void noticeValidatorRefusals() {
		data(NOTICES);
		// Submit and audit run the same checks. Bill 4 passes submit and is B when audit runs, yet
		// adds no message either time.
		for (String op : new String[] { "submit", "audit" }) {
			OperationResult r = run("sou_notice", op, 2L, 3L, 4L);
			assertFalse(r.isSuccess());
			String m = messages(r);
			assertTrue(m, m.contains("[2]当公告范围为指定供应商时，参与供应商不能为空。"));
			assertTrue(m, m.contains("[3]到期时间不能小于当前时间。"));
			// Bill 2's future due date gives no due message, and bill 4 none at all.
			assertFalse(m, m.contains("[2]到期") || m.contains("[4]"));
			assertEquals("A", stored("sou_notice", 2).getString("billstatus"));
			assertEquals("A", stored("sou_notice", 3).getString("billstatus"));
		}
	}

	// billdate now, every reply status "2"
	@Test
	public void auditNotice() {
		data(NOTICES);
		OperationResult r = run("sou_notice", "audit", 1L);
		assertTrue(messages(r), r.isSuccess());
		DynamicObject n = stored("sou_notice", 1);
		assertEquals("C", n.getString("billstatus"));
		// billdate becomes the fixed clock.
		assertEquals("2026-06-01 12:00:00", n.getString("billdate"));
		// Every supplier row, including one with no prior status, gets 2.
		for (DynamicObject row : n.getDynamicObjectCollection("entryentity")) {
			assertEquals("2", row.getString("replystatus"));
		}
	}

	// reply statuses "1", replies cleared, pinned notices unpinned
	@Test
	public void unauditNotice() {
		// All four notices become audited by replacing the status text.
		data(NOTICES.replace("'billstatus':'A'", "'billstatus':'C'"));
		OperationResult r = run("sou_notice", "unaudit", 1L, 2L);
		assertTrue(messages(r), r.isSuccess());
		DynamicObject n = stored("sou_notice", 1);
		assertEquals("A", n.getString("billstatus"));
		// Unaudit unpins the notice, clears its replies and sets reply status 1 on every row.
		assertFalse(n.getBoolean("istop"));
		assertEquals(0, n.getDynamicObjectCollection("replyentity").size());
		for (DynamicObject row : n.getDynamicObjectCollection("entryentity")) {
			assertEquals("1", row.getString("replystatus"));
		}
		// Bill 2, without rows or replies, unaudits too and stays unpinned.
		assertEquals("A", stored("sou_notice", 2).getString("billstatus"));
		assertFalse(stored("sou_notice", 2).getBoolean("istop"));
	}
}
