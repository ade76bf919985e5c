/*
 * Small working replacement of the treasury base library's tree report data plug-in: query runs
 * queryDataSet; the filter items as a map; the org ids that the query way picks.
 */
package kd.tmc.fbp.report.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;

public abstract class AbstractTmcTreeReportDataPlugin extends AbstractReportListDataPlugin {

	public abstract DataSet queryDataSet(ReportQueryParam queryParam);

	@Override
	public DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable {
		return queryDataSet(param);
	}

	public Map<String, Object> transQueryParam(ReportQueryParam param) {
		Map<String, Object> map = new HashMap<>();
		for (FilterItemInfo item : param.getFilter().getFilterItems()) {
			map.put(item.getPropName(), item.getValue());
		}
		return map;
	}

	/** Way org: the chosen orgs of filter_org; way orgview: the orgs of filter_orgview's view; else none. */
	public List<Long> getQueryOrgIds(ReportQueryParam param) {
		Map<String, Object> paramMap = transQueryParam(param);
		Object way = paramMap.get("filter_queryway");
		List<Long> ids = new ArrayList<>();
		if (ReportOrgQueryWayEnum.ORG.getValue().equals(way) && paramMap.get("filter_org") != null) {
			for (DynamicObject org : (DynamicObjectCollection) paramMap.get("filter_org")) {
				ids.add(org.getLong("id"));
			}
		} else if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(way) && paramMap.get("filter_orgview") != null) {
			QFilter inView = new QFilter("view.id", "=", ((DynamicObject) paramMap.get("filter_orgview")).getLong("id"));
			for (Row row : QueryServiceHelper.queryDataSet("getQueryOrgIds", "bos_org_structure", "org.id as orgid",
					inView.toArray(), null)) {
				ids.add(row.getLong("orgid"));
			}
		}
		return ids;
	}
}
