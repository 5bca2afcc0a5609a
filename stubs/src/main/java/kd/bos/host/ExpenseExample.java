// Stand-in for the host platform: plays its part for this module in one short run (the start command).
package kd.bos.host;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;
import kd.mpscmm.msbd.expense.business.service.ExpenseService;

/**
 * Saves base data and mappings, a purchase order with its expense list (through the save
 * operation), and an inbound bill drawn from the order; asks the expense service for the inbound
 * bill's expense list and prints it; then picks a calculation base on the calculation-type form.
 */
public class ExpenseExample {

	public static void main(String[] args) throws Exception {
		Logger.getLogger("").setLevel(Level.WARNING);
		DynamicObject org = save("bos_org", "number", "ORG01", "name", "采购组织");
		DynamicObject cny = save("bd_currency", "number", "CNY", "amtprecision", 2, "priceprecision", 4);
		DynamicObject pcs = save("bd_measureunits", "number", "PCS", "precision", 0);
		DynamicObject box = save("bd_measureunits", "number", "BOX", "precision", 2);
		DynamicObject material = save("bd_material", "number", "MAT01", "name", "螺丝");
		material.set("masterid", material);
		SaveServiceHelper.save(new DynamicObject[] { material });
		save("bd_measureunitconv", "material", material, "unit", box, "desunit", pcs, "numerator", 12, "denominator", 1);
		DynamicObject expsItem = save("er_expenseitemedit", "number", "E01", "name", "运输费", "isleaf", true, "enable",
				true, "useorg", org);
		save("sbs_scmcapplevelparam", "number", "EXPENSE001", "enable", true);
		saveFieldMap("pm_purorderbill");
		saveFieldMap("im_purinbill");
		DynamicObject[] priceTypes = {
				save("msbd_pricetype", "number", "P1", "name", "运费", "calctype",
						save("msbd_calctype", "number", "QTY", "name", "按数量", "calcbase", "qty")),
				save("msbd_pricetype", "number", "P2", "name", "保险费", "calctype",
						save("msbd_calctype", "number", "AMT", "name", "按价税合计", "calcbase", "amountandtax")),
				save("msbd_pricetype", "number", "P3", "name", "杂费", "calctype",
						save("msbd_calctype", "number", "FIX", "name", "固定金额", "calcbase", "")) };

		// 采购订单: 10 BOX, 价税合计 1000; its expense: 24 per BOX, 3% of 1000, a fixed 50
		DynamicObject order = newObject("pm_purorderbill", "billno", "PO-0001", "billstatus", "C", "org", org, "currency", cny);
		addRow(order, "billentry", "material", material, "qty", "10", "unit", box, "amountandtax", "1000", "settleorg", org);
		SaveServiceHelper.save(new DynamicObject[] { order });
		DynamicObject orderExpense = newObject("msbd_expensebill", "bizbillid", order.getPkValue(), "bizbillentity",
				"pm_purorderbill", "bizbillno", "PO-0001", "billstatus", "A", "org", org);
		String[][] values = { { "24", "10", "240" }, { "3", "1000", "30" }, { "50", "0", "50" } };
		for (int i = 0; i < priceTypes.length; i++) {
			addRow(orderExpense, "rowexpenseentry", "r_pricetype", priceTypes[i], "r_caltype",
					priceTypes[i].get("calctype"), "r_currency", cny, "r_unit", box, "r_expsitm", expsItem, "r_settleorg",
					org, "r_priceval", values[i][0], "r_caltypeval", values[i][1], "r_amount", values[i][2],
					"r_bizentryid", order.getDynamicObjectCollection("billentry").get(0).getPkValue());
			addRow(orderExpense, "billexpenseentry", "pricetype", priceTypes[i], "currency", cny, "amount", values[i][2]);
		}
		System.out.println("save order expense: success=" + OperationServiceHelper
				.executeOperate("save", "msbd_expensebill", new DynamicObject[] { orderExpense }, null).isSuccess());

		// 采购入库单 drawn from the order: 60 PCS, 价税合计 500
		DynamicObject inBill = newObject("im_purinbill", "billno", "IN-0001", "billstatus", "A", "org", org, "currency", cny);
		addRow(inBill, "billentry", "material", material, "qty", "60", "unit", pcs, "amountandtax", "500", "settleorg", org,
				"srcbillentity", "pm_purorderbill", "srcbillid", order.getPkValue(), "srcbillentryid",
				order.getDynamicObjectCollection("billentry").get(0).getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { inBill });
		Long inBillId = (Long) inBill.getPkValue();
		System.out.println("updateExpense: " + ExpenseService.updateExpense("im_purinbill", Collections.singleton(inBillId), null));
		DynamicObject expense = ExpenseBillHelper.getExpenseByBillIds(Collections.singleton(inBillId)).get(inBillId);
		System.out.println("expense bill " + expense.getString("billno") + " of " + expense.getString("bizbillno")
				+ ", status " + expense.getString("billstatus"));
		for (DynamicObject entry : expense.getDynamicObjectCollection("billexpenseentry")) {
			System.out.println("  bill entry " + entry.getDynamicObject("pricetype").getString("name") + ": amount "
					+ entry.getBigDecimal("amount"));
		}
		for (DynamicObject row : expense.getDynamicObjectCollection("rowexpenseentry")) {
			System.out.println("  row " + row.getDynamicObject("r_pricetype").getString("name") + ": price "
					+ row.getBigDecimal("r_priceval").stripTrailingZeros().toPlainString() + " x base "
					+ row.getBigDecimal("r_caltypeval").stripTrailingZeros().toPlainString() + " "
					+ row.getDynamicObject("r_unit").getString("number") + " = amount " + row.getBigDecimal("r_amount"));
		}

		FormView view = FormView.open("msbd_calctype");
		view.click("calcbase");
		System.out.println("calctype form shows " + view.getShownForm().getFormId() + "; choosing qty");
		view.closeShownForm("qty");
		System.out.println("calcbase=" + view.getModel().getValue("calcbase") + ", calcbasename="
				+ view.getModel().getValue("calcbasename"));
	}

	public static DynamicObject newObject(String entity, Object... keyValues) {
		return addValues(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), keyValues);
	}

	public static DynamicObject save(String entity, Object... keyValues) {
		DynamicObject obj = newObject(entity, keyValues);
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	public static DynamicObject addRow(DynamicObject bill, String entry, Object... keyValues) {
		return addValues(bill.getDynamicObjectCollection(entry).addNew(), keyValues);
	}

	private static DynamicObject addValues(DynamicObject obj, Object... keyValues) {
		for (int i = 0; i < keyValues.length; i += 2) {
			obj.set((String) keyValues[i], keyValues[i + 1]);
		}
		return obj;
	}

	/**
	 * An enabled mapping (通用映射配置) of the bill onto the price model, every model field mapped.
	 */
	public static DynamicObject saveFieldMap(String srcEntity) {
		DynamicObject fieldMap = newObject("msbd_fieldmap", "srcentity", srcEntity, "targetentity",
				"msbd_pricetax_expenses", "enable", true);
		String[] rows = { "billentry", "billentry", "bizorg", "org", "currency", "currency", "bizbillno", "billno",
				"billstatus", "billstatus", "ischargeoff", "ischargeoff", "material", "billentry.material", "qty",
				"billentry.qty", "unit", "billentry.unit", "amountandtax", "billentry.amountandtax", "settleorg",
				"billentry.settleorg" };
		for (int i = 0; i < rows.length; i += 2) {
			addRow(fieldMap, "entryentity", "targetfield", rows[i], "srcfield", rows[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { fieldMap });
		return fieldMap;
	}

}
