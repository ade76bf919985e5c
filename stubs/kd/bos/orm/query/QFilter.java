/*
 * Stand-in for the host report platform's QFilter: "property op value", with and/or filters
 * chained onto it left to right (and/or change this filter and return it). The property is an
 * expression (a path, or '1'). Ops: = <> != > >= < <= in, not in, like, is null, is not null;
 * in takes a collection or an array.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.algo.Expr;

public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String property;
	private final String cp;
	private final Object value;
	/** Chained filters, each as {"and" or "or", QFilter}. */
	private final List<Object[]> nests = new ArrayList<>();
	/** The property parsed once, on first use (not serialised). */
	private transient Expr parsed;

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase(Locale.ROOT);
		this.value = value;
	}

	public static QFilter isNull(String property) {
		return new QFilter(property, "is null", null);
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] { "and", filter });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] { "or", filter });
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/** Whether this filter and its chain hold for a row whose paths the resolver reads. */
	public boolean test(Function<String, Object> vars) {
		boolean result = testSelf(vars);
		for (Object[] nest : nests) {
			QFilter f = (QFilter) nest[1];
			result = "and".equals(nest[0]) ? result && f.test(vars) : result || f.test(vars);
		}
		return result;
	}

	/** The paths that this filter and its chain read. */
	public List<String> properties() {
		List<String> out = new ArrayList<>(expr().names());
		for (Object[] nest : nests) {
			out.addAll(((QFilter) nest[1]).properties());
		}
		return out;
	}

	private Expr expr() {
		if (parsed == null) {
			parsed = Expr.parse(property);
		}
		return parsed;
	}

	private boolean testSelf(Function<String, Object> vars) {
		Object left = expr().eval(vars);
		switch (cp) {
		case "is null":
			return left == null;
		case "is not null":
			return left != null;
		case "in":
			return values().stream().anyMatch(v -> Expr.compares("=", left, v));
		case "not in":
			return left != null && values().stream().noneMatch(v -> Expr.compares("=", left, v));
		case "like":
			return left != null && value != null && left.toString().matches(
					("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
		default:
			return Expr.compares(cp, left, value);
		}
	}

	private List<Object> values() {
		List<Object> list = new ArrayList<>();
		if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
		} else {
			list.add(value);
		}
		return list;
	}

	@Override
	public String toString() {
		Object shown = value != null && value.getClass().isArray() ? values() : value;
		StringBuilder s = new StringBuilder(property + " " + cp + (cp.endsWith("null") ? "" : " " + shown));
		for (Object[] nest : nests) {
			s.insert(0, "(").append(") ").append(nest[0]).append(" (").append(nest[1]).append(")");
		}
		return s.toString();
	}
}
