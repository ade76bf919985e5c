/*
 * Builds one organization condition from the query org ids and the chosen opening orgs.
 */
package kd.tmc.am.report.bankacct.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 报表过滤条件转换
 */
public class QingRptFilterParamHelper {

	/**
	 * 组织过滤：申请公司在查询组织内，开户组织在所选开户组织内；两者都没有时返回 null
	 */
	public static QFilter initOrgFilter(Map<String, Object> paramMap, List<Long> orgIds) {
		QFilter filter = null;
		// With no org ids no company condition is added, and the result may remain null.
		if (EmptyUtil.isNotEmpty(orgIds)) {
			filter = new QFilter("company.id", QCP.in, orgIds);
		}
		List<Long> openOrgIds = new ArrayList<>();
		if (EmptyUtil.isNotEmpty(paramMap.get("filter_openorg"))) {
			for (DynamicObject openOrg : (DynamicObjectCollection) paramMap.get("filter_openorg")) {
				openOrgIds.add(openOrg.getLong("id"));
			}
		}
		if (!openOrgIds.isEmpty()) {
			QFilter openOrgFilter = new QFilter("openorg.id", QCP.in, openOrgIds);
			// When both are present they combine with and. Companies [101] with opening orgs [102]
			// match only accounts of 101 opened at 102.
			filter = filter == null ? openOrgFilter : filter.and(openOrgFilter);
		}
		return filter;
	}
}
