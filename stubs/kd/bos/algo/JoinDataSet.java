/*
 * Stand-in for the host report platform's algo JoinDataSet: an inner or left join of two sets on
 * one pair of fields (null never matches); select names the fields kept from each side.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JoinDataSet {

	private final DataSet left;
	private final DataSet right;
	private final boolean keepUnmatched;
	private String leftKey;
	private String rightKey;
	private String[] leftFields;
	private String[] rightFields;

	JoinDataSet(DataSet left, DataSet right, boolean keepUnmatched) {
		this.left = left;
		this.right = right;
		this.keepUnmatched = keepUnmatched;
	}

	public JoinDataSet on(String leftKey, String rightKey) {
		this.leftKey = leftKey;
		this.rightKey = rightKey;
		return this;
	}

	public JoinDataSet select(String[] leftFields, String[] rightFields) {
		this.leftFields = leftFields;
		this.rightFields = rightFields;
		return this;
	}

	public DataSet finish() {
		DataSet r = right.select(rightFields);
		List<Object> rightKeys = new ArrayList<>();
		for (Object[] row : right.rows) {
			rightKeys.add(right.vars(row).apply(rightKey));
		}
		DataSet l = left.select(leftFields);
		int width = l.fields.length + r.fields.length;
		List<Object[]> out = new ArrayList<>();
		for (int i = 0; i < left.rows.size(); i++) {
			Object key = left.vars(left.rows.get(i)).apply(leftKey);
			boolean matched = false;
			for (int j = 0; j < right.rows.size(); j++) {
				if (Expr.compares("=", key, rightKeys.get(j))) {
					out.add(concat(l.rows.get(i), r.rows.get(j), width));
					matched = true;
				}
			}
			if (!matched && keepUnmatched) {
				out.add(concat(l.rows.get(i), new Object[r.fields.length], width));
			}
		}
		String[] names = concat(l.fields, r.fields, width);
		return new DataSet(names, out);
	}

	private static <T> T[] concat(T[] a, T[] b, int width) {
		T[] out = Arrays.copyOf(a, width);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
