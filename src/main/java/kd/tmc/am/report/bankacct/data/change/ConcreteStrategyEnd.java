/*
 * Lists accounts that were opened by the end of the range and not closed by it, giving the
 * report's end rows. setFilter extends the caller's filters, and query runs one sorted account
 * query and passes it to build.
 */
package kd.tmc.am.report.bankacct.data.change;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.report.bankacct.data.AbstractAcctStrategy;
import kd.tmc.am.report.bankacct.data.AcctStrategy;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 期末
 *
 */
@Deprecated
public class ConcreteStrategyEnd extends AbstractAcctStrategy {

	/**
	 * Padded with constant bill columns so the rows match the column names of the joined
	 * strategies. change_date is the last modify time.
	 */
	private static final String SELECT = "company.id as companyid,company.name as company,openorg.name as openorg,openorg.id as openorgid,id as bankacctid,bankaccountnumber,name,acctname,acctproperty.number as acctpropNumber, acctproperty.name as acctprop,acctproperty.id as acctpropid,acctstyle,accttype,acctstatus,finorgtype,"
			+ "bank.name as bank,bank.id as bank_id,case when finorgtype='0' then bank.bank_cate.name else bank.name end as bankcate,case when finorgtype='0' then bank.bank_cate.id else bank.id end as bankcateid,id,'end' as  changetype,modifytime as change_date,'0' as sourcebillid,'' as billno,'0' as accountid";

	public ConcreteStrategyEnd(List<QFilter> qFilterList, Map<String, Object> paramMap, String dimension) {
		super.setFilterList(qFilterList);
		this.paramMap = paramMap;
		super.setOrder(dimension);
	}

	public AcctStrategy query() {
		setFilter();
		dataSet = QueryServiceHelper.queryDataSet("am_accountbank", "am_accountbank", SELECT, super.getFilterList().toArray(new QFilter[0]), null).orderBy(order);

		return build(this);
	}

	public void setFilter() {
		String dateRange = (String) paramMap.get("filter_dateranges");
		if (!EmptyUtil.isEmpty(dateRange)) {
			// Only the end bound is used: opened by it and not closed by it, so an account closed
			// after the end still counts. For CUSTOM it is read from the parameters, and for other
			// ranges it is derived with explainEndDate.
			if (RptDateRangeEnum.CUSTOM.getValue().equals(dateRange)) {
				super.getFilterList().add(new QFilter("opendate", "<=", paramMap.get("filter_dateranges_enddate")));
				super.getFilterList().add(new QFilter("closedate", ">", paramMap.get("filter_dateranges_enddate")).or("closedate", "is null", null));
			} else {
				super.getFilterList().add(new QFilter("opendate", "<=", explainEndDate(dateRange)));
				super.getFilterList().add(new QFilter("closedate", ">", explainEndDate(dateRange)).or("closedate", "is null", null));
			}
		} else {
			// Without a range the end is now, so the current status decides.
			super.getFilterList().add(new QFilter("acctstatus", "<>", BankAcctStatusEnum.CLOSED.getValue()));
		}
	}
}
