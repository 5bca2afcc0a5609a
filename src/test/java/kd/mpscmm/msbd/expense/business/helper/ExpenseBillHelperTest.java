/*
 * Exercises the expense-bill helper against base data from one shared Fixture. It covers
 * field-mapping lookups and their messages, packing expense rows to JSON and back, summing row
 * expenses per price type and currency, and writing those sums into bill-level entries. It also
 * covers computing row amounts from the calculation base, unit conversion, precisions and metadata
 * aliases. Sum maps are keyed as price type id + "&" + currency id and are what rowExpsToBillEntry
 * consumes. Mapping tests save their own msbd_fieldmap records, each for a source entity that no
 * other test here maps.
 */
package kd.mpscmm.msbd.expense.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.expense.Fixture;

public class ExpenseBillHelperTest {

	/**
	 * Base data saved once for the class; tests only read it and build new bills around it.
	 */
	private static Fixture f;

	@BeforeClass
	public static void saveBaseData() {
		f = new Fixture();
	}

	@Test
	public void mappingLookupsReadTheOneEnabledMapping() {
		// The assertions below show the saved mapping maps qty to billentry.qty, bizbillno to
		// billno and bizorg to org.
		Fixture.saveFieldMap("im_purinbill");

		// Keys are model-side field names and values are the bill's property paths, with entry
		// fields prefixed by billentry.
		Map<String, String> fldMap = ExpenseBillHelper.getFieldMap("im_purinbill");
		assertEquals("billentry.qty", fldMap.get("qty"));
		assertEquals("billno", ExpenseBillHelper.getOriginalBillField("im_purinbill", "bizbillno"));
		String selectProps = ExpenseBillHelper.getSelectProps("im_purinbill");
		assertTrue(selectProps.startsWith("id,"));
		// The select list joins the mapped paths with the entry id, so entry-level rows can be
		// told apart.
		assertTrue(Arrays.asList(selectProps.split(",")).containsAll(
				Arrays.asList("billentry.qty", "billentry.amountandtax", "billentry.id", "org", "billno")));
		// Splits on the entry id path to count it; one match means billentry.id is selected once.
		assertEquals(1, selectProps.split("billentry\\.id").length - 1);
		// The billentry. prefix is dropped, leaving the property name on the entry, while a header
		// field such as org comes back as mapped.
		assertEquals("qty", ExpenseBillHelper.getBillFieldByMap("im_purinbill", "qty", null));
		assertEquals("org", ExpenseBillHelper.getBillFieldByMap("im_purinbill", "bizorg", null));

		// null means every model expense field has a mapping.
		assertNull(ExpenseBillHelper.checkExist("im_purinbill", ExpenseBillHelper.getModelExpsFlds(), fldMap));
		// Removes two mapped fields; unit in the asked set is still mapped and so stays out of the
		// message.
		fldMap.remove("bizorg");
		fldMap.remove("qty");
		// Missing fields are listed in the set's iteration order. bizorg appears by its alias and
		// qty by its raw name, because getPropertyAlias gives null for qty.
		assertEquals("“通用映射配置”中来源单据“采购入库单”和目标业务实体“价格模型”的字段“业务组织,qty”未映射，请维护。",
				ExpenseBillHelper.checkExist("im_purinbill", new LinkedHashSet<>(Arrays.asList("bizorg", "qty", "unit")),
						fldMap));
		// The result map holds the mapped bill field under bizfield; a failing lookup puts its
		// text under msg, as the next test reads.
		assertEquals("material", ExpenseBillHelper.checkExistByFld("im_purinbill", "material").get("bizfield"));
	}

	@Test
	public void noMappingOrTwoMappingsIsReportedAsNotUnique() {
		// With no mapping saved for sm_salorder, getFieldMap gives null, and checkExist with a
		// null map reports the configuration as missing or not unique.
		assertNull(ExpenseBillHelper.getFieldMap("sm_salorder"));
		assertEquals("“通用映射配置”中来源单据“销售订单”和目标业务实体“价格模型”的有效映射不存在或不唯一，请检查。",
				ExpenseBillHelper.checkExist("sm_salorder", ExpenseBillHelper.getModelExpsFlds(), null));

		Fixture.saveFieldMap("im_saloutbill");
		// A second enabled mapping for the same pair makes the lookup return null, just as no
		// mapping does.
		DynamicObject second = Fixture.saveFieldMap("im_saloutbill");
		assertNull(ExpenseBillHelper.getFieldMap("im_saloutbill"));
		assertTrue(ExpenseBillHelper.checkExistByFld("im_saloutbill", "qty").get("msg").contains("不存在或不唯一"));

		// Disabling the second mapping leaves exactly one enabled, so the lookups work again.
		second.set("enable", false);
		SaveServiceHelper.save(new DynamicObject[] { second });
		assertEquals("billentry.qty", ExpenseBillHelper.getFieldMap("im_saloutbill").get("qty"));
	}

