/*
 * Stand-in for the host report platform's algo GroupbyDataSet: groups rows by key fields (in the
 * order the groups first appear) and adds sums or joined texts; finish() gives the keys, then the
 * aggregates in the order they were asked for.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GroupbyDataSet {

	private final DataSet source;
	private final String[] keys;
	private final List<String[]> aggregates = new ArrayList<>();

	GroupbyDataSet(DataSet source, String[] keys) {
		this.source = source;
		this.keys = keys;
	}

	public GroupbyDataSet sum(String field, String alias) {
		aggregates.add(new String[] { "sum", field, alias, null });
		return this;
	}

	public GroupbyDataSet groupConcat(String field, String alias, String separator) {
		aggregates.add(new String[] { "concat", field, alias == null ? field : alias, separator });
		return this;
	}

	public DataSet finish() {
		Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
		for (Object[] row : source.rows) {
			List<Object> key = Arrays.stream(keys).map(k -> normal(source.vars(row).apply(k)))
					.collect(Collectors.toList());
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
		}
		String[] names = Arrays.copyOf(keys, keys.length + aggregates.size());
		for (int i = 0; i < aggregates.size(); i++) {
			names[keys.length + i] = aggregates.get(i)[2];
		}
		List<Object[]> out = new ArrayList<>();
		for (Map.Entry<List<Object>, List<Object[]>> group : groups.entrySet()) {
			Object[] r = Arrays.copyOf(group.getKey().toArray(), names.length);
			for (int i = 0; i < aggregates.size(); i++) {
				r[keys.length + i] = aggregate(aggregates.get(i), group.getValue());
			}
			out.add(r);
		}
		return new DataSet(names, out);
	}

	private Object aggregate(String[] agg, List<Object[]> rows) {
		List<Object> values = rows.stream().map(r -> source.vars(r).apply(agg[1])).filter(v -> v != null)
				.collect(Collectors.toList());
		if (agg[0].equals("concat")) {
			return values.stream().map(Object::toString).collect(Collectors.joining(agg[3]));
		}
		if (values.isEmpty()) {
			return null;
		}
		if (values.stream().allMatch(v -> v instanceof Long || v instanceof Integer)) {
			return values.stream().mapToLong(v -> ((Number) v).longValue()).sum();
		}
		return values.stream().mapToDouble(v -> ((Number) v).doubleValue()).sum();
	}

	/** Whole numbers group together whatever their type (5 and 5L). */
	private static Object normal(Object v) {
		return v instanceof Integer || v instanceof Short ? (Object) ((Number) v).longValue() : v;
	}
}
