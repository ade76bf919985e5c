/*
 * Stand-in for the host report platform's algo Field: a DataSet column, known by its alias.
 */
package kd.bos.algo;

public class Field {

	private final String alias;

	Field(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}
}
