// Stand-in for the platform class kd.bos.servicehelper.coderule.CodeRuleServiceHelper: numbers from a counter per entity.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

	private static final Map<String, Integer> LAST_NUMBERS = new HashMap<>();

	/**
	 * dataObj and mainOrgId are ignored, unlike the platform's configured code rules.
	 */
	public static synchronized String[] getBatchNumber(String entityNumber, DynamicObject dataObj, String mainOrgId, int count) {
		String[] numbers = new String[count];
		int last = LAST_NUMBERS.containsKey(entityNumber) ? LAST_NUMBERS.get(entityNumber) : 0;
		for (int i = 0; i < count; i++) {
			numbers[i] = String.format("FY%06d", ++last);
		}
		LAST_NUMBERS.put(entityNumber, last);
		return numbers;
	}

}
