/*
 * Runs the filter form of a tree-style bank account summary report and opens a detail report when
 * a count cell is clicked. Before each query, beforeQuery copies the chosen statistic dimension
 * and indicator list from the form model into the query filter, filling in default indicators per
 * dimension. It then shows the matching columns and rebuilds the column set through
 * AcctDataListHelper. Clicking the "stat" column of a row builds named QFilters from that row and
 * the form's organisation selection. It serialises them with the current filter into the
 * parameters of the am_acctdetlrpt form, which opens in a new tab.
 */
package kd.tmc.am.report.bankacct.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.am.report.bankacct.helper.AcctDataListHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.errorcode.RptQingErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 银行账户汇总分析
 */
public class AcctSumFormListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener{

	/**
	 * Filled by getParamMap from the ReportQueryParam of the query it last converted.
	 */
	private Map<String, Object> paramMap = null;

	/**
	 * Fixed order of the optional indicator columns; initQueryColumn appends the user's chosen
	 * indicators in this order, not in the order they were selected.
	 */
	private static final List<String> STAT_ORDER = new ArrayList<>(16);
	static {
		// 指标
		STAT_ORDER.add("group_acctpurpose");
		STAT_ORDER.add("group_acctstyle");
		STAT_ORDER.add("group_accttype");
		STAT_ORDER.add("group_bankinterface");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Routes hyperlink clicks on the report list to hyperLinkClick below, which acts only on
		// the "stat" field.
		ReportList reportlist = getView().getControl("reportlistap");
		reportlist.addHyperClickListener(this);
	}

	@Override
	public void setTreeReportList(TreeReportListEvent event){
		super.setTreeReportList(event);
		String statdim = (String)this.getModel().getValue("filter_statdim");
		event.setTreeReportList(true);
		// For the company and openorg dimensions the tree expands on the dimension column itself;
		// every other dimension expands on "number".
		if (Arrays.asList("company", "openorg").contains(statdim)){
			event.setTreeExpandColId(statdim);
		}else {
			event.setTreeExpandColId("number");
		}
	}

	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		super.initDefaultQueryParam(queryParam);
		// 控制开户行选择范围
		RequestContext context = RequestContext.get();
		String appId = this.getView().getFormShowParameter().getAppId();
		BasedataEdit openorg = this.getControl("filter_openorg");
		// The open-organisation picker is limited to the organisation ids this helper returns for
		// the current user, app and report entity, so an empty list leaves nothing to pick.
		List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedAccountLegalOrgId(context.getCurrUserId(), appId,this.getModel().getDataEntityType().getName(), "47150e89000000ac");
		openorg.setQFilter(new QFilter("id", "in", orgIdList));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		switch (name){
			case "filter_statdim":
				// A new dimension changes which columns and default indicators apply, so the whole
				// view is refreshed.
				getView().refresh();
				break;
			case "filter_queryway":
				// 切换查询方式后，重新设置组织的必录
				setOrgPropMustInput();
				break;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setOrgPropMustInput();
	}

	private void setOrgPropMustInput(){
		// filter_org is mandatory only while the query way equals the ORG value; this runs after
		// data binding and again on each query-way change so the rule follows the current choice.
		boolean isMustInput = ReportOrgQueryWayEnum.ORG.getValue().equals(this.getModel().getValue("filter_queryway"));
		TmcViewInputHelper.registerMustInput(this.getView(), isMustInput, "filter_org");
	}
	/**
	 * 查询条件设置
	 */
	@Override
	public void beforeQuery(ReportQueryParam param) {
		String statdim = (String) this.getModel().getValue("filter_statdim");
		// 统计维度
		FilterItemInfo  filterItem = param.getFilter().getFilterItem("statdim");
		if (filterItem == null) {
			param.getFilter().addFilterItem("statdim", statdim);
		} else {
			filterItem.setValue(statdim);
		}
		String stat = EmptyUtil.isEmpty(this.getModel().getValue("filter_stat")) ? null : this.getModel().getValue("filter_stat").toString();
		// A leading and a trailing comma are stripped, e.g. ",group_acctstyle," becomes
		// "group_acctstyle," and then "group_acctstyle".
		if (EmptyUtil.isNotEmpty(stat) && stat.split(",").length > 0){
			stat = stat.trim().startsWith(",") ? stat.trim().substring(1) : stat.trim();
			stat = stat.trim().endsWith(",") ? stat.trim().substring(0,stat.trim().length()-1):stat.trim();
			param.getFilter().getFilterItem("filter_stat").setValue(stat);
		} else {
			// With no indicators chosen, each dimension gets its own default list; a dimension not
			// listed here leaves stat null.
			switch (statdim){
				case "company":
				case "openorg":
					// 默认选择指标：开户目的分类、银行来源分类
					stat = "group_acctpurpose,group_bankinterface";
					break;
				case "finorg":
					// 默认选择指标：账户属性、账户类型、银行来源分类
					stat = "group_acctstyle,group_accttype,group_bankinterface";
					break;
				case "finorg_prop":
					// 默认选择指标：银行来源分类
					stat = "group_bankinterface";
					break;
			}

			param.getFilter().getFilterItem("filter_stat").setValue(stat);
		}

		// The statdim and filter_stat values are written into param first because initQueryColumn
		// reads filter_stat back from param to decide which columns to show.
		initQueryColumn(statdim, param);
		super.beforeQuery(param);
	}

