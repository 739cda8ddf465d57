/*
 * Runs plug-ins shared by several sou and scp forms through save and other operations on seeded
 * bills, checking defaults, unit conversion, purchaser lookup, cancelling and ladder validation.
 * UNITS and PERSONS are master data strings appended to the bills of several tests. Conversions in
 * UNITS can be tied to one material or hold for any material, and the tests rely on both kinds.
 * The purchaser cases depend on configuration system properties, which clearConfig removes after
 * every test so that one test's setting never changes another.
 */
package kd.scm.sou.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The plug-ins shared by several sou bills, run on the entity and operation the metadata binds
 * them to.
 */
public class SharedJobsTest extends JobTestBase {

	/**
	 * Materials 5 and 6 both have base unit 2. Unit 3 converts to 2 at 12/1 only for material 5,
	 * while unit 4 converts to 2 at 10/1 for any material.
	 */
	private static final String UNITS = "'bd_material':[{'id':5,'number':'M5','masterid':5,'baseunit':2},"
			+ "{'id':6,'number':'M6','masterid':6,'baseunit':2}],"
			+ "'bd_measureunits':[{'id':2,'number':'pcs','enable':'1','status':'C'},{'id':3,'number':'dz'},"
			+ "{'id':4,'number':'box','enable':'1','status':'C'}],"
			+ "'bd_measureunitconv':[{'id':1,'material':5,'srcunit':3,'desunit':2,'numerator':12,'denominator':1},"
			+ "{'id':2,'srcunit':4,'desunit':2,'numerator':10,'denominator':1}]";

	/**
	 * Both purchaser tests set one of these properties, and the purchaser plug-in acts only when
	 * one is present.
	 */
	@After
	public void clearConfig() {
		System.clearProperty("eas.url");
		System.clearProperty("xk.url");
	}

	private static void assertQty(String expected, DynamicObject o, String field) {
		// Puts the field name and actual value in the failure message. The comparison ignores
		// scale.
		assertEquals(field + "=" + o.getBigDecimal(field), 0, new BigDecimal(expected).compareTo(o.getBigDecimal(field)));
	}

	private static DynamicObject row(String entity, long id, int i) {
		return stored(entity, id).getDynamicObjectCollection("materialentry").get(i);
	}

	/**
	 * Only the message texts are kept, with no level or pk, so callers can compare a plain list or
	 * print it in a failed assertion.
	 */
	private static List<String> messages(OperationResult r) {
		List<String> list = new ArrayList<>();
		for (OperateErrorInfo info : r.getAllErrorOrValidateInfo()) {
			list.add(info.getMessage());
		}
		return list;
	}

	// an empty creator becomes the current user, an empty create time now; set ones stay
	@Test
	public void creatorDefaults() {
		data("{'sou_quote':[{'id':1,'billno':'BJ-1'},{'id':2,'billno':'BJ-2','creator':7,'createtime':'2026-01-02 03:04:05'}],"
				+ "'bos_user':[{'id':1,'name':'U1'},{'id':7,'name':'U7'}]}");
		long start = System.currentTimeMillis();
		OperationResult r = run("sou_quote", "save", 1, 2);
		assertTrue(messages(r).toString(), r.isSuccess());
		// Bill 1 has no creator, so it gets the current user, which is 1 here.
		assertEquals(1L, stored("sou_quote", 1).getLong("creator_id"));
		// Create time is stamped during save. The one-second margin allows for time resolution.
		assertTrue(stored("sou_quote", 1).getDate("createtime").getTime() >= start - 1000);
		assertEquals(7L, stored("sou_quote", 2).getLong("creator_id"));
		assertEquals("2026-01-02 03:04:05", stored("sou_quote", 2).getString("createtime"));
	}

	// an empty bill type becomes the default, enabled, audited type of that form
	@Test
	public void billTypeDefault() {
		data("{'sou_compare':[{'id':1,'billno':'BJ-1'},{'id':2,'billno':'BJ-2','billtype':52}],'bos_billtype':["
				+ "{'id':50,'billformid':'sou_compare','isdefault':true,'enable':'1','status':'B'},"
				+ "{'id':51,'billformid':'sou_compare','isdefault':true,'enable':'1','status':'C'},"
				+ "{'id':52,'billformid':'sou_compare','isdefault':false,'enable':'1','status':'C'},"
				+ "{'id':53,'billformid':'sou_inquiry','isdefault':true,'enable':'1','status':'C'}]}");
		OperationResult r = run("sou_compare", "save", 1, 2);
		assertTrue(messages(r).toString(), r.isSuccess());
		// 50 is default but status B, not audited. 53 belongs to another form. So 51 is chosen,
		// and bill 2's own type 52 is kept.
		assertEquals(51L, stored("sou_compare", 1).getLong("billtype_id"));
		assertEquals(52L, stored("sou_compare", 2).getLong("billtype_id"));
	}

