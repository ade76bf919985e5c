/*
 * Small working replacement of the treasury base library's bill status (audited bills only here).
 */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
	AUDIT("C");

	private final String value;

	BillStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
