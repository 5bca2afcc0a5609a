/*
 * Saves expense bills, calculation types and price types through the platform save operation, then
 * reads them back through ExpenseBillHelper, QueryServiceHelper and ExpenseService. The tests
 * check four things: filled row ids and seq, row expenses packed into the whole-bill entries by
 * price type and currency, refused zero amounts and unequal sums, and deletion of only the
 * requested bills. All tests share one Fixture of base data, but each uses its own bizbillid
 * values, so they do not see each other's bills.
 */
package kd.mpscmm.msbd.expense.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.expense.Fixture;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;
import kd.mpscmm.msbd.expense.business.service.ExpenseService;

public class OperationPlugInTest {

	/**
	 * Built once before any test runs and shared by all of them; it provides the price types
	 * priceQty and priceNone and the currency cny.
	 */
	private static Fixture f;

	@BeforeClass
	public static void saveBaseData() {
		f = new Fixture();
	}

	/**
	 * An unsaved msbd_expensebill linked to one pm_purorderbill id with billstatus A; callers add
	 * its entries before saving.
	 */
	private static DynamicObject expenseBill(long bizBillId) {
		return Fixture.newObject("msbd_expensebill", "bizbillid", bizBillId, "bizbillentity", "pm_purorderbill",
				"billstatus", "A");
	}

