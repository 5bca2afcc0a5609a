/*
 * Runs ExpenseService.updateExpense end to end on saved business bills. An upstream bill first
 * gets an expense with three rows: 24 per BOX on quantity, 3% of amount and tax, and a fixed 50. A
 * downstream bill built from it is then updated, and its generated expense is read back and
 * compared as plain strings. The class shares one Fixture, an enabled EXPENSE001 switch record and
 * field mappings for the purchase order, purchase apply and inbound bills. Tests cover carrying,
 * recalculation, status following, failure messages and expenseCheck's row and sum validation.
 */
package kd.mpscmm.msbd.expense.business.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.expense.Fixture;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;

public class ExpenseServiceTest {

	private static Fixture f;

	/**
	 * The switch record that lets updateExpense run with null params; the switch test turns it off
	 * and back on.
	 */
	private static DynamicObject expenseSwitch;

	@BeforeClass
	public static void saveBaseData() {
		f = new Fixture();
		expenseSwitch = Fixture.save("sbs_scmcapplevelparam", "number", "EXPENSE001", "enable", true);
		Fixture.saveFieldMap("pm_purorderbill");
		Fixture.saveFieldMap("pm_purapplybill");
		Fixture.saveFieldMap("im_purinbill");
	}

	/**
	 * A business bill of one entry of the material, saved.
	 */
	private DynamicObject bizBill(String entity, String billNo, String status, String qty, DynamicObject unit,
			String amountAndTax, DynamicObject source, Object... keyValues) {
		// One billentry row; when a source is given, its first entry is linked through the three
		// source fields that the inbound carry reads.
		DynamicObject bill = Fixture.newObject(entity, keyValues);
		bill.set("billno", billNo);
		bill.set("billstatus", status);
		bill.set("org", f.org);
		bill.set("currency", f.cny);
		DynamicObject entry = Fixture.addRow(bill, "billentry", "material", f.material, "qty", qty, "unit", unit,
				"amountandtax", amountAndTax, "settleorg", f.org);
		if (source != null) {
			entry.set("srcbillentity", source.getDynamicObjectType().getName());
			entry.set("srcbillid", source.getPkValue());
			entry.set("srcbillentryid", source.getDynamicObjectCollection("billentry").get(0).getPkValue());
		}
		// Saved so updateExpense can load the bill and its entry ids exist.
		SaveServiceHelper.save(new DynamicObject[] { bill });
		return bill;
	}

	/**
	 * The upstream bill's expense, saved through the save operation: 24 per BOX on the quantity,
	 * 3% of the amount and tax, and a fixed 50.
	 */
	private void saveUpstreamExpense(DynamicObject upBill, String qty, String amountAndTax) {
		// The expense is tied to the upstream bill by bizbillid and bizbillentity.
		DynamicObject expense = Fixture.newObject("msbd_expensebill", "bizbillid", upBill.getPkValue(), "bizbillentity",
				upBill.getDynamicObjectType().getName(), "billstatus", "A");
		long entryId = upBill.getDynamicObjectCollection("billentry").get(0).getLong("id");
		// For qty 10 and amount 1000, these come to 240 and 30.
		BigDecimal qtyAmount = new BigDecimal(qty).multiply(new BigDecimal("24"));
		BigDecimal percentAmount = new BigDecimal(amountAndTax).multiply(new BigDecimal("0.03"));
		// All three rows point to the upstream entry through r_bizentryid; the quantity row is per
		// BOX, and the others keep PCS.
		f.expenseRow(expense, f.priceQty, "24", qty, qtyAmount.toString(), entryId).set("r_unit", f.box);
		f.expenseRow(expense, f.priceAmt, "3", amountAndTax, percentAmount.toString(), entryId);
		f.expenseRow(expense, f.priceNone, "50", "0", "50", entryId);
		// Bill entries hold each dimension's total, so the expense matches its rows when saved.
		Fixture.addRow(expense, "billexpenseentry", "pricetype", f.priceQty, "currency", f.cny, "amount", qtyAmount);
		Fixture.addRow(expense, "billexpenseentry", "pricetype", f.priceAmt, "currency", f.cny, "amount", percentAmount);
		Fixture.addRow(expense, "billexpenseentry", "pricetype", f.priceNone, "currency", f.cny, "amount", "50");
		// The save operation runs the bill's validations, and the assertion stops the test if they
		// reject it.
		assertTrue(OperationServiceHelper.executeOperate("save", "msbd_expensebill", new DynamicObject[] { expense }, null)
				.isSuccess());
	}

