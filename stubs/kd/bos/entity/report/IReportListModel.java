/*
 * Stand-in for the host report platform's report list model: the rows shown.
 */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {

	DynamicObject getRowData(int rowIndex);
}
