/*
 * Lists accounts opened within the range, each linked to its audited opening bill when one exists.
 * setFilter adds an inclusive open-date range to the caller's filters. The account query uses them
 * and is sorted by the dimension order, then a left join attaches the bill number.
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
 * 开户
 *
 */
public class ConcreteStrategyOpen extends AbstractAcctStrategy {

    /**
     * The account's sourcebillid is selected under the alias id, and change_date is the open date.
     */
    private static final String SELECT = "company.id as companyid,company.name as company,openorg.name as openorg,openorg.id as openorgid,id as bankacctid,bankaccountnumber,name,acctname,acctproperty.number as acctpropNumber, acctproperty.name as acctprop,acctproperty.id as acctpropid,acctstyle,accttype,acctstatus,finorgtype,"
            + "bank.name as bank,bank.id as bank_id,case when finorgtype='0' then bank.bank_cate.name else bank.name end as bankcate,case when finorgtype='0' then bank.bank_cate.id else bank.id end as bankcateid,sourcebillid as id,'open' as  changetype,opendate as change_date";


    public ConcreteStrategyOpen(List<QFilter> qFilterList, Map<String, Object> paramMap, String dimension) {
        super.setFilterList(qFilterList);
        this.paramMap = paramMap;
        super.setOrder(dimension);
    }

    public AcctStrategy query() {
        setFilter();
        DataSet bankAcctSet = QueryServiceHelper.queryDataSet("ConcreteStrategyOpenQuery", "am_accountbank", SELECT, super.getFilterList().toArray(new QFilter[0]), null).orderBy(order);
        // accountid is the constant '0' so rows share the column names of the other strategies.
        // Only audited bills are read, with no date filter.
        DataSet openAcctSet = QueryServiceHelper.queryDataSet("am_accopenbill", "am_accopenbill",
                "id as sourcebillid,billno,'0' as accountid", new QFilter[]{new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())}, null);

        String[] leftSelector = Arrays.stream(bankAcctSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        String[] rightSelector = Arrays.stream(openAcctSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        // Joins the account's source bill id, now called id, with the bill id. The left join keeps
        // accounts whose bill is missing or not audited, with a null bill number.
        dataSet = bankAcctSet.leftJoin(openAcctSet).on("id", "sourcebillid").select(leftSelector, rightSelector).finish();
        return build(this);
    }

    public void setFilter() {
        String dateRange = (String) paramMap.get("filter_dateranges");
        if (!EmptyUtil.isEmpty(dateRange)) {
            // When the range value is empty, no date condition is added, and every account
            // matching the caller's filters is listed.
            if (RptDateRangeEnum.CUSTOM.getValue().equals(dateRange)) {
                super.getFilterList().add(new QFilter("opendate", ">=", paramMap.get("filter_dateranges_startdate")).and(new QFilter("opendate", "<=", paramMap.get("filter_dateranges_enddate"))));
            } else {
                super.getFilterList().add(new QFilter("opendate", ">=", explainStartDate(dateRange)).and(new QFilter("opendate", "<=", explainEndDate(dateRange))));
            }
        }
    }
}