	/**
	 * 查询条件校验
	 * @param param
	 */
	public boolean verifyQuery(ReportQueryParam param) {
		// A missing company id in ORG mode only shows a tip and returns false, while the
		// date-range checks below throw.
		Map<String, Object> paramMap = this.getParamMap(param);
		RptQingErrorCode rptQingErrorCode = new RptQingErrorCode();
		String queryType = (String) paramMap.get("filter_queryway");
		if("org".equals(queryType) && paramMap.get("filter_company_id") == null){
			this.getView().showTipNotification(ResManager.loadKDString("资金组织（申请公司）必录。","RestrictedFundsFormListPlugin_15","tmc-am-report",new Object[0]));
			return false;
		}
		String key = null;
		Object value = null;
		for (Map.Entry<String,Object> entry : paramMap.entrySet()){
			key = entry.getKey();
			value = entry.getValue();
			// Any parameter whose key ends in "ranges" and is set to CUSTOM needs both
			// "<key>_startdate" and "<key>_enddate"; a missing date or a start after the end
			// throws a TmcBizException.
			if(key.endsWith("ranges") && RptDateRangeEnum.CUSTOM.getValue().equals(value) ){
				if(!EmptyUtil.isEmpty(paramMap.get(key + "_startdate")) && !EmptyUtil.isEmpty(paramMap.get(key + "_enddate"))){
					if(((Date)paramMap.get(key + "_startdate")).after(((Date)paramMap.get(key + "_enddate")))){
						throw new TmcBizException(rptQingErrorCode.BEGINDATE_AFTER());
					}
				}else{
					throw new TmcBizException(rptQingErrorCode.DEFINEDATE_NULL());
				}
			}
		}
		return true;
	}

	/**
	 * 初始化列显示控制
	 * @param statdim,param
	 */
	private void initQueryColumn(String statdim, ReportQueryParam param) {
		Map<String, Object> paramMap = this.getParamMap(param);
		// 用户选择指标
		String stat = (String) paramMap.get("filter_stat");
		// The list collects the keys passed to rebuildColumn: the dimension's own fields, then
		// stat, finorgtype and sumlevel, then the chosen indicators. It is never empty because
		// stat is always added.
		List<String> fields = new ArrayList<>(10);
		switch (statdim){
			case "company":
				visibleListColumn("company,bank_cate,stat,"+ stat);
				fields.add("company");
				fields.add("bank_cate");
				fields.add("companyid");
				break;
			case "openorg":
				visibleListColumn("openorg,bank_cate,stat," + stat);
				fields.add("openorg");
				fields.add("bank_cate");
				fields.add("openorgid");
				break;
			case "finorg":
				visibleListColumn("finorginfo,bank_cate,stat," + stat);
				fields.add("bank_cate");
				fields.add("finorginfo");
				fields.add("finorgtype");
				break;
			case "finorg_prop":
				visibleListColumn("bank_cate,country,province,city,stat," + stat);
				fields.add("country");
				fields.add("province");
				fields.add("city");
				fields.add("bank_cate");
				break;
		}
		// 展示指标列
		fields.add("stat");
		fields.add("finorgtype");
		fields.add("sumlevel");
		if (EmptyUtil.isNoEmpty(stat)){
			// E.g. stat "group_bankinterface,group_acctpurpose" adds group_acctpurpose before
			// group_bankinterface, following STAT_ORDER.
			List<String> lst = Arrays.asList(stat.split(","));
			for (String prop : STAT_ORDER) {
				if (lst.contains(prop)){
					fields.add(prop);
				}
			}
		}
		if (statdim.equals("finorg_prop")){
			// The finorg_prop dimension also needs the city id column, added last.
			fields.add("cityid");
		}
		if(EmptyUtil.isNoEmpty(fields)){
			rebuildColumn(fields.toArray(new String[0]));
		}
	}


