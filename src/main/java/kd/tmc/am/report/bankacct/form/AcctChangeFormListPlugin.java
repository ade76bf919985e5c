/*
 * Drives a tree-style report that lists account change records. It limits the open-org picker to
 * the orgs the user is authorized for and copies filter values passed in through the show
 * parameter onto the form. Before each query it checks the filter and rebuilds the columns so that
 * the chosen statistics dimension comes first. beforeQuery and verifyQuery both read the query
 * parameters as converted for the current query. Clicking a hyperlink on a row
 * opens the source bill that matches the row's change type, read-only, in a new tab.
 */
package kd.tmc.am.report.bankacct.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.am.common.resource.AmBizResource;
import kd.tmc.am.report.bankacct.helper.AcctDataListHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AcctChangeFormListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
	
	/**
	 * Result of AcctDataListHelper.transQueryParam for the query that getParamMap last converted.
	 */
	private Map<String, Object> paramMap = null;

	private static final String SYSTEM_TYPE = "tmc-am-report";
	
	/**
	 * Column order for the detail list. Slots 0 and 2 stay null here; getCompanyFields and
	 * getOpenOrgFields fill them in a copy, so company and openorg swap between the first and
	 * third columns.
	 */
	private static String[] fields = new String[] {null, "changetype", null, "bank", "acctprop", "bankaccountnumber", 
			"acctname","change_date","billno", "sourcebillid"};
	
	/**
	 * Fills a copy of the shared array, so concurrent queries never write into each other's
	 * columns. The result begins company, changetype, openorg, bank.
	 */
	private static String[] getCompanyFields(){
		String[] companyFields = fields.clone();
		companyFields[0] = "company";
		companyFields[2] = "openorg";
		return companyFields;
	}
	
	/**
	 * Mirror of getCompanyFields on its own copy: openorg goes in slot 0 and company in slot 2,
	 * giving openorg, changetype, company, bank and so on.
	 */
	private static String[] getOpenOrgFields(){
		String[] openOrgFields = fields.clone();
		openOrgFields[0] = "openorg";
		openOrgFields[2] = "company";
		return openOrgFields;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers this plugin for hyperlink clicks on the report list, so hyperLinkClick
		// receives row clicks. Toolbar item clicks are registered as well.
		ReportList reportList = this.getControl("reportlistap");
		reportList.addHyperClickListener(this);
		this.addItemClickListeners("toolbarap");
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
		// The tree expands on the dimension column only when it is company or openorg. Any other
		// value, including null, falls back to company.
		if(Arrays.asList("company", "openorg").contains(statDimension)) {
			event.setTreeExpandColId(statDimension);
		} else {
			event.setTreeExpandColId("company");
		}
	}
	
	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		super.initDefaultQueryParam(queryParam);
		RequestContext context = RequestContext.get();
		String appId = this.getView().getFormShowParameter().getAppId();
		BasedataEdit openOrg = this.getControl("filter_openorg");
		// Limits the open-org base data picker to the legal orgs that this helper returns for the
		// current user, app and entity.
		List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedAccountLegalOrgId(context.getCurrUserId(), appId, getModel().getDataEntityType().getName(), "47150e89000000ac");
		openOrg.setQFilter(new QFilter("id", "in", orgIdList));
		// Runs after the picker filter is set, so any filter handed in by the opener is applied on
		// top of the defaults.
		initQueryParam();
	}

	/**
	 * Reads a Base64-serialized FilterInfo and an optional map of common filters from the custom
	 * params, copies their values into the model and starts a search. If no "filter" param is
	 * present it returns before doing anything, so common filters passed on their own are not
	 * copied here.
	 */
	private void initQueryParam(){
        ReportShowParameter formShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String,Object> customParams = formShowParameter.getCustomParams();
        FilterInfo filter = null;
        // Starts as an empty map so the loop below still has something to iterate when no
        // "commFilters" param is given.
        Map<String,QFilter> commFilters = new HashMap<>(1);
        if(!EmptyUtil.isEmpty(customParams.get("filter"))){
            filter = (FilterInfo)SerializationUtils.deSerializeFromBase64((String)customParams.get("filter"));
        }
        if(!EmptyUtil.isEmpty(customParams.get("commFilters"))){
            commFilters = (Map<String,QFilter>)SerializationUtils.deSerializeFromBase64((String)customParams.get("commFilters"));
        }
        if(null == filter){
            return;
        }
        List<FilterItemInfo> filterItems = filter.getFilterItems();
        for(FilterItemInfo filterItem:filterItems){
        	String propName = filterItem.getPropName();
        	Object value = filterItem.getValue();
        	// For the open date-range item, the custom-date control is shown only when the value
        	// is "custom".
        	if(("opendateranges".equals(propName)||"closedateranges".equals(propName))&&null!=value){
        		String controlName = "opendateranges".equals(propName)?"opendefinedate":"";
        		this.getView().setVisible("custom".equals(value.toString()),new String[]{controlName});
        	}
        	// An item is copied into the model only if a control with its property name exists or
        	// the name ends in _startdate or _enddate. All other items are skipped.
        	boolean isFormField = this.getView().getControl(propName) != null || propName.endsWith("_enddate") || propName.endsWith("_startdate");
            if(isFormField){
            	// Multi-select base data arrives as a collection of objects, but the model takes
            	// an array of their primary keys. For example, two rows with keys 10 and 20 become
            	// [10, 20].
            	if(value instanceof DynamicObjectCollection){
            		DynamicObjectCollection objs = (DynamicObjectCollection)value;	
    				List<Object> ids = new  ArrayList<>();
    				objs.forEach(v -> {ids.add(v.getPkValue());});
    				this.getModel().setValue(propName, ids.toArray(new Object[0]));
            	}else{
            		this.getModel().setValue(propName, value);
            	}
            }
        }
        for(Map.Entry<String, QFilter> commFilter:commFilters.entrySet()){
            String propName = commFilter.getKey();
            QFilter qfilter = commFilter.getValue();
            // A common filter sets a model value only when its key matches a control on this form.
            if(this.getControl(propName) != null){
            	this.getModel().setValue(propName, qfilter.getValue());
            }
        }
        // The search runs only after every value is in the model, so the first query uses the
        // restored filters.
        ReportFilter rptFilter = this.getControl("reportfilterap");
        rptFilter.search();
    }
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setOrgPropMustInput();
	}
	
	private void setOrgPropMustInput() {
		// filter_org is marked must-input only when the query way equals
		// ReportOrgQueryWayEnum.ORG's value. In every other case false is passed.
		boolean isMustInput = ReportOrgQueryWayEnum.ORG.getValue().equals(this.getModel().getValue("filter_queryway"));
        TmcViewInputHelper.registerMustInput(this.getView(), isMustInput, "filter_org");
	}
	
	@Override
	public void beforeQuery(ReportQueryParam param) {
		// Converts this query's parameters into paramMap before super.beforeQuery runs.
		getParamMap(param);//取查询参数
		ReportShowParameter formShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String,Object> customParams = formShowParameter.getCustomParams();
        Map<String,QFilter> commFilters = null;
        // Common filters supplied by the opener replace the query's comm filter, so the data side
        // sees them.
        if(!EmptyUtil.isEmpty(customParams.get("commFilters"))){
            commFilters = (Map<String,QFilter>)SerializationUtils.deSerializeFromBase64((String)customParams.get("commFilters"));
        }
        if(null != commFilters){
            param.getFilter().setCommFilter(commFilters);
        }
		String statDimension = (String) this.getModel().getValue("filter_statdim");// 统计维度
        // Adds the dimension as a filter item so the data query can read it. The columns for that
        // dimension are then rebuilt before the base query runs.
        param.getFilter().addFilterItem("filter_statdim", statDimension);
        initQueryColumn(statDimension);
        super.beforeQuery(param);
	}

	/**
	 * 动态创建列
	 * @param statDimension 统计维度
	 */
	private void initQueryColumn(String statDimension) {
		
		// Only company and openorg rebuild the columns. Any other dimension leaves the current
		// columns unchanged.
		switch (statDimension) {
		case "company":// 申请公司
			rebuildColumn(getCompanyFields());
			break;
		case "openorg":// 开户公司
			rebuildColumn(getOpenOrgFields());
			break;
		default:
			break;
		}
	}
	
	@Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name){
            case "filter_dateranges":// 日期范围
                // When the user leaves the custom range, both custom dates are cleared so that old
                // dates do not stay in the filter.
                if (!"custom".equals(e.getChangeSet()[0])) {
                    this.getModel().setValue("filter_dateranges_startdate", null);// 开始日期
                    this.getModel().setValue("filter_dateranges_enddate", null);// 结束日期
                }
                break;
            case "filter_statdim":// 监听变更统计维度，需要刷新界面（可能更换新的主列）
            	this.getView().refresh();
            	break;
            case "filter_queryway":
            	// Re-checks whether filter_org is required every time the query way changes.
            	setOrgPropMustInput();
            	break;
        }
	}

	/**
	 * Returns false and shows a tip at the first check that fails: the dimension is not company or
	 * openorg, the query way is "org" without filter_company_id, or the custom range is missing a
	 * date or has its start after its end. The dimension is read from the model, while the other
	 * values come from this query's converted parameters.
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
			// Date.after is strict, so a start equal to the end passes. A start of the 10th with
			// an end of the 5th fails.
			if (((Date) paramMap.get("filter_dateranges_startdate")).after((Date) paramMap.get("filter_dateranges_enddate"))) {
				this.getView().showTipNotification(ResManager.loadKDString("开始日期不能大于结束日期。", "AcctUsageFormListPlugin_9", SYSTEM_TYPE, new Object[0]));
				return false;
			}
        }
		return true;
	}

	private void rebuildColumn(String[] fields) {
		ReportList listTable = this.getView().getControl("reportlistap");
		AcctDataListHelper.rebuildColumnByFieldKey(fields, listTable);
	}
	
	/**
	 * 单据字段链接事件
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		int rowIndex = evt.getRowIndex();
		ReportList reportList = (ReportList)evt.getSource();
		IReportListModel reportModel = reportList.getReportModel();
		DynamicObject rowData = reportModel.getRowData(rowIndex);
		// The row's changetype picks the bill form to open: open, close and change each map to
		// their own bill form. Any other type opens nothing.
		String sourceBillId = rowData.getString("sourcebillid");
		String changeType = rowData.getString("changetype");
		if("open".equals(changeType)) {
			showForm("am_accopenbill", sourceBillId);
		}else if("close".equals(changeType)) {
			showForm("am_acctclosebill",sourceBillId);
		}else if("change".equals(changeType)) {
			showForm("am_changeapply", sourceBillId);
		}
	}
	
	private void showForm(String formId,String sourceBillId){
		// An empty or "0" source bill id means the row has no linked bill. In that case the tip
		// from AmBizResource.getTipDatalose is shown instead of a form.
		if(StringUtils.isNotEmpty(sourceBillId)&&!"0".equals(sourceBillId)) {
			IFormView view = getView();
			BaseShowParameter parameter = new BaseShowParameter();
			parameter.setPkId(sourceBillId);
			// The bill opens read-only in a new main tab, under the same parent form as this
			// report.
			parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
			parameter.setStatus(OperationStatus.VIEW);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.setFormId(formId);
			this.getView().showForm(parameter);
		}else {
			this.getView().showTipNotification(new AmBizResource().getTipDatalose());
		}
		
	}
	
	/**
	 * Converts the given param on every call, so a later query never sees an earlier one's values.
	 */
	private Map<String, Object> getParamMap(ReportQueryParam param) {
		paramMap = AcctDataListHelper.transQueryParam(param);
		return paramMap;
	}

}