	// with no default that is enabled and audited for the form the type stays empty
	@Test
	public void billTypeWithoutDefaultStaysEmpty() {
		data("{'sou_compare':[{'id':1,'billno':'BJ-1'}],'bos_billtype':["
				+ "{'id':50,'billformid':'sou_compare','isdefault':true,'enable':'0','status':'C'},"
				+ "{'id':53,'billformid':'sou_inquiry','isdefault':true,'enable':'1','status':'C'}]}");
		assertTrue(run("sou_compare", "save", 1).isSuccess());
		// The only sou_compare default is disabled, so no type is filled and the id stays 0.
		assertEquals(0L, stored("sou_compare", 1).getLong("billtype_id"));
	}

	// base unit from the material, base and confirmed base quantities converted on a quote
	@Test
	public void baseQuantities() {
		data("{'sou_quote':[{'id':1,'billno':'BJ-1','materialentry':["
				+ "{'id':11,'material':5,'unit':3,'qty':2,'cfmqty':4},"
				+ "{'id':12,'material':5,'unit':2,'basicunit':2,'qty':7,'basicqty':9}]}]," + UNITS + "}");
		OperationResult r = run("sou_quote", "save", 1);
		assertTrue(messages(r).toString(), r.isSuccess());
		DynamicObject row = row("sou_quote", 1, 0);
		assertEquals(2L, row.getLong("basicunit_id"));
		// Row 11: qty 2 in unit 3 converts at 12/1 for material 5 to 24, and confirmed qty 4
		// converts to 48. The base unit 2 is taken from the material.
		assertQty("24", row, "basicqty");
		assertQty("48", row, "cfmbaseqty");
		// a row with a base unit and a base quantity keeps them
		assertQty("9", row("sou_quote", 1, 1), "basicqty");
	}

	// the import option recomputes every row; general conversions serve any material; a row
	// without a material or a conversion gets 0
	@Test
	public void baseQuantitiesOnImportAndWithoutInputs() {
		data("{'sou_inquiry':[{'id':1,'billno':'XJ-1','materialentry':["
				+ "{'id':11,'material':5,'unit':2,'basicunit':2,'qty':7,'basicqty':9},"
				+ "{'id':12,'material':6,'unit':4,'qty':3},"
				+ "{'id':13,'unit':3,'basicunit':2,'qty':3}]}]," + UNITS + "}");
		OperateOption option = OperateOption.create();
		option.setVariableValue("importtype", "new");
		OperationResult r = run("sou_inquiry", "save", option, 1);
		assertTrue(messages(r).toString(), r.isSuccess());
		// With importtype set, row 11 is recomputed from qty 7 in base unit 2 to 7, overwriting
		// its 9.
		assertQty("7", row("sou_inquiry", 1, 0), "basicqty");
		// Material 6 has no conversion of its own, so the general 4→2 conversion at 10/1 gives 3 ×
		// 10 = 30.
		assertQty("30", row("sou_inquiry", 1, 1), "basicqty");
		// Row 13 has no material, so the material-specific 3→2 conversion does not apply and the
		// base quantity is 0.
		assertQty("0", row("sou_inquiry", 1, 2), "basicqty");
	}

