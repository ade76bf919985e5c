/*
 * Stand-in for the host report platform's report form plug-in: the hooks the host calls (empty
 * here, for plug-ins to override) and the view, model and controls that a plug-in reaches. A form
 * with no plug-in of its own is served by this class.
 */
package kd.bos.report.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.report.events.TreeReportListEvent;

public class AbstractReportFormPlugin {

	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public DataModel getModel() {
		return view.getModel();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	public void addItemClickListeners(String... toolbarKeys) {
		view.listenItemClicks(this);
	}

	public ReportQueryParam getQueryParam() {
		return view.getQueryParam();
	}

	public void registerListener(EventObject e) {
	}

	public void initDefaultQueryParam(ReportQueryParam queryParam) {
	}

	public void afterBindData(EventObject e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void setTreeReportList(TreeReportListEvent event) {
	}

	public void beforeQuery(ReportQueryParam queryParam) {
	}

	public boolean verifyQuery(ReportQueryParam queryParam) {
		return true;
	}

	public void itemClick(ItemClickEvent evt) {
	}
}
