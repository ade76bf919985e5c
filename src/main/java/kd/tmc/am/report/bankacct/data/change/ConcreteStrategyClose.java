/*
 * Lists accounts that are now closed and whose close date falls in the range, each with its
 * audited close bill if one exists. setFilter adds the closed-status and date conditions to the
 * caller's filters. The account query uses them and is sorted by the dimension order, then a left
 * join on account id attaches the bill id and number.
 */
package kd.tmc.am.report.bankacct.data.change;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.report.bankacct.data.AbstractAcctStrategy;
import kd.tmc.am.report.bankacct.data.AcctStrategy;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 关闭
 *
 */
public class ConcreteStrategyClose extends AbstractAcctStrategy {

    /**
     * change_date is the account's close date, while sourcebillid and billno come from the joined
     * close bill.
     */
    private static final String SELECT =
			"company.id as companyid,company.name as company,openorg.name as openorg,openorg.id as openorgid,id as bankacctid,bankaccountnumber,name,acctname,acctproperty.number as acctpropNumber, acctproperty.name as acctprop,acctproperty.id as acctpropid,acctstyle,accttype,acctstatus,finorgtype,"
					+ "bank.name as bank,bank.id as bank_id,case when finorgtype='0' then bank.bank_cate.name else bank.name end as bankcate,case when finorgtype='0' then bank.bank_cate.id else bank.id end as bankcateid,id,'close' as  changetype,closedate as change_date";

	public ConcreteStrategyClose(List<QFilter> qFilterList, Map<String, Object> paramMap, String dimension) {
		super.setFilterList(qFilterList);
		this.paramMap = paramMap;
		super.setOrder(dimension);
	}

	public AcctStrategy query() {
		setFilter();
		DataSet bankAcctSet = QueryServiceHelper.queryDataSet("ConcreteStrategyCloseQuery", "am_accountbank",SELECT, super.getFilterList().toArray(new QFilter[0]), null).orderBy(order);
		// The bill query ignores the shared filter list. It reads every audited close bill, and
		// the join matches the bills to accounts.
		DataSet closeAcctSet = QueryServiceHelper.queryDataSet("am_acctclosebill", "am_acctclosebill", "id as sourcebillid,billno,accountbank as accountid", new QFilter[]{new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())}, null);

		String[] leftSelector = Arrays.stream(bankAcctSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
		String[] rightSelector = Arrays.stream(closeAcctSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
		// Left join: a closed account with no audited close bill still appears, with null bill
		// columns, and one with two such bills appears twice. The sort was applied to the account
		// set before this join.
		dataSet = bankAcctSet.leftJoin(closeAcctSet).on("id", "accountid").select(leftSelector, rightSelector).finish();
		return build(this);
	}

	public void setFilter() {
		super.getFilterList().add(new QFilter("acctstatus", "=", BankAcctStatusEnum.CLOSED.getValue()));
		String dateRange = (String) paramMap.get("filter_dateranges");
		if (!EmptyUtil.isEmpty(dateRange)) {
			if (RptDateRangeEnum.CUSTOM.getValue().equals(dateRange)) {
				// Both bounds are inclusive.
				super.getFilterList().add(new QFilter("closedate", ">=", paramMap.get("filter_dateranges_startdate")).and(
						new QFilter("closedate", "<=", paramMap.get("filter_dateranges_enddate"))));
			} else {
				super.getFilterList().add(new QFilter("closedate", ">=", explainStartDate(dateRange)).and(
						new QFilter("closedate", "<=", explainEndDate(dateRange))));
			}
		}
	}
}
