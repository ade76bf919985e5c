/*
 * Drives a tree-style summary report of account changes grouped by company or by open org. It
 * limits the open-org picker to authorized orgs, keeps filter_org must-input in step with the
 * query way, and checks the filter before a query. Before each query it applies the opener's
 * common filters, records the dimension and rebuilds the columns. The columns are the dimension,
 * then an optional time-dimension column, then begin_account, open, closed, change, freeze and
 * end_account. initQueryColumn and verifyQuery both read the query parameters as converted for
 * the current query.
 */
package kd.tmc.am.report.bankacct.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.am.report.bankacct.helper.AcctDataListHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 银行开户变更汇总表
 */
public class AcctChangeSumFormListPlugin extends AbstractReportFormPlugin {
	
	/**
	 * Converted query parameters of the query that getParamMap last converted.
	 */
	private Map<String, Object> paramMap = null;
	
	private static final String SYSTEM_TYPE = "tmc-am-report";
	
	/**
	 * Returns a fresh array on each call, so initQueryColumn can extend it without changing later
	 * results.
	 */
	private static String[] getCompanyFields() {
		return new String[]{"company", "begin_account", "open", "closed", "change", "freeze", "end_account"};
	}
	
	private static String[] getOpenOrgFields() {
		return new String[]{"openorg", "begin_account", "open", "closed", "change", "freeze", "end_account"};
	}
	