	// the bills of the chosen form and dates with a unit other than the base unit are recomputed
	@Test
	public void baseQuantityRepair() {
		data("{'sou_updatebaseqty':[{'id':1,'billtype':9,'startdate':'2026-01-01','enddate':'2026-03-31'}],"
				+ "'bos_entityobject':[{'id':9,'number':'sou_quote'}],'sou_quote':["
				+ "{'id':1,'billdate':'2026-02-01','materialentry':[{'id':11,'material':5,'unit':3,'basicunit':2,'qty':2,'basicqty':1,'cfmqty':4},"
				+ "{'id':12,'material':5,'unit':2,'basicunit':2,'qty':7,'basicqty':9}]},"
				+ "{'id':2,'billdate':'2026-05-01','materialentry':[{'id':21,'material':5,'unit':3,'basicunit':2,'qty':2,'basicqty':1}]},"
				+ "{'id':3,'billdate':'2026-02-01','materialentry':[{'id':31,'material':5,'unit':2,'basicunit':2,'qty':2,'basicqty':1}]}],"
				+ UNITS + "}");
		// Form 9 is sou_quote and the range spans the first quarter. Bill 1 is inside the range
		// and has unit 3 in row 11. Bill 2 falls outside the range. Bill 3 only has base-unit
		// rows.
		OperationResult r = run("sou_updatebaseqty", "updatebaseqty", 1);
		assertTrue(messages(r).toString(), r.isSuccess());
		// 2 × 12 = 24 and 4 × 12 = 48, replacing the stale 1.
		assertQty("24", row("sou_quote", 1, 0), "basicqty");
		assertQty("48", row("sou_quote", 1, 0), "cfmbaseqty");
		// every row of a chosen bill is recomputed
		assertQty("7", row("sou_quote", 1, 1), "basicqty");
		// out of the dates, or no row with another unit: left alone
		assertQty("1", row("sou_quote", 2, 0), "basicqty");
		// Bill 3 keeps its wrong base quantity 1, which shows that rows already in the base unit
		// do not select a bill.
		assertQty("1", row("sou_quote", 3, 0), "basicqty");
	}

	// the replaced bills are saved only with the option SOU_MATERIAL_REPLACE_OP "1"
	@Test
	public void materialReplace() {
		data("{'sou_inquiry':[{'id':1,'billno':'XJ-1','billstatus':'C','materialentry':[{'id':11,'material':5,'qty':2}]}],"
				+ UNITS + "}");
		// The "1" case runs last. After it the stored material becomes 6, so an earlier position
		// would change what the other cases start from.
		for (String value : new String[] { null, "2", "1" }) {
			// The change is made on a copy, so only the operation's save can make it persistent.
			DynamicObject bill = stored("sou_inquiry", 1).copy();
			bill.getDynamicObjectCollection("materialentry").get(0).set("material_id", 6L);
			OperateOption option = OperateOption.create();
			if (value != null) {
				option.setVariableValue("SOU_MATERIAL_REPLACE_OP", value);
			}
			OperationResult r = OperationServiceHelper.executeOperate("materialreplace", "sou_inquiry",
					new DynamicObject[] { bill }, option);
			assertTrue(r.isSuccess());
			// The value itself is the failure message, which shows which option failed.
			assertEquals(value, "1".equals(value) ? 6L : 5L, row("sou_inquiry", 1, 0).getLong("material_id"));
		}
	}

	/**
	 * Three persons share one name. 103 is disabled, which leaves 101 and 102. Person 104 has an
	 * empty phone.
	 */
	private static final String PERSONS = "'pur_bizperson':["
			+ "{'id':101,'name':'Zhang','person':7,'phone':'5550101','enable':'1','status':'C'},"
			+ "{'id':102,'name':'Zhang','person':8,'phone':'5550102','enable':'1','status':'C'},"
			+ "{'id':103,'name':'Zhang','person':9,'phone':'5550103','enable':'0','status':'C'},"
			+ "{'id':104,'name':'Li','person':10,'phone':'','enable':'1','status':'C'}]";

	// under EAS configuration the publisher's name sets person, operator and phone
	@Test
	public void purchaserFromPublisher() {
		data("{'sou_inquiry':[{'id':1,'billno':'XJ-1','publisher':'EAS_Zhang'},"
				+ "{'id':2,'billno':'XJ-2','publisher':'Li','phone':'123'},{'id':3,'billno':'XJ-3','publisher':'Wang'}],"
				+ PERSONS + "}");
		System.setProperty("eas.url", "http://127.0.0.1:9");
		OperationResult r = run("sou_inquiry", "save", 1, 2, 3);
		assertTrue(messages(r).toString(), r.isSuccess());
		// the last name after "_", the highest enabled audited match
		DynamicObject one = stored("sou_inquiry", 1);
		// The name after the last "_" matches 101 and 102, and the higher id 102 wins. Its person
		// 8 becomes the operator and its phone is copied.
		assertEquals(102L, one.getLong("person_id"));
		assertEquals(8L, one.getLong("operator_id"));
		assertEquals("5550102", one.getString("phone"));
		// an empty phone leaves the phone alone
		DynamicObject two = stored("sou_inquiry", 2);
		// 104 matches, but its empty phone does not replace the bill's "123".
		assertEquals(104L, two.getLong("person_id"));
		assertEquals("123", two.getString("phone"));
		// no match: nothing set
		assertEquals(0L, stored("sou_inquiry", 3).getLong("person_id"));
	}

