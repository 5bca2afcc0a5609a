/*
 * Saves a fixed set of base data when constructed: an organization, CNY, the units PCS (precision
 * 0) and BOX (precision 2), one material, three calculation types (by quantity, by amount and tax,
 * and with no base), a price type for each, and an expense item. Field initializers run in
 * declaration order, so each later record can refer to an earlier one. The constructor body then
 * links the material to itself and stores the unit conversion. The static helpers pass straight
 * through to ExpenseExample, and expenseRow adds a row expense using CNY, PCS and the shared item.
 */
package kd.mpscmm.msbd.expense;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ExpenseExample;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Base data saved in the stand-in store, shared by the tests of one class.
 */
public class Fixture {

	public final DynamicObject org = save("bos_org", "number", "ORG01", "name", "采购组织");
	public final DynamicObject cny = save("bd_currency", "number", "CNY", "amtprecision", 2, "priceprecision", 4);
	public final DynamicObject pcs = save("bd_measureunits", "number", "PCS", "precision", 0, "precisionaccount", "1");
	public final DynamicObject box = save("bd_measureunits", "number", "BOX", "precision", 2, "precisionaccount", "1");
	public final DynamicObject material = save("bd_material", "number", "MAT01", "name", "螺丝");
	public final DynamicObject calcQty = save("msbd_calctype", "number", "QTY", "name", "按数量", "calcbase", "qty");
	public final DynamicObject calcAmt = save("msbd_calctype", "number", "AMT", "name", "按价税合计", "calcbase", "amountandtax");
	/**
	 * The empty calcbase is what the helper tests treat as the fixed-amount case, where prices add
	 * up and amounts are not derived from a quantity.
	 */
	public final DynamicObject calcNone = save("msbd_calctype", "number", "FIX", "name", "固定金额", "calcbase", "");
	public final DynamicObject priceQty = save("msbd_pricetype", "number", "P1", "name", "运费", "calctype", calcQty);
	public final DynamicObject priceAmt = save("msbd_pricetype", "number", "P2", "name", "保险费", "calctype", calcAmt);
	public final DynamicObject priceNone = save("msbd_pricetype", "number", "P3", "name", "杂费", "calctype", calcNone);
	/**
	 * A leaf, enabled item under org; every row built by expenseRow uses it.
	 */
	public final DynamicObject expsItem = save("er_expenseitemedit", "number", "E01", "name", "运输费", "isleaf", true,
			"enable", true, "useorg", org);

	public Fixture() {
		// The material points to itself as its master, which needs the id it got from its first
		// save, so it is saved a second time.
		material.set("masterid", material);
		SaveServiceHelper.save(new DynamicObject[] { material });
		// 1 BOX = 12 PCS
		save("bd_measureunitconv", "material", material, "unit", box, "desunit", pcs, "numerator", 12, "denominator", 1);
	}

	public static DynamicObject newObject(String entity, Object... keyValues) {
		return ExpenseExample.newObject(entity, keyValues);
	}

	public static DynamicObject save(String entity, Object... keyValues) {
		return ExpenseExample.save(entity, keyValues);
	}

	public static DynamicObject addRow(DynamicObject bill, String entry, Object... keyValues) {
		return ExpenseExample.addRow(bill, entry, keyValues);
	}

	public static DynamicObject saveFieldMap(String srcEntity) {
		return ExpenseExample.saveFieldMap(srcEntity);
	}

	/**
	 * An expense row of the price type in CNY, per PCS, for the business entry.
	 */
	public DynamicObject expenseRow(DynamicObject bill, DynamicObject priceType, String priceVal, String calTypeVal,
			String amount, long bizEntryId) {
		// The calculation type is taken from the price type's calctype. Values are passed as
		// strings, and callers can overwrite unit or currency on the returned row.
		return addRow(bill, "rowexpenseentry", "r_pricetype", priceType, "r_caltype",
				priceType.getDynamicObject("calctype"), "r_currency", cny, "r_unit", pcs, "r_expsitm", expsItem,
				"r_settleorg", org, "r_priceval", priceVal, "r_caltypeval", calTypeVal, "r_amount", amount,
				"r_bizentryid", bizEntryId);
	}

}
