/*
 * Checks how sou_inquiry and sou_compare bills convert into quotes, purchase orders, contracts and
 * delivery plans. Each test seeds fixed bills through data(), pushes or converts chosen bill ids,
 * and reads fields on the target bills. inquiryData and quote drive the inquiry-to-quote cases,
 * where the current user and the operation options decide the supplier, contact and earlier price.
 * compareData drives the order, contract and delivery plan cases, which cover unit conversion,
 * attachments kept per source bill and refusal for an ended inquiry. Only one test changes the
 * user property, and it clears it again in a finally block.
 */
package kd.scm.sou.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.stubs.Values;

/** Pushes to quote, purchase order, contract and delivery plan. */
public class PushJobsTest extends JobTestBase {

	/**
	 * Exact message expected from the KDBizException raised when a compare bill belongs to an
	 * ended inquiry, as compared in assertRefused.
	 */
	private static final String ENDED = "该询价单已经终止，不允许生成下游单据。";

	/** Inquiry XJ-1 (org 100, scope "2", turn 1: supplier 201 in scope), user 1's partner 300 with suppliers 200, 201. */
	private static void inquiryData(String supscope) {
		// supscope is set by the caller, so the same data serves the in-scope case ("2") and the
		// open case ("1"). Supplier 201 matches turn "1" and partner 300. Supplier 202 has turn
		// "0" and partner 301. Of the user's persons, only 401 is enabled in org 100. Compare bill
		// 60 is unaudited, so its lower price 7 must never be picked.
		data("{'sou_inquiry':[{'id':1,'billno':'XJ-1','billstatus':'C','bizstatus':'B','org':100,'supscope':'" + supscope
				+ "','turns':'1','entryentity':[{'id':21,'supplier':201,'entryturns':'1','entrycount':'2'},"
				+ "{'id':22,'supplier':202,'entryturns':'0'}],'materialentry':[{'id':11,'material':5,'qty':2}]}],"
				+ "'bos_bizpartneruser':[{'id':1,'bizpartner':300,'user':1,'enable':'1'}],"
				+ "'bd_supplier':[{'id':200,'bizpartner':300},{'id':201,'bizpartner':300},{'id':202,'bizpartner':301}],"
				+ "'scp_bizperson':[{'id':401,'user':1,'org':100,'enable':'1','status':'C'},"
				+ "{'id':402,'user':1,'org':101,'enable':'1','status':'C'},{'id':403,'user':1,'org':100,'enable':'0','status':'C'}],"
				+ "'sou_compare':[{'id':40,'billno':'BJ-0','billstatus':'C','materialentry':[{'id':41,'material':5,'taxprice':8}]},"
				+ "{'id':50,'billno':'BJ-1','billstatus':'C','materialentry':[{'id':51,'material':5,'taxprice':9.5}]},"
				+ "{'id':60,'billno':'BJ-2','billstatus':'A','materialentry':[{'id':61,'material':5,'taxprice':7}]}]}");
	}

	private static DynamicObject quote(OperateOption option) {
		// Always pushes inquiry 1 and requires exactly one quote back, so every caller gets that
		// single bill.
		List<DynamicObject> quotes = ConvertServiceHelper.push("sou_inquiry", "sou_quote", new Object[] { 1L }, option);
		assertEquals(1, quotes.size());
		return quotes.get(0);
	}

