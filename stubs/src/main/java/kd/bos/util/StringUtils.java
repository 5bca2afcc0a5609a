// Stand-in for the platform class kd.bos.util.StringUtils.
package kd.bos.util;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

}
