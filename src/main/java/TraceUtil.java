/*
 * Wraps a mapping trace so callers can log warnings, info and debug lines through one shared
 * instance, printing to standard output with a level prefix when no trace is present. Entering,
 * leaving and catching add fixed prefixes.
 */
import com.sap.aii.mapping.api.AbstractTrace;

public class TraceUtil
{
	static TraceUtil instance = null;
	private AbstractTrace trace = null;

	private TraceUtil(AbstractTrace trc) {
		if (null != trc) {
			trace = trc;
		}

	}

	public void entering(String message) {
		debug("Entering " + message);

	}

	public void leaving(String message) {
		debug("Leaving " + message);

	}

	public void catching(String message) {
		warning("Catching " + message);
	}

	public void catching(String message, Exception e) {
		catching(message);
		debug(e.getMessage());
	}

	public void warning(String message) {
		if (null != trace) {
			trace.addWarning(message);
		} else {
			System.out.println("WARNING: " + message);
		}
	}

	public void info(String message) {
		if (null != trace) {
			trace.addInfo(message);
		} else {
			System.out.println("INFO: " + message);
		}
	}

	public void debug(String message) {
		if (null != trace) {
			trace.addDebugMessage(message);
		} else {
			System.out.println("DEBUG: " + message);
		}
	}

	/**
	 * The shared instance is reused only while the same trace object is passed; any other object,
	 * null included, replaces it.
	 */
	public static TraceUtil getInstance(AbstractTrace trace) throws Exception {
		if (null == instance || trace != instance.trace) {
			instance = new TraceUtil(trace);
		}

		return instance;
	}

}
