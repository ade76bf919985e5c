/*
 * Runs the bank-function report through the command-line host and checks the printed rows: one per
 * enabled function, and a function saved with no enable flag counts as enabled. The other tests
 * check that each filter, alone or with another, narrows the five rows as expected. rows keeps
 * only each row's account number and function so the filter cases compare short strings.
 */
package kd.tmc.am.report.bankacct.data;

import static kd.tmc.am.report.bankacct.HostRun.lines;
import static kd.tmc.am.report.bankacct.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AcctBankFunctionReportTest {

	private static final String FORM = "am_acctfuncrpt";

	/** The account number and function of each row the report shows with these filters. */
	private static List<String> rows(String... filters) {
		List<String> args = new ArrayList<>(List.of(FORM));
		args.addAll(List.of(filters));
		args.add("search");
		// Split on " | ", field 0 still carries the "row n: " prefix, so index 2 is the account
		// number and 5 the function.
		return lines(run(args.toArray(new String[0])), FORM, "row ").stream()
				.map(l -> l.split(" \\| ")[2] + " " + l.split(" \\| ")[5]).collect(Collectors.toList());
	}

	@Test
	void listsOneRowPerEnabledFunctionOfAccountsWithABankInterface() {
		String out = run(FORM, "search");
		assertEquals(List.of(
				"columns: company | openorg | bankaccountnumber | acctname | bank | bankfunction | predictopendate | actualopendate | billinfo | currency",
				"row 0: 华东公司 | 华东公司 | 6222001 | 华东公司基本户 | 工商银行上海分行 | 余额查询 | 2025-03-01 | 2025-03-05 | YX-001 | 人民币、美元",
				"row 1: 华东公司 | 华东公司 | 6222001 | 华东公司基本户 | 工商银行上海分行 | 付款 | 2025-03-01 | 2025-03-08 | YX-002 | 人民币、美元",
				// saved before the enable flag existed: counts as enabled
				"row 2: 华东公司 | 华南公司 | 6222002 | 华东公司一般户 | 招商银行上海分行 | 付款 | 2026-02-10 | 2026-02-20 | YX-004 | 人民币",
				"row 3: 华东公司 | 华东公司 | 6222003 | 华东公司专项户 | 工商银行深圳分行 | 余额查询 | 2025-05-01 | 2025-05-06 | YX-005 | 人民币",
				"row 4: 华南公司 | 华南公司 | 6222005 | 华南公司基本户 | 招商银行上海分行 | 余额查询 | 2025-01-01 | 2025-01-02 | YX-007 | 美元"),
				lines(out, FORM, ""));
	}

	@Test
	void eachFilterNarrowsAsItsCodeSays() {
		List<String> all = rows();
		assertEquals(5, all.size());
		assertEquals(List.of("6222003 余额查询"), rows("filter_isclosed=1"));
		// filter_isclosed=0 returns the same five rows as no filter at all.
		assertEquals(all, rows("filter_isclosed=0"));
		assertEquals(List.of("6222001 余额查询", "6222001 付款", "6222005 余额查询"), rows("filter_currencies=[2]"));
		assertEquals(List.of("6222001 余额查询", "6222001 付款", "6222003 余额查询"), rows("filter_bankcare=[1]"));
		// Bank and bank care must both match: bank 12 with care 1 leaves 6222003, and with care 2
		// nothing is left.
		assertEquals(List.of("6222003 余额查询"), rows("filter_bankcare=[1]", "filter_bank=[12]"));
		assertEquals(List.of(), rows("filter_bankcare=[2]", "filter_bank=[12]"));
		assertEquals(List.of("6222002 付款", "6222003 余额查询"), rows("filter_acctpurpose=[2]"));
		assertEquals(List.of("6222003 余额查询"), rows("filter_account=[1003]"));
	}

	@Test
	void orgFiltersTakeTheChosenCompaniesAndOpeningOrgs() {
		assertEquals(List.of("6222005 余额查询"), rows("filter_queryway=org", "filter_org=[102]"));
		assertEquals(List.of("6222002 付款", "6222005 余额查询"), rows("filter_openorg=[102]"));
		// Company 101 and opening org 102 combine, leaving only 6222002.
		assertEquals(List.of("6222002 付款"), rows("filter_queryway=org", "filter_org=[101]", "filter_openorg=[102]"));
		// orgids alone narrows by company, the same way filter_org=[102] does above.
		assertEquals(List.of("6222005 余额查询"), rows("orgids=[102]"));
	}
}
