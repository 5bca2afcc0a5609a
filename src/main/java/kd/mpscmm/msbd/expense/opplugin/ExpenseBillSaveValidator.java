/*
 * Checks each expense bill on save and reports errors against it. Every bill-expense and
 * row-expense entry with a zero amount is reported with its 1-based row number. Then
 * ExpenseBillHelper.rowExpsSumByAll sums the row-expense amounts per price type and currency. Each
 * bill-expense entry's amount must equal the sum for its own pair.
 */
package kd.mpscmm.msbd.expense.opplugin;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;

public class ExpenseBillSaveValidator extends AbstractValidator {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void validate() {
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObjectCollection billExpsEntrys = bill.getDynamicObjectCollection("billexpenseentry");
			DynamicObjectCollection rowExpsEntrys = bill.getDynamicObjectCollection("rowexpenseentry");
			//校验整单费用页签费用不能为空
			if(billExpsEntrys != null && billExpsEntrys.size() > 0){
				for(int i=0; i<billExpsEntrys.size(); i++){
					BigDecimal amount = billExpsEntrys.get(i).getBigDecimal("amount");
					// compareTo ignores scale, so 0.00 counts as zero and is reported as an empty
					// amount.
					if(amount.compareTo(BigDecimal.ZERO) == 0) {
						addMessage(data, String.format(ResManager.loadKDString("整单费用页签，行号“%1$s”，费用金额不能为空，请维护。", "ExpenseBillSaveValidator_0", "mpscmm-msbd-expense", new Object[0]), i+1), ErrorLevel.Error);
					}
				}
			}
			//校验行费用页签费用不能为空
			if(rowExpsEntrys != null && rowExpsEntrys.size() > 0){
				for(int j=0; j<rowExpsEntrys.size(); j++){
					BigDecimal r_amount = rowExpsEntrys.get(j).getBigDecimal("r_amount");
					if(r_amount.compareTo(BigDecimal.ZERO) == 0) {
						addMessage(data, String.format(ResManager.loadKDString("行费用页签，行号“%1$s”，费用金额不能为空，请维护。", "ExpenseBillSaveValidator_1", "mpscmm-msbd-expense", new Object[0]), j+1), ErrorLevel.Error);
					}
				}
			}
			//校验行费用和整单费用的费用金额是否相等（按价格类型+币种分组）
			//行上：先按【价格类型+币种】分组求行费用页签的费用金额合计值
			if(billExpsEntrys == null || billExpsEntrys.size() == 0){
				// Without bill-expense entries there is nothing to compare the row sums against,
				// so only the zero-amount checks apply.
				continue;
			} else {
				// The lookups below rely on this map being keyed as priceTypePk&currencyPk, the
				// same key built from each bill entry.
				Map<String, Map<String, Object>> rowExpMap = ExpenseBillHelper.rowExpsSumByAll(rowExpsEntrys);
				//整单：遍历费用页签中的行数据，遇到【价格类型+币种】为空的行即停止，从rowExpMap中筛选出相应数据比较
				for(int k=0; k<billExpsEntrys.size(); k++){
					DynamicObject priceTypeObj = billExpsEntrys.get(k).getDynamicObject("pricetype");
					if(priceTypeObj == null){
						// break, not continue: the first entry missing a price type or currency
						// ends the comparison for every row after it.
						break;
					}
					DynamicObject currencyObj = billExpsEntrys.get(k).getDynamicObject("currency");
					if(currencyObj == null){
						break;
					}
					String priceType = priceTypeObj.getPkValue().toString();
					String currency = currencyObj.getPkValue().toString();
					String billExpMapKey = priceType + "&" + currency;
					//费用
					BigDecimal amount = billExpsEntrys.get(k).getBigDecimal("amount");
					if(amount.compareTo(BigDecimal.ZERO) == 0) {
						// Replacing a zero with BigDecimal.ZERO only changes how it prints in the
						// message, for example 0.00 shown as 0.
						amount = BigDecimal.ZERO;
					}
					// A pair with no row-expense sum raises no error, so bill entries without
					// matching rows pass.
					if(rowExpMap.get(billExpMapKey) != null) {
						BigDecimal r_amount = (BigDecimal) rowExpMap.get(billExpMapKey).get("amount");
						if(r_amount.compareTo(BigDecimal.ZERO) == 0) {
							r_amount = BigDecimal.ZERO;
						}
						// Scale is ignored here too: 10.0 and 10.00 are equal and raise no
						// message.
						if(amount.compareTo(r_amount) != 0) {
							addMessage(data, String.format(ResManager.loadKDString("整单费用页签行号“%1$s”，价格类型+币种的费用金额（%2$s）与行费用（%3$s）不相等，请维护。", "ExpenseBillSaveValidator_2", "mpscmm-msbd-expense", new Object[0]), k+1, amount, r_amount), ErrorLevel.Error);
						}
					}
				}
			}
		}
	}

}