	@Test
	public void rowsPackedToJsonComeBackWithTheirBaseData() {
		// id and seq are set by hand on the unsaved row so the round trip can be checked to keep
		// them.
		DynamicObject bill = Fixture.newObject("msbd_expensebill");
		DynamicObject row = f.expenseRow(bill, f.priceQty, "2.5", "4", "10.00", 777L);
		row.set("id", 1L);
		row.set("seq", 1);
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("rowexpenseentry");
		EntryType rowType = (EntryType) rows.getDynamicObjectType();

		// DOToStr packs the rows using the entry type; strToDynamicObjectColl fills the given
		// empty collection of that same type.
		String json = ExpenseBillHelper.DOToStr(rows, rowType);
		DynamicObjectCollection back = ExpenseBillHelper.strToDynamicObjectColl(json, new DynamicObjectCollection(rowType),
				rowType);

		assertEquals(1, back.size());
		DynamicObject unpacked = back.get(0);
		// Reference fields come back as objects with their own properties filled (calcbase,
		// amtprecision), not as bare ids.
		assertEquals(f.priceQty.getPkValue(), unpacked.getDynamicObject("r_pricetype").getPkValue());
		assertEquals("qty", unpacked.getDynamicObject("r_caltype").getString("calcbase"));
		assertEquals(2, unpacked.getDynamicObject("r_currency").getInt("amtprecision"));
		assertEquals(f.pcs.getPkValue(), unpacked.getDynamicObject("r_unit").getPkValue());
		assertEquals(f.expsItem.getPkValue(), unpacked.getDynamicObject("r_expsitm").getPkValue());
		// 2.5 and 777 check that decimal and long row fields survive the text form.
		assertEquals(new BigDecimal("2.5"), unpacked.getBigDecimal("r_priceval"));
		assertEquals(777L, unpacked.getLong("r_bizentryid"));
		assertEquals(1L, unpacked.getLong("id"));
		assertEquals(1, unpacked.getInt("seq"));
	}

