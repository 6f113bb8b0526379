package wia;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Samples shaped like the profiler's XML after the host's conversion, and the documents the
 * package's services make of them, as the program chains them.
 */
public abstract class ProfilerSamples extends HostTestSupport {

	protected static final String PKG = "WiaServiceProfiler";
	protected static final String A = "wia.pub.issprofiler.ui.html:checkboxBooleanValue";
	protected static final String B = "wia.pub.issprofiler.ui.html:clearOptionalParams";
	protected static final String USED = Demo.class.getName() + ":used";
	protected static final String IDLE = Demo.class.getName() + ":idle";
	protected static final String EXPORT = Demo.class.getName() + ":export";
	protected static final String GONE = "gone.folder:svc";
	protected static final String BEGIN = "2024-01-02 10:00:00.000";
	protected static final String END = "2024-01-02 10:00:10.000";

	/** The services of a small package installed beside the profiler's (DemoPkg). */
	public static class Demo {
		public static void used(IData pipeline) {
		}

		public static void idle(IData pipeline) {
		}

		/** An export service as ui.exportToFile:dispatch calls one: a target echoing the options. */
		public static void export(IData pipeline) {
			IDataCursor xCursor = pipeline.getCursor();
			IDataUtil.put(xCursor, "target", doc("withHeaders", IDataUtil.getString(xCursor, "withHeaders")));
		}
	}

	static {
		try {
			Server.installPackage("DemoPkg", new File("packages/DemoPkg"), true, new Class<?>[] { Demo.class });
			Server.installPackage("EmptyPkg", new File("packages/EmptyPkg"), true, new Class<?>[0]);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Sets the attribute; returns the element. */
	protected static IData set(IData element, String key, Object value) {
		IDataUtil.put(element.getCursor(), key, value);
		return element;
	}

	/** An invocation element; each call took the same time, so min and max are the average. */
	protected static IData inv(String service, String caller, long ms, long ns, long calls, IData... children) {
		IData xInvocation = doc("@service", service, "@elapsed-ms", "" + ms, "@cpu-ns", "" + ns, "@call-count", "" + calls,
			"@exception-count", "0", "@min-elapsed-ms", "" + ms / calls, "@max-elapsed-ms", "" + ms / calls,
			"@min-cpu-ns", "" + ns / calls, "@max-cpu-ns", "" + ns / calls);
		if (caller != null) {
			set(xInvocation, "@calling-service", caller);
		}
		return children.length == 0 ? xInvocation : set(xInvocation, "child-invocations", doc("invocation", children));
	}

	protected static IData sample(String key, Object... keysAndValues) {
		IData xCounters = doc("@sample-key", key, "@server-name", "srv", "@sample-begin-time", BEGIN, "@sample-end-time", END);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			set(xCounters, (String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return doc("service-counters", xCounters);
	}

	/**
	 * Roots: A (100 ms, 2 calls, 1 exception) calling B (30 ms); an unlicensed node folding 4
	 * calls (7 ms, 9 ms CPU); USED (20 ms) calling a service the server no longer has (5 ms).
	 */
	protected static IData snapshotXml() {
		IData xA = set(inv(PKG + "/" + A, null, 100, 5000000, 2, inv(PKG + "/" + B, PKG + "/" + A, 30, 2000000, 2)),
			"@exception-count", "1");
		IData xUnlicensed = set(set(inv("[unlicensed]", null, 7, 9000000, 1), "@unlicensed", "true"), "@aggregated-count", "4");
		IData xUsed = inv("DemoPkg/" + USED, null, 20, 1000000, 1, inv("Gone/" + GONE, "DemoPkg/" + USED, 5, 1000000, 1));
		return sample("S1", "@sample-max-thread-count", "3", "invocation", new IData[] { xA, xUnlicensed, xUsed });
	}

	/** The snapshot as data.snapshot makes it: enriched with service types, then converted. */
	protected static IData snapshot() throws Exception {
		IData xXml = snapshotXml();
		invoke("wia.issprofiler.data.snapshot:enrichment", "snapshot", xXml);
		return (IData) get(invoke("wia.issprofiler.data.snapshot:toDocument", "source", xXml), "target");
	}

	protected static IData frame(String service, String beginSecond) {
		return doc("@service", service, "@begin-system-time", "2024-01-02 10:00:" + beginSecond, "@begin-threadcpu-time-ns", "100");
	}

	/**
	 * worker-1 (thread 11) runs A calling B, blocked on a lock held by worker-2 (thread 12), which
	 * runs USED calling IDLE and an unlicensed node folding 3 calls.
	 */
	protected static IData threadDumpXml() {
		IData xTrace = doc("stack-element", new IData[] {
			doc("@class-name", "a.B", "@method-name", "run", "@line-number", "42", "@file-name", "B.java", "@is-native-method", "false"),
			doc("@class-name", "a.C", "@method-name", "park", "@is-native-method", "true") });
		IData xWorker1 = doc("@thread-name", "worker-1", "@lastevent-system-time", "2024-01-02 10:00:09.000",
			"@lastevent-threadcpu-time-ns", "900",
			"counters", doc("invocation", inv(PKG + "/" + A, null, 0, 0, 1, inv(PKG + "/" + B, PKG + "/" + A, 0, 0, 1))),
			"call-stack", doc("frame", new IData[] { frame(PKG + "/" + A, "07.500"), frame(PKG + "/" + B, "09.000") }),
			"thread-info", doc("@thread-id", "11", "@state-text", "BLOCKED", "@is-suspended", "false", "@lock-owner-id", "12",
				"@lock-name", "lock@1", "@lock-owner-name", "worker-2", "@is-deadlocked", "false", "java-stack-trace", xTrace));
		IData xWorker2 = doc("@thread-name", "worker-2", "@lastevent-system-time", "2024-01-02 10:00:08.000",
			"@lastevent-threadcpu-time-ns", "800",
			"counters", doc("invocation", inv("DemoPkg/" + USED, null, 0, 0, 1, inv("DemoPkg/" + IDLE, "DemoPkg/" + USED, 0, 0, 1),
				set(set(inv("[unlicensed]", "DemoPkg/" + USED, 0, 0, 1), "@unlicensed", "true"), "@aggregated-count", "3"))),
			"call-stack", doc("frame", new IData[] { frame("DemoPkg/" + USED, "08.000") }),
			"thread-info", doc("@thread-id", "12", "@state-text", "RUNNABLE", "@lock-name", "lock@2"));
		return sample("T1", "running-threads", doc("running-thread", new IData[] { xWorker1, xWorker2 }));
	}

	/** The thread dump as data.threadDump makes it. */
	protected static IData threadDump() throws Exception {
		return (IData) get(invoke("wia.issprofiler.data.threadDump:toDocument", "source", threadDumpXml()), "target");
	}

	protected static Date time(String text) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(text);
	}

	/** Invokes the analyze service on the source with the options; returns the pipeline. */
	protected static IData analyze(String service, IData source, Object... options) throws Exception {
		Object[] xInput = java.util.Arrays.copyOf(options, options.length + 2);
		xInput[options.length] = "source";
		xInput[options.length + 1] = source;
		return invoke("wia.pub.issprofiler.analyze:" + service, xInput);
	}

	/** The element at the index of the array under the path. */
	protected static IData at(IData document, String path, int index) {
		return ((IData[]) get(document, path))[index];
	}
}
