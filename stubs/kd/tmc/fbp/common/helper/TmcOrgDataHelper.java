/*
 * Small working replacement of the treasury base library's TmcOrgDataHelper. The permission
 * service is the host's and not rebuilt: every org in bos_org counts as authorised.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {

	public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entity, String permItem) {
		List<Long> ids = new ArrayList<>();
		for (Row row : QueryServiceHelper.queryDataSet("TmcOrgDataHelper", "bos_org", "id", null, null)) {
			ids.add(row.getLong("id"));
		}
		return ids;
	}

	public static List<Long> getAuthorizedAccountLegalOrgId(long userId, String appId, String entity, String permItem) {
		return getAuthorizedBankOrgId(userId, appId, entity, permItem);
	}
}
