/*
 * Stand-in for the host report platform's report data plug-in: the host calls query(param, null)
 * and shows the rows of the set it returns.
 */
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

	public abstract DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable;
}
