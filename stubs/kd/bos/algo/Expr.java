/*
 * Stand-in for the host report platform (kd.bos): the one small expression evaluator that the
 * in-memory store and the algo engine share. Fields and dotted paths, numbers, 'strings', null,
 * true/false, + - * /, comparisons, is [not] null, and/or/not, parentheses and
 * case when .. then .. [else ..] end. Numbers compare by value; null compares to nothing.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Expr {

	interface Node {
		Object eval(Function<String, Object> vars);
	}

	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(\\d+(?:\\.\\d+)?|'(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_.]*|<>|!=|>=|<=|[=<>+\\-*/(),])");
	private static final Pattern ITEM_ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([A-Za-z_][A-Za-z0-9_]*)$");

	private final List<String> tokens = new ArrayList<>();
	private final List<String> names = new ArrayList<>();
	private int pos;
	private final Node root;

	private Expr(String text) {
		Matcher m = TOKEN.matcher(text);
		int end = 0;
		while (m.find() && m.start() == end) {
			tokens.add(m.group(1));
			end = m.end();
		}
		if (text.substring(end).trim().length() > 0) {
			throw new IllegalArgumentException("bad expression: " + text);
		}
		root = or();
		if (pos < tokens.size()) {
			throw new IllegalArgumentException("bad expression: " + text);
		}
	}

	public static Expr parse(String text) {
		return new Expr(text);
	}

	public Object eval(Function<String, Object> vars) {
		return root.eval(vars);
	}

	/** The field names and paths that the expression reads. */
	public List<String> names() {
		return names;
	}

	/** Splits a select list into {expression, alias} pairs; an item without alias is named by its text. */
	public static List<String[]> items(String select) {
		List<String[]> items = new ArrayList<>();
		int depth = 0, start = 0;
		boolean quoted = false;
		for (int i = 0; i <= select.length(); i++) {
			char c = i < select.length() ? select.charAt(i) : ',';
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				String item = select.substring(start, i).trim();
				start = i + 1;
				if (item.isEmpty()) {
					continue;
				}
				Matcher m = ITEM_ALIAS.matcher(item);
				items.add(m.matches() ? new String[] { m.group(1).trim(), m.group(2) } : new String[] { item, item });
			}
		}
		return items;
	}

	/** Compares two values: numbers by value, dates by time; null when either is null. */
	public static Integer compare(Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		return a.toString().compareTo(b.toString());
	}

	/** Whether "a op b" holds for a comparison op (= <> != > >= < <=); never with a null side. */
	public static boolean compares(String op, Object a, Object b) {
		Integer c = compare(a, b);
		if (c == null) {
			return false;
		}
		switch (op) {
		case "=":
			return c == 0;
		case "<>":
		case "!=":
			return c != 0;
		case ">":
			return c > 0;
		case ">=":
			return c >= 0;
		case "<":
			return c < 0;
		case "<=":
			return c <= 0;
		default:
			throw new IllegalArgumentException("unsupported compare: " + op);
		}
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : "";
	}

	private boolean accept(String token) {
		if (peek().equalsIgnoreCase(token)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String token) {
		if (!accept(token)) {
			throw new IllegalArgumentException("expected " + token + " at " + peek() + " in " + tokens);
		}
	}

	private Node or() {
		Node left = and();
		while (accept("or")) {
			Node l = left, r = and();
			left = v -> truth(l.eval(v)) || truth(r.eval(v));
		}
		return left;
	}

	private Node and() {
		Node left = not();
		while (accept("and")) {
			Node l = left, r = not();
			left = v -> truth(l.eval(v)) && truth(r.eval(v));
		}
		return left;
	}

	private Node not() {
		if (accept("not")) {
			Node n = not();
			return v -> !truth(n.eval(v));
		}
		return comparison();
	}

	private Node comparison() {
		Node l = additive();
		if (accept("is")) {
			boolean negate = accept("not");
			expect("null");
			return v -> (l.eval(v) == null) != negate;
		}
		String op = peek();
		if (!List.of("=", "<>", "!=", ">", ">=", "<", "<=").contains(op)) {
			return l;
		}
		pos++;
		Node r = additive();
		return v -> compares(op, l.eval(v), r.eval(v));
	}

	private Node additive() {
		Node left = multiplicative();
		while (peek().equals("+") || peek().equals("-")) {
			String op = tokens.get(pos++);
			Node l = left, r = multiplicative();
			left = v -> arithmetic(op, l.eval(v), r.eval(v));
		}
		return left;
	}

	private Node multiplicative() {
		Node left = unary();
		while (peek().equals("*") || peek().equals("/")) {
			String op = tokens.get(pos++);
			Node l = left, r = unary();
			left = v -> arithmetic(op, l.eval(v), r.eval(v));
		}
		return left;
	}

	private Node unary() {
		if (accept("-")) {
			Node n = unary();
			return v -> arithmetic("-", 0L, n.eval(v));
		}
		return primary();
	}

	private Node primary() {
		String t = peek();
		pos++;
		if (t.isEmpty()) {
			throw new IllegalArgumentException("expression ends early: " + tokens);
		}
		if (t.equals("(")) {
			Node n = or();
			expect(")");
			return n;
		}
		if (t.startsWith("'")) {
			String s = t.substring(1, t.length() - 1).replace("''", "'");
			return v -> s;
		}
		if (Character.isDigit(t.charAt(0))) {
			Object n = t.contains(".") ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t);
			return v -> n;
		}
		switch (t.toLowerCase(Locale.ROOT)) {
		case "null":
			return v -> null;
		case "true":
			return v -> true;
		case "false":
			return v -> false;
		case "case":
			return caseWhen();
		default:
			names.add(t);
			return v -> v.apply(t);
		}
	}

	private Node caseWhen() {
		List<Node[]> branches = new ArrayList<>();
		while (accept("when")) {
			Node c = or();
			expect("then");
			branches.add(new Node[] { c, or() });
		}
		Node otherwise = accept("else") ? or() : v -> null;
		expect("end");
		return v -> {
			for (Node[] b : branches) {
				if (truth(b[0].eval(v))) {
					return b[1].eval(v);
				}
			}
			return otherwise.eval(v);
		};
	}

	private static boolean truth(Object o) {
		return Boolean.TRUE.equals(o);
	}

	private static boolean integral(Object o) {
		return o instanceof Long || o instanceof Integer || o instanceof Short;
	}

	private static Object arithmetic(String op, Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		if (!(a instanceof Number) || !(b instanceof Number)) {
			if (op.equals("+")) {
				return a.toString() + b;
			}
			throw new IllegalArgumentException("not a number: " + a + " " + op + " " + b);
		}
		if (integral(a) && integral(b) && !op.equals("/")) {
			long x = ((Number) a).longValue(), y = ((Number) b).longValue();
			return op.equals("+") ? x + y : op.equals("-") ? x - y : x * y;
		}
		double x = ((Number) a).doubleValue(), y = ((Number) b).doubleValue();
		return op.equals("+") ? x + y : op.equals("-") ? x - y : op.equals("*") ? x * y : x / y;
	}
}
