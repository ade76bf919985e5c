/*
 * Stand-in for the host report platform's StringUtils (the checks the reports call).
 */
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	public static boolean isBlank(Object o) {
		return o == null || o.toString().trim().isEmpty();
	}
}
