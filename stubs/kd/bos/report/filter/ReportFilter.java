/*
 * Stand-in for the host report platform's report filter panel: search() runs the view's search.
 */
package kd.bos.report.filter;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class ReportFilter extends Control {

	public ReportFilter(String key, IFormView view) {
		super(key, view);
	}

	public void search() {
		view.search();
	}
}
