/*
 * Builds the rows for a report of bank accounts that have a bank interface, with one row per
 * enabled bank function entry showing its planned and actual opening dates and bill info.
 * queryDataSet merges three sets of conditions: the list's common filters, the single filter that
 * initBankAcctFilter builds from the converted report parameters and org ids, and fixed
 * conditions. It then queries am_accountbank sorted by company and account. A second query over
 * the same account ids gathers each account's currency names, concatenates them per id and joins
 * them onto the main rows by id.
 */
package kd.tmc.am.report.bankacct.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.common.helper.BankFunctionHelper;
import kd.tmc.am.report.bankacct.helper.QingRptFilterParamHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

public class AcctBankFunctionDataListPlugin extends AbstractTmcTreeReportDataPlugin {
    /**
     * Keys read from paramMap by initBankAcctFilter and initFinOrgFilter; the purpose, bank
     * category, bank, account and currency keys hold DynamicObjectCollection values whose ids
     * become in-filters, while the closed key is compared with the string "1".
     */
    private final static String FILTER_ACCT_PURPOSE = "filter_acctpurpose";
    private final static String FILTER_BANK_CARE = "filter_bankcare";
    private final static String FILTER_BANK = "filter_bank";
    private final static String FILTER_ACCOUNT = "filter_account";
    private final static String FILTER_CURRENCIES = "filter_currencies";
    private final static String FILTER_ISCLOSED = "filter_isclosed";


    /**
     * Algo key of the currency query; the main query uses the entity name am_accountbank as its
     * key instead.
     */
    private static final String am_accountbank_query = "am_accountbank_query";

    /**
     * Selecting entry fields makes the query return one row per bank function entry, so an account
     * with three enabled entries appears three times with the same id and account columns; id and
     * bankacctid both hold the account id.
     */
    protected final static String SELECT = "id,company.name as company,company.id as companyid,openorg.name as openorg,id as bankacctid,bankaccountnumber,name,acctname " +
            ",bank.name as bank,bank.bebank.name as bebank" +
            ",opendate,defaultcurrency,entry.e_bankfunction as bankfunction" +
            ",entry.e_predictopendate as predictopendate" +
            ",entry.e_actualopendate as actualopendate" +
            ",entry.e_billinfo as billinfo";
    /**
     * Company id first, then account id ascending, which keeps all entry rows of one account next
     * to each other.
     */
    protected final static String[] ORDERS = {"companyid", "bankacctid asc"};

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {

        // 列表过滤个性化过滤条件
        Map<String, QFilter> commFilter = queryParam.getFilter().getCommFilter();
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        List<Long> orgIds = this.getQueryOrgIds(queryParam);
        // Returns a one-element array holding every condition built from the converted parameters
        // and the org ids.
        QFilter[] filter = initBankAcctFilter(paramMap, orgIds);

        // Only the values of the common filter map are kept; its keys play no part in the query.
        List<QFilter> filters = new ArrayList<>(commFilter.size());
        for (Map.Entry<String, QFilter> entry : commFilter.entrySet()) {
            filters.add(entry.getValue());
        }
        filters.addAll(Arrays.asList(filter));

        // The company id condition is added only when the parameters carry a non-empty orgids
        // value.
        if(!EmptyUtil.isEmpty(paramMap.get("orgids"))){
            filters.add(new QFilter("company.id", QCP.in, paramMap.get("orgids")));
        }
        // Only accounts flagged with a bank interface, and only entries whose e_enable is true,
        // reach the report.
        filters.add(new QFilter("issetbankinterface", QCP.equals,true));
        filters.add(new QFilter("entry.e_enable", QCP.equals, true));

        // Called on the finished list, after every condition has been added and before the query
        // runs.
        BankFunctionHelper.upgrade(filters);

        DataSet dataSet = QueryServiceHelper.queryDataSet("am_accountbank", "am_accountbank", SELECT,
                filters.toArray(new QFilter[0]), null).orderBy(ORDERS);


        // 币种显示
        Set<Long> ids = new HashSet<>(16);
        // Iterating a DataSet consumes it, so the ids are read from a copy and dataSet stays
        // usable for the join; the set collapses the repeated ids of accounts with several
        // entries.
        for (Row row : dataSet.copy()) {
            ids.add(row.getLong("id"));
        }
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        DataSet accountDataSet = QueryServiceHelper.queryDataSet(am_accountbank_query, "am_accountbank",
                "id,currency.fbasedataid.name as currency",
                qFilter.toArray(), null);
        // 聚合币种字段（支持多选）
        DataSet groupbyDataSet = accountDataSet.groupBy(new String[]{"id"}).groupConcat("currency", null, "、").finish();
        // 联表
        String[] leftSelector = Arrays.stream(dataSet.getRowMeta().getFields()).map(f -> f.getAlias()).toArray(l -> new String[l]);
        return dataSet.join(groupbyDataSet).on("id", "id")
                .select(leftSelector, new String[]{"currency"})
                .finish();
    }

