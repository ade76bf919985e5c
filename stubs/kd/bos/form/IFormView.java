/*
 * Stand-in for the host report platform's form view (a class here). It holds the model, the
 * controls, the must-input marks and the last query parameter, and prints what the host would
 * show: tips, errors, opened forms, picker filters, the tree column and, after a search, the
 * visible columns and rows. The host side (open, search, set, click, item) also lives here: each
 * request gets a new plug-in instance, as a stateless web host would.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.report.ReportHost;
import kd.bos.report.ReportList;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class IFormView {

	private final FormShowParameter showParameter;
	private final Map<String, Object> entry;
	private final Map<String, String> fieldTypes;
	private final DataModel model;
	private final Map<String, Control> controls = new HashMap<>();
	private final Set<String> mustInput = new LinkedHashSet<>();
	private ReportQueryParam queryParam = new ReportQueryParam();
	private AbstractReportFormPlugin plugin;
	private AbstractReportFormPlugin itemListener;

	/** A view of a registered report: its filter fields, list columns and plug-ins from the registry entry. */
	@SuppressWarnings("unchecked")
	public IFormView(FormShowParameter showParameter, Map<String, Object> entry) {
		this.showParameter = showParameter;
		this.entry = entry;
		this.fieldTypes = (Map<String, String>) entry.get("fields");
		this.model = new DataModel(showParameter.getFormId(), fieldTypes);
		ReportList list = new ReportList("reportlistap", this);
		controls.put(list.getKey(), list);
		controls.put("reportfilterap", new ReportFilter("reportfilterap", this));
		fieldTypes.forEach((field, type) -> controls.put(field,
				type.contains("basedata:") ? new BasedataEdit(field, this) : new Control(field, this)));
		for (Object column : (List<Object>) entry.getOrDefault("columns", List.of())) {
			if (column instanceof Map) {
				ReportColumnGroup group = new ReportColumnGroup();
				((List<String>) ((Map<String, Object>) column).get("children")).forEach(k -> group.getChildren().add(column(k)));
				list.getColumns().add(group);
			} else {
				list.getColumns().add(column((String) column));
			}
		}
	}

	private static AbstractReportColumn column(String fieldKey) {
		ReportColumn column = new ReportColumn();
		column.setFieldKey(fieldKey);
		return column;
	}

	public FormShowParameter getFormShowParameter() {
		return showParameter;
	}

	public DataModel getModel() {
		return model;
	}

	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		return (T) controls.get(key);
	}

	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	public void print(String line) {
		System.out.println("[" + showParameter.getFormId() + "] " + line);
	}

	public void showTipNotification(String tip) {
		print("tip: " + tip);
	}

	public void refresh() {
		print("refresh");
	}

	public void setVisible(Boolean visible, String... keys) {
		print((Boolean.TRUE.equals(visible) ? "show: " : "hide: ") + String.join(",", keys));
	}

	public void setMustInput(boolean must, String... keys) {
		for (String key : keys) {
			if (must) {
				mustInput.add(key);
			} else {
				mustInput.remove(key);
			}
		}
	}

	public void listenItemClicks(AbstractReportFormPlugin listener) {
		itemListener = listener;
	}

	/** Prints the form that opens; a registered report opens in the host. */
	public void showForm(FormShowParameter param) {
		Map<String, Object> shown = new TreeMap<>();
		param.getCustomParams().forEach((k, v) -> shown.put(k, String.valueOf(v).length() > 40
				? "<" + String.valueOf(v).length() + " chars>" : v));
		print("open form: " + param.getFormId()
				+ (param instanceof BaseShowParameter ? " pk=" + ((BaseShowParameter) param).getPkId() : "")
				+ " status=" + param.getStatus() + " show=" + param.getOpenStyle().getShowType() + " params=" + shown);
		if (ReportHost.isReport(param.getFormId())) {
			ReportHost.open(param, Map.of());
		}
	}

	/** Starts a request: a new plug-in instance bound to this view, its listeners registered. */
	public void request() {
		try {
			Object form = entry.get("form");
			plugin = form == null ? new AbstractReportFormPlugin()
					: (AbstractReportFormPlugin) Class.forName((String) form).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create the form plug-in of " + showParameter.getFormId(), e);
		}
		plugin.setView(this);
		((ReportList) getControl("reportlistap")).getHyperClickListeners().clear();
		itemListener = null;
		plugin.registerListener(new EventObject(this));
	}

	/** Opens the view: registerListener, initDefaultQueryParam, afterBindData. */
	public void open() {
		request();
		plugin.initDefaultQueryParam(queryParam);
		plugin.afterBindData(new EventObject(this));
	}

	/** Changes a field as a user would. */
	public void set(String field, Object value) {
		request();
		model.setValue(field, value);
		plugin.propertyChanged(new PropertyChangedArgs(field, model.getValue(field)));
	}

	/** Clicks a hyperlink cell of the list. */
	public void click(int row, String field) {
		request();
		ReportList list = getControl("reportlistap");
		for (HyperLinkClickListener listener : new ArrayList<>(list.getHyperClickListeners())) {
			listener.hyperLinkClick(new HyperLinkClickEvent(list, field, row));
		}
	}

	/** Clicks a toolbar item. */
	public void clickItem(String key) {
		request();
		if (itemListener != null) {
			itemListener.itemClick(new ItemClickEvent(this, key));
		}
	}

	/**
	 * One search: a filter item per filter field, the must-input check, the plug-in's
	 * setTreeReportList, beforeQuery and verifyQuery, then the data plug-in's query (or the rows
	 * given for a form without one), shown in the list.
	 */
	public void search() {
		ReportQueryParam param = new ReportQueryParam();
		fieldTypes.keySet().forEach(field -> param.getFilter().addFilterItem(field, model.getFilterValue(field)));
		for (String key : mustInput) {
			Object v = model.getValue(key);
			if (v == null || v.toString().isEmpty() || v instanceof Collection && ((Collection<?>) v).isEmpty()) {
				showTipNotification(ResManager.loadKDString("“%s”为必录项，请填写。", "IFormView_0", "bos-form", key));
				return;
			}
		}
		queryParam = param;
		try {
			TreeReportListEvent event = new TreeReportListEvent(this);
			plugin.setTreeReportList(event);
			if (event.isTreeReportList()) {
				print("tree expands on: " + event.getTreeExpandColId());
			}
			plugin.beforeQuery(param);
			if (!plugin.verifyQuery(param)) {
				return;
			}
			if (!param.getFilter().getCommFilter().isEmpty()) {
				print("query filters: " + new TreeMap<>(param.getFilter().getCommFilter()));
			}
			List<DynamicObject> rows = new ArrayList<>();
			Object data = entry.get("data");
			if (data == null) {
				ReportHost.rowsOf(showParameter.getFormId()).forEach(r -> rows.add(DynamicObject.of((Map<?, ?>) r)));
			} else {
				DataSet ds = ((AbstractReportListDataPlugin) Class.forName((String) data).getDeclaredConstructor()
						.newInstance()).query(param, null);
				for (Row row : ds == null ? List.<Row>of() : ds) {
					DynamicObject obj = new DynamicObject();
					for (Field f : ds.getRowMeta().getFields()) {
						obj.set(f.getAlias(), row.get(f.getAlias()));
					}
					rows.add(obj);
				}
			}
			((ReportList) getControl("reportlistap")).show(rows);
		} catch (Throwable e) {
			print("error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
		}
	}
}