	private static Map<Long, Map<String, Object>> update(String entity, DynamicObject bill) {
		// With null params the call depends on the switch record.
		return ExpenseService.updateExpense(entity, Collections.singleton((Long) bill.getPkValue()), null);
	}

	private static DynamicObject expenseOf(DynamicObject bill) {
		// The expense map is keyed by business bill id.
		return ExpenseBillHelper.getExpenseByBillIds(Collections.singleton((Long) bill.getPkValue())).get(bill.getPkValue());
	}

	/**
	 * price type number -> [priceval, caltypeval, amount] of the rows, and "sum:" + number -> bill entry amount.
	 */
	private static Map<String, String> amounts(DynamicObject expense) {
		// Keys are price type numbers, so a second row of the same type would overwrite the first.
		Map<String, String> amounts = new LinkedHashMap<>();
		for (DynamicObject row : expense.getDynamicObjectCollection("rowexpenseentry")) {
			amounts.put(row.getDynamicObject("r_pricetype").getString("number"),
					plain(row.getBigDecimal("r_priceval")) + " " + plain(row.getBigDecimal("r_caltypeval")) + " "
							+ plain(row.getBigDecimal("r_amount")));
		}
		for (DynamicObject entry : expense.getDynamicObjectCollection("billexpenseentry")) {
			amounts.put("sum:" + entry.getDynamicObject("pricetype").getString("number"), plain(entry.getBigDecimal("amount")));
		}
		return amounts;
	}

	/**
	 * Stripping trailing zeros makes 2.00 and 2 equal as strings.
	 */
	private static String plain(BigDecimal value) {
		return value.stripTrailingZeros().toPlainString();
	}

