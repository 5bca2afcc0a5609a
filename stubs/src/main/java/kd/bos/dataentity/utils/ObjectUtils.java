// Stand-in for the platform class kd.bos.dataentity.utils.ObjectUtils.
package kd.bos.dataentity.utils;

public class ObjectUtils {

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

}
