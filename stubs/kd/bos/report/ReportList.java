/*
 * Stand-in for the host report platform's report list: its columns (shown or hidden, some in
 * groups), the rows of the last search and the hyperlink listeners.
 */
package kd.bos.report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * Prints the visible columns of a search, with groups flattened depth first, then each row with
 * dates as yyyy-MM-dd, where the host would render them; getReportModel reads the rows of the last
 * show, so it has none before a search.
 */
public class ReportList extends Control {

	private final List<AbstractReportColumn> columns = new ArrayList<>();
	private final List<HyperLinkClickListener> listeners = new ArrayList<>();
	private List<DynamicObject> rows = new ArrayList<>();

	public ReportList(String key, IFormView view) {
		super(key, view);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		listeners.add(listener);
	}

	public List<HyperLinkClickListener> getHyperClickListeners() {
		return listeners;
	}

	public List<AbstractReportColumn> getColumns() {
		return columns;
	}

	public IReportListModel getReportModel() {
		return rows::get;
	}

	/** Takes the rows of a search and prints the visible columns and each row. */
	public void show(List<DynamicObject> rows) {
		this.rows = rows;
		List<String> keys = new ArrayList<>();
		visible(columns, keys);
		view.print("columns: " + String.join(" | ", keys));
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		for (int i = 0; i < rows.size(); i++) {
			List<String> cells = new ArrayList<>();
			for (String key : keys) {
				Object v = rows.get(i).get(key);
				cells.add(v == null ? "" : v instanceof Date ? day.format(v) : v.toString());
			}
			view.print("row " + i + ": " + String.join(" | ", cells));
		}
	}

	private static void visible(List<AbstractReportColumn> columns, List<String> keys) {
		for (AbstractReportColumn column : columns) {
			if (column instanceof ReportColumnGroup) {
				visible(((ReportColumnGroup) column).getChildren(), keys);
			} else if (!((ReportColumn) column).isHide()) {
				keys.add(((ReportColumn) column).getFieldKey());
			}
		}
	}
}
