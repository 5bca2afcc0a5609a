// Stand-in for the platform class kd.bos.dataentity.resource.ResManager: gives back the Chinese text itself.
package kd.bos.dataentity.resource;

public class ResManager {

	/**
	 * The text, formatted with the arguments when any are given.
	 */
	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		if (args == null || args.length == 0) {
			return text;
		}
		return String.format(text, args);
	}

}
