/*
 * Stand-in for the host report platform's hyperlink listener of a report list.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {

	void hyperLinkClick(HyperLinkClickEvent evt);
}
