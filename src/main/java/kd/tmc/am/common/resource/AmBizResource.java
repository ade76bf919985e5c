/*
 * Supplies the localized tip shown when a row's linked data is missing.
 */
package kd.tmc.am.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 账户管理业务提示
 */
public class AmBizResource {

	public String getTipDatalose() {
		return ResManager.loadKDString("关联数据已丢失。", "AmBizResource_0", "tmc-am-common");
	}
}
