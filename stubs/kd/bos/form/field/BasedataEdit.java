/*
 * Stand-in for the host report platform's base data field: the view shows the picker filter that a
 * plug-in sets.
 */
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {

	public BasedataEdit(String key, IFormView view) {
		super(key, view);
	}

	public void setQFilter(QFilter filter) {
		view.print("picker " + key + ": " + filter);
	}
}
