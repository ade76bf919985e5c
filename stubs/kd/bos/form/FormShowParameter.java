/*
 * Stand-in for the host report platform's show parameter: which form opens, how, and the custom
 * parameters that the opener hands it.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/**
 * Plain holder of what opens a form; getCustomParams and getOpenStyle hand out the live map and
 * style, so callers fill them in place.
 */
public class FormShowParameter {

	private String formId;
	private String appId;
	private String parentFormId;
	private OperationStatus status;
	private final Map<String, Object> customParams = new HashMap<>();
	private final OpenStyle openStyle = new OpenStyle();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getParentFormId() {
		return parentFormId;
	}

	public void setParentFormId(String parentFormId) {
		this.parentFormId = parentFormId;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}
}
