/*
 * Treats a value as empty when it is null, an empty string, an empty collection, an empty map or
 * an array of length zero. Any other object counts as not empty, including a string of spaces or a
 * numeric zero.
 */
package kd.mpscmm.msbd.common.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 通用工具类
 */
public class CommonUtils {

	/**
	 * 判断对象是否为空：null、空字符串、空集合、空Map、空数组
	 * 
	 * @param obj
	 *            对象
	 * @return boolean 是否为空
	 */
	public static boolean isNull(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof String) {
			return ((String) obj).isEmpty();
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		// Array.getLength also handles primitive arrays, which cannot be cast to Object[].
		if (obj.getClass().isArray()) {
			return Array.getLength(obj) == 0;
		}
		return false;
	}

}