	/** Compare bills: 50 of open inquiry XJ-1, 55 without inquiry, 60 of ended inquiry XJ-2. */
	private static void compareData() {
		// Inquiry 2 has bizstatus E, which makes compare 60 the ended case. Material 5 converts
		// 7→8 at 12/1, and a general conversion turns 8 into 9 at 1/4. Attachment 4 points at
		// interid 50 but with billtype sou_inquiry, so it must not reach a contract built from
		// compare bill 50.
		data("{'sou_inquiry':[{'id':1,'billno':'XJ-1','bizstatus':'B'},{'id':2,'billno':'XJ-2','bizstatus':'E'}],"
				+ "'sou_compare':[{'id':50,'billno':'BJ-1','inquiryno':'XJ-1','org':100,'delidate':'2026-07-01',"
				+ "'materialentry':[{'id':51,'material':5,'unit':7,'qty':3},{'id':52,'material':6,'qty':1}]},"
				+ "{'id':55,'billno':'BJ-3','materialentry':[{'id':56,'material':5,'unit':8,'qty':4}]},"
				+ "{'id':60,'billno':'BJ-2','inquiryno':'XJ-2','materialentry':[{'id':61,'material':5,'qty':1}]}],"
				+ "'bd_material':[{'id':5,'masterid':5,'baseunit':8,'auxptyunit':9},{'id':6}],"
				+ "'bd_measureunits':[{'id':7},{'id':8},{'id':9}],"
				+ "'bd_measureunitconv':[{'id':1,'material':5,'srcunit':7,'desunit':8,'numerator':12,'denominator':1},"
				+ "{'id':2,'srcunit':8,'desunit':9,'numerator':1,'denominator':4}],"
				+ "'bos_attachment':[{'id':1,'billtype':'sou_compare','interid':50,'attachmentpanel':'attachmentpanel'},"
				+ "{'id':2,'billtype':'sou_compare','interid':50,'attachmentpanel':'attachmentpanel'},"
				+ "{'id':3,'billtype':'sou_compare','interid':55,'attachmentpanel':'attachmentpanel'},"
				+ "{'id':4,'billtype':'sou_inquiry','interid':50,'attachmentpanel':'attachmentpanel'}]}");
	}

	/**
	 * Expects every push of the given ids to throw. Because fail raises an AssertionError rather
	 * than a KDBizException, a push that succeeds escapes the catch and fails the test.
	 */
	private static void assertRefused(String target, Object... ids) {
		try {
			push("sou_compare", target, ids);
			fail("pushed");
		} catch (KDBizException e) {
			assertEquals(ENDED, e.getMessage());
		}
	}

	private static BigDecimal dec(String v) {
		return new BigDecimal(v);
	}

	/** Numbered, status cleared, contact, in-scope supplier, partner, round/count and earlier price filled. */
	@Test
	public void inquiryToQuote() {
		inquiryData("2");
		DynamicObject q = quote(OperateOption.create());
		// A numbered quote carries the QUO_QUOTE prefix, whatever follows it.
		assertTrue(q.getString("billno").startsWith("QUO_QUOTE"));
		assertEquals("", q.getString("bizstatus"));
		assertEquals("XJ-1", q.getString("inquiryno"));
		// 401 is the only person of user 1 that is enabled, audited and in org 100. 402 is in the
		// wrong org and 403 is disabled.
		assertEquals(401L, q.getLong("contacter_id"));
		// With scope "2" the supplier comes from the inquiry row whose entryturns equals turns
		// "1", which is 201, and not from the first partner supplier 200.
		assertEquals(201L, q.getLong("supplier_id"));
		assertEquals(300L, q.getLong("bizpartner_id"));
		assertEquals("1", q.getString("turns"));
		assertEquals("2", q.getString("entrycount"));
		DynamicObject row = q.getDynamicObjectCollection("materialentry").get(0);
		assertEquals("1", row.getString("quoturns"));
		assertEquals(1L, row.getLong("srcbillid"));
		assertEquals(11L, row.getLong("srcentryid"));
		// the latest audited compare bill gives the earlier price
		assertEquals(0, dec("9.5").compareTo(row.getBigDecimal("lastwinprice")));
		assertEquals(50L, row.getLong("lastwinbillid"));
	}