	@Test
	public void inboundBillCarriesTheOrderExpenseThroughItsSourceFields() {
		DynamicObject order = bizBill("pm_purorderbill", "PO-1", "C", "10", f.box, "1000", null);
		saveUpstreamExpense(order, "10", "1000");
		// 60 PCS and 500, against the order's 10 BOX and 1000.
		DynamicObject inBill = bizBill("im_purinbill", "IN-1", "A", "60", f.pcs, "500", order);

		Map<String, Object> result = update("im_purinbill", inBill).get(inBill.getPkValue());

		DynamicObject expense = expenseOf(inBill);
		assertEquals(Boolean.TRUE, result.get("success"));
		assertEquals(expense.getPkValue(), result.get("expensebillid"));
		assertEquals("IN-1", result.get("bizbillno"));
		assertEquals("A", expense.getString("billstatus"));
		assertTrue(expense.getString("billno").startsWith("FY"));
		assertEquals("im_purinbill", expense.getString("bizbillentity"));
		Map<String, String> expected = new LinkedHashMap<>();
		// P1: 24 per BOX becomes 24 / 12 = 2 per PCS, and 2 × 60 = 120. P2: 3% of 500 = 15. P3: 50
		// × 500 / 1000 = 25.
		expected.put("P1", "2 60 120");
		expected.put("P2", "3 500 15");
		expected.put("P3", "25 0 25");
		expected.put("sum:P1", "120");
		expected.put("sum:P2", "15");
		expected.put("sum:P3", "25");
		Map<String, String> actual = amounts(expense);
		// Compared as HashMaps, so row and entry order do not matter.
		assertEquals(new HashMap<>(expected), new HashMap<>(actual));
		DynamicObjectCollection rows = expense.getDynamicObjectCollection("rowexpenseentry");
		// The quantity row is in the inbound entry's unit PCS, not the upstream BOX.
		assertEquals(f.pcs.getPkValue(), rows.get(0).getDynamicObject("r_unit").getPkValue());
		assertEquals(inBill.getDynamicObjectCollection("billentry").get(0).getPkValue(), rows.get(0).get("r_bizentryid"));
		// Bill-level entries are written with source B.
		assertEquals("B", expense.getDynamicObjectCollection("billexpenseentry").get(0).getString("source"));

		// a charge-off bill takes the upstream rows with price and amount negated
		DynamicObject chargeOff = bizBill("im_purinbill", "IN-2", "A", "-60", f.pcs, "-500", order, "ischargeoff", true);
		update("im_purinbill", chargeOff);
		Map<String, String> negated = amounts(expenseOf(chargeOff));
		// Negated rows keep the upstream calculation values 10 and 1000, not the charge-off's -60
		// and -500.
		assertEquals("-24 10 -240", negated.get("P1"));
		assertEquals("-3 1000 -30", negated.get("P2"));
		assertEquals("-50 0 -50", negated.get("P3"));
		assertEquals("-240", negated.get("sum:P1"));

		// a virtual bill of an internal supplier carries nothing
		DynamicObject company = Fixture.save("bos_org", "number", "IC");
		DynamicObject internalSupplier = Fixture.save("bd_supplier", "number", "S1", "internal_company", company);
		DynamicObject virtual = bizBill("im_purinbill", "IN-3", "A", "60", f.pcs, "500", order, "isvirtualbill", true,
				"supplier", internalSupplier);
		// The update succeeds but creates no expense bill.
		assertEquals(Boolean.TRUE, update("im_purinbill", virtual).get(virtual.getPkValue()).get("success"));
		assertFalse(ExpenseBillHelper.isExistExpenseByBillId((Long) virtual.getPkValue()));

		// an entry with no material keeps its quantity row as carried; the other rows still follow the entry
		DynamicObject noMaterial = bizBill("im_purinbill", "IN-10", "A", "60", f.pcs, "500", order);
		// The material is cleared on the saved bill, which is then saved again.
		noMaterial.getDynamicObjectCollection("billentry").get(0).set("material", null);
		SaveServiceHelper.save(new DynamicObject[] { noMaterial });
		update("im_purinbill", noMaterial);
		Map<String, String> partly = amounts(expenseOf(noMaterial));
		// P1 keeps the order's 24 per BOX and 10 without conversion, while P2 and P3 still take
		// 500, giving 15 and 25.
		assertEquals("24 10 240", partly.get("P1"));
		assertEquals("3 500 15", partly.get("P2"));
		assertEquals("25 0 25", partly.get("P3"));
	}

	@Test
	public void aCallWithADroppedEntryStillCarriesTheOtherBills() {
		DynamicObject order = bizBill("pm_purorderbill", "PO-6", "C", "10", f.box, "1000", null);
		saveUpstreamExpense(order, "10", "1000");
		// A second upstream: an inbound bill with its own expense.
		DynamicObject inBill = bizBill("im_purinbill", "IN-7", "C", "10", f.box, "1000", null);
		saveUpstreamExpense(inBill, "10", "1000");
		DynamicObject carried = bizBill("im_purinbill", "IN-8", "A", "60", f.pcs, "500", order);
		DynamicObject returning = Fixture.save("im_invscheme", "number", "R", "bizdirection", "1");
		// Sourced from that inbound bill under a scheme with bizdirection 1, which
		// ExpenseExtHelperTest shows is not carried.
		DynamicObject dropped = bizBill("im_purinbill", "IN-9", "A", "60", f.pcs, "500", inBill, "invscheme", returning);

		Map<Long, Map<String, Object>> results = ExpenseService.updateExpense("im_purinbill",
				new HashSet<>(Arrays.asList((Long) carried.getPkValue(), (Long) dropped.getPkValue())), null);

		// The carried bill is unaffected by the other bill in the same call.
		Map<String, String> amounts = amounts(expenseOf(carried));
		assertEquals("2 60 120", amounts.get("P1"));
		assertEquals("3 500 15", amounts.get("P2"));
		assertEquals("25 0 25", amounts.get("P3"));
		// The dropped bill still reports success, with no expense id and no expense bill.
		assertEquals(Boolean.TRUE, results.get(dropped.getPkValue()).get("success"));
		assertNull(results.get(dropped.getPkValue()).get("expensebillid"));
		assertFalse(ExpenseBillHelper.isExistExpenseByBillId((Long) dropped.getPkValue()));
	}

