/*
 * Builds a bank account change summary from five strategy queries whose rows carry a changetype,
 * all sharing the same filter list, parameter map and statistic dimension, merged one after
 * another. getTreeDataSet turns the merged rows into counts per group. The groups are company or
 * opening org plus an optional extra column. The counts are then passed through the
 * AcctDataListHelper tree and total steps. The period-end count is finally recomputed from the
 * begin, open and closed counts.
 */
package kd.tmc.am.report.bankacct.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.tmc.am.report.bankacct.data.change.ConcreteStrategyBegin;
import kd.tmc.am.report.bankacct.data.change.ConcreteStrategyChange;
import kd.tmc.am.report.bankacct.data.change.ConcreteStrategyClose;
import kd.tmc.am.report.bankacct.data.change.ConcreteStrategyFreeze;
import kd.tmc.am.report.bankacct.data.change.ConcreteStrategyOpen;
import kd.tmc.am.report.bankacct.helper.AcctDataListHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * 
 * 银行账户变动汇总表数据提供插件
 *
 */
public class AcctChangeSumDataListPlugin extends AbstractTmcTreeReportDataPlugin {
	
	/**
	 * Map the chosen dimension's name and id columns to the orgname and rowid names handed to the
	 * AcctDataListHelper steps; getTreeDataSet picks one map by dimension.
	 */
	private static final Map<String, String> V_TREE_BASE_COMPANY_MAP = new HashMap<>(3);
    private static final Map<String, String> V_TREE_BASE_OPEN_ORG_MAP = new HashMap<>(3);

