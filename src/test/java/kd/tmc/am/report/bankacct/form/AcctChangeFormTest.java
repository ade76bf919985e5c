/*
 * Drives the account-change detail report through the host. Its column order follows the
 * dimension, and clicking billno opens the source bill's form by the row's change type. Rows
 * without a bill give a tip, and bad filters give tips and no rows. The last test shows that a
 * report opened with another report's serialized filters searches by itself.
 */
package kd.tmc.am.report.bankacct.form;

import static kd.tmc.am.report.bankacct.HostRun.capture;
import static kd.tmc.am.report.bankacct.HostRun.lines;
import static kd.tmc.am.report.bankacct.HostRun.run;
import static kd.tmc.am.report.bankacct.HostRun.searchTwice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportHost;
import kd.bos.report.ReportShowParameter;

class AcctChangeFormTest {

	private static final String FORM = "am_acctchgrpt";
	private static final String[] RANGE = { "filter_dateranges=custom", "filter_dateranges_startdate=2026-01-01",
			"filter_dateranges_enddate=2026-06-30" };

	/**
	 * Builds the form id, then the half-year RANGE, then the given actions in order.
	 */
	private static String[] args(String... more) {
		String[] args = new String[1 + RANGE.length + more.length];
		args[0] = FORM;
		System.arraycopy(RANGE, 0, args, 1, RANGE.length);
		System.arraycopy(more, 0, args, 1 + RANGE.length, more.length);
		return args;
	}

	@Test
	void listsTheChangesWithTheDimensionFirstAndOpensEachSourceBill() {
		// Clicks rows 0 to 2, then switches the dimension to openorg and searches again, so two
		// tree lines and two columns lines are printed.
		String out = run(args("filter_queryway=org", "filter_org=[101]", "filter_statdim=company", "search",
				"click=0:billno", "click=1:billno", "click=2:billno", "set=filter_statdim=openorg", "search"));
		assertEquals(List.of("tree expands on: company", "tree expands on: openorg"), lines(out, FORM, "tree"));
		assertEquals(List.of(
				"columns: company | changetype | openorg | bank | acctprop | bankaccountnumber | acctname | change_date | billno | sourcebillid",
				"columns: openorg | changetype | company | bank | acctprop | bankaccountnumber | acctname | change_date | billno | sourcebillid"),
				lines(out, FORM, "columns"));
		assertEquals("row 0: 华东公司 | open | 华南公司 | 招商银行上海分行 | 一般存款账户 | 6222002 | 华东公司一般户 | 2026-02-10 | KH-2026-001 | 9001",
				lines(out, FORM, "row 0").get(0));
		// Row 0 opens an account-opening bill, row 1 a closing bill and row 2 a change
		// application, each in view mode by its source bill id.
		assertEquals(List.of("open form: am_accopenbill pk=9001 status=VIEW show=MainNewTabPage params={}",
				"open form: am_acctclosebill pk=9101 status=VIEW show=MainNewTabPage params={}",
				"open form: am_changeapply pk=9201 status=VIEW show=MainNewTabPage params={}"), lines(out, FORM, "open form"));
	}

	@Test
	void rowsWithoutABillTipAndBeginOrFreezeRowsOpenNothing() {
		// Of rows 3 to 6, two have no bill and each gives one tip. The begin and freeze rows among
		// them neither tip nor open a form.
		String out = run(args("filter_queryway=org", "filter_org=[101]", "filter_statdim=company", "search",
				"click=3:billno", "click=4:billno", "click=5:billno", "click=6:billno"));
		assertEquals(List.of("tip: 关联数据已丢失。", "tip: 关联数据已丢失。"), lines(out, FORM, "tip"));
		assertTrue(lines(out, FORM, "open form").isEmpty());
	}