	/** quote_source "sou" only marks the origin; the price bill chosen by autoBillNoMap; open scope takes the first partner supplier. */
	@Test
	public void inquiryToQuoteOptions() {
		// Scope "1" is the open scope, so the later push without quote_source fills the first
		// partner supplier, 200.
		inquiryData("1");
		OperateOption sou = OperateOption.create();
		sou.setVariableValue("quote_source", "sou");
		DynamicObject q = quote(sou);
		assertEquals("2", q.getString("origin"));
		assertTrue(q.getString("billno").startsWith("QUO_QUOTE"));
		// With quote_source "sou" the supplier, the contact and the earlier price bill all stay
		// empty, besides origin being set to "2".
		assertEquals(0L, q.getLong("supplier_id"));
		assertEquals(0L, q.getLong("contacter_id"));
		assertEquals(0L, q.getDynamicObjectCollection("materialentry").get(0).getLong("lastwinbillid"));

		OperateOption chosen = OperateOption.create();
		// The map is keyed by material id as a string and gives a compare bill number. Material 5
		// → BJ-0 selects bill 40 in place of the latest bill 50.
		chosen.setVariableValue("autoBillNoMap", "{\"5\":\"BJ-0\"}");
		q = quote(chosen);
		assertEquals("", q.getString("origin"));
		assertEquals(200L, q.getLong("supplier_id"));
		DynamicObject row = q.getDynamicObjectCollection("materialentry").get(0);
		// BJ-0 is bill 40 with a tax price of 8, so the earlier price is 8, not 9.5.
		assertEquals(0, dec("8").compareTo(row.getBigDecimal("lastwinprice")));
		assertEquals(40L, row.getLong("lastwinbillid"));
	}

	/** A user who is no supplier contact and has no partner gets neither; the bill is still numbered. */
	@Test
	public void inquiryToQuoteWithoutPartner() {
		inquiryData("2");
		// User 2 has no bos_bizpartneruser row and no scp_bizperson row, so there is neither a
		// partner supplier nor a contact. The property is cleared in finally so later tests keep
		// user 1.
		System.setProperty("ctx.userId", "2");
		try {
			DynamicObject q = quote(OperateOption.create());
			assertTrue(q.getString("billno").startsWith("QUO_QUOTE"));
			assertNull(q.get("contacter"));
			assertNull(q.get("supplier"));
		} finally {
			System.clearProperty("ctx.userId");
		}
	}

	/** Units and quantities converted by the material's units; the order defaults service applied. */
	@Test
	public void compareToPurOrder() {
		compareData();
		List<DynamicObject> orders = push("sou_compare", "pm_purorderbill", 50L);
		assertEquals(1, orders.size());
		DynamicObject order = orders.get(0);
		// The order defaults service sets a fixed business time, read back through Values.toStr.
		assertEquals("2026-06-01 12:00:00", Values.toStr(order.get("biztime")));
		DynamicObject row = order.getDynamicObjectCollection("billentry").get(0);
		assertEquals(8L, row.getLong("baseunit_id"));
		assertEquals(9L, row.getLong("auxunit_id"));
		// Row 51 has qty 3 in unit 7. The material-specific conversion 7→8 at 12/1 gives base qty
		// 36. The general conversion 8→9 at 1/4 then gives aux qty 36 × 1 / 4 = 9.
		assertEquals(0, dec("36").compareTo(row.getBigDecimal("baseqty")));
		assertEquals(0, dec("9").compareTo(row.getBigDecimal("auxqty")));
		// a material without master data gets no units
		DynamicObject bare = order.getDynamicObjectCollection("billentry").get(1);
		// Material 6 has no base or aux unit in bd_material, so the second row keeps unit id 0 and
		// a zero base quantity.
		assertEquals(0L, bare.getLong("baseunit_id"));
		assertEquals(0, BigDecimal.ZERO.compareTo(bare.getBigDecimal("baseqty")));
	}

	/** A compare bill of an ended inquiry stops the whole push; one without inquiry number passes. */
	@Test
	public void endedInquiryRefused() {
		compareData();
		// A single bill of ended inquiry XJ-2 is refused.
		assertRefused("pm_purorderbill", 60L);
		// Open bill 50 pushed together with ended bill 60 still fails as a whole, so no order is
		// made for 50 either.
		assertRefused("pm_purorderbill", 50L, 60L);
		assertRefused("conm_purcontract", 60L);
		assertRefused("conm_purcontract", 55L, 60L);
		// Bill 55 has no inquiry number, so the ended check does not apply and one order comes
		// back. The same holds for a contract.
		assertEquals(1, push("sou_compare", "pm_purorderbill", 55L).size());
		assertEquals(1, push("sou_compare", "conm_purcontract", 55L).size());
	}

