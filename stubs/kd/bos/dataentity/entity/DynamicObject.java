/*
 * Stand-in for the host report platform's DynamicObject: a map-backed data object. get takes a
 * dotted path through nested objects; the primary key is "id".
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> values = new LinkedHashMap<>();

	/** An object from parsed JSON: nested maps become objects, arrays of maps collections. */
	public static DynamicObject of(Map<?, ?> map) {
		DynamicObject obj = new DynamicObject();
		map.forEach((k, v) -> obj.set(String.valueOf(k), convert(v)));
		return obj;
	}

	private static Object convert(Object v) {
		if (v instanceof Map) {
			return of((Map<?, ?>) v);
		}
		if (v instanceof List) {
			List<?> list = (List<?>) v;
			if (!list.isEmpty() && list.stream().allMatch(e -> e instanceof Map)) {
				DynamicObjectCollection c = new DynamicObjectCollection();
				list.forEach(e -> c.add(of((Map<?, ?>) e)));
				return c;
			}
			List<Object> out = new ArrayList<>();
			list.forEach(e -> out.add(convert(e)));
			return out;
		}
		return v;
	}

	public Object get(String path) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			return values.get(path);
		}
		Object head = values.get(path.substring(0, dot));
		return head instanceof DynamicObject ? ((DynamicObject) head).get(path.substring(dot + 1)) : null;
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public long getLong(String path) {
		Object v = get(path);
		return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
	}

	public String getString(String path) {
		Object v = get(path);
		return v == null ? null : v.toString();
	}

	public Object getPkValue() {
		return get("id");
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