	@Test
	public void rowSumsUpdateAddAndRemoveBillEntries() {
		DynamicObject bill = Fixture.newObject("msbd_expensebill");
		DynamicObjectCollection billEntries = bill.getDynamicObjectCollection("billexpenseentry");
		// A priceQty/CNY entry with a stale amount of 5; it is updated in place.
		DynamicObject existing = Fixture.addRow(bill, "billexpenseentry", "pricetype", f.priceQty, "currency", f.cny,
				"amount", "5", "source", "A");
		// A priceAmt entry with no matching row expense; the rewrite drops it.
		Fixture.addRow(bill, "billexpenseentry", "pricetype", f.priceAmt, "currency", f.cny, "amount", "9", "source", "B");
		// Two priceQty/CNY rows at price 2.5 with 4 and 8 units and amounts 10 and 20, then a
		// priceNone row of 7 at index 2.
		f.expenseRow(bill, f.priceQty, "2.5", "4", "10", 1L);
		f.expenseRow(bill, f.priceQty, "2.5", "8", "20", 2L);
		f.expenseRow(bill, f.priceNone, "7", "0", "7", 3L);
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("rowexpenseentry");
		EntryType billEntryType = (EntryType) billEntries.getDynamicObjectType();

		// Groups every row by price type and currency into one sum map per key.
		Map<String, Map<String, Object>> sums = ExpenseBillHelper.rowExpsSumByAll(rows);
		// Rewrites billEntries from the sums: matched entries are updated, entries without rows
		// are removed, and new dimensions are appended.
		ExpenseBillHelper.rowExpsToBillEntry(billEntries, billEntryType, rows, sums);

		assertEquals(2, billEntries.size());
		// The same object, so the existing entry is reused, not replaced.
		assertTrue(existing == billEntries.get(0));
		// Amount 10 + 20 = 30 and calculation value 4 + 8 = 12 are summed, while the price stays
		// 2.5 because both rows share it.
		assertEquals(0, new BigDecimal("30").compareTo(existing.getBigDecimal("amount")));
		assertEquals(0, new BigDecimal("12").compareTo(existing.getBigDecimal("caltypeval")));
		assertEquals(0, new BigDecimal("2.5").compareTo(existing.getBigDecimal("priceval")));
		DynamicObject added = billEntries.get(1);
		assertEquals(f.priceNone.getPkValue(), added.getDynamicObject("pricetype").getPkValue());
		// A new entry takes source B and its calculation type from the row's r_caltype.
		assertEquals("B", added.getString("source"));
		assertEquals(f.calcNone.getPkValue(), added.getDynamicObject("caltype").getPkValue());
		assertEquals(0, new BigDecimal("7").compareTo(added.getBigDecimal("amount")));

		// the price-none row is the only one of its dimension: leaving it out marks the dimension
		Long priceNoneId = (Long) f.priceNone.getPkValue();
		Long cnyId = (Long) f.cny.getPkValue();
		String key = priceNoneId + "&" + cnyId;
		// Index 2 (0-based) is the only priceNone row, so excluding it leaves the key with no rows
		// and sets delbillexp to TRUE.
		assertEquals(Boolean.TRUE, ExpenseBillHelper.rowExpsSumExcludeCurrent(rows, priceNoneId, cnyId, 2).get(key)
				.get("delbillexp"));
		// Listing row 2 as deleted gives the same mark.
		Map<String, Map<String, Object>> afterDelete = ExpenseBillHelper.rowExpsSumExcludeDelRows(rows,
				Collections.singletonList(2));
		assertEquals(Boolean.TRUE, afterDelete.get(key).get("delbillexp"));
		// deleting one of two price-qty rows leaves the other's sum
		Map<String, Map<String, Object>> oneLeft = ExpenseBillHelper.rowExpsSumExcludeDelRows(rows,
				Collections.singletonList(0));
		// Excluding row 0 (amount 10) leaves only row 1's 20.
		assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) oneLeft.get(f.priceQty.getPkValue() + "&" + cnyId)
				.get("amount")));

		// The marked dimension removes the priceNone entry added above, leaving only existing.
		ExpenseBillHelper.rowExpsToBillEntry(billEntries, billEntryType, rows, afterDelete);
		assertEquals(1, billEntries.size());
		assertTrue(existing == billEntries.get(0));
	}

	@Test
	public void theLastRowOfADimensionRemovesItsOwnBillEntry() {
		// A second currency makes priceQty/USD a separate dimension from priceQty/CNY.
		DynamicObject usd = Fixture.save("bd_currency", "number", "USD", "amtprecision", 2, "priceprecision", 4);
		DynamicObject bill = Fixture.newObject("msbd_expensebill");
		DynamicObject cnyEntry = Fixture.addRow(bill, "billexpenseentry", "pricetype", f.priceQty, "currency", f.cny,
				"amount", "70", "source", "B");
		Fixture.addRow(bill, "billexpenseentry", "pricetype", f.priceQty, "currency", usd, "amount", "6", "source", "A");
		// An entry with no price type or currency; the rewrite leaves it in place.
		DynamicObject emptyEntry = Fixture.addRow(bill, "billexpenseentry");
		f.expenseRow(bill, f.priceQty, "10", "4", "40", 1L);
		f.expenseRow(bill, f.priceQty, "10", "3", "30", 2L);
		// Index 2 is the only priceQty/USD row.
		f.expenseRow(bill, f.priceQty, "2", "3", "6", 3L).set("r_currency", usd);
		DynamicObjectCollection billEntries = bill.getDynamicObjectCollection("billexpenseentry");

		// Excluding row 2 leaves the USD dimension with no rows, which marks its entry for
		// removal.
		Map<String, Map<String, Object>> sums = ExpenseBillHelper.rowExpsSumExcludeCurrent(
				bill.getDynamicObjectCollection("rowexpenseentry"), (Long) f.priceQty.getPkValue(), (Long) usd.getPkValue(), 2);
		ExpenseBillHelper.rowExpsToBillEntry(billEntries, (EntryType) billEntries.getDynamicObjectType(),
				bill.getDynamicObjectCollection("rowexpenseentry"), sums);

		// Only the USD entry is gone; the CNY entry and the empty entry keep their order.
		assertEquals(2, billEntries.size());
		assertTrue(cnyEntry == billEntries.get(0));
		assertTrue(emptyEntry == billEntries.get(1));
	}

	@Test
	public void rowSumsMergePricesByCalculationBase() {
		DynamicObject bill = Fixture.newObject("msbd_expensebill");
		// All rows are CNY: two fixed-price rows at 5 and 3, then two per-quantity rows at 5 and
		// 3.
		f.expenseRow(bill, f.priceNone, "5", "0", "5", 1L);
		f.expenseRow(bill, f.priceNone, "3", "0", "3", 2L);
		f.expenseRow(bill, f.priceQty, "5", "1", "5", 3L);
		f.expenseRow(bill, f.priceQty, "3", "1", "3", 4L);
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("rowexpenseentry");

		Map<String, Map<String, Object>> sums = ExpenseBillHelper.rowExpsSumByAll(rows);
		String cny = "&" + f.cny.getPkValue();
		// Without a calculation base, prices add up: 5 + 3 = 8.
		assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) sums.get(f.priceNone.getPkValue() + cny).get("priceval")));
		// For the quantity base, the differing prices 5 and 3 give 0, while equal prices such as
		// 2.5 are kept, as rowSumsUpdateAddAndRemoveBillEntries shows.
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) sums.get(f.priceQty.getPkValue() + cny).get("priceval")));
		// Only the asked dimension is summed, so there is one key, and its amount is 5 + 3 = 8.
		Map<String, Map<String, Object>> one = ExpenseBillHelper.rowExpsSumByDimension(rows,
				(Long) f.priceQty.getPkValue(), (Long) f.cny.getPkValue());
		assertEquals(1, one.size());
		assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) one.get(f.priceQty.getPkValue() + cny).get("amount")));
	}

	@Test
	public void amountsFollowTheCalculationBase() {
		DynamicObject bill = Fixture.newObject("msbd_expensebill");
		// Amount-and-tax base: the price is read as a percentage, here 3 of a calculation value of
		// 200.
		DynamicObject percent = f.expenseRow(bill, f.priceAmt, "3", "200", "0", 1L);
		DynamicObject fixed = f.expenseRow(bill, f.priceNone, "7.125", "0", "0", 2L);
		DynamicObject perQty = f.expenseRow(bill, f.priceQty, "2.5", "4", "0", 3L);

		// expsCalculate writes r_amount on the row in place from price, calculation value and the
		// type's base.
		ExpenseBillHelper.expsCalculate(percent);
		ExpenseBillHelper.expsCalculate(fixed);
		ExpenseBillHelper.expsCalculate(perQty);

		// 3% × 200 = 6.00; the fixed 7.125 rounds half up to 7.13 at CNY's amtprecision 2; 2.5 × 4
		// = 10.00. assertEquals on BigDecimal also compares scale, so each result must carry
		// exactly two decimals.
		assertEquals(new BigDecimal("6.00"), percent.getBigDecimal("r_amount"));
		assertEquals(new BigDecimal("7.13"), fixed.getBigDecimal("r_amount"));
		assertEquals(new BigDecimal("10.00"), perQty.getBigDecimal("r_amount"));
	}

	@Test
	public void quantityIsConvertedThroughTheStoredUnitConversion() {
		Long materialId = (Long) f.material.getPkValue();
		// The stored conversion has unit BOX, desunit PCS and 12/1. Asking for BOX from 24 PCS
		// matches it and gives 24 / 12 = 2.
		assertEquals(0, new BigDecimal("2").compareTo(
				ExpenseBillHelper.getDesQtyConv(materialId, f.box, new BigDecimal("24"), f.pcs)));
		// Equal units return the quantity unchanged.
		assertEquals(0, new BigDecimal("24").compareTo(
				ExpenseBillHelper.getDesQtyConv(materialId, f.pcs, new BigDecimal("24"), f.pcs)));
		// no conversion is stored from PCS to BOX
		assertEquals(0, BigDecimal.ZERO.compareTo(
				ExpenseBillHelper.getDesQtyConv(materialId, f.pcs, new BigDecimal("24"), f.box)));
	}

	@Test
	public void precisionsComeFromTheUnitOrTheCurrency() {
		// A type with a calculation base takes CNY's priceprecision 4, and one without a base
		// takes CNY's amtprecision 2.
		assertEquals(4, ExpenseBillHelper.getPriceValPrecision(f.calcQty, f.cny));
		assertEquals(2, ExpenseBillHelper.getPriceValPrecision(f.calcNone, f.cny));
		// a calculation type row with no basis value at all, as a query row without it reads
		assertEquals(2, ExpenseBillHelper.getPriceValPrecision(new DynamicObject(), f.cny));
		// BOX and CNY both have precision 2, so either source gives 2, and with no unit the result
		// is still CNY's 2.
		assertEquals(2, ExpenseBillHelper.getRowCalTypeValPrecision(f.box, f.cny));
		assertEquals(2, ExpenseBillHelper.getRowCalTypeValPrecision(null, f.cny));
		// BOX, saved with precisionaccount "1", yields ROUND_HALF_UP.
		assertEquals(BigDecimal.ROUND_HALF_UP, ExpenseBillHelper.getPrecisionType(f.box));
	}

	@Test
	public void aliasesComeFromTheMetadata() {
		assertEquals("采购订单", ExpenseBillHelper.getEntityAlias("pm_purorderbill"));
		// An unknown entity gives null; a property with no alias, such as qty, also gives null.
		assertNull(ExpenseBillHelper.getEntityAlias("no_such_entity"));
		assertEquals("业务组织", ExpenseBillHelper.getPropertyAlias("bizorg"));
		assertNull(ExpenseBillHelper.getPropertyAlias("qty"));
		// This is the field set that checkExist requires to be fully mapped.
		Set<String> modelFlds = ExpenseBillHelper.getModelExpsFlds();
		assertTrue(modelFlds.contains("amountandtax") && modelFlds.contains("settleorg"));
	}

}
