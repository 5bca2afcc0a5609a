/*
 * Checks the extension helper that decides, per business bill type, which entries carry expense
 * from their upstream bill. It also covers which extra properties to select and how source fields
 * on billentry rows fill an UpDownBizRelation. Bills are built unsaved with ids set by hand, and
 * each entry holds srcbillentity, srcbillid and srcbillentryid. Carry results are nested maps from
 * bill id to entry id to Boolean. The last test covers ExpenseSourceEnum's lookup of a name by
 * value.
 */
package kd.mpscmm.msbd.expense.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.expense.Fixture;
import kd.mpscmm.msbd.expense.business.pojo.UpDownBizRelation;
import kd.mpscmm.msbd.expense.common.enums.ExpenseSourceEnum;

public class ExpenseExtHelperTest {

	/**
	 * Results are keyed by bill id, so each unsaved bill gets a fixed one.
	 */
	private static DynamicObject bill(String entity, long id, Object... keyValues) {
		DynamicObject bill = Fixture.newObject(entity, keyValues);
		bill.set("id", id);
		return bill;
	}

	/**
	 * Adds a billentry row that names its source entity, bill and entry.
	 */
	private static void entry(DynamicObject bill, long id, String srcEntity, long srcBillId, long srcEntryId) {
		Fixture.addRow(bill, "billentry", "id", id, "srcbillentity", srcEntity, "srcbillid", srcBillId, "srcbillentryid",
				srcEntryId);
	}

	@Test
	public void carryRulesPerBillType() {
		DynamicObject order = bill("pm_purorderbill", 1L);
		entry(order, 11L, "sm_salorder", 0L, 0L);
		entry(order, 12L, "pm_purapplybill", 0L, 0L);
		// For an order, an entry sourced from a sales order is not carried, while one from a
		// purchase apply is.
		Map<Long, Map<Long, Boolean>> orderCarry = ExpenseExtHelper.getIsCarry("pm_purorderbill", Arrays.asList(order));
		assertEquals(Boolean.FALSE, orderCarry.get(1L).get(11L));
		assertEquals(Boolean.TRUE, orderCarry.get(1L).get(12L));

		DynamicObject company = Fixture.save("bos_org", "number", "IC");
		DynamicObject internalSupplier = Fixture.save("bd_supplier", "number", "S1", "internal_company", company);
		DynamicObject outerSupplier = Fixture.save("bd_supplier", "number", "S2");
		DynamicObject returning = Fixture.save("im_invscheme", "number", "R", "bizdirection", "1");
		DynamicObject chargeOff = bill("im_purinbill", 2L, "ischargeoff", true, "isvirtualbill", true, "supplier",
				internalSupplier);
		entry(chargeOff, 21L, "im_purinbill", 0L, 0L);
		DynamicObject virtualInternal = bill("im_purinbill", 3L, "isvirtualbill", true, "supplier", internalSupplier);
		entry(virtualInternal, 31L, "pm_purorderbill", 0L, 0L);
		DynamicObject virtualOuter = bill("im_purinbill", 4L, "isvirtualbill", true, "supplier", outerSupplier,
				"invscheme", returning);
		entry(virtualOuter, 41L, "im_purinbill", 0L, 0L);
		entry(virtualOuter, 42L, "pm_purorderbill", 0L, 0L);
		// chargeOff carries its inbound-sourced entry although it is virtual with an internal
		// supplier. virtualInternal carries nothing from its order. virtualOuter, under a scheme
		// with bizdirection 1, drops its inbound-sourced entry but keeps the order-sourced one.
		Map<Long, Map<Long, Boolean>> inCarry = ExpenseExtHelper.getIsCarry("im_purinbill",
				Arrays.asList(chargeOff, virtualInternal, virtualOuter));
		assertEquals(Boolean.TRUE, inCarry.get(2L).get(21L));
		assertEquals(Boolean.FALSE, inCarry.get(3L).get(31L));
		assertEquals(Boolean.FALSE, inCarry.get(4L).get(41L));
		assertEquals(Boolean.TRUE, inCarry.get(4L).get(42L));

		DynamicObject refund = bill("pm_purrefundapplybill", 5L);
		// An entry with an empty source entity is not carried.
		entry(refund, 51L, "", 0L, 0L);
		assertEquals(Boolean.FALSE, ExpenseExtHelper.getIsCarry("pm_purrefundapplybill", Arrays.asList(refund)).get(5L).get(51L));
		// An empty entity name gives null, while pm_purapplybill gives an empty map even with a
		// bill in the list.
		assertNull(ExpenseExtHelper.getIsCarry("", Arrays.asList(refund)));
		assertTrue(ExpenseExtHelper.getIsCarry("pm_purapplybill", Arrays.asList(refund)).isEmpty());
	}

