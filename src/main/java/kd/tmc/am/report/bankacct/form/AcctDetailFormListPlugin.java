/*
 * Bank account detail report form that restores filters passed in by the opening caller, rebuilds
 * its columns for the chosen statistics dimension and links rows to the bank account form. On
 * load, initDefaultQueryParam limits the opening-organization picker to authorized organizations.
 * It then replays a serialized FilterInfo and common filters from the custom params, sets the
 * dimension and starts a search. Before each query, beforeQuery re-applies those common filters,
 * adds the dimension as a filter item and rebuilds the columns; verifyQuery checks required and
 * date-range inputs. Both read the translated parameters through getParamMap, which translates
 * the current query's parameters into paramMap.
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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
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
import kd.tmc.fbp.common.errorcode.RptQingErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AcctDetailFormListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

	/**
	 * Translated query parameters; filled by getParamMap from the ReportQueryParam of the query it
	 * last translated.
	 */
	private Map<String, Object> paramMap = null;
	
	/**
	 * 按公司统计，对应报表列 顺序字段
	 * 
	 * @return 返回字段名数组
	 */
	protected static String[] getCompanyFields() {
		// Array order becomes the column order handed to AcctDataListHelper.rebuildColumn. A new
		// array is built on each call, so a caller may change it freely.
		return new String[] { "company", "bankcate", "openorg", "bankaccountnumber", "name", "acctname", "bank",
				"acctprop", "issetbankinterface", "currencyname", "defcurrency", "acctstyle", "accttype", "opendate",
				"closedate", "acctstatus", "manager", "bankacctid", "summarytype", "companyid"};
	}

	/**
	 * 按开户组织统计，对应报表列 顺序字段
	 * 
	 * @return 返回字段名数组
	 */
	protected static String[] getOpenOrgFields() {
		// Same columns as the company layout, but openorg leads and company moves to third place,
		// with openorgid as the trailing id column.
		return new String[] { "openorg", "bankcate", "company", "bankaccountnumber", "name", "acctname", "bank",
				"acctprop", "issetbankinterface", "currencyname", "defcurrency", "acctstyle", "accttype", "opendate",
				"closedate", "acctstatus", "manager", "bankacctid", "summarytype", "openorgid"};
	}

	/**
	 * 按户口性质统计，对应报表列 顺序字段
	 * 
	 * @return 返回字段名数组
	 */
	protected static String[] getAcctpropFields() {
		// acctprop leads, bankcate moves behind acctname, and the trailing id column is
		// acctpropid.
		return new String[] { "acctprop", "company", "openorg", "bankaccountnumber", "name", "acctname", "bankcate",
				"bank", "issetbankinterface", "currencyname", "defcurrency", "acctstyle", "accttype", "opendate",
				"closedate", "acctstatus", "manager", "bankacctid", "summarytype", "acctpropid" };
	}

	/**
	 * 按金融机构统计，对应报表列 顺序字段
	 * 
	 * @return 返回字段名数组
	 */
	protected static String[] getFinOrgFields() {
		// Leads with bankcate and bank, ending with bankcateid.
		return new String[] { "bankcate","bank", "company", "openorg", "bankaccountnumber", "name", "acctname",
				"acctprop", "issetbankinterface", "currencyname", "defcurrency", "acctstyle", "accttype", "opendate",
				"closedate", "acctstatus", "manager", "bankacctid", "summarytype", "bankcateid" };
	}

	/**
	 * 按城市、金融机构统计，对应报表列 顺序字段
	 * 
	 * @return 返回字段名数组
	 */
	protected static String[] getFinOrg_propFields() {
		// Adds city ahead of the financial-institution layout, but its trailing id column is
		// companyid rather than a city id.
		return new String[] {"city", "bankcate","bank", "company", "openorg", "bankaccountnumber", "name", "acctname",
				"acctprop", "issetbankinterface", "currencyname", "defcurrency", "acctstyle", "accttype", "opendate",
				"closedate", "acctstatus", "manager", "bankacctid", "summarytype", "companyid" };
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		// Registering on the report list is what makes hyperLinkClick fire for its cells.
		ReportList reportList = this.getControl("reportlistap");
		reportList.addHyperClickListener(this);
		
		// Routes toolbar clicks to itemClick.
		this.addItemClickListeners("toolbarap");
	}

	public void setTreeReportList(TreeReportListEvent event) {
		super.setTreeReportList(event);

		event.setTreeReportList(true);
		String statDimension = (String) getModel().getValue("filter_statdim");
		// The tree expands on the dimension column only for company or openorg. Any other
		// dimension, for example acctprop, falls back to expanding on company.
		if (Arrays.asList("company", "openorg").contains(statDimension)) {
			event.setTreeExpandColId(statDimension);
		} else {
			event.setTreeExpandColId("company");
		}
	}

	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		super.initDefaultQueryParam(queryParam);
		
		// 设置账户信息开户组织数据
		RequestContext context = RequestContext.get();
		String appId = this.getView().getFormShowParameter().getAppId();
		BasedataEdit openorg = this.getControl("filter_openorg");
		// Organization ids the current user is authorized for under this app and this form's
		// entity, for the fixed permission item passed as the last argument.
		List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedAccountLegalOrgId(context.getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
		// Restricts the opening-organization picker to exactly those authorized ids.
		openorg.setQFilter(new QFilter("id", "in", orgIdList));
		
		// 回填传入的条件帅选项内容
		initQueryParam();
	}
	
	/**
	 * 初始化条件帅选项
	 */
	@SuppressWarnings("unchecked")
	private void initQueryParam() {
		// Custom params are supplied by whichever form opened this report.
		ReportShowParameter formShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		
		FilterInfo filter = null;
		Map<String, QFilter> commFilters = new HashMap<>();
		// The filter arrives as a Base64 string of a serialized FilterInfo.
		if (!EmptyUtil.isEmpty(customParams.get("filter"))) {
			filter = (FilterInfo) SerializationUtils.deSerializeFromBase64((String) customParams.get("filter"));
		}

		// commFilters stays an empty map when none is passed, so the later loop over it does
		// nothing.
		if (!EmptyUtil.isEmpty(customParams.get("commFilters"))) {
			commFilters = (Map<String, QFilter>) SerializationUtils
					.deSerializeFromBase64((String) customParams.get("commFilters"));
		}
		
		// 如果没有传入帅选条件，则不赋值
		if (null == filter) {
			// Without a passed filter, the common filters and dimension are not restored and no
			// automatic search runs.
			return;
		}
		
		List<FilterItemInfo> filterItems = filter.getFilterItems();
		for (int i = 0; i < filterItems.size(); i++) {
			FilterItemInfo filterItem = filterItems.get(i);
			String propName = filterItem.getPropName();
			Object value = filterItem.getValue();
			
			if ((propName.equals("opendateranges") || propName.equals("closedateranges")) && null != value) {
				// Only opendateranges names a control. opendefinedate is shown when the range
				// value is "custom" and hidden for any other value.
				String controlName = propName.equals("opendateranges") ? "opendefinedate" : "";
				this.getView().setVisible("custom".equals(value.toString()), controlName);
			}
			
			// An item is written back only if a control with its name exists or its name ends in
			// _startdate or _enddate.
			if (null != this.getView().getControl(propName) || propName.endsWith("_enddate") || propName.endsWith("_startdate")) {
				// Collections of entities are reduced to an array of their primary keys before
				// being set on the model.
				if(value instanceof DynamicObjectCollection) {
					DynamicObjectCollection objs = (DynamicObjectCollection)value;
					List<Object> ids = new ArrayList<>();
		    		objs.stream().forEach(v -> ids.add(v.getPkValue()));
		    		this.getModel().setValue(propName, ids.toArray(new Object[ids.size()]));
		    	}else if(value instanceof List) {
		    		this.getModel().setValue(propName, ((List<?>) value).toArray());
		    	}else {
		    		this.getModel().setValue(propName, value);
				}
			}
		}
		
		// 初始化公共帅选条件
		for (Map.Entry<String, QFilter> commFilter : commFilters.entrySet()) {
			String propName = commFilter.getKey();
			QFilter qfilter = commFilter.getValue();
			// Only common filters whose key matches a control on this form are copied, using the
			// QFilter's value.
			if (null != this.getControl(propName)) {
				this.getModel().setValue(propName, qfilter.getValue());
			}
		}
		
		// 初始化统计维度
		this.getModel().setValue("filter_statdim", customParams.get("statdim"));
		
		// Runs the query once the passed filters are in place.
		ReportFilter rptFilter = this.getControl("reportfilterap");
		rptFilter.search();
	}
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Changing the query way re-evaluates whether filter_org is required.
		if ("filter_queryway".equals(name)) {
			setOrgPropMustInput();
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Also applied after binding, so the required state matches the initial query way.
		setOrgPropMustInput();
	}

	private void setOrgPropMustInput() {
		// filter_org is required only when the query way equals the ORG enum value.
		boolean isMustInput = ReportOrgQueryWayEnum.ORG.getValue().equals(this.getModel().getValue("filter_queryway"));
		TmcViewInputHelper.registerMustInput(this.getView(), isMustInput, "filter_org");
	}

	
	@SuppressWarnings("unchecked")
	public void beforeQuery(ReportQueryParam param) {
		ReportShowParameter formShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		
		// 初始化公共帅选条件
		Map<String, QFilter> commFilters = null;
		// Re-read from the custom params on every query, so the caller's common filters stay in
		// force after the user changes other filters.
		if (!EmptyUtil.isEmpty(customParams.get("commFilters"))) {
			commFilters = (Map<String, QFilter>) SerializationUtils.deSerializeFromBase64(
					(String) customParams.get("commFilters"));
		}
		
		if (null != commFilters) {
			// When none were passed, the query filter's existing common filters are left
			// unchanged.
			param.getFilter().setCommFilter(commFilters);
		}
		
		// 初始化统计维度
		String statdim = (String) this.getModel().getValue("filter_statdim");
		// The dimension is passed as a filter item so the data side can group by it.
		param.getFilter().addFilterItem("statdim", statdim);
		
		// 按统计维度重建报表列
		initQueryColumn(statdim, param);
		// The base query runs only after the columns have been rebuilt for the dimension.
		super.beforeQuery(param);
	}

	private void initQueryColumn(String statdim, ReportQueryParam param) {
		Map<String, Object> paramMap = getParamMap(param);
		String stat = (String) paramMap.get("filter_stat");
		// Columns are rebuilt only when filter_stat is empty; otherwise the current layout is
		// kept.
		if (EmptyUtil.isEmpty(stat)) {
			String[] fields = null;
			switch (statdim) {
			case "company":
				fields = getCompanyFields();
				break;
			case "openorg":
				fields = getOpenOrgFields();
				break;
			case "acctprop":
				fields = getAcctpropFields();
				break;
			case "finorg":
				fields = getFinOrgFields();
				break;
			case "finorg_prop":
				fields = getFinOrg_propFields();
				break;
			default:
				break;
			}
			rebuildColumn(fields);
		}
	}

	public boolean verifyQuery(ReportQueryParam param) {

		Map<String, Object> paramMap = getParamMap(param);
		
		RptQingErrorCode rptQingErrorCode = new RptQingErrorCode();
		String queryType = (String) paramMap.get("filter_queryway");
		// With the "org" query way, a missing filter_company_id shows a tip and cancels the query.
		if ("org".equals(queryType)) { // 按资金组织查询时，申请组织为必录项
			if (paramMap.get("filter_company_id") == null) {
				getView().showTipNotification(ResManager.loadKDString("资金组织（申请公司）必录。", "RestrictedFundsFormListPlugin_15", "tmc-am-report"));
				return false;
			}
		}
		String key = null;
		Object value = null;
		// Every key ending in "ranges" whose value is CUSTOM needs matching start and end keys.
		// For example, opendateranges needs opendateranges_startdate and opendateranges_enddate. A
		// missing one throws DEFINEDATE_NULL, and a start after the end throws BEGINDATE_AFTER.
		// Equal dates pass because after() is strict.
		for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
			key = entry.getKey();
			value = entry.getValue();
			if (key.endsWith("ranges")) {
				if(RptDateRangeEnum.CUSTOM.getValue().equals(value)){
					if(EmptyUtil.isEmpty(paramMap.get(key+"_startdate")) || EmptyUtil.isEmpty(paramMap.get(key+"_enddate"))){
						throw new TmcBizException(rptQingErrorCode.DEFINEDATE_NULL());
					}else{
						Date beginDate = (Date)paramMap.get( key+"_startdate");
						Date endDate = (Date)paramMap.get( key+"_enddate");
						if(beginDate.after(endDate)) {
							throw new TmcBizException(rptQingErrorCode.BEGINDATE_AFTER());
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * @Description 重构报表列
	 * @param fields 重构报表列所用字段
	 */
	private void rebuildColumn(String[] fields) {
		
		ReportList listTable = getView().getControl("reportlistap");
		// The column rebuilding itself is done by AcctDataListHelper on the report list control.
		AcctDataListHelper.rebuildColumn(fields, listTable);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		int rowIndex = evt.getRowIndex();
		ReportList reportList = (ReportList) evt.getSource();
		IReportListModel reportModel = reportList.getReportModel(); 
	    DynamicObject rowData = reportModel.getRowData(rowIndex);
	    // The account id is read as a string. An empty id or "0" shows a data-loss tip instead of
	    // opening a form.
	    String bankAcctId = rowData.getString("bankacctid");
	    if(EmptyUtil.isNotEmpty(bankAcctId) && !"0".equals(bankAcctId)) {
		    IFormView view = this.getView();
		    BaseShowParameter parameter = new BaseShowParameter();
		    parameter.setPkId(bankAcctId);
		    // The new form gets the same parent form id as this report.
		    parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
		    parameter.setStatus(OperationStatus.VIEW);
		    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		    // Opens the bank account form read-only in a new main tab, keyed by that id.
		    parameter.setFormId("bd_accountbanks");
		    this.getView().showForm(parameter);
	    } else {
	    	this.getView().showTipNotification(new AmBizResource().getTipDatalose());
	    }
	    
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// The qingrpt toolbar button opens the am_acctdetailrpt report in a new tab. None of the
		// current filters are passed to it.
		if ("qingrpt".equals(key)) {
			ReportShowParameter rptShowParam = new ReportShowParameter();
			rptShowParam.setFormId("am_acctdetailrpt");
			rptShowParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(rptShowParam);
		}
	}

	private Map<String, Object> getParamMap(ReportQueryParam param) {
		// Translates the param it is given on every call, so later queries never reuse an earlier
		// one's values.
		paramMap = AcctDataListHelper.transQueryParam(param);
		return paramMap;
	}
}
