/*
 * Stand-in for the host report platform's ResManager: gives the text itself (no language packs
 * here), with the parameters formatted in.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resourceId, String systemType, Object... params) {
		return params == null || params.length == 0 ? text : String.format(text, params);
	}
}