	/**
	 * 动态过滤列表字段显示
	 * @param fields
	 */
	private void visibleListColumn(String fields) {
		ReportList listTable = this.getView().getControl("reportlistap");
		for (AbstractReportColumn column : listTable.getColumns()){
			if(column instanceof ReportColumn){
				// A column is shown when its field key is found anywhere in the comma-joined text
				// and hidden otherwise.
				if(fields.indexOf(((ReportColumn)column).getFieldKey()) >= 0){
					((ReportColumn)column).setHide(false);
				}else{
					((ReportColumn)column).setHide(true);
				}
			}else if(column instanceof ReportColumnGroup){
				// Inside a column group only the children are shown or hidden; each child is cast
				// to ReportColumn, and the group itself is not toggled.
				for (AbstractReportColumn child : ((ReportColumnGroup)column).getChildren()){
					if(fields.indexOf(((ReportColumn)child).getFieldKey()) >= 0){
						((ReportColumn)child).setHide(false);
					}else{
						((ReportColumn)child).setHide(true);
					}
				}
			}
		}
	}

	/**
	 * 重新构建列表字段
	 * @param fields
	 */
	private void rebuildColumn(String[] fields) {
		ReportList listTable = this.getView().getControl("reportlistap");
		AcctDataListHelper.rebuildColumn(fields, listTable);
	}

