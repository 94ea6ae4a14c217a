/*
 * Checks that TraceUtil.getInstance sends each log call to the AbstractTrace it is given, at a
 * matching level. When it is given null, it prints the messages to standard output with level
 * prefixes.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.sap.aii.mapping.api.AbstractTrace;

public class TraceUtilTest
{
	@Before
	public void newInstance() {
		// Clears the static instance so that a value set by the other test does not carry over.
		TraceUtil.instance = null;
	}

	private static AbstractTrace recording(final List<String> messages) {
		return new AbstractTrace() {
			public void addInfo(String message) {
				messages.add("info " + message);
			}

			public void addWarning(String message) {
				messages.add("warning " + message);
			}

			public void addDebugMessage(String message) {
				messages.add("debug " + message);
			}
		};
	}

	@Test
	public void forwardsToTheMappingTrace() throws Exception {
		List<String> messages = new ArrayList<String>();
		TraceUtil util = TraceUtil.getInstance(recording(messages));
		util.info("a");
		util.warning("b");
		util.entering("c");
		util.catching("d", new Exception("e"));

		// entering becomes a debug message with an Entering prefix, while catching gives a warning
		// and then the exception's message as debug.
		assertEquals(Arrays.asList("info a", "warning b", "debug Entering c", "warning Catching d", "debug e"), messages);

		// a later mapping call passes its own trace
		List<String> later = new ArrayList<String>();
		TraceUtil.getInstance(recording(later)).info("f");
		assertEquals(Arrays.asList("info f"), later);
	}

	@Test
	public void printsToTheConsoleWithoutTrace() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			TraceUtil util = TraceUtil.getInstance(null);
			util.info("a");
			util.warning("b");
			util.leaving("c");
		} finally {
			// Restored in finally so that a failing call does not leave standard output captured.
			System.setOut(console);
		}
		// println ends each line with this separator.
		String nl = System.getProperty("line.separator");
		assertEquals("INFO: a" + nl + "WARNING: b" + nl + "DEBUG: Leaving c" + nl, out.toString());
	}
}
