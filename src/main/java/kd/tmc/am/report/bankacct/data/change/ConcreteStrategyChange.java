/*
 * Lists account changes made by audited change applications within the range, with one row per
 * bill entry that names an account. query first reads accounts with the caller's filters.
 * setFilter then replaces those filters with bill conditions for a second query, and an inner join
 * on account id merges the two. The result is sorted by the dimension order.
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
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 变更
 *
 */
public class ConcreteStrategyChange extends AbstractAcctStrategy {

	private final static String SELECT =
			"company.id as companyid,company.name as company,openorg.name as openorg,openorg.id as openorgid,id as bankacctid,bankaccountnumber,name,acctname,acctproperty.number as acctpropNumber, acctproperty.name as acctprop,acctproperty.id as acctpropid,acctstyle,accttype,acctstatus,finorgtype,"
					+ "bank.name as bank,bank.id as bank_id,case when finorgtype='0' then bank.bank_cate.name else bank.name end as bankcate,case when finorgtype='0' then bank.bank_cate.id else bank.id end as bankcateid,id,'change' as  changetype";

	public ConcreteStrategyChange(List<QFilter> qFilterList, Map<String, Object> paramMap, String dimension) {
		super.setFilterList(qFilterList);
		this.paramMap = paramMap;
		super.setOrder(dimension);
	}

	public AcctStrategy query() {
		DataSet bankAcctSet = QueryServiceHelper.queryDataSet("ConcreteStrategyChangeQuery", "am_accountbank",
				SELECT, super.getFilterList().toArray(new QFilter[0]), null);
		// Must run after the account query, because it clears the list those filters came from.
		// Calling it earlier would drop the caller's conditions from the account query.
		setFilter();
		DataSet changeAcctSet = QueryServiceHelper.queryDataSet("am_changeapply", "am_changeapply",
				"auditdate as change_date,id as sourcebillid,billno,entryentity2.e_accountbank as accountid",
				super.getFilterList().toArray(new QFilter[0]), null);

		// The column aliases of each side are collected so that the join keeps every column of
		// both queries.
		String[] leftSelector = Arrays.stream(bankAcctSet.getRowMeta().getFields()).map(Field::getAlias)
				.toArray(String[]::new);
		String[] rightSelector = Arrays.stream(changeAcctSet.getRowMeta().getFields()).map(Field::getAlias)
				.toArray(String[]::new);
		// Inner join: accounts with no matching audited change entry are dropped, and an account
		// named by two bill entries appears twice.
		dataSet = bankAcctSet.join(changeAcctSet).on("id", "accountid").select(leftSelector, rightSelector).finish()
				.orderBy(order);
		return build(this);
	}

	public void setFilter() {
		super.getFilterList().clear();
		// Only audited bills count. Both date bounds below are inclusive on auditdate.
		super.getFilterList().add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
		String dateRange = (String) paramMap.get("filter_dateranges");
		if (!EmptyUtil.isEmpty(dateRange)) {
			if (RptDateRangeEnum.CUSTOM.getValue().equals(dateRange)) {
				super.getFilterList()
						.add(new QFilter("auditdate", ">=", paramMap.get("filter_dateranges_startdate"))
								.and(new QFilter("auditdate", "<=", paramMap.get("filter_dateranges_enddate"))));
			} else {
				super.getFilterList()
						.add(new QFilter("auditdate", ">=", explainStartDate(dateRange)).and(new QFilter("auditdate", "<=",
								explainEndDate(dateRange))));
			}
		}
	}
}
