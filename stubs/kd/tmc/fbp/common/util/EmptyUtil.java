/*
 * Small working replacement of the treasury base library's EmptyUtil: null, an empty text, an empty
 * collection, map or array are empty.
 */
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class EmptyUtil {

	public static boolean isEmpty(Object o) {
		return o == null || o instanceof CharSequence && ((CharSequence) o).length() == 0
				|| o instanceof Collection && ((Collection<?>) o).isEmpty() || o instanceof Map && ((Map<?, ?>) o).isEmpty()
				|| o.getClass().isArray() && Array.getLength(o) == 0;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	public static boolean isNoEmpty(Object o) {
		return !isEmpty(o);
	}
}
