/*
 * Holds the shared state of one run as four independent collections: a string-to-string field map,
 * per-id result maps of named values, a set of common messages and a set of entry ids. It has no
 * logic: setters store references as given, getters return them, and any field never set stays
 * null.
 */
package kd.mpscmm.msbd.expense.business.service;

import java.util.Map;
import java.util.Set;

public class ExpenseCtx {
	private Map<String, String> bizBillFldMap;
	
	private Map<Long, Map<String, Object>> expenseResult;
	private Set<String> commonMsg;
	private Set<Long> bizEntryIdsNoMapFld;
	public void setBizBillFldMap(Map<String, String> bizBillFldMap) {
		this.bizBillFldMap = bizBillFldMap;
	}
	public Map<String, String> getBizBillFldMap() {
		return this.bizBillFldMap;
	}
	public void setExpenseResult(Map<Long, Map<String, Object>> expenseResult) {
		this.expenseResult = expenseResult;
	}
	public Map<Long, Map<String, Object>> getExpenseResult() {
		return this.expenseResult;
	}
	public void setCommonMsg(Set<String> commonMsg) {
		this.commonMsg = commonMsg;
	}
	public Set<String> getCommonMsg() {
		return this.commonMsg;
	}
	public void setBizEntryIdsNoMapFld(Set<Long> bizEntryIdsNoMapFld) {
		this.bizEntryIdsNoMapFld = bizEntryIdsNoMapFld;
	}
	public Set<Long> getBizEntryIdsNoMapFld() {
		return this.bizEntryIdsNoMapFld;
	}

}
