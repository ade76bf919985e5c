/*
 * Stand-in for the host report platform's tree-list event: whether the list is a tree and on which
 * column it expands.
 */
package kd.bos.report.events;

import java.util.EventObject;

public class TreeReportListEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private boolean treeReportList;
	private String treeExpandColId;

	public TreeReportListEvent(Object source) {
		super(source);
	}

	public boolean isTreeReportList() {
		return treeReportList;
	}

	public void setTreeReportList(boolean treeReportList) {
		this.treeReportList = treeReportList;
	}

	public String getTreeExpandColId() {
		return treeExpandColId;
	}

	public void setTreeExpandColId(String treeExpandColId) {
		this.treeExpandColId = treeExpandColId;
	}
}