	/** The contract defaults service applied; each contract keeps only its own source's attachments. */
	@Test
	public void compareToContract() {
		compareData();
		// convert is used instead of push because the ExtendedDataEntity carries the
		// botp_source_attachmentpanel_infos value that is read below.
		ExtendedDataEntity[] contracts = ConvertServiceHelper.convert("sou_compare", "conm_purcontract",
				new Object[] { 50L, 55L }, OperateOption.create());
		assertEquals(2, contracts.length);
		for (ExtendedDataEntity c : contracts) {
			DynamicObject bill = c.getDataEntity();
			assertEquals("2026-06-01 12:00:00", Values.toStr(bill.get("biztime")));
			// The first row's srcbillid tells which source compare bill each contract came from.
			// The contracts may come back in either order.
			String src = bill.getDynamicObjectCollection("billentry").get(0).getString("srcbillid");
			Map<String, List<AttachmentItemInfo>> panels = (Map<String, List<AttachmentItemInfo>>) c
					.getValue("botp_source_attachmentpanel_infos");
			// Attachments 1 and 2 belong to bill 50 and 3 to bill 55. Each item's getBillPkId is
			// the source id, so a contract from 50 lists "50" twice. Attachment 4 is an inquiry
			// attachment and never appears.
			List<String> ids = panels.get("attachmentpanel").stream().map(AttachmentItemInfo::getBillPkId)
					.collect(Collectors.toList());
			// Exactly one panel key is present, so no other panel is copied.
			assertEquals("50".equals(src) ? Arrays.asList("50", "50") : Arrays.asList("55"), ids);
			assertEquals(1, panels.size());
		}
	}

	/** Each order row gets one delivery plan row from its unit, quantities and delivery date. */
	@Test
	public void deliveryPlan() {
		compareData();
		List<DynamicObject> orders = push("sou_compare", "pm_purorderbill", 50L, 55L);
		assertEquals(2, orders.size());
		// orders.get(0) is taken as the order from bill 50, the first id pushed.
		DynamicObject row = orders.get(0).getDynamicObjectCollection("billentry").get(0);
		assertEquals(1, row.getDynamicObjectCollection("purbillentry_deliver").size());
		DynamicObject plan = row.getDynamicObjectCollection("purbillentry_deliver").get(0);
		// The plan date is compare bill 50's delidate at midnight.
		assertEquals("2026-07-01 00:00:00", Values.toStr(plan.get("plandeliverdate")));
		assertEquals(7L, plan.getLong("planunit_id"));
		assertEquals(8L, plan.getLong("baseplanunit_id"));
		assertEquals(0, dec("3").compareTo(plan.getBigDecimal("planqty")));
		assertEquals(0, dec("3").compareTo(plan.getBigDecimal("surplusqty")));
		// The plan keeps the row unit 7 with qty 3, while the base side uses unit 8 with 3 × 12 =
		// 36. Surplus quantities start equal to planned ones.
		assertEquals(0, dec("36").compareTo(plan.getBigDecimal("baseplanqty")));
		assertEquals(0, dec("36").compareTo(plan.getBigDecimal("basesurplusqty")));
		// same unit as base unit: base quantity equals quantity, no delivery date on the source
		DynamicObject other = orders.get(1).getDynamicObjectCollection("billentry").get(0)
				.getDynamicObjectCollection("purbillentry_deliver").get(0);
		assertNull(other.get("plandeliverdate"));
		// Bill 55's row is already in base unit 8, so base quantity equals qty 4. Having no
		// delidate, its plan date stays null.
		assertEquals(0, dec("4").compareTo(other.getBigDecimal("baseplanqty")));
	}
}