	/**
	 * Every map is set to an empty one before the call, which fills them in place.
	 */
	private static UpDownBizRelation relation(String entity, List<DynamicObject> bills) {
		UpDownBizRelation relation = new UpDownBizRelation();
		relation.setBizBillEntity(entity);
		relation.setBizBills(bills);
		relation.setBillEntryMap(new HashMap<Long, Set<Long>>());
		relation.setUpEntityIdMap(new HashMap<String, Set<Long>>());
		relation.setUpEntityEntryMap(new HashMap<String, Set<Long>>());
		relation.setUpBillEntryIDMap(new HashMap<Long, Set<Long>>());
		relation.setUpDownEtryMap(new HashMap<Long, Set<Long>>());
		relation.setDownUpEtryMap(new HashMap<Long, Long>());
		return relation;
	}

	@Test
	public void sourceFieldsFillTheRelationMaps() {
		DynamicObject inBill = bill("im_purinbill", 1L);
		entry(inBill, 11L, "pm_purorderbill", 100L, 1001L);
		entry(inBill, 12L, "pm_purorderbill", 100L, 1002L);
		// Entry 13 has no source and is not mapped.
		entry(inBill, 13L, "", 0L, 0L);
		UpDownBizRelation relation = relation("im_purinbill", Arrays.asList(inBill));

		// false for an inbound bill, whose relation is built from its entries' source fields.
		assertFalse(ExpenseExtHelper.getExtUpDownRelation(relation));
		// Upstream bill ids and entry ids grouped by entity, entry ids grouped by upstream bill,
		// downstream entries grouped by upstream entry, and the upstream entry of each downstream
		// entry.
		assertEquals(new HashSet<>(Arrays.asList(100L)), relation.getUpEntityIdMap().get("pm_purorderbill"));
		assertEquals(new HashSet<>(Arrays.asList(1001L, 1002L)), relation.getUpEntityEntryMap().get("pm_purorderbill"));
		assertEquals(new HashSet<>(Arrays.asList(1001L, 1002L)), relation.getUpBillEntryIDMap().get(100L));
		assertEquals(new HashSet<>(Arrays.asList(11L)), relation.getUpDownEtryMap().get(1001L));
		assertEquals(Long.valueOf(1002L), relation.getDownUpEtryMap().get(12L));
		// Size 2 confirms entry 13 was skipped.
		assertEquals(2, relation.getDownUpEtryMap().size());

		// a supply-transfer sales outbound bill takes the main bill as its upstream
		DynamicObject outBill = bill("im_saloutbill", 2L, "supplytrans", true);
		Fixture.addRow(outBill, "billentry", "id", 21L, "srcbillentity", "sm_salorder", "srcbillid", 200L,
				"srcbillentryid", 2001L, "mainbillentity", "pm_purorderbill", "mainbillid", 300L, "mainbillentryid", 3001L);
		UpDownBizRelation outRelation = relation("im_saloutbill", Arrays.asList(outBill));
		assertFalse(ExpenseExtHelper.getExtUpDownRelation(outRelation));
		// With supplytrans set, the main bill fields win: entry 21 maps to 3001, not its
		// srcbillentryid 2001.
		assertEquals(Long.valueOf(3001L), outRelation.getDownUpEtryMap().get(21L));

		UpDownBizRelation orderRelation = relation("pm_purorderbill", Arrays.asList(inBill));
		// A purchase order gives true and leaves the relation empty, even though its entries have
		// source fields.
		assertTrue(ExpenseExtHelper.getExtUpDownRelation(orderRelation));
		assertTrue(orderRelation.getDownUpEtryMap().isEmpty());
	}

	@Test
	public void selectPropsOfTheExtension() {
		// A sales order adds only the entry's source entity, an inbound bill's list includes
		// supplier, and an apply bill adds nothing.
		assertEquals("billentry.srcbillentity", ExpenseExtHelper.getExtBizPops("sm_salorder", null));
		assertTrue(ExpenseExtHelper.getExtBizPops("im_purinbill", null).contains("supplier"));
		assertEquals("", ExpenseExtHelper.getExtBizPops("pm_purapplybill", new HashMap<String, String>()));
		// Names the bill fields that hold source ids; a purchase order has none, which fits its
		// empty relation above.
		assertEquals("srcbillid", ExpenseExtHelper.getExtSourceInfo("im_saloutbill").get("srcbillid"));
		assertTrue(ExpenseExtHelper.getExtSourceInfo("pm_purorderbill").isEmpty());
	}

	@Test
	public void sourceEnumNamesByValue() {
		// B resolves to the summary source and MANUL to the manual one; an unknown value gives
		// null.
		assertEquals("汇总", ExpenseSourceEnum.getName("B"));
		assertEquals("手工", ExpenseSourceEnum.MANUL.getName());
		assertNull(ExpenseSourceEnum.getName("X"));
	}

}