	/**
	 * 列表超链接点击下钻事件
	 * @param event
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		if("stat".equals(event.getFieldName())){
			int rowIndex = event.getRowIndex();
			ReportList rptList = (ReportList) event.getSource();
			DynamicObject row = rptList.getReportModel().getRowData(rowIndex);
			ReportQueryParam queryParam = this.getQueryParam();
			FilterInfo filter = queryParam.getFilter();
			Map<String,QFilter> commFilters = new HashMap<String,QFilter>();
			String statdim = (String) this.getModel().getValue("filter_statdim");
			// Rows with sumlevel "2" are never drilled into, and the drill-down form opens with
			// whatever commFilters were built. A sumlevel "1" row is replaced by the row just
			// above it, and pid "0" marks a top-level row.
			String sumlevel = row.getString("sumlevel");
			String pid = row.getString("pid");
			switch (statdim){
				case "company":
					if(!sumlevel.equals("2")){
						//二级汇总行时无法下钻
						if(sumlevel.equals("1")){
							// For a sumlevel "1" row the bank category filter is skipped, and the
							// company filter below uses the row above.
							row = rptList.getReportModel().getRowData(rowIndex - 1);
						}else{
							commFilters.putAll(getBankCateQfilter(row));
						}
						if("0".equals(pid)){
							DynamicObjectCollection allOrg = (DynamicObjectCollection) this.getModel().getValue("filter_org");
							if(EmptyUtil.isNoEmpty(allOrg)){
								// Top-level rows filter on every organisation chosen in filter_org
								// by reading each entry's "fbasedataid.id"; if none are chosen, no
								// organisation filter is added.
								Object[] allOrgIds = allOrg.stream().map(s -> s.get("fbasedataid.id")).toArray();
								commFilters.put("filter_org",new QFilter("company.id","in", allOrgIds));
							}
						}else{
							commFilters.put("filter_org",new QFilter("company.id","in", new Long[]{Long.valueOf(row.get("companyid").toString())}));
						}
					}
					break;
				case "openorg":
					if(!sumlevel.equals("2")){
						//二级汇总行时无法下钻
						if(sumlevel.equals("1")){
							row = rptList.getReportModel().getRowData(rowIndex - 1);
						}else{
							commFilters.putAll(getBankCateQfilter(row));
						}
						if("0".equals(pid)){
							DynamicObjectCollection allOrg = (DynamicObjectCollection) this.getModel().getValue("filter_org");
							if(EmptyUtil.isNoEmpty(allOrg)){
								Object[] allOrgIds = allOrg.stream().map(s -> s.get("fbasedataid.id")).toArray();
								commFilters.put("filter_org",new QFilter("company.id","in", allOrgIds));
							}
						}else{
							// Unlike the company dimension, a non-top-level row here filters on
							// the open organisation id, not the company.
							commFilters.put("filter_openorg",new QFilter("openorg.id","in", new Long[]{Long.valueOf(row.get("openorgid").toString())}));
						}
					}
					break;
				case "finorg":
					if(!sumlevel.equals("2")){
						//二级汇总行时无法下钻
						if(sumlevel.equals("1")){
							row = rptList.getReportModel().getRowData(rowIndex - 1);
						}else{
							if(StringUtils.isBlank(row.get("finorginfo"))){
								commFilters.put("bank.name",QFilter.isNull("bank.name"));
							}else{
								commFilters.put("bank.name",new QFilter("bank.name","in", new Object[]{row.get("finorginfo")}));
							}
						}
						// This runs after the bank.name entry is set, so when the row's finorgtype
						// is neither "0" nor "-1" its bank.name filter replaces the one built from
						// finorginfo.
						commFilters.putAll(getBankCateQfilter(row));
					}
					break;
				case "finorg_prop":
					if(!sumlevel.equals("2")){
						//二级汇总行时无法下钻
						if(sumlevel.equals("1")){
							row = rptList.getReportModel().getRowData(rowIndex - 1);
						}else{
							if(StringUtils.isBlank(row.get("city"))){
								commFilters.put("bank.city",QFilter.isNull("bank.city.name"));
							}else{
								commFilters.put("bank.city",new QFilter("bank.city.name","=", row.get("city")));
							}
							commFilters.putAll(getBankCateQfilter(row));
						}
						// Country and province filters are added for sumlevel "1" and detail rows
						// alike; a blank value matches records whose name is null.
						if(StringUtils.isBlank(row.get("country"))){
							commFilters.put("bank.country",QFilter.isNull("bank.country.name"));
						}else{
							commFilters.put("bank.country",new QFilter("bank.country.name","=", row.get("country")));
						}
						if(StringUtils.isBlank(row.get("province"))){
							commFilters.put("bank.province",QFilter.isNull("bank.province.name"));
						}else{
							commFilters.put("bank.province",new QFilter("bank.province.name","=", row.get("province")));
						}
					}
					break;
			}
			ReportShowParameter param = new ReportShowParameter();
			param.getCustomParams().put("statdim", statdim);
			// The drill-down form receives the full current filter and the row-specific filters as
			// Base64 strings under the keys "filter" and "commFilters".
			param.getCustomParams().put("filter", SerializationUtils.serializeToBase64(filter));
			param.getCustomParams().put("commFilters", SerializationUtils.serializeToBase64(commFilters));
			param.setFormId("am_acctdetlrpt");
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(param);

		}
	}

	private String defaultIfNull(String object, String defaultValue){
		return !EmptyUtil.isEmpty(object) ? object : defaultValue;
	}

	/**
	 * Reads what bank_cate holds from finorgtype. "0" means a bank category name, filtered on
	 * bank.bank_cate.name. "-1" adds nothing and returns an empty map. Any other value means a
	 * bank name, filtered on bank.name. For a blank name the equality is ORed with an is-null
	 * test, e.g. finorgtype "0" and bank_cate "" match either "" or null.
	 */
	private Map<String,QFilter> getBankCateQfilter(DynamicObject row){
		Map<String,QFilter> map = new HashMap<String,QFilter>();
		String finOrgType = row.getString("finorgtype");
		String bankcate = row.getString("bank_cate");
		if("0".equals(finOrgType)){
			QFilter bankQFilter = new QFilter("bank.bank_cate.name","=", bankcate);
			if(StringUtils.isBlank(bankcate)){
				bankQFilter.or(QFilter.isNull("bank.bank_cate.name"));
			}
			map.put("bank.bank_cate.name",bankQFilter);
			// The finorgtype filter is added beside the name filter, so the detail rows share the
			// clicked row's institution type.
			map.put("finorgtype",new QFilter("finorgtype","=", finOrgType));
		}else if(!"-1".equals(finOrgType)){
			QFilter bankQFilter = new QFilter("bank.name","=", bankcate);
			if(StringUtils.isBlank(bankcate)){
				bankQFilter.or(QFilter.isNull("bank.name"));
			}
			map.put("bank.name",bankQFilter);
			map.put("finorgtype",new QFilter("finorgtype","=", finOrgType));
		}
		return map;
	}

	private Map<String, Object> getParamMap(ReportQueryParam param){
		// Every call converts the param it is given, so a later query never sees an earlier one's
		// values.
		paramMap = AcctDataListHelper.transQueryParam(param);
		return paramMap;
	}
}