	@Test
	public void orderCarriesTheApplyExpenseThroughItsLinkRecords() {
		DynamicObject apply = bizBill("pm_purapplybill", "PA-1", "C", "10", f.box, "1000", null);
		saveUpstreamExpense(apply, "10", "1000");
		// 5 BOX and 400, against the apply's 10 BOX and 1000.
		DynamicObject order = bizBill("pm_purorderbill", "PO-2", "A", "5", f.box, "400", apply);

		assertEquals("PO-2", update("pm_purorderbill", order).get(order.getPkValue()).get("bizbillno"));

		Map<String, String> amounts = amounts(expenseOf(order));
		// Same unit BOX, so the price stays 24: 24 × 5 = 120, 3% of 400 = 12, and 50 × 400 / 1000
		// = 20.
		assertEquals("24 5 120", amounts.get("P1"));
		assertEquals("3 400 12", amounts.get("P2"));
		assertEquals("20 0 20", amounts.get("P3"));
		assertEquals("20", amounts.get("sum:P3"));
	}

	@Test
	public void aSecondCallRecalculatesAndFollowsTheBillStatus() {
		DynamicObject order = bizBill("pm_purorderbill", "PO-3", "C", "10", f.box, "1000", null);
		saveUpstreamExpense(order, "10", "1000");
		DynamicObject inBill = bizBill("im_purinbill", "IN-4", "A", "60", f.pcs, "500", order);
		update("im_purinbill", inBill);
		// The first expense id, which later calls must return unchanged.
		Object expenseId = expenseOf(inBill).getPkValue();

		DynamicObject entry = inBill.getDynamicObjectCollection("billentry").get(0);
		// Halves quantity and amount before the second call.
		entry.set("qty", "30");
		entry.set("amountandtax", "250");
		SaveServiceHelper.save(new DynamicObject[] { inBill });
		Map<String, Object> result = update("im_purinbill", inBill).get(inBill.getPkValue());

		assertEquals(Boolean.TRUE, result.get("success"));
		assertEquals(expenseId, result.get("expensebillid"));
		DynamicObject expense = expenseOf(inBill);
		assertEquals(expenseId, expense.getPkValue());
		Map<String, String> amounts = amounts(expense);
		// P1 (2 × 30 = 60) and P2 (3% of 250 = 7.5) follow the new values, while the fixed row
		// stays at the 25 of the first call.
		assertEquals("2 30 60", amounts.get("P1"));
		assertEquals("3 250 7.5", amounts.get("P2"));
		assertEquals("25 0 25", amounts.get("P3"));
		assertEquals("60", amounts.get("sum:P1"));
		assertEquals("7.5", amounts.get("sum:P2"));
		// The row also carries the material number.
		assertEquals("MAT01", expense.getDynamicObjectCollection("rowexpenseentry").get(0).getString("r_matnum"));

		// The expense status follows the business bill's status on each call.
		inBill.set("billstatus", "B");
		SaveServiceHelper.save(new DynamicObject[] { inBill });
		update("im_purinbill", inBill);
		assertEquals("B", expenseOf(inBill).getString("billstatus"));

		inBill.set("billstatus", "C");
		SaveServiceHelper.save(new DynamicObject[] { inBill });
		// At status C, the same expense id comes back and the sums are unchanged.
		assertEquals(expenseId, update("im_purinbill", inBill).get(inBill.getPkValue()).get("expensebillid"));
		DynamicObject audited = expenseOf(inBill);
		assertEquals("C", audited.getString("billstatus"));
		assertEquals("60", amounts(audited).get("sum:P1"));
	}

