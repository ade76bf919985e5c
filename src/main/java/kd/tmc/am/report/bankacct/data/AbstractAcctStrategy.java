/*
 * Holds the state that the account-change strategies share: a copy of their query conditions, the
 * parameter map, the sort order, and the result data set. query fills that data set, and
 * mergeDataSet grows it by union. explainStartDate and explainEndDate turn a preset range value
 * into the first and last instant of that range. Those instants use today's date and the system
 * time zone.
 */
package kd.tmc.am.report.bankacct.data;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银行账户变动统计策略的公共部分：过滤条件、查询参数、排序和日期范围
 */
public abstract class AbstractAcctStrategy implements AcctStrategy {

	/**
	 * Stays null until a subclass query or a merge sets it.
	 */
	protected DataSet dataSet;

	protected Map<String, Object> paramMap;

	/** 按统计维度排序 */
	protected String[] order;

	private List<QFilter> filterList;

	/**
	 * 各策略会向条件列表里加（变更策略还会清空）条件，调用方却把同一个列表交给所有策略，
	 * 所以这里保留自己的副本
	 */
	protected void setFilterList(List<QFilter> qFilterList) {
		this.filterList = new ArrayList<>(qFilterList);
	}

	protected List<QFilter> getFilterList() {
		return filterList;
	}

	protected void setOrder(String dimension) {
		// An empty dimension gives no sort key at all, rather than one blank key.
		this.order = EmptyUtil.isEmpty(dimension) ? new String[0] : new String[] { dimension };
	}

	protected AcctStrategy build(AcctStrategy strategy) {
		return strategy;
	}

	@Override
	public AcctStrategy mergeDataSet(DataSet other) {
		// A null current result adopts other as it is, and a null other leaves the result
		// unchanged. So merging can start from a strategy that has not queried yet, and each call
		// returns this so calls can chain.
		if (dataSet == null) {
			dataSet = other;
		} else if (other != null) {
			dataSet = dataSet.union(other);
		}
		return this;
	}

	@Override
	public DataSet get() {
		return dataSet;
	}

	/** 预置日期范围的开始时刻（当天 0 点）；不认识的范围返回 null */
	protected Date explainStartDate(String dateRange) {
		LocalDate[] range = explain(dateRange);
		return range == null ? null : toDate(range[0], LocalTime.MIN);
	}

	/** 预置日期范围的结束时刻（最后一天的最后一刻）；不认识的范围返回 null */
	protected Date explainEndDate(String dateRange) {
		LocalDate[] range = explain(dateRange);
		return range == null ? null : toDate(range[1], LocalTime.MAX);
	}

	private static LocalDate[] explain(String dateRange) {
		LocalDate today = LocalDate.now();
		LocalDate monthStart = today.withDayOfMonth(1);
		// Finds the first month of the quarter from the current month. August (8) gives
		// (8-1)/3*3+1 = 7, so July 1, and March gives 1.
		LocalDate quarterStart = monthStart.withMonth((today.getMonthValue() - 1) / 3 * 3 + 1);
		LocalDate yearStart = today.withDayOfYear(1);
		for (RptDateRangeEnum range : RptDateRangeEnum.values()) {
			// Only the enum entry whose value equals dateRange is handled. A null or unknown
			// dateRange matches none and falls through to the null at the end.
			if (!range.getValue().equals(dateRange)) {
				continue;
			}
			switch (range) {
			case THISMONTH:
				// plusMonths(1).minusDays(1) gives the month's last day: a month starting
				// 2026-02-01 ends 2026-02-28.
				return new LocalDate[] { monthStart, monthStart.plusMonths(1).minusDays(1) };
			case LASTMONTH:
				return new LocalDate[] { monthStart.minusMonths(1), monthStart.minusDays(1) };
			case THISQUARTER:
				return new LocalDate[] { quarterStart, quarterStart.plusMonths(3).minusDays(1) };
			case THISYEAR:
				return new LocalDate[] { yearStart, yearStart.plusYears(1).minusDays(1) };
			case LASTYEAR:
				return new LocalDate[] { yearStart.minusYears(1), yearStart.minusDays(1) };
			// Enum entries without a preset rule here also resolve to null.
			default:
				return null;
			}
		}
		return null;
	}

	private static Date toDate(LocalDate day, LocalTime time) {
		// LocalTime.MAX is 23:59:59.999999999, and Date keeps only milliseconds, so an end instant
		// falls on 23:59:59.999 of that day.
		return Date.from(day.atTime(time).atZone(ZoneId.systemDefault()).toInstant());
	}
}
