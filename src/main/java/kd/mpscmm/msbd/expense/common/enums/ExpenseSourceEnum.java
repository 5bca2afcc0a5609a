/*
 * Expense source choices, each pairing a stored code with a multilingual display name that is
 * resolved when asked for.
 */
package kd.mpscmm.msbd.expense.common.enums;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 * 费用来源枚举实现类
 */
public enum ExpenseSourceEnum {
	/**
	 * 手工
	 */
	MANUL(new MultiLangEnumBridge("手工", "ExpenseSourceEnum_0",
			"mpscmm-msbd-expense"), "A"),

	/**
	 * 汇总
	 */
	SUM(new MultiLangEnumBridge("汇总", "ExpenseSourceEnum_1",
			"mpscmm-msbd-expense"), "B");

	private MultiLangEnumBridge bridge = null;
	private String value;

	private ExpenseSourceEnum(MultiLangEnumBridge bridge, String value) {
		this.bridge = bridge;
		this.value = value;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * Scans the constants for a matching code and returns its localized name, for example "B"
	 * gives the SUM name. An unknown code returns null, and value must not be null because equals
	 * is called on it.
	 */
	public static String getName(String value) {
		String name = null;
		for (ExpenseSourceEnum e : ExpenseSourceEnum.values()) {
			if (value.equals(e.getValue())) {
				name = e.getName();
				break;
			}
		}
		return name;
	}

}
