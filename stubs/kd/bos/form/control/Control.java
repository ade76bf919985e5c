/*
 * Stand-in for the host report platform's form control: a keyed part of a view.
 */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

	protected final String key;
	protected final IFormView view;

	public Control(String key, IFormView view) {
		this.key = key;
		this.view = view;
	}

	public String getKey() {
		return key;
	}
}
