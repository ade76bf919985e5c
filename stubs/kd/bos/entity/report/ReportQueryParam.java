/*
 * Stand-in for the host report platform's report query parameter: the filter of one search.
 */
package kd.bos.entity.report;

public class ReportQueryParam {

	private final FilterInfo filter = new FilterInfo();

	public FilterInfo getFilter() {
		return filter;
	}
}
