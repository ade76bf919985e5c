/*
 * Lists accounts whose current status is frozen and whose last modify time lies in the range.
 * setFilter adds both conditions to the caller's filters before query runs one account query,
 * sorts it by the dimension order and hands it to build.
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
 * 冻结
 *
 */
public class ConcreteStrategyFreeze extends AbstractAcctStrategy {

    /**
     * change_date is the account's modify time. The bill columns are constants, so the rows match
     * the column names of the joined strategies.
     */
    private static final String SELECT = "company.id as companyid,company.name as company,openorg.name as openorg,openorg.id as openorgid,id as bankacctid,bankaccountnumber,name,acctname,acctproperty.number as acctpropNumber, acctproperty.name as acctprop,acctproperty.id as acctpropid,acctstyle,accttype,acctstatus,finorgtype,"
            + "bank.name as bank,bank.id as bank_id,case when finorgtype='0' then bank.bank_cate.name else bank.name end as bankcate,case when finorgtype='0' then bank.bank_cate.id else bank.id end as bankcateid,id,'freeze' as  changetype,modifytime as change_date,'0' as sourcebillid,'' as billno,'0' as accountid";

    public ConcreteStrategyFreeze(List<QFilter> qFilterList, Map<String, Object> paramMap, String dimension) {
        super.setFilterList(qFilterList);
        this.paramMap = paramMap;
        super.setOrder(dimension);
    }

    public AcctStrategy query() {
        setFilter();
        dataSet = QueryServiceHelper.queryDataSet("ConcreteStrategyFreezeQuery", "am_accountbank", SELECT, super.getFilterList().toArray(new QFilter[0]), null).orderBy(order);
        return build(this);
    }

    public void setFilter() {
        // Any edit to a frozen account moves its modifytime, and with it the date this row is
        // reported under.
        super.getFilterList().add(new QFilter("acctstatus", "=", BankAcctStatusEnum.FREEZE.getValue()));
        String dateRange = (String) paramMap.get("filter_dateranges");
        if (!EmptyUtil.isEmpty(dateRange)) {
            // For CUSTOM both bounds come from the parameters. Other values are converted by
            // explainStartDate and explainEndDate. Both bounds are inclusive.
            if (RptDateRangeEnum.CUSTOM.getValue().equals(dateRange)) {
                super.getFilterList().add(new QFilter("modifytime", ">=", paramMap.get("filter_dateranges_startdate")).and(new QFilter("modifytime", "<=", paramMap.get("filter_dateranges_enddate"))));
            } else {
                super.getFilterList().add(new QFilter("modifytime", ">=", explainStartDate(dateRange)).and(new QFilter("modifytime", "<=", explainEndDate(dateRange))));
            }
        }
    }
}
