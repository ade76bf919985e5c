/*
 * Builds the opening rows of the bank account change report: accounts that already existed at the
 * start of the chosen range. setFilter adds date conditions to the caller's filter list, then
 * query runs one account query with them, sorts it by the dimension order set in the constructor
 * and passes it to build.
 */
package kd.tmc.am.report.bankacct.data.change;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.report.bankacct.data.AbstractAcctStrategy;
import kd.tmc.am.report.bankacct.data.AcctStrategy;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 期初
 */
public class ConcreteStrategyBegin extends AbstractAcctStrategy {
	/**
	 * Constant columns fill changetype, sourcebillid, billno and accountid, so these rows carry
	 * the same column names as the strategies that join a bill.
	 */
	private static final String SELECT =
			"company.id as companyid,company.name as company,openorg.name as openorg,openorg.id as openorgid,id as bankacctid,bankaccountnumber,name,acctname,acctproperty.number as acctpropNumber, acctproperty.name as acctprop,acctproperty.id as acctpropid,acctstyle,accttype,acctstatus,finorgtype,"
					+ "bank.name as bank,bank.id as bank_id,case when finorgtype='0' then bank.bank_cate.name else bank.name end as bankcate,case when finorgtype='0' then bank.bank_cate.id else bank.id end as bankcateid,id,'begin' as  changetype,modifytime as change_date,'0' as sourcebillid,'' as billno,'0' as accountid";

	public ConcreteStrategyBegin(List<QFilter> qFilterList, Map<String, Object> paramMap, String dimension) {
		super.setFilterList(qFilterList);
		this.paramMap = paramMap;
		super.setOrder(dimension);
	}

	public AcctStrategy query() {
		setFilter();
		dataSet = QueryServiceHelper.queryDataSet("ConcreteStrategyBeginQuery", "am_accountbank", SELECT,
				super.getFilterList().toArray(new QFilter[0]), null).orderBy(order);
		return build(this);
	}

	public void setFilter() {
		String dateRange = String.valueOf(paramMap.get("filter_dateranges"));
		if (!EmptyUtil.isEmpty(dateRange)) {
			if (RptDateRangeEnum.CUSTOM.getValue().equals(dateRange)) {
				super.getFilterList().add(new QFilter("opendate", "<", paramMap.get("filter_dateranges_startdate")));
				// Keeps accounts still open on the start day: closed on or after it, or never
				// closed. An account opened before the start and closed on the start day is
				// counted, but one closed the day before is not.
				super.getFilterList().add(
						new QFilter("closedate", ">=", paramMap.get("filter_dateranges_startdate")).or("closedate", "is null", null));
			} else {
				super.getFilterList().add(new QFilter("opendate", "<", explainStartDate(dateRange)));
				super.getFilterList().add(
						new QFilter("closedate", ">=", explainStartDate(dateRange)).or("closedate", "is null", null));
			}
		}
	}
}
