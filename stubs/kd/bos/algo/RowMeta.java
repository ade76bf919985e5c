/*
 * Stand-in for the host report platform's algo RowMeta: the fields of a DataSet.
 */
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

	private final Field[] fields;

	RowMeta(String[] names) {
		this.fields = Arrays.stream(names).map(Field::new).toArray(Field[]::new);
	}

	public Field[] getFields() {
		return fields;
	}
}
