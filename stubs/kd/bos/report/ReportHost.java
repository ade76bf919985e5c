/*
 * The start: a plain runner that does the host report platform's part for these plug-ins.
 *   ReportHost FORMID [field=value ...] [rows=FILE] [search] [set=field=value] [click=ROW:FIELD] [item=KEY]
 * Opens the registered report (report-registry.json), fills the named fields (JSON for objects and
 * collections, yyyy-MM-dd for dates), runs the open hooks, then the actions in order. rows=FILE
 * gives the rows of forms that have no data plug-in here: a JSON array, or an object of arrays by
 * form id; without it, rows.json in the data dir serves.
 */
package kd.bos.report;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReportHost {

	private static final Map<String, Object> REGISTRY = registry();
	private static Object rows;

	@SuppressWarnings("unchecked")
	private static Map<String, Object> registry() {
		try (Reader in = new InputStreamReader(ReportHost.class.getResourceAsStream("/report-registry.json"),
				StandardCharsets.UTF_8)) {
			return QueryServiceHelper.GSON.fromJson(in, Map.class);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the report registry", e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> forms() {
		return (Map<String, Object>) REGISTRY.get("forms");
	}

	public static void main(String[] args) throws IOException {
		if (args.length == 0 || !isReport(args[0])) {
			System.out.println("usage: ReportHost FORMID [field=value ...] [rows=FILE] [search] [set=field=value]"
					+ " [click=ROW:FIELD] [item=KEY]; reports: " + forms().keySet());
			return;
		}
		Map<String, Object> fields = new LinkedHashMap<>();
		List<String> actions = new ArrayList<>();
		rows = null;
		for (int i = 1; i < args.length; i++) {
			String arg = args[i];
			if (arg.startsWith("rows=")) {
				rows = QueryServiceHelper.GSON.fromJson(Files.readString(Paths.get(arg.substring(5))), Object.class);
			} else if (arg.equals("search") || arg.matches("(set|click|item)=.*")) {
				actions.add(arg);
			} else {
				fields.put(arg.substring(0, arg.indexOf('=')), value(arg.substring(arg.indexOf('=') + 1)));
			}
		}
		ReportShowParameter param = new ReportShowParameter();
		param.setFormId(args[0]);
		IFormView view = open(param, fields);
		for (String action : actions) {
			String rest = action.substring(action.indexOf('=') + 1);
			try {
				if (action.equals("search")) {
					view.request();
					view.search();
				} else if (action.startsWith("set=")) {
					view.set(rest.substring(0, rest.indexOf('=')), value(rest.substring(rest.indexOf('=') + 1)));
				} else if (action.startsWith("click=")) {
					view.click(Integer.parseInt(rest.substring(0, rest.indexOf(':'))), rest.substring(rest.indexOf(':') + 1));
				} else {
					view.clickItem(rest);
				}
			} catch (RuntimeException e) {
				view.print("error: " + e);
			}
		}
	}

	public static boolean isReport(String formId) {
		return forms().containsKey(formId);
	}

	/** Opens a registered report in a new view: fills the given fields, then runs the open hooks. */
	@SuppressWarnings("unchecked")
	public static IFormView open(FormShowParameter param, Map<String, Object> fields) {
		param.setAppId((String) REGISTRY.get("app"));
		IFormView view = new IFormView(param, (Map<String, Object>) forms().get(param.getFormId()));
		fields.forEach(view.getModel()::setValue);
		view.open();
		return view;
	}

	/** The rows given for a form that has no data plug-in here. */
	public static List<?> rowsOf(String formId) throws IOException {
		if (rows == null) {
			Path file = Paths.get(System.getProperty("data.dir", "stubs/data"), "rows.json");
			rows = Files.exists(file) ? QueryServiceHelper.GSON.fromJson(Files.readString(file), Object.class) : List.of();
		}
		Object forForm = rows instanceof Map ? ((Map<?, ?>) rows).get(formId) : rows;
		return forForm == null ? List.of() : (List<?>) forForm;
	}

	private static Object value(String text) {
		if (!text.startsWith("[") && !text.startsWith("{")) {
			return text;
		}
		Object v = QueryServiceHelper.GSON.fromJson(text, Object.class);
		if (v instanceof Map) {
			return DynamicObject.of((Map<?, ?>) v);
		}
		List<Object> items = new ArrayList<>();
		for (Object item : (List<?>) v) {
			items.add(item instanceof Map ? DynamicObject.of((Map<?, ?>) item) : item);
		}
		return items;
	}
}