	@Test
	void badFiltersGiveTheirTipsAndNoRows() {
		String dimension = run(args("filter_queryway=org", "filter_org=[101]", "filter_statdim=acctprop", "search"));
		assertEquals(List.of("tip: 统计维度不支持。"), lines(dimension, FORM, "tip"));
		// Only the end date is overridden, to before the fixed start 2026-01-01, and the later
		// argument wins.
		String reversed = run(args("filter_queryway=org", "filter_org=[101]", "filter_statdim=company",
				"filter_dateranges_enddate=2025-12-31", "search"));
		assertEquals(List.of("tip: 开始日期不能大于结束日期。"), lines(reversed, FORM, "tip"));
		// Both outputs are joined and checked for rows in one assertion.
		assertTrue(lines(dimension + reversed, FORM, "row ").isEmpty());
	}

	@Test
	void aSecondSearchInTheSameViewChecksItsOwnRange() {
		// The first search, on thisyear, prints seven rows. The second switches to custom with no
		// dates and adds only the tip, not rows.
		String out = searchTwice(FORM, Map.of("filter_queryway", "org", "filter_org", List.of(101L), "filter_statdim", "company",
				"filter_dateranges", "thisyear"), Map.of("filter_dateranges", "custom"));
		assertEquals(7, lines(out, FORM, "row ").size());
		assertEquals(List.of("tip: 自定义日期范围不能为空。"), lines(out, FORM, "tip"));
	}

	@Test
	void takesTheOpenersFiltersAndSearchesByItself() {
		// Builds the filters an opening report would pass: the query way, one org, the openorg
		// dimension, and a custom range whose start date is null.
		FilterInfo filter = new FilterInfo();
		DynamicObjectCollection orgs = new DynamicObjectCollection();
		DynamicObject org = new DynamicObject();
		org.set("id", 101L);
		orgs.add(org);
		filter.addFilterItem("filter_queryway", "org");
		filter.addFilterItem("filter_org", orgs);
		filter.addFilterItem("filter_statdim", "openorg");
		filter.addFilterItem("filter_dateranges", "custom");
		filter.addFilterItem("filter_dateranges_startdate", null);
		Map<String, QFilter> commFilters = new HashMap<>();
		// commFilters carries an extra opening-org condition keyed by filter name, serialized to
		// Base64 like the filter.
		commFilters.put("filter_openorg", new QFilter("openorg.id", "in", new Long[] { 102L }));
		ReportShowParameter param = new ReportShowParameter();
		param.setFormId(FORM);
		param.getCustomParams().put("filter", SerializationUtils.serializeToBase64(filter));
		param.getCustomParams().put("commFilters", SerializationUtils.serializeToBase64(commFilters));
		// Only open is called, with no search, yet the form prints its tip, so it searched on
		// opening.
		String out = capture(() -> ReportHost.open(param, Map.of()));
		// the custom range came without dates
		assertEquals(List.of("tip: 自定义日期范围不能为空。"), lines(out, FORM, "tip"));

		// Second try: a preset range supplies the dates, but the org item is removed, so the org
		// tip appears instead.
		filter.getFilterItem("filter_dateranges").setValue("thisyear");
		filter.getFilterItems().remove(filter.getFilterItem("filter_org"));
		param.getCustomParams().put("filter", SerializationUtils.serializeToBase64(filter));
		out = capture(() -> ReportHost.open(param, Map.of()));
		assertEquals(List.of("tip: 资金组织（申请公司）必录。"), lines(out, FORM, "tip"));

		// Third try with the org restored: the passed condition is used as the query filter, and
		// the openorg dimension leads the columns.
		filter.addFilterItem("filter_org", orgs);
		param.getCustomParams().put("filter", SerializationUtils.serializeToBase64(filter));
		out = capture(() -> ReportHost.open(param, Map.of()));
		assertEquals(List.of("query filters: {filter_openorg=openorg.id in [102]}"), lines(out, FORM, "query filters"));
		assertTrue(lines(out, FORM, "columns").get(0).startsWith("columns: openorg | changetype | company"));
		assertEquals(7, lines(out, FORM, "row ").size());
	}
}
