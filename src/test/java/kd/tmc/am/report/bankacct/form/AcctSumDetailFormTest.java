/*
 * Checks the account summary report and its detail report: the default columns of each dimension,
 * chosen indicators kept in a fixed order, drill-down from a stat cell into the detail with that
 * row's conditions, and date-range validation. summary fixes the org query way, orgs 100 to 102
 * and the company dimension before any actions.
 */
package kd.tmc.am.report.bankacct.form;

import static kd.tmc.am.report.bankacct.HostRun.lines;
import static kd.tmc.am.report.bankacct.HostRun.run;
import static kd.tmc.am.report.bankacct.HostRun.searchTwice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AcctSumDetailFormTest {

	private static final String SUM = "am_acctsumrpt";
	private static final String DETAIL = "am_acctdetlrpt";

	private static String summary(String... actions) {
		// Four fixed arguments come first, followed by the actions.
		String[] args = new String[4 + actions.length];
		args[0] = SUM;
		args[1] = "filter_queryway=org";
		args[2] = "filter_org=[100,101,102]";
		args[3] = "filter_statdim=company";
		System.arraycopy(actions, 0, args, 4, actions.length);
		return run(args);
	}

	@Test
	void summaryShowsTheDimensionsColumnsAndDefaultIndicators() {
		String out = summary("search");
		// subList(1, 4) skips the first printed line and takes the tree line, the columns line and
		// row 0.
		assertEquals(List.of("tree expands on: company", "columns: company | bank_cate | stat | group_acctpurpose | group_bankinterface",
				"row 0: 华东公司 | 工商银行 | 3 | 基本 1 / 一般 2 | 已开通 2"), lines(out, SUM, "").subList(1, 4));
	}

	@Test
	void eachDimensionHasItsDefaultIndicatorsAndChosenOnesKeepTheFixedOrder() {
		assertEquals("columns: openorg | bank_cate | stat | group_acctpurpose | group_bankinterface",
				lines(run(SUM, "filter_statdim=openorg", "search"), SUM, "columns").get(0));
		assertEquals("columns: bank_cate | finorginfo | stat | group_acctstyle | group_accttype | group_bankinterface",
				lines(run(SUM, "filter_statdim=finorg", "search"), SUM, "columns").get(0));
		assertEquals("columns: country | province | city | bank_cate | stat | group_bankinterface",
				lines(run(SUM, "filter_statdim=finorg_prop", "search"), SUM, "columns").get(0));
		// Indicators are comma-separated with empty ends. group_acctstyle is listed after
		// group_bankinterface, yet its column comes before it.
		String chosen = run(SUM, "filter_statdim=finorg_prop", "filter_stat=,group_bankinterface,group_acctstyle,", "search");
		assertEquals("columns: country | province | city | bank_cate | stat | group_acctstyle | group_bankinterface",
				lines(chosen, SUM, "columns").get(0));
		// With the finorg_prop dimension the tree expands on number.
		assertEquals("tree expands on: number", lines(chosen, SUM, "tree").get(0));
	}

	@Test
	void aSecondSearchInTheSameViewReadsItsOwnFilters() {
		String sum = searchTwice(SUM, Map.of("filter_statdim", "company"), Map.of("filter_statdim", "finorg"));
		assertEquals("columns: bank_cate | finorginfo | stat | group_acctstyle | group_accttype | group_bankinterface",
				lines(sum, SUM, "columns").get(1));
		// In the detail report, the second search sets closedateranges to custom with no dates and
		// prints the error.
		String detail = searchTwice(DETAIL, Map.of("filter_statdim", "company"), Map.of("closedateranges", "custom"));
		assertEquals(List.of("error: 自定义日期范围不能为空。"), lines(detail, DETAIL, "error"));
	}

	@Test
	void drillDownOpensTheDetailWithTheRowsFiltersAndItSearches() {
		// Clicking stat on row 0 opens the detail report. The detail searches with that row's bank
		// category, company 101 and finorgtype 0.
		String out = summary("search", "click=0:stat");
		assertEquals(List.of("open form: am_acctdetlrpt status=null show=MainNewTabPage"),
				lines(out, SUM, "open form").stream().map(l -> l.substring(0, l.indexOf(" params"))).collect(java.util.stream.Collectors.toList()));
		assertEquals(List.of("query filters: {bank.bank_cate.name=bank.bank_cate.name = 工商银行, filter_org=company.id in [101], finorgtype=finorgtype = 0}"),
				lines(out, DETAIL, "query filters"));
		assertEquals("tree expands on: company", lines(out, DETAIL, "tree").get(0));
		assertEquals(2, lines(out, DETAIL, "row ").size());
	}

	@Test
	void subtotalRowsTakeTheRowAboveTopRowsAllOrgsAndTotalsNoRowFilter() {
		// Row 2 is a subtotal that takes only the org of the row above, 101. Row 3 is a top row
		// that takes all three orgs with its bank category. Row 4, the total, opens the detail
		// with no query-filters line, which is why there are three columns lines against two
		// filter lines.
		String out = summary("search", "click=2:stat", "click=3:stat", "click=4:stat");
		assertEquals(List.of("query filters: {filter_org=company.id in [101]}",
				"query filters: {bank.bank_cate.name=bank.bank_cate.name = 工商银行, filter_org=company.id in [100, 101, 102], finorgtype=finorgtype = 0}"),
				lines(out, DETAIL, "query filters"));
		assertEquals(3, lines(out, DETAIL, "columns").size());
	}

	@Test
	void customRangesNeedBothDatesInOrder() {
		assertEquals(List.of("error: 自定义日期范围不能为空。"),
				lines(run(SUM, "filter_statdim=company", "opendateranges=custom", "search"), SUM, "error"));
		assertEquals(List.of("error: 开始日期不能大于结束日期。"), lines(run(DETAIL, "filter_statdim=company", "closedateranges=custom",
				"closedateranges_startdate=2026-02-01", "closedateranges_enddate=2026-01-01", "search"), DETAIL, "error"));
		// The org query way without filter_org prints no columns.
		assertTrue(lines(run(SUM, "filter_queryway=org", "filter_statdim=company", "search"), SUM, "columns").isEmpty());
	}

	@Test
	void detailFollowsTheDimensionLayoutsAndOpensTheAccount() {
		// Each dimension pairs with the first three detail columns it must start with.
		String[][] layouts = { { "company", "company | bankcate | openorg" }, { "openorg", "openorg | bankcate | company" },
				{ "acctprop", "acctprop | company | openorg" }, { "finorg", "bankcate | bank | company" },
				{ "finorg_prop", "city | bankcate | bank" } };
		for (String[] layout : layouts) {
			String columns = lines(run(DETAIL, "filter_statdim=" + layout[0], "search"), DETAIL, "columns").get(0);
			assertTrue(columns.startsWith("columns: " + layout[1] + " | "), columns);
		}
		// Row 0 opens bd_accountbanks for account 1001, row 1 has no account and gives the single
		// tip, and item=qingrpt opens am_acctdetailrpt.
		String out = run(DETAIL, "filter_statdim=company", "search", "click=0:bankaccountnumber", "click=1:bankaccountnumber",
				"item=qingrpt");
		assertEquals(List.of("open form: bd_accountbanks pk=1001 status=VIEW show=MainNewTabPage params={}",
				"open form: am_acctdetailrpt status=null show=MainNewTabPage params={}"), lines(out, DETAIL, "open form"));
		assertEquals(List.of("tip: 关联数据已丢失。"), lines(out, DETAIL, "tip"));
	}
}
