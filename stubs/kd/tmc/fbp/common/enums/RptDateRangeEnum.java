/*
 * Small working replacement of the treasury base library's report date ranges: custom, and the
 * presets that the strategies explain into dates.
 */
package kd.tmc.fbp.common.enums;

public enum RptDateRangeEnum {
	CUSTOM("custom"), THISMONTH("thismonth"), LASTMONTH("lastmonth"), THISQUARTER("thisquarter"),
	THISYEAR("thisyear"), LASTYEAR("lastyear");

	private final String value;

	RptDateRangeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
