package kd.tmc.am.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 银行接口功能
 */
public class BankFunctionHelper {

	private static final String ENABLE = "entry.e_enable";

	/**
	 * 启用标识出现之前保存的功能分录没有该值，视为启用：
	 * 把条件列表里的 entry.e_enable = true 放宽为 entry.e_enable = true or entry.e_enable is null
	 */
	public static void upgrade(List<QFilter> filters) {
		for (QFilter filter : filters) {
			if (ENABLE.equals(filter.getProperty()) && "=".equals(filter.getCP())
					&& Boolean.TRUE.equals(filter.getValue())) {
				filter.or(QFilter.isNull(ENABLE));
			}
		}
	}
}
