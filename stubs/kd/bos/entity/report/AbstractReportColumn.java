/*
 * Stand-in for the host report platform's report column: a column or a group of columns.
 */
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
