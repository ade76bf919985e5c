/*
 * Runs the account-change summary report with various ranges, org choices and dimensions, and
 * checks the printed rows. After the dimension come begin_account, open, closed, change, freeze
 * and end_account, and a 合计 row ends each list. Further tests cover preset ranges over generated
 * accounts in a temporary data directory and the form's tip messages. The last one queries
 * ConcreteStrategyEnd directly.
 */
package kd.tmc.am.report.bankacct.data;

import static kd.tmc.am.report.bankacct.HostRun.lines;
import static kd.tmc.am.report.bankacct.HostRun.run;
import static kd.tmc.am.report.bankacct.HostRun.searchTwice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.algo.Row;
import kd.tmc.am.report.bankacct.data.change.ConcreteStrategyEnd;

class AcctChangeSumReportTest {

	private static final String FORM = "am_acctchgsumrpt";
	/**
	 * Custom range covering the first half of 2026, shared by most tests.
	 */
	private static final String[] FIRST_HALF = { "filter_dateranges=custom", "filter_dateranges_startdate=2026-01-01",
			"filter_dateranges_enddate=2026-06-30" };

	/**
	 * Puts the form id first, then the range, then the remaining arguments in order.
	 */
	private static String[] args(String[] range, String... more) {
		List<String> args = new ArrayList<>(List.of(FORM));
		args.addAll(List.of(range));
		args.addAll(List.of(more));
		return args.toArray(new String[0]);
	}

	@Test
	void orgViewParentCarriesItsChildrenAndTotalComesLast() {
		// Under the org view, the root 集团总部 sums its two children: begin 3 + 1 = 4, freeze 1 + 0 =
		// 1. The total counts only the root, so it repeats the root row.
		String out = run(args(FIRST_HALF, "filter_queryway=orgview", "filter_orgview=1", "filter_statdim=company", "search"));
		assertEquals(List.of("picker filter_openorg: id in [100, 101, 102, 103]", "tree expands on: company",
				"columns: company | begin_account | open | closed | change | freeze | end_account",
				"row 0: 集团总部 | 4 | 2 | 2 | 1 | 1 | 4",
				"row 1: 华东公司 | 3 | 1 | 1 | 0 | 1 | 3",
				"row 2: 华南公司 | 1 | 1 | 1 | 1 | 0 | 1",
				"row 3: 合计 | 4 | 2 | 2 | 1 | 1 | 4"), lines(out, FORM, ""));
	}

	@Test
	void chosenOrgsAreTopRowsAndOpeningOrgGroupsByTheOpeningOrgSplitByStyle() {
		// Chosen orgs are flat top rows, so the total adds them all: open 1+1+1 = 3 and end 3+1+1
		// = 5.
		String byCompany = run(args(FIRST_HALF, "filter_queryway=org", "filter_org=[101,102,103]", "filter_statdim=company", "search"));
		assertEquals(List.of("row 0: 华东公司 | 3 | 1 | 1 | 0 | 1 | 3", "row 1: 华南公司 | 1 | 1 | 1 | 1 | 0 | 1",
				"row 2: 海外公司 | 0 | 1 | 0 | 0 | 0 | 1", "row 3: 合计 | 4 | 3 | 2 | 1 | 1 | 5"), lines(byCompany, FORM, "row "));

		// With acctstyle as an extra column each opening org gets one row per style, and the total
		// row leaves acctstyle blank. The root's basic begin is 1 + 1 = 2, from its two children.
		String byOpenOrg = run(args(FIRST_HALF, "filter_queryway=orgview", "filter_orgview=1", "filter_statdim=openorg",
				"filter_stat=acctstyle", "search"));
		assertEquals(List.of("picker filter_openorg: id in [100, 101, 102, 103]", "tree expands on: openorg",
				"columns: openorg | acctstyle | begin_account | open | closed | change | freeze | end_account",
				"row 0: 集团总部 | basic | 2 | 0 | 0 | 1 | 0 | 2",
				"row 1: 集团总部 | general | 2 | 2 | 2 | 0 | 1 | 2",
				"row 2: 华东公司 | basic | 1 | 0 | 0 | 0 | 0 | 1",
				"row 3: 华东公司 | general | 2 | 1 | 2 | 0 | 1 | 1",
				"row 4: 华南公司 | basic | 1 | 0 | 0 | 1 | 0 | 1",
				"row 5: 华南公司 | general | 0 | 1 | 0 | 0 | 0 | 1",
				"row 6: 合计 |  | 4 | 2 | 2 | 1 | 1 | 4"), lines(byOpenOrg, FORM, ""));
	}

	@Test
	void withoutARangeEveryChangeCountsAndNoneIsABeginRow() {
		// With no range, begin_account is 0 everywhere and every opening counts: 华东公司 shows 4
		// opens here against 1 in the half year.
		String out = run(FORM, "filter_queryway=org", "filter_org=[101,102,103]", "filter_statdim=company", "search");
		assertEquals(List.of("row 0: 华东公司 | 0 | 4 | 1 | 1 | 1 | 3", "row 1: 华南公司 | 0 | 3 | 2 | 1 | 0 | 1",
				"row 2: 海外公司 | 0 | 1 | 0 | 0 | 0 | 1", "row 3: 合计 | 0 | 8 | 3 | 2 | 1 | 5"), lines(out, FORM, "row "));
	}

	@Test
	void aSecondSearchInTheSameViewTakesItsOwnTimeDimension() {
		// Only filter_stat changes before the second search. Its columns line, at index 1, must
		// carry acctstyle.
		String out = searchTwice(FORM, Map.of("filter_queryway", "org", "filter_org", List.of(101L), "filter_statdim", "company",
				"filter_dateranges", "thisyear"), Map.of("filter_stat", "acctstyle"));
		assertEquals("columns: company | acctstyle | begin_account | open | closed | change | freeze | end_account",
				lines(out, FORM, "columns").get(1));
	}