	/**
	 * 设置是否是树形报表
	 * 
	 * @param event
	 */
	@Override
	public void setTreeReportList(TreeReportListEvent event) {
		super.setTreeReportList(event);
		event.setTreeReportList(true);
		String statDimension = (String) this.getModel().getValue("filter_statdim");// 统计维度
		// The tree expands on the company or openorg column. Any other value, including null,
		// falls back to "number".
		if(Arrays.asList("company", "openorg").contains(statDimension)) {
			event.setTreeExpandColId(statDimension);
		} else {
			event.setTreeExpandColId("number");
		}
	}
	
	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		super.initDefaultQueryParam(queryParam);
		RequestContext context = RequestContext.get();
		String appId = this.getView().getFormShowParameter().getAppId();
		BasedataEdit openOrg = this.getControl("filter_openorg");
		// Limits the open-org picker to the legal orgs that this helper returns for the current
		// user, app and entity.
		List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedAccountLegalOrgId(context.getCurrUserId(), appId, getModel().getDataEntityType().getName(), "47150e89000000ac");
		openOrg.setQFilter(new QFilter("id", "in", orgIdList));
	}
	
	@Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name){
            case "filter_dateranges":// 日期范围
                // Clears both custom dates once the range is no longer custom, so that old dates
                // are not sent with the query.
                if (!"custom".equals(e.getChangeSet()[0])) {
                    this.getModel().setValue("filter_dateranges_startdate", null);// 开始日期
                    this.getModel().setValue("filter_dateranges_enddate", null);// 结束日期
                }
                break;
            case "filter_statdim":// 监听变更统计维度，需要刷新界面（可能更换新的主列）
            	this.getView().refresh();
            	break;
            case "filter_queryway":
            	setOrgPropMustInput();
            	break;
        }
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setOrgPropMustInput();
	}
	
	private void setOrgPropMustInput() {
		// filter_org is required only when the query way equals ReportOrgQueryWayEnum.ORG's value.
		boolean isMustInput = ReportOrgQueryWayEnum.ORG.getValue().equals(this.getModel().getValue("filter_queryway"));
        TmcViewInputHelper.registerMustInput(this.getView(), isMustInput, "filter_org");
	}
	
	@Override
	public void beforeQuery(ReportQueryParam param) {
        ReportShowParameter formShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String,Object> customParams = formShowParameter.getCustomParams();
        Map<String,QFilter> commFilters = null;
        // Common filters supplied by the opener replace the query's comm filter before the base
        // query runs.
        if(!EmptyUtil.isEmpty(customParams.get("commFilters"))){
            commFilters = (Map<String,QFilter>)SerializationUtils.deSerializeFromBase64((String)customParams.get("commFilters"));
        }
        if(null != commFilters){
            param.getFilter().setCommFilter(commFilters);
        }
		String statDimension = (String) this.getModel().getValue("filter_statdim");// 统计维度
        param.getFilter().addFilterItem("filter_statdim", statDimension);
		// Columns are rebuilt for the current dimension before super.beforeQuery, so the query
		// runs against the new layout.
		initQueryColumn(statDimension, param);
        super.beforeQuery(param);
	}

	/**
	 * Uses the same checks as the detail report. It returns false with a tip on an unsupported
	 * dimension, on the org query way without filter_company_id, or on a custom range with a
	 * missing date or a start after the end.
	 */
	public boolean verifyQuery(ReportQueryParam param) {
		Map<String, Object> paramMap = getParamMap(param);
        // 校验参数
		String stat = String.valueOf(this.getModel().getValue("filter_statdim"));
		if(!"company".equals(stat) && !"openorg".equals(stat)){
			this.getView().showTipNotification(ResManager.loadKDString("统计维度不支持。", "AcctChangeFormListPlugin_16", SYSTEM_TYPE, new Object[0]));
			return false;
		}
        String queryType = (String) paramMap.get("filter_queryway");
		if ("org".equals(queryType)) {
			if (paramMap.get("filter_company_id") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("资金组织（申请公司）必录。", "RestrictedFundsFormListPlugin_15", SYSTEM_TYPE, new Object[0]));
				return false;
			}
		}
        String dateRange = (String)paramMap.get("filter_dateranges");
        if(RptDateRangeEnum.CUSTOM.getValue().equals(dateRange)){//自定义日期
        	if(EmptyUtil.isEmpty(paramMap.get("filter_dateranges_startdate"))
        			|| EmptyUtil.isEmpty(paramMap.get("filter_dateranges_enddate"))) {
        		this.getView().showTipNotification(ResManager.loadKDString("自定义日期范围不能为空。", "AcctUsageFormListPlugin_8", SYSTEM_TYPE, new Object[0]));
				return false;
        	}
			// Date.after is strict, so equal start and end dates pass.
			if (((Date) paramMap.get("filter_dateranges_startdate")).after((Date) paramMap.get("filter_dateranges_enddate"))) {
				this.getView().showTipNotification(ResManager.loadKDString("开始日期不能大于结束日期。", "AcctUsageFormListPlugin_9", SYSTEM_TYPE, new Object[0]));
				return false;
			}
        }
		return true;
	}
	
	/**
	 * 动态创建列
	 * @param statDimension 统计维度
	 */
	private void initQueryColumn(String statDimension, ReportQueryParam param) {
		
		Map<String, Object> paramMap = getParamMap(param);
		// The time dimension is this query's filter_stat value.
		String stat = (String)paramMap.get("filter_stat");// 时间维度
		String[] fields = new String[] {};
		switch (statDimension) {
		case "company":// 申请公司
			fields = getCompanyFields();
			break;
		case "openorg":// 开户公司
			fields = getOpenOrgFields();
			break;
		default:
			break;
		}
		// When a time dimension is set, it becomes the second column. For example, company with a
		// stat value X gives company, X, begin_account, open and so on. An unknown dimension
		// leaves the array empty, nothing is inserted, and rebuildColumn still runs with no
		// fields.
		if(EmptyUtil.isNoEmpty(stat) && fields.length > 0) {
			List<String> fieldList = new ArrayList<String>(Arrays.asList(fields));
			fieldList.add(1, stat);
			fields = fieldList.toArray(new String[0]);
		}
		rebuildColumn(fields);
	}
	
	private void rebuildColumn(String[] fields) {
		ReportList listTable = this.getView().getControl("reportlistap");
		// Uses AcctDataListHelper.rebuildColumn, not the rebuildColumnByFieldKey method used by
		// the detail report.
		AcctDataListHelper.rebuildColumn(fields, listTable);
	}
	
	private Map<String, Object> getParamMap(ReportQueryParam param) {
		// Every call converts the param it is given, so a later query never sees an earlier one's
		// values.
		paramMap = AcctDataListHelper.transQueryParam(param);
		return paramMap;
	}

}
