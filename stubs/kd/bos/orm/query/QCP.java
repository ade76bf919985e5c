/*
 * Stand-in for the host report platform's query compare operators (the ones the reports use).
 */
package kd.bos.orm.query;

public final class QCP {

	public static final String equals = "=";
	public static final String in = "in";

	private QCP() {
	}
}