	/**
	 * Returns the operation result for a single object instead of asserting, so tests can check
	 * both success and the refusal messages.
	 */
	private static OperationResult save(String entity, DynamicObject bill) {
		return OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] { bill }, null);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void saveFillsRowIdsAndSeqAndPacksRowsByPriceTypeAndCurrency() {
		DynamicObject bill = expenseBill(5001L);
		DynamicObject qtyEntry = Fixture.addRow(bill, "billexpenseentry", "pricetype", f.priceQty, "currency", f.cny,
				"amount", "30");
		DynamicObject fixedEntry = Fixture.addRow(bill, "billexpenseentry", "pricetype", f.priceNone, "currency", f.cny,
				"amount", "7");
		// The row amounts 10 and 20 add up to the qty entry's 30, and the 7 row matches the fixed
		// entry, so this bill passes the sum check.
		DynamicObject first = f.expenseRow(bill, f.priceQty, "2.5", "4", "10", 1L);
		DynamicObject fixed = f.expenseRow(bill, f.priceNone, "7", "0", "7", 2L);
		// The preset seq 2 is kept; the rows left unset are numbered after it in row order, which
		// gives first 3 and third 4.
		fixed.set("seq", 2);
		DynamicObject third = f.expenseRow(bill, f.priceQty, "2.5", "8", "20", 3L);

		assertTrue(save("msbd_expensebill", bill).isSuccess());

		assertEquals(Arrays.asList(3, 2, 4), Arrays.asList(first.getInt("seq"), fixed.getInt("seq"), third.getInt("seq")));
		// New row ids are expected to fall in row order; the JSON below still lists rows by row
		// order, not by id.
		assertTrue(first.getLong("id") > fixed.getLong("id") && fixed.getLong("id") > third.getLong("id"));
		// The qty/CNY entry holds its two priceQty rows as JSON, and the fixed entry its one
		// priceNone row; ids are compared as text because JSON numbers may come back as Integer or
		// Long.
		List<Map<String, Object>> qtyRows = SerializationUtils.fromJsonString(qtyEntry.getString("rowexpensejson_tag"),
				List.class);
		assertEquals(2, qtyRows.size());
		assertEquals(String.valueOf(first.getLong("id")), qtyRows.get(0).get("id").toString());
		assertEquals(String.valueOf(third.getLong("id")), qtyRows.get(1).get("id").toString());
		assertEquals(1, SerializationUtils.fromJsonString(fixedEntry.getString("rowexpensejson_tag"), List.class).size());

		assertTrue(ExpenseBillHelper.isExistExpenseByBillId(5001L));
		// Gives back only those requested bill ids that have an expense bill, so 5999 is dropped.
		assertEquals(Collections.singleton(5001L), ExpenseBillHelper.isExistExpenseByBillIds(Arrays.asList(5001L, 5999L)));
		DynamicObject stored = ExpenseBillHelper.getExpenseByBillIds(Collections.singleton(5001L)).get(5001L);
		assertEquals(bill.getPkValue(), stored.getPkValue());
		DynamicObjectCollection storedRows = stored.getDynamicObjectCollection("rowexpenseentry");
		assertEquals(3, storedRows.size());
		assertEquals("qty", storedRows.get(0).getDynamicObject("r_caltype").getString("calcbase"));
		assertEquals(f.cny.getPkValue(), storedRows.get(2).getDynamicObject("r_currency").getPkValue());
	}

	@Test
	public void billsWithZeroAmountsOrUnequalSumsAreRefused() {
		// Both faults, the zero whole-bill entry (row 1) and the all-zero row expense (row 2),
		// must come back together in one result, whole-bill tab first.
		DynamicObject zeros = expenseBill(5002L);
		Fixture.addRow(zeros, "billexpenseentry", "pricetype", f.priceQty, "currency", f.cny, "amount", "0");
		f.expenseRow(zeros, f.priceNone, "7", "0", "7", 1L);
		f.expenseRow(zeros, f.priceQty, "0", "0", "0", 2L);
		OperationResult zeroResult = save("msbd_expensebill", zeros);
		assertFalse(zeroResult.isSuccess());
		assertEquals(Arrays.asList("整单费用页签，行号“1”，费用金额不能为空，请维护。", "行费用页签，行号“2”，费用金额不能为空，请维护。"),
				zeroResult.getMessages());

		// The priceNone group balances (7 = 7), but priceQty has 25 against 10 + 20 = 30. Only
		// that group's entry row 2 is reported, and the singleton list proves the balanced group
		// adds no message.
		DynamicObject unequal = expenseBill(5003L);
		Fixture.addRow(unequal, "billexpenseentry", "pricetype", f.priceNone, "currency", f.cny, "amount", "7");
		Fixture.addRow(unequal, "billexpenseentry", "pricetype", f.priceQty, "currency", f.cny, "amount", "25");
		f.expenseRow(unequal, f.priceNone, "7", "0", "7", 1L);
		f.expenseRow(unequal, f.priceQty, "2.5", "4", "10", 2L);
		f.expenseRow(unequal, f.priceQty, "2.5", "8", "20", 3L);
		OperationResult unequalResult = save("msbd_expensebill", unequal);
		assertEquals(Collections.singletonList("整单费用页签行号“2”，价格类型+币种的费用金额（25）与行费用（30）不相等，请维护。"),
				unequalResult.getMessages());

		// A refused save stores nothing and assigns no id, so the unsaved bill's id still reads 0.
		assertFalse(ExpenseBillHelper.isExistExpenseByBillId(5002L));
		assertFalse(ExpenseBillHelper.isExistExpenseByBillId(5003L));
		assertEquals(0, unequal.getLong("id"));
	}

	@Test
	public void calculationAndPriceTypesAreSavedThroughTheirOperations() {
		// The calculation type is saved first so the price type can reference it; the dotted query
		// field calctype.calcbase then reads through that reference.
		DynamicObject calcType = Fixture.newObject("msbd_calctype", "number", "C9", "name", "按重量", "calcbase", "weight");
		assertTrue(save("msbd_calctype", calcType).isSuccess());
		DynamicObject priceType = Fixture.newObject("msbd_pricetype", "number", "P9", "name", "装卸费", "calctype", calcType);
		assertTrue(save("msbd_pricetype", priceType).isSuccess());

		DynamicObject stored = QueryServiceHelper.queryOne("msbd_pricetype", "id,name,calctype.calcbase",
				new QFilter("number", "=", "P9").toArray());
		assertEquals(priceType.getPkValue(), stored.getPkValue());
		assertEquals("weight", stored.getString("calctype.calcbase"));
	}

	@Test
	public void deleteRemovesOnlyTheExpenseBillsOfTheGivenBills() {
		// Every bill is balanced (entry 7 against row 7), so all three saves succeed before the
		// deletion of 6001 and 6003 leaves only 6002.
		for (long bizBillId : new long[] { 6001L, 6002L, 6003L }) {
			DynamicObject bill = expenseBill(bizBillId);
			Fixture.addRow(bill, "billexpenseentry", "pricetype", f.priceNone, "currency", f.cny, "amount", "7");
			f.expenseRow(bill, f.priceNone, "7", "0", "7", 1L);
			assertTrue(save("msbd_expensebill", bill).isSuccess());
		}

		ExpenseService.deleteExpenseBill(new HashSet<>(Arrays.asList(6001L, 6003L)));

		assertEquals(Collections.singleton(6002L),
				ExpenseBillHelper.isExistExpenseByBillIds(Arrays.asList(6001L, 6002L, 6003L)));
	}

}