	@Test
	public void switchMappingAndUnsavedBillsStopTheUpdate() {
		DynamicObject order = bizBill("pm_purorderbill", "PO-4", "C", "10", f.box, "1000", null);
		saveUpstreamExpense(order, "10", "1000");
		DynamicObject inBill = bizBill("im_purinbill", "IN-5", "A", "60", f.pcs, "500", order);

		// With the switch off, updateExpense with null params returns null and creates nothing.
		expenseSwitch.set("enable", false);
		SaveServiceHelper.save(new DynamicObject[] { expenseSwitch });
		try {
			assertFalse(ExpenseService.getExpenseScmParam());
			assertNull(update("im_purinbill", inBill));
			assertFalse(ExpenseBillHelper.isExistExpenseByBillId((Long) inBill.getPkValue()));
			Map<String, Object> byButton = new HashMap<>();
			// isexpsbtn TRUE lets the update run although the switch is off.
			byButton.put("isexpsbtn", Boolean.TRUE);
			ExpenseService.updateExpense("im_purinbill", Collections.singleton((Long) inBill.getPkValue()), byButton);
			assertTrue(ExpenseBillHelper.isExistExpenseByBillId((Long) inBill.getPkValue()));
		} finally {
			expenseSwitch.set("enable", true);
			SaveServiceHelper.save(new DynamicObject[] { expenseSwitch });
		}
		assertTrue(ExpenseService.getExpenseScmParam());

		// No mapping exists for im_purreceivebill, so each requested id gets its own failure with
		// the mapping message, even though no such bills were saved.
		Map<Long, Map<String, Object>> noMapping = ExpenseService.updateExpense("im_purreceivebill",
				new HashSet<>(Arrays.asList(1L, 2L)), null);
		assertEquals(2, noMapping.size());
		assertEquals(Boolean.FALSE, noMapping.get(2L).get("success"));
		assertEquals("“通用映射配置”中来源单据“收货单”和目标业务实体“价格模型”的有效映射不存在或不唯一，请检查。",
				noMapping.get(1L).get("message"));

		DynamicObject incomplete = Fixture.saveFieldMap("sm_returnapply");
		DynamicObjectCollection mapRows = incomplete.getDynamicObjectCollection("entryentity");
		// Dropping the last mapping row leaves settleorg unmapped, and the message names it by its
		// raw name.
		mapRows.remove(mapRows.size() - 1);
		SaveServiceHelper.save(new DynamicObject[] { incomplete });
		assertEquals("“通用映射配置”中来源单据“退货申请单”和目标业务实体“价格模型”的字段“settleorg”未映射，请维护。",
				ExpenseService.updateExpense("sm_returnapply", Collections.singleton(3L), null).get(3L).get("message"));

		// so does the upstream mapping of a carried bill, against the downstream bill
		DynamicObject returnApply = bizBill("sm_returnapply", "RA-1", "C", "10", f.box, "1000", null);
		saveUpstreamExpense(returnApply, "10", "1000");
		DynamicObject fromReturn = bizBill("im_purinbill", "IN-11", "A", "60", f.pcs, "500", returnApply);
		// The return apply's incomplete mapping fails the inbound bill's update, and no expense is
		// created.
		Map<String, Object> upstreamUnmapped = update("im_purinbill", fromReturn).get(fromReturn.getPkValue());
		assertEquals(Boolean.FALSE, upstreamUnmapped.get("success"));
		assertEquals("“通用映射配置”中来源单据“退货申请单”和目标业务实体“价格模型”的字段“settleorg”未映射，请维护。",
				upstreamUnmapped.get("message"));
		assertFalse(ExpenseBillHelper.isExistExpenseByBillId((Long) fromReturn.getPkValue()));

		// The inbound mapping exists here, so the failure for id 4 comes from loading the bill,
		// and the message asks for the bill to be saved.
		Map<String, Object> unsaved = ExpenseService.updateExpense("im_purinbill", Collections.singleton(4L), null).get(4L);
		assertEquals(Boolean.FALSE, unsaved.get("success"));
		assertEquals("请保存单据。", unsaved.get("message"));
	}

