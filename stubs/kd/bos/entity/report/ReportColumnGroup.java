/*
 * Stand-in for the host report platform's report column group: columns under one header.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {

	private final List<AbstractReportColumn> children = new ArrayList<>();

	public List<AbstractReportColumn> getChildren() {
		return children;
	}
}
