package kd.tmc.am.report.bankacct;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.report.ReportHost;
import kd.bos.report.ReportShowParameter;

/** Runs the host as its command line does and gives what the views printed. */
public final class HostRun {

	public interface Action {
		void run() throws Exception;
	}

	public static String run(String... args) {
		return capture(() -> ReportHost.main(args));
	}

	public static String capture(Action action) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			action.run();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			System.setOut(out);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Opens a report with the first fields and searches twice with the same plug-in, as a host that
	 * keeps a view's plug-in does; the fields of then change in between.
	 */
	public static String searchTwice(String formId, Map<String, Object> first, Map<String, Object> then) {
		ReportShowParameter param = new ReportShowParameter();
		param.setFormId(formId);
		return capture(() -> {
			IFormView view = ReportHost.open(param, first);
			view.search();
			then.forEach(view.getModel()::setValue);
			view.search();
		});
	}

	/** The printed lines of one form that contain the given text, without the form prefix. */
	public static List<String> lines(String out, String formId, String contains) {
		return Arrays.stream(out.split("\\R")).filter(l -> l.startsWith("[" + formId + "] ") && l.contains(contains))
				.map(l -> l.substring(formId.length() + 3)).collect(Collectors.toList());
	}
}
