/*
 * Shared steps for the bank-account reports: filter values become a parameter map, report columns
 * are reordered by field key, summed rows are hung on an organization tree, and a total row is
 * appended. getBizBaseMap picks the extra fields that getBizDsWithOrgTree carries through.
 * getSumDataSet then runs on the tree result, using its pid column to decide which rows enter the
 * total.
 */
package kd.tmc.am.report.bankacct.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * 银行账户报表公共处理：查询参数、报表列、组织树和合计行
 */
public class AcctDataListHelper {

	private static final String PID = "pid";
	private static final String LONG_NUMBER = "longnumber";
	private static final String ORG_NAME = "orgname";

	/**
	 * 过滤项转成 Map，另加 filter_company_id：资金组织（filter_org）所选组织的 id，未选为 null
	 */
	public static Map<String, Object> transQueryParam(ReportQueryParam param) {
		// Each filter item is keyed by its property name, and a repeated name keeps the last
		// value.
		Map<String, Object> paramMap = new HashMap<>();
		for (FilterItemInfo item : param.getFilter().getFilterItems()) {
			paramMap.put(item.getPropName(), item.getValue());
		}
		List<Long> companyIds = new ArrayList<>();
		// filter_org holds organization objects and only their ids are kept. An empty choice is
		// stored as null, not as an empty list.
		if (EmptyUtil.isNotEmpty(paramMap.get("filter_org"))) {
			for (DynamicObject org : (DynamicObjectCollection) paramMap.get("filter_org")) {
				companyIds.add(org.getLong("id"));
			}
		}
		paramMap.put("filter_company_id", companyIds.isEmpty() ? null : companyIds);
		return paramMap;
	}

	/**
	 * 报表列按给定字段依次重建：已有的列（分组内的也算）保留原样，没有的新建；未给字段时不变
	 */
	public static void rebuildColumn(String[] fieldKeys, ReportList reportList) {
		if (fieldKeys == null) {
			return;
		}
		List<AbstractReportColumn> columns = reportList.getColumns();
		List<AbstractReportColumn> rebuilt = new ArrayList<>();
		// Every listed key yields exactly one column, so a key with no match becomes a bare new
		// column holding only its field key.
		for (String fieldKey : fieldKeys) {
			ReportColumn column = findColumn(columns, fieldKey);
			if (column == null) {
				column = new ReportColumn();
				column.setFieldKey(fieldKey);
			}
			rebuilt.add(column);
		}
		// The list is cleared only after every lookup is done, so each found column is the same
		// object moved to its new place. Columns whose keys are not listed are dropped, and a
		// column found inside a group is lifted to the top level without its group.
		columns.clear();
		columns.addAll(rebuilt);
	}

	public static void rebuildColumnByFieldKey(String[] fieldKeys, ReportList reportList) {
		rebuildColumn(fieldKeys, reportList);
	}