	@Test
	void periodBoundsAreInclusive() {
		// 6222008 opens on 2026-01-01 and closes on 2026-06-30: inside the half year both count;
		// one day in from each end, it was open at the start and is still open at the end.
		String[] inner = { "filter_dateranges=custom", "filter_dateranges_startdate=2026-01-02",
				"filter_dateranges_enddate=2026-06-29" };
		String out = run(args(inner, "filter_queryway=org", "filter_org=[102]", "filter_statdim=company", "search"));
		// In the half year the same org shows begin 1, open 1, closed 1, end 1. One day in from
		// each end, that account moves into begin and end, giving 2 | 0 | 0 | 1 | 0 | 2.
		assertEquals("row 0: 华南公司 | 2 | 0 | 0 | 1 | 0 | 2", lines(out, FORM, "row 0").get(0));
	}

	@Test
	void presetRangesCountOverTheirOwnDates(@TempDir Path dir) throws IOException {
		LocalDate monthStart = LocalDate.now().withDayOfMonth(1);
		// bos_org.json is copied so the directory holds organizations as well as the generated
		// accounts.
		Files.copy(Path.of("stubs/data/bos_org.json"), dir.resolve("bos_org.json"));
		Files.writeString(dir.resolve("am_accountbank.json"), "[" + account(1, monthStart) + ","
				+ account(2, monthStart.minusDays(1)) + "," + account(3, monthStart.minusMonths(1)) + "]", StandardCharsets.UTF_8);
		String old = System.getProperty("data.dir");
		System.setProperty("data.dir", dir.toString());
		try {
			String thisMonth = run(args(new String[] { "filter_dateranges=thismonth" }, "filter_queryway=org",
					"filter_org=[101]", "filter_statdim=company", "search"));
			assertEquals("row 0: 华东公司 | 2 | 1 | 0 | 0 | 0 | 3", lines(thisMonth, FORM, "row 0").get(0));
			String lastMonth = run(args(new String[] { "filter_dateranges=lastmonth" }, "filter_queryway=org",
					"filter_org=[101]", "filter_statdim=company", "search"));
			assertEquals("row 0: 华东公司 | 0 | 2 | 0 | 0 | 0 | 2", lines(lastMonth, FORM, "row 0").get(0));
		} finally {
			// Puts back the previous value, or stubs/data when there was none, because
			// System.setProperty rejects a null value.
			System.setProperty("data.dir", old == null ? "stubs/data" : old);
		}
	}

	/**
	 * Minimal JSON for a normal account of company 101, opened at org 101 on the given date, with
	 * no close date.
	 */
	private static String account(int id, LocalDate opened) {
		return "{\"id\":" + id + ",\"company\":{\"id\":101,\"name\":\"华东公司\"},\"openorg\":{\"id\":101},"
				+ "\"acctstatus\":\"normal\",\"opendate\":\"" + opened + "\"}";
	}

	@Test
	void theFormRefusesBadFiltersWithItsTips() {
		// Each bad input yields exactly its own tip: a missing org under the org query way, an
		// unsupported dimension, and a start after the end.
		String noOrg = run(args(FIRST_HALF, "filter_queryway=org", "filter_statdim=company", "search"));
		assertEquals(List.of("tip: “filter_org”为必录项，请填写。"), lines(noOrg, FORM, "tip"));
		String dimension = run(args(FIRST_HALF, "filter_queryway=orgview", "filter_orgview=1", "filter_statdim=acctprop", "search"));
		assertEquals(List.of("tip: 统计维度不支持。"), lines(dimension, FORM, "tip"));
		String reversed = run(FORM, "filter_queryway=orgview", "filter_orgview=1", "filter_statdim=company",
				"filter_dateranges=custom", "filter_dateranges_startdate=2026-07-01", "filter_dateranges_enddate=2026-06-30", "search");
		assertEquals(List.of("tip: 开始日期不能大于结束日期。"), lines(reversed, FORM, "tip"));
		// leaving the custom range clears both dates, so coming back to it finds them empty
		String cleared = run(args(FIRST_HALF, "filter_queryway=orgview", "filter_orgview=1", "filter_statdim=company",
				"set=filter_dateranges=thisyear", "set=filter_dateranges=custom", "search"));
		assertEquals(List.of("tip: 自定义日期范围不能为空。"), lines(cleared, FORM, "tip"));
		// After the tip no rows are printed.
		assertTrue(lines(cleared, FORM, "row ").isEmpty());
	}

	@Test
	void endStrategyListsAccountsOpenedAndNotYetClosedAtTheRangeEnd() {
		// Only the range type and an end date of 2026-02-28 are given, with an empty condition
		// list.
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("filter_dateranges", "custom");
		paramMap.put("filter_dateranges_enddate",
				Date.from(LocalDate.of(2026, 2, 28).atStartOfDay(ZoneId.systemDefault()).toInstant()));
		TreeSet<Long> ids = new TreeSet<>();
		// query().get() returns the strategy's result, and the account ids of its rows are
		// collected into a sorted set.
		for (Row row : new ConcreteStrategyEnd(new ArrayList<>(), paramMap, "company").query().get()) {
			ids.add(row.getLong("bankacctid"));
		}
		// 6222003 and 6222008 close after the end, 6222006 before it
		assertEquals(new TreeSet<>(List.of(1001L, 1002L, 1003L, 1004L, 1005L, 1008L)), ids);
	}
}
