/*
 * Stand-in for the host report platform's algo DataSet: rows held in memory, named fields, and
 * the operations that the report code calls. Every operation returns a new set; expressions go
 * through Expr. Sorting puts nulls last.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public class DataSet implements Iterable<Row> {

	final String[] fields;
	final List<Object[]> rows;

	public DataSet(String[] fields, List<Object[]> rows) {
		this.fields = fields;
		this.rows = rows;
	}

	int indexOf(String name) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	Function<String, Object> vars(Object[] row) {
		return name -> {
			int i = indexOf(name);
			if (i < 0) {
				throw new IllegalArgumentException("no field " + name + " in " + Arrays.toString(fields));
			}
			return row[i];
		};
	}

	public RowMeta getRowMeta() {
		return new RowMeta(fields);
	}

	public DataSet copy() {
		return new DataSet(fields, new ArrayList<>(rows));
	}

	public DataSet select(String select) {
		List<String[]> items = Expr.items(select);
		List<Expr> exprs = new ArrayList<>();
		String[] names = new String[items.size()];
		for (int i = 0; i < names.length; i++) {
			exprs.add(Expr.parse(items.get(i)[0]));
			names[i] = items.get(i)[1];
		}
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : rows) {
			Object[] r = new Object[names.length];
			for (int i = 0; i < r.length; i++) {
				r[i] = exprs.get(i).eval(vars(row));
			}
			out.add(r);
		}
		return new DataSet(names, out);
	}

	public DataSet select(String[] items) {
		return select(String.join(",", items));
	}

	public DataSet addField(String expr, String name) {
		String[] names = Arrays.copyOf(fields, fields.length + 1);
		names[fields.length] = name;
		Expr e = Expr.parse(expr);
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : rows) {
			Object[] r = Arrays.copyOf(row, names.length);
			r[fields.length] = e.eval(vars(row));
			out.add(r);
		}
		return new DataSet(names, out);
	}

	public DataSet updateField(String name, String expr) {
		int i = indexOf(name);
		Expr e = Expr.parse(expr);
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : rows) {
			Object[] r = row.clone();
			r[i] = e.eval(vars(row));
			out.add(r);
		}
		return new DataSet(fields, out);
	}

	/** Each spec is "field", "field asc" or "field desc". */
	public DataSet orderBy(String[] specs) {
		Comparator<Object[]> order = (a, b) -> 0;
		for (String spec : specs) {
			String[] parts = spec.trim().split("\\s+");
			int i = indexOf(parts[0]);
			Comparator<Object[]> one = (a, b) -> a[i] == null ? (b[i] == null ? 0 : 1)
					: b[i] == null ? -1 : Expr.compare(a[i], b[i]);
			if (parts.length > 1 && parts[1].equalsIgnoreCase("desc")) {
				one = one.reversed();
			}
			order = order.thenComparing(one);
		}
		List<Object[]> out = new ArrayList<>(rows);
		out.sort(order);
		return new DataSet(fields, out);
	}

	/** Appends the other set's rows, field by field in order. */
	public DataSet union(DataSet other) {
		List<Object[]> out = new ArrayList<>(rows);
		out.addAll(other.rows);
		return new DataSet(fields, out);
	}

	public GroupbyDataSet groupBy(String[] keys) {
		return new GroupbyDataSet(this, keys);
	}

	public JoinDataSet join(DataSet other) {
		return new JoinDataSet(this, other, false);
	}

	public JoinDataSet leftJoin(DataSet other) {
		return new JoinDataSet(this, other, true);
	}

	@Override
	public Iterator<Row> iterator() {
		// Each call builds a fresh iterator over the rows held in memory, so this stub's set can
		// be read any number of times; the platform's DataSet is a one-pass stream that can be
		// iterated only once.
		return rows.stream().map(r -> new Row(this, r)).iterator();
	}
}