	private static ReportColumn findColumn(List<AbstractReportColumn> columns, String fieldKey) {
		for (AbstractReportColumn column : columns) {
			// Groups are searched depth first, and the first match in list order wins.
			ReportColumn found = column instanceof ReportColumnGroup
					? findColumn(((ReportColumnGroup) column).getChildren(), fieldKey)
					: fieldKey.equals(((ReportColumn) column).getFieldKey()) ? (ReportColumn) column : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * 汇总结果中既不是统计列、也不是维度列的字段（如附加的统计项），原名带到组织树上
	 */
	public static Map<String, String> getBizBaseMap(DataSet bizDs, List<String> statList, Map<String, String> treeBaseMap) {
		Map<String, String> bizBaseMap = new LinkedHashMap<>();
		for (Field field : bizDs.getRowMeta().getFields()) {
			String alias = field.getAlias();
			// Fields named in statList or already keyed in treeBaseMap are skipped. The rest map
			// to themselves in row-meta order.
			if (!statList.contains(alias) && !treeBaseMap.containsKey(alias)) {
				bizBaseMap.put(alias, alias);
			}
		}
		return bizBaseMap;
	}

	/**
	 * 把汇总数挂到组织树上（按 treeId 关联业务数据的 bizId）。
	 * 有组织视图时：取视图内有权限的组织，上级组织带上全部下级的数；
	 * 没有时：有数据的组织各为一个顶层行（pid 为 0，长编码为组织编码）。
	 * 每行都填上维度自身的名称、id 列（名称列在最前），没有数据的统计列为 0。
	 */
	public static DataSet getBizDsWithOrgTree(DataSet bizDs, String treeId, String bizId, List<String> statList,
			Map<String, String> treeBaseMap, Map<String, String> bizBaseMap, Long orgViewId, List<Long> orgIds) {
		// values lists the business-side columns that every later join keeps: the extra fields
		// first, then the stats.
		List<String> values = new ArrayList<>(bizBaseMap.values());
		values.addAll(statList);
		List<String> select = new ArrayList<>();
		bizBaseMap.forEach((biz, tree) -> select.add(biz + " as " + tree));
		select.addAll(statList);
		// bizId is renamed to treeId so business rows and tree rows join on one column name.
		select.add(bizId + " as " + treeId);
		DataSet biz = bizDs.select(String.join(",", select));

		DataSet tree;
		if (orgViewId != null) {
			// Tree rows come from the chosen view's structure, limited to orgIds, and a root gets
			// pid 0.
			tree = QueryServiceHelper.queryDataSet("AcctDataListHelper.orgView", "bos_org_structure",
					"org.id as " + treeId + ",case when parent.id is null then 0 else parent.id end as " + PID + ","
							+ LONG_NUMBER + ",org.name as " + ORG_NAME,
					new QFilter[] { new QFilter("view.id", QCP.equals, orgViewId), new QFilter("org.id", QCP.in, orgIds) },
					null);
			// 逐级把数据行再挂到上级组织，直到根
			DataSet level = biz;
			// Each pass replaces the org id of the previous level's rows with their parent's id
			// and adds them to biz. A row for child C under root R is then counted at C, again at
			// R, and again at id 0. Rows whose id has no tree row drop out of the inner join, so
			// the levels shrink until one is empty and the loop stops. The check iterates a copy,
			// leaving level itself for the join.
			while (level.copy().iterator().hasNext()) {
				level = level.join(tree).on(treeId, treeId)
						.select(values.toArray(new String[0]), new String[] { PID + " as " + treeId }).finish();
				biz = biz.union(level);
			}
		} else {
			// Only organizations that appear in the data are fetched here. In the view case, every
			// permitted organization in orgIds is a tree row even without data.
			Set<Long> ids = new HashSet<>();
			for (Row row : biz.copy()) {
				ids.add(row.getLong(treeId));
			}
			tree = QueryServiceHelper.queryDataSet("AcctDataListHelper.org", "bos_org",
					"id as " + treeId + ",0 as " + PID + ",number as " + LONG_NUMBER + ",name as " + ORG_NAME,
					new QFilter("id", QCP.in, ids).toArray(), null);
		}

		List<String> keys = new ArrayList<>(bizBaseMap.values());
		keys.add(0, treeId);
		// Grouping on the tree id plus the extra fields sums the original rows and their lifted
		// copies per organization.
		GroupbyDataSet groupBy = biz.groupBy(keys.toArray(new String[0]));
		statList.forEach(stat -> groupBy.sum(stat, stat));
		String[] treeFields = { treeId, PID, LONG_NUMBER, ORG_NAME };
		// The left join keeps every tree row, including those without data, and their stats come
		// back null.
		DataSet joined = tree.leftJoin(groupBy.finish()).on(treeId, treeId)
				.select(treeFields, values.toArray(new String[0])).finish();

		List<String> out = new ArrayList<>();
		// Each dimension column is aliased from its tree field. The one drawn from orgname is
		// inserted at index 0, and others are appended in map order: a map of company to orgname
		// yields "orgname as company" first.
		treeBaseMap.forEach((dim, treeField) -> out.add(ORG_NAME.equals(treeField) ? 0 : out.size(), treeField + " as " + dim));
		out.addAll(Arrays.asList(treeFields));
		out.addAll(bizBaseMap.values());
		statList.forEach(stat -> out.add("case when " + stat + " is null then 0 else " + stat + " end as " + stat));
		return joined.select(String.join(",", out));
	}

	/**
	 * 末尾加一行合计：统计列求和（树形时只加顶层行，上级已含下级的数），第一列为“合计”，其余为空
	 */
	public static DataSet getSumDataSet(DataSet ds, List<String> statList, boolean isTree,
			AbstractTmcTreeReportDataPlugin plugin) {
		String total = ResManager.loadKDString("合计", "AcctDataListHelper_0", "tmc-am-report");
		Field[] fields = ds.getRowMeta().getFields();
		String[] all = new String[fields.length];
		List<String> select = new ArrayList<>();
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < fields.length; i++) {
			String field = all[i] = fields[i].getAlias();
			if (statList.contains(field)) {
				// In a tree only rows with pid 0 contribute, and a child's value becomes 0 because
				// its parent already holds it. A root with 4 and children with 3 and 1 totals 4,
				// not 8.
				select.add(isTree ? "case when " + PID + " = 0 then " + field + " else 0 end as " + field : field);
			} else {
				// Every non-stat column becomes a constant and is also a grouping key, so all rows
				// collapse into one group. That constant is the total label in the first column
				// and null elsewhere.
				select.add((i == 0 ? "'" + total + "'" : "null") + " as " + field);
				keys.add(field);
			}
		}
		// The sum runs on a copy, and ds itself is unioned afterward.
		GroupbyDataSet groupBy = ds.copy().select(String.join(",", select)).groupBy(keys.toArray(new String[0]));
		statList.forEach(stat -> groupBy.sum(stat, stat));
		// select(all) puts the columns back in the original order for the union.
		return ds.union(groupBy.finish().select(all));
	}
}
