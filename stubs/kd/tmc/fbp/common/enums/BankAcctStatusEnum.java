/*
 * Small working replacement of the treasury base library's bank account status.
 */
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {
	CLOSED("closed"), FREEZE("freeze");

	private final String value;

	BankAcctStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
