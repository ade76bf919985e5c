/*
 * Stand-in for the host report platform's algo Row: one row of a DataSet, read by field name.
 */
package kd.bos.algo;

public class Row {

	private final DataSet dataSet;
	private final Object[] values;

	Row(DataSet dataSet, Object[] values) {
		this.dataSet = dataSet;
		this.values = values;
	}

	public Object get(String field) {
		return dataSet.vars(values).apply(field);
	}

	public Long getLong(String field) {
		Object v = get(field);
		return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
	}
}