    protected boolean isNeedDimCurrency() {
        return false;
    }

    protected boolean isNeedCurrencyUnit() {
        return false;
    }

    /**
     * Starts from the org filter and calls and on it without reassigning, so each optional
     * condition is chained onto the one object returned in the array.
     */
    public static QFilter[] initBankAcctFilter(Map<String, Object> paramMap, List<Long> orgIds) {
        QFilter filter = QingRptFilterParamHelper.initOrgFilter(paramMap, orgIds);

        if (filter == null) {
            // When no org filter is produced, an always-true '1' = '1' condition gives the later
            // and calls an object to chain onto.
            filter = new QFilter("'1'", QCP.equals, "1");
        }

        List<Long> acctPurposeIds = new ArrayList<>();
        // Each collection entry contributes its id; an absent or empty value adds no condition, so
        // that field does not narrow the report.
        if (!EmptyUtil.isEmpty(paramMap.get(FILTER_ACCT_PURPOSE))) {
            DynamicObjectCollection acctPurposes = (DynamicObjectCollection) paramMap.get(FILTER_ACCT_PURPOSE);
            for (DynamicObject acctPurpose : acctPurposes) {
                acctPurposeIds.add(acctPurpose.getLong("id"));
            }
        }
        if (!acctPurposeIds.isEmpty()) {
            filter.and(new QFilter("acctproperty.id", QCP.in, acctPurposeIds));
        }

        QFilter finOrgFilter = initFinOrgFilter(paramMap);
        if (finOrgFilter != null) {
            filter.and(finOrgFilter);
        }

        List<Long> bankacctIds = new ArrayList<>();
        if (!EmptyUtil.isEmpty(paramMap.get(FILTER_ACCOUNT))) {
            DynamicObjectCollection bankaccts = (DynamicObjectCollection) paramMap.get(FILTER_ACCOUNT);
            for (DynamicObject bankacct : bankaccts) {
                bankacctIds.add(bankacct.getLong("id"));
            }
        }
        if (!bankacctIds.isEmpty()) {
            filter.and(new QFilter("id", QCP.in, bankacctIds));
        }

        // Only the string "1" restricts the report to closed accounts; any other value, null
        // included, leaves account status unfiltered rather than selecting open accounts.
        if ("1".equals(paramMap.get(FILTER_ISCLOSED))) {
            filter.and("acctstatus",QCP.equals,"closed");
        }

        List<Long> currencyIds = new ArrayList<>();
        if (!EmptyUtil.isEmpty(paramMap.get(FILTER_CURRENCIES))) {
            DynamicObjectCollection currencies = (DynamicObjectCollection) paramMap.get(FILTER_CURRENCIES);
            for (DynamicObject currency : currencies) {
                currencyIds.add(currency.getLong("id"));
            }

        }
        if (!currencyIds.isEmpty()) {
            // Matches accounts whose multi-select currency list contains any of the chosen
            // currencies.
            filter.and(new QFilter("currency.fbasedataid.id", QCP.in, currencyIds));
        }

        return new QFilter[]{filter};
    }

    /**
     * Returns null when neither bank categories nor banks are chosen; when both are chosen an
     * account must match both, so category 5 with bank 9 keeps only bank 9 accounts that are in
     * category 5.
     */
    private static QFilter initFinOrgFilter(Map<String, Object> paramMap) {
        QFilter filter = null;
        List<Long> bankCateIds = new ArrayList<>();

        if (!EmptyUtil.isEmpty(paramMap.get(FILTER_BANK_CARE))) {
            for (DynamicObject bankCate :
                    (DynamicObjectCollection) paramMap.get(FILTER_BANK_CARE)) {
                bankCateIds.add(bankCate.getLong("id"));
            }

        }

        if (!bankCateIds.isEmpty()) {
            filter = new QFilter("bank.bank_cate.id", QCP.in, bankCateIds);
        }

        List<Long> finorgIds = new ArrayList<>();

        if (!EmptyUtil.isEmpty(paramMap.get(FILTER_BANK))) {
            for (DynamicObject finorginfo :
                    (DynamicObjectCollection) paramMap.get(FILTER_BANK)) {
                finorgIds.add(finorginfo.getLong("id"));
            }

        }
        // The bank condition starts the filter when there is no category condition and is
        // otherwise chained onto it.
        if (!finorgIds.isEmpty()) {
            if (filter == null) {
                filter = new QFilter("bank.id", QCP.in, finorgIds);
            } else {
                filter.and(new QFilter("bank.id", QCP.in, finorgIds));
            }
        }
        return filter;
    }
}
