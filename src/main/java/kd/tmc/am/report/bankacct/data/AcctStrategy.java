/*
 * Chains a change-kind query, unions other results, then exposes the merged set.
 */
package kd.tmc.am.report.bankacct.data;

import kd.bos.algo.DataSet;

/**
 * 银行账户变动统计策略：查询一类变动（开户、销户、变更、冻结、期初），
 * 与之前的结果合并，取出合并后的数据
 */
public interface AcctStrategy {

	/** 按本策略的条件查询，结果放在策略内 */
	AcctStrategy query();

	/** 把另一结果并入本策略的结果（并集） */
	AcctStrategy mergeDataSet(DataSet dataSet);

	DataSet get();
}