    static {
        V_TREE_BASE_COMPANY_MAP.put("company", "orgname");
        V_TREE_BASE_COMPANY_MAP.put("companyid", "rowid");
        V_TREE_BASE_OPEN_ORG_MAP.put("openorg", "orgname");
        V_TREE_BASE_OPEN_ORG_MAP.put("openorgid", "rowid");
    }
	
    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        // Always null; this report builds its rows in the query override below.
        return null;
    }
    
    @Override
	public DataSet query(ReportQueryParam param, Object info) throws Throwable {
    	Map<String, Object> paramMap = this.transQueryParam(param);
    	// filter_statdim picks the grouping dimension, openorg or company, and filter_stat names
    	// an optional extra column to group by.
    	String statDimension = (String)paramMap.get("filter_statdim");
    	String stat = (String)paramMap.get("filter_stat");
    			
    	List<Long> orgIds = this.getQueryOrgIds(param);
    	// The array is copied into a modifiable list, and all five strategies receive this same
    	// list instance.
    	QFilter[] filter = AcctBankFunctionDataListPlugin.initBankAcctFilter(paramMap, orgIds);
    	List<QFilter> filters = new ArrayList<>(Arrays.asList(filter));
    	
    	AcctStrategy open = new ConcreteStrategyOpen(filters, paramMap, statDimension);
    	// The strategies run in a fixed order, and each later one passes the running result to
    	// mergeDataSet, so after the last step dataSet holds the combined rows.
    	DataSet dataSet = open.query().get();
    	
    	AcctStrategy freeze = new ConcreteStrategyFreeze(filters, paramMap, statDimension);
    	dataSet = freeze.query().mergeDataSet(dataSet).get();
    	
    	AcctStrategy change = new ConcreteStrategyChange(filters, paramMap, statDimension);
    	dataSet = change.query().mergeDataSet(dataSet).get();
    	
    	AcctStrategy close = new ConcreteStrategyClose(filters, paramMap, statDimension);
    	dataSet = close.query().mergeDataSet(dataSet).get();
    	
    	AcctStrategy begin = new ConcreteStrategyBegin(filters, paramMap, statDimension);
    	dataSet = begin.query().mergeDataSet(dataSet).get();
    	
    	// If the merge chain ends with null, the report returns null instead of an empty tree.
    	if (dataSet == null) {
            return null;
        }

        Long companyViewId = null;
        // An org view id is passed to the tree only in orgview mode; in any other mode it stays
        // null.
        if ("orgview".equals(paramMap.get("filter_queryway"))) {
            companyViewId = ((DynamicObject) paramMap.get("filter_orgview")).getLong("id");
        }
        
    	DataSet treeDataSet = getTreeDataSet(dataSet, statDimension, stat, companyViewId);
        // 期末账户数 = 期初账户数 + 开户数 - 销户数
    	treeDataSet = treeDataSet.updateField("end_account", "begin_account + open - closed");
		return treeDataSet;
	}
    
    protected DataSet getTreeDataSet(DataSet bankAcctSet, String statDimension, String stat, Long companyViewId) {

        List<String> bankAccountGroup = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        String rowId = "";
        Map<String, String> vTreeBaseMap;

        // Any value other than openorg or company leaves the group columns, the select list and
        // rowId empty and uses an empty map.
        switch (statDimension) {
            case "openorg":
                bankAccountGroup.addAll(Arrays.asList("openorg", "openorgid"));
                select.append("openorg,openorgid");
                vTreeBaseMap = V_TREE_BASE_OPEN_ORG_MAP;
                rowId = "openorgid";
                break;
            case "company":
                bankAccountGroup.addAll(Arrays.asList("company", "companyid"));
                select.append("company,companyid");
                vTreeBaseMap = V_TREE_BASE_COMPANY_MAP;
                rowId = "companyid";
                break;
            default: {
                vTreeBaseMap = new HashMap<>(1);
            }
        }

        // Count columns passed to the helpers, including the constant stat column added after
        // grouping.
        List<String> statList = new ArrayList<>(Arrays.asList("stat", "open", "closed", "change", "freeze", "begin_account", "end_account"));
		if (stat == null || stat.trim().length() == 0) {
			// 最明细
		} else {
			// stat is a column name added to both the grouping keys and the select list, which
			// splits each org's counts by that column's values.
			bankAccountGroup.addAll(Arrays.asList(stat));
			select.append(",").append(stat);
		}

		// 本期账户数、变更账户数、销户账户数、冻结账户数、上期账户余额、期末账户数。
		// begin即期初账户
		select.append(",(case when changetype = 'open' then 1 else 0 end) as open");
		select.append(",(case when changetype = 'close' then 1 else 0 end) as closed");
		select.append(",(case when changetype = 'change' then 1 else 0 end) as change");
		select.append(",(case when changetype = 'freeze' then 1 else 0 end) as freeze");
		select.append(",(case when changetype = 'begin' then 1 else 0 end) as begin");
		select.append(",(case when changetype = 'end' then 1 else 0 end) as end");

		DataSet bizDs = bankAcctSet.select(select.toString());
		GroupbyDataSet groupby = bizDs.groupBy(bankAccountGroup.toArray(new String[0]));
		groupby.sum("open", "open");
		groupby.sum("closed", "closed");
		groupby.sum("change", "change");
		groupby.sum("freeze", "freeze");
		// begin and end become begin_account and end_account in the grouped result; query later
		// replaces end_account.
		groupby.sum("begin", "begin_account");
		groupby.sum("end", "end_account");
		
		bizDs = groupby.finish();

        // Org ids the current user is authorized for in the am app on the am_acctchgsumrpt form
        // under a fixed permission item id; they are handed to the org tree step.
        List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "am", "am_acctchgsumrpt", "47150e89000000ac");

        // 加一个常量字段，供之后使用
        bizDs = bizDs.addField("1", "stat");

        // The base map comes from the grouped set first, then the org tree rows are attached by
        // rowid, then totals are computed with this plugin passed in.
        Map<String, String> vbizBaseMap = AcctDataListHelper.getBizBaseMap(bizDs, statList, vTreeBaseMap);
        bizDs = AcctDataListHelper.getBizDsWithOrgTree(bizDs, "rowid", rowId, statList, vTreeBaseMap, vbizBaseMap, companyViewId, orgIdList);
        bizDs = AcctDataListHelper.getSumDataSet(bizDs, statList, true, this);

        // longnumber is not among the grouped columns, so it comes from the org tree steps above.
        bizDs = bizDs.orderBy(new String[]{"longnumber"});
        return bizDs;
    }
}
