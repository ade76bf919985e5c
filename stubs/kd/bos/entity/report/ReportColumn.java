/*
 * Stand-in for the host report platform's report column: a field key, shown or hidden.
 */
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

	private String fieldKey;
	private boolean hide;

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}
}
