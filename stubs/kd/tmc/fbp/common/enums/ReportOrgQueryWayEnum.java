/*
 * Small working replacement of the treasury base library's report org query way: by chosen orgs
 * (org) or by an org view (orgview).
 */
package kd.tmc.fbp.common.enums;

public enum ReportOrgQueryWayEnum {
	ORG("org"), ORGVIEW("orgview");

	private final String value;

	ReportOrgQueryWayEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