	// XK configuration does the same; without either configuration nothing is set
	@Test
	public void purchaserOnlyUnderConfiguration() {
		data("{'sou_inquiry':[{'id':1,'billno':'XJ-1','publisher':'Zhang'}]," + PERSONS + "}");
		// With neither configuration property set, save succeeds but fills no person and no phone.
		assertTrue(run("sou_inquiry", "save", 1).isSuccess());
		assertEquals(0L, stored("sou_inquiry", 1).getLong("person_id"));
		assertEquals("", stored("sou_inquiry", 1).getString("phone"));
		// Once this property is set, the same bill gets person 102, as it does under the other
		// property.
		System.setProperty("xk.url", "http://127.0.0.1:9");
		assertTrue(run("sou_inquiry", "save", 1).isSuccess());
		assertEquals(102L, stored("sou_inquiry", 1).getLong("person_id"));
	}

	// the operation is cancelled when it has no bills; with bills it goes on
	@Test
	public void titleWriteBackCancelsWithoutBills() {
		data("{'scp_saloutstock':[{'id':1,'billno':'FH-1'}]}");
		// Bill 99 does not exist, so the operation runs with no bills and is cancelled with this
		// single message.
		OperationResult r = run("scp_saloutstock", "save", 99);
		assertFalse(r.isSuccess());
		assertEquals("[保存 cancelled]", messages(r).toString());
		OperationResult ok = run("scp_saloutstock", "save", 1);
		assertTrue(ok.isSuccess());
		// A save that goes on stores status A.
		assertEquals("A", stored("scp_saloutstock", 1).getString("billstatus"));
	}

	// ladder rows: an open last ladder passes; from >= to, a gap and prices <= 0 are refused
	@Test
	public void ladderPrices() {
		// Bill 1 has ladders 0–10 and 10–0. The second starts where the first ends, and its upper
		// bound 0 counts as open. Bill 2's first ladder has from = to = 5, and its second starts
		// at 6 where 5 is needed, with prices 0 and −1.
		data("{'sou_quote':[{'id':1,'billno':'BJ-1','materialentry':[{'id':11,'qty':2,'laddersubentry':["
				+ "{'id':111,'ladderqtyfrom':0,'ladderqtyto':10,'ladderprice':5,'laddertaxprice':5.65},"
				+ "{'id':112,'ladderqtyfrom':10,'ladderqtyto':0,'ladderprice':4,'laddertaxprice':4.52}]}]},"
				+ "{'id':2,'billno':'BJ-2','materialentry':[{'id':21,'qty':2,'laddersubentry':["
				+ "{'id':211,'ladderqtyfrom':5,'ladderqtyto':5,'ladderprice':5,'laddertaxprice':5.65},"
				+ "{'id':212,'ladderqtyfrom':6,'ladderqtyto':8,'ladderprice':0,'laddertaxprice':-1}]}]}]}");
		OperationResult r = run("sou_quote", "save", 1, 2);
		assertFalse(r.isSuccess());
		assertEquals(List.of(1L), r.getSuccessPkIds());
		// Checks run per ladder row in this order: bounds, then continuity, then price, then tax
		// price. All four messages come from bill 2.
		assertEquals(List.of("第1行物料第1行阶梯：数量从必须小于数量至。", "第1行物料第2行阶梯：数量从必须等于上一阶梯的数量至。",
				"第1行物料第2行阶梯：单价必须大于0。", "第1行物料第2行阶梯：含税单价必须大于0。"), messages(r));
		assertEquals("A", stored("sou_quote", 1).getString("billstatus"));
		// Refused bill 2 is not saved, so its status stays as seeded, empty.
		assertEquals("", stored("sou_quote", 2).getString("billstatus"));
	}
}
