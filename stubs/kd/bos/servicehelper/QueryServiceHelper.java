/*
 * Stand-in for the host report platform's query service: an in-memory store. Entity E is the JSON
 * array of rows in <data dir>/E.json (data dir: system property data.dir, default stubs/data; a
 * missing file is an empty entity). A nested object is a reference (a path ending on it gives its
 * id), an array of objects is an entry or a multi-select field, a yyyy-MM-dd string is a Date.
 * A path into an array that the select names gives one row per element; a filter on an array that
 * the select does not expand holds when it holds for any element.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
			.create();

	public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters,
			String orderBy) {
		List<String[]> items = Expr.items(select);
		List<Expr> exprs = new ArrayList<>();
		Set<String> paths = new LinkedHashSet<>();
		for (String[] item : items) {
			Expr e = Expr.parse(item[0]);
			exprs.add(e);
			paths.addAll(e.names());
		}
		List<Object[]> out = new ArrayList<>();
		for (Map<String, Object> row : rows(entity)) {
			for (Map<String, Object> bound : expansions(row, new ArrayList<>(paths), new HashMap<>())) {
				if (!matches(row, bound, filters)) {
					continue;
				}
				Object[] r = new Object[items.size()];
				for (int i = 0; i < r.length; i++) {
					r[i] = exprs.get(i).eval(p -> resolve(row, p, bound));
				}
				out.add(r);
			}
		}
		DataSet ds = new DataSet(items.stream().map(i -> i[1]).toArray(String[]::new), out);
		return orderBy == null || orderBy.trim().isEmpty() ? ds : ds.orderBy(orderBy.split(","));
	}

	/** The row of an entity with this id, as an object; an object holding just the id when there is none. */
	public static DynamicObject loadSingle(Object pk, String entity) {
		for (Map<String, Object> row : rows(entity)) {
			if (String.valueOf(resolve(row, "id", Collections.emptyMap())).equals(String.valueOf(pk))) {
				return DynamicObject.of(row);
			}
		}
		DynamicObject obj = new DynamicObject();
		obj.set("id", pk);
		return obj;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> rows(String entity) {
		Path file = Paths.get(System.getProperty("data.dir", "stubs/data"), entity + ".json");
		if (!Files.exists(file)) {
			return Collections.emptyList();
		}
		try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			return GSON.fromJson(in, List.class);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + file, e);
		}
	}

	/** Each binding of the arrays that the paths walk into, one element per array. */
	private static List<Map<String, Object>> expansions(Map<String, Object> row, List<String> paths,
			Map<String, Object> bound) {
		for (String path : paths) {
			String array = unboundArray(row, path, bound);
			if (array != null) {
				List<Map<String, Object>> out = new ArrayList<>();
				for (Object element : (List<?>) walk(row, array, bound)) {
					Map<String, Object> next = new HashMap<>(bound);
					next.put(array, element);
					out.addAll(expansions(row, paths, next));
				}
				return out;
			}
		}
		return Collections.singletonList(bound);
	}

	private static boolean matches(Map<String, Object> row, Map<String, Object> bound, QFilter[] filters) {
		if (filters == null) {
			return true;
		}
		for (QFilter filter : filters) {
			if (filter != null && expansions(row, filter.properties(), bound).stream()
					.noneMatch(b -> filter.test(p -> resolve(row, p, b)))) {
				return false;
			}
		}
		return true;
	}

	/** The first array on the path that no element is bound for yet, by its path prefix. */
	private static String unboundArray(Map<String, Object> row, String path, Map<String, Object> bound) {
		String[] segments = path.split("\\.");
		for (int i = 1; i <= segments.length; i++) {
			String prefix = String.join(".", Arrays.copyOf(segments, i));
			Object v = walk(row, prefix, bound);
			if (v instanceof List) {
				return prefix;
			}
			if (!(v instanceof Map)) {
				return null;
			}
		}
		return null;
	}

	private static Object walk(Map<String, Object> row, String path, Map<String, Object> bound) {
		Object current = row;
		String prefix = "";
		for (String segment : path.split("\\.")) {
			if (!(current instanceof Map)) {
				return null;
			}
			current = ((Map<?, ?>) current).get(segment);
			prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
			if (bound.containsKey(prefix)) {
				current = bound.get(prefix);
			}
		}
		return current;
	}

	private static Object resolve(Map<String, Object> row, String path, Map<String, Object> bound) {
		Object v = walk(row, path, bound);
		if (v instanceof Map) {
			v = ((Map<?, ?>) v).get("id");
		}
		return v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}") ? toDate((String) v) : v;
	}

	/** A yyyy-MM-dd text as the Date of that day's start. */
	public static Date toDate(String day) {
		return Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}