	@Test
	public void expenseCheckReportsAndZeroesOutOfRangeValues() {
		// Unsaved expense; its result is keyed by bizbillid 9001.
		DynamicObject expense = Fixture.newObject("msbd_expensebill", "bizbillid", 9001L, "bizbillno", "X-1");
		// priceval 10^13 and amount 9999999999999 both lie outside ±999999999999.
		Fixture.addRow(expense, "billexpenseentry", "pricetype", f.priceNone, "currency", f.cny, "priceval",
				"10000000000000", "amount", "9999999999999");
		// A row with calculation value -1, amount 0 and no expense item.
		f.expenseRow(expense, f.priceNone, "1", "-1", "0", 1L).set("r_expsitm", null);
		ExpenseCtx ctx = new ExpenseCtx();
		// expenseCheck writes into this map, so it must exist before the call.
		ctx.setExpenseResult(new HashMap<Long, Map<String, Object>>());

		ExpenseService.expenseCheck(ctx, expense);

		Map<String, Object> result = ctx.getExpenseResult().get(9001L);
		assertEquals(Boolean.FALSE, result.get("success"));
		// Messages are joined by newlines: the bill-entry range check first, then the row checks,
		// then the sum comparison. An amount of 0 is reported as empty.
		assertEquals("整单费用页签，行号“1”，价格值超出数值范围[-999999999999,999999999999]，请维护。\n"
				+ "行费用页签，行号“1”，计算依据值超出数值范围[0,999999999999]，请维护。\n"
				+ "行费用页签，行号“1”，费用金额不能为空，请维护。\n"
				+ "行费用页签，行号“1”，费用项目不能为空，请维护。\n"
				+ "整单费用页签，价格类型“杂费”的费用金额（9999999999999）与行费用（0）不相等，请维护。", result.get("message"));
		assertEquals("X-1", result.get("bizbillno"));
		DynamicObject billEntry = expense.getDynamicObjectCollection("billexpenseentry").get(0);
		// Out-of-range price and calculation values are reset to 0. The bill entry amount keeps
		// 9999999999999 and is reported only through the sum comparison.
		assertEquals(0, BigDecimal.ZERO.compareTo(billEntry.getBigDecimal("priceval")));
		assertEquals(0, new BigDecimal("9999999999999").compareTo(billEntry.getBigDecimal("amount")));
		assertEquals(0, BigDecimal.ZERO.compareTo(
				expense.getDynamicObjectCollection("rowexpenseentry").get(0).getBigDecimal("r_caltypeval")));
	}

	@Test
	public void helperUpdateGivesBackTheGeneratedExpenseBill() {
		DynamicObject order = bizBill("pm_purorderbill", "PO-5", "C", "10", f.box, "1000", null);
		saveUpstreamExpense(order, "10", "1000");
		DynamicObject inBill = bizBill("im_purinbill", "IN-6", "A", "60", f.pcs, "500", order);

		// Takes an id array and returns the generated expense objects keyed by business bill id.
		Map<Long, DynamicObject> expenses = ExpenseBillHelper.updateExpense("im_purinbill",
				new Long[] { (Long) inBill.getPkValue() });

		assertEquals(Collections.singleton(inBill.getPkValue()), expenses.keySet());
		DynamicObject expense = expenses.get(inBill.getPkValue());
		assertEquals("IN-6", expense.getString("bizbillno"));
		// Same 120 as in the first test, with all three rows present.
		assertEquals("120", amounts(expense).get("sum:P1"));
		assertEquals(3, expense.getDynamicObjectCollection("rowexpenseentry").size());
	}

}
