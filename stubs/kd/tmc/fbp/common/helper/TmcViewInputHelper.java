/*
 * Small working replacement of the treasury base library's TmcViewInputHelper: marks fields
 * must-input (or not) on a view.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.form.IFormView;

public class TmcViewInputHelper {

	public static void registerMustInput(IFormView view, boolean mustInput, String... fields) {
		view.setMustInput(mustInput, fields);
	}
}
