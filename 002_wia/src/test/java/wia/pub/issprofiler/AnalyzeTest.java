package wia.pub.issprofiler;

import static org.junit.Assert.*;

import com.wm.data.IData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import wia.ProfilerSamples;

/** analyze: the views made of the converted snapshot and thread dump. */
public class AnalyzeTest extends ProfilerSamples {

	/**
	 * A single pattern: under the default exclusion it hides packages whose names start with
	 * "Wia".
	 */
	private static final IData[] NOT_WIA = { doc("pattern", "^Wia") };

	/**
	 * Indexes a view's list by one field; an entry with a repeated key replaces the earlier one.
	 */
	private static Map<Object, IData> byName(IData view, String path, String key) {
		Map<Object, IData> xResult = new HashMap<Object, IData>();
		for (IData xEntry : (IData[]) get(view, path)) {
			xResult.put(get(xEntry, key), xEntry);
		}
		return xResult;
	}

	@Test
	public void browseSnapshotSplitsOwnFromChildTimes() throws Exception {
		IData xView = (IData) get(analyze("browseSnapshot", snapshot()), "targetView");
		assertEquals("S1", get(xView, "SampleKey"));
		IData xA = at(xView, "RootInvocations", 0);
		// A takes 100 ms with children, and its children account for 30 ms, so its own time is 70
		// ms.
		assertEquals(70L, get(xA, "OwnElapsedMillis"));
		assertEquals(100L, get(xA, "WithChildrenElapsedMillis"));
		assertEquals(3000000L, get(xA, "OwnCPUNanos"));
		assertEquals(50L, get(xA, "WithChildrenElapsedMillisMin"));
		assertEquals("java", get(xA, "ServiceType"));
		// Stack marks are set only in the running-services view, never in the snapshot view.
		assertNull(get(xA, "IsOnStack"));
		assertEquals(A, get(at(xA, "ChildInvocations", 0), "CallingServiceName"));
		assertEquals(4L, get(at(xView, "RootInvocations", 1), "AggregatedCount"));
	}

	@Test
	public void browseSnapshotFiltersRootsAndAverages() throws Exception {
		// Excluding Wia packages and requiring 20 ms leaves only the USED root.
		IData[] xRoots = (IData[]) get(analyze("browseSnapshot", snapshot(), "patternList", NOT_WIA,
			"minElapsedTime", "0.020"), "targetView/RootInvocations");
		assertEquals(1, xRoots.length);
		assertEquals(USED, get(xRoots[0], "ServiceName"));

		// An unparseable duration sets validationMessage and applies no time filter, so all three
		// roots stay, but averaging still happens: A's 100 ms over 2 calls is 50, and 70 own is
		// 35.
		IData xPipeline = analyze("browseSnapshot", snapshot(), "minElapsedTime", "abc", "isAverageTimes", "true");
		assertEquals("Invalid duration format on value 'abc'.\n Valid format is 'D HH:MM:SS.m'.", get(xPipeline, "validationMessage"));
		IData xA = at(xPipeline, "targetView/RootInvocations", 0);
		assertEquals(3, ((IData[]) get(xPipeline, "targetView/RootInvocations")).length);
		assertEquals(50L, get(xA, "WithChildrenElapsedMillis"));
		assertEquals(35L, get(xA, "OwnElapsedMillis"));

		// A called once for 100 ms, its child B ten times for 90 ms: A's own time is 10 ms a call.
		IData xXml = sample("S4", "invocation", new IData[] { inv(PKG + "/" + A, null, 100, 0, 1, inv(PKG + "/" + B, PKG + "/" + A, 90, 0, 10)) });
		IData xSource = (IData) get(invoke("wia.issprofiler.data.snapshot:toDocument", "source", xXml), "target");
		xA = at(analyze("browseSnapshot", xSource, "isAverageTimes", "true"), "targetView/RootInvocations", 0);
		// A's 100 ms minus B's 90 ms leaves 10 ms of own time over 1 call, and B's 90 ms over 10
		// calls gives 9.
		assertEquals(10L, get(xA, "OwnElapsedMillis"));
		assertEquals(9L, get(at(xA, "ChildInvocations", 0), "WithChildrenElapsedMillis"));
	}

	@Test
	public void browseRunningServicesMarksTheCallStack() throws Exception {
		IData xView = (IData) get(analyze("browseRunningServices", threadDump()), "targetView");
		IData xWorker = at(xView, "RunningThreads", 0);
		assertEquals("BLOCKED", get(xWorker, "ThreadInfo/State"));
		IData xA = (IData) get(xWorker, "RootInvocation");
		// A lies on the stack but below its top; B, its first child, is the top frame.
		assertEquals(Boolean.TRUE, get(xA, "IsOnStack"));
		assertNull(get(xA, "IsAtTopOfStack"));
		assertEquals(2500L, get(xA, "RunningElapsedMillis"));
		IData xB = at(xA, "ChildInvocations", 0);
		assertEquals(Boolean.TRUE, get(xB, "IsAtTopOfStack"));
		assertEquals(1000L, get(xB, "RunningElapsedMillis"));
		// Below the stack's top there is no frame to match.
		assertNull(get(at((IData) get(at(xView, "RunningThreads", 1), "RootInvocation"), "ChildInvocations", 0), "IsOnStack"));

		IData[] xThreads = (IData[]) get(analyze("browseRunningServices", threadDump(), "patternList",
			new IData[] { doc("pattern", "Demo") }), "targetView/RunningThreads");
		// Filtering with "Demo" leaves only worker-1.
		assertEquals(1, xThreads.length);
		assertEquals("worker-1", get(xThreads[0], "Name"));

		// Stack A, B, USED: the side branch A > IDLE > USED bears the top frame's name at its depth.
		IData xThread = doc("@thread-name", "side", "@lastevent-system-time", BEGIN, "@lastevent-threadcpu-time-ns", "0",
			"counters", doc("invocation", inv(PKG + "/" + A, null, 0, 0, 1, inv(PKG + "/" + B, PKG + "/" + A, 0, 0, 1,
				inv("DemoPkg/" + USED, PKG + "/" + B, 0, 0, 1)), inv("DemoPkg/" + IDLE, PKG + "/" + A, 0, 0, 1,
				inv("DemoPkg/" + USED, "DemoPkg/" + IDLE, 0, 0, 1)))),
			"call-stack", doc("frame", new IData[] { frame(PKG + "/" + A, "07.000"), frame(PKG + "/" + B, "08.000"),
				frame("DemoPkg/" + USED, "09.000") }));
		IData xDump = (IData) get(invoke("wia.issprofiler.data.threadDump:toDocument", "source",
			sample("T2", "running-threads", doc("running-thread", new IData[] { xThread }))), "target");
		IData xRoot = (IData) get(at((IData) get(analyze("browseRunningServices", xDump), "targetView"), "RunningThreads", 0), "RootInvocation");
		// A, then B, then USED matches the three frames, so the USED under B is the top.
		assertEquals(Boolean.TRUE, get(at(at(xRoot, "ChildInvocations", 0), "ChildInvocations", 0), "IsAtTopOfStack"));
		// The IDLE branch is marked FALSE explicitly, since it sits at a stack depth whose frame
		// names a different service.
		assertEquals(Boolean.FALSE, get(at(xRoot, "ChildInvocations", 1), "IsOnStack"));
		IData xSideUsed = at(at(xRoot, "ChildInvocations", 1), "ChildInvocations", 0);
		// Nodes under a branch that is off the stack get neither mark, even when they share the
		// top frame's name.
		assertNull(get(xSideUsed, "IsOnStack"));
		assertNull(get(xSideUsed, "IsAtTopOfStack"));
	}

	@Test
	public void codeCoverageListsUsedAndUnusedServicesOfEachPackage() throws Exception {
		String[] xPackages = { "DemoPkg", "EmptyPkg" };
		IData[] xCoverage = (IData[]) get(analyze("codeCoverage", snapshot(), "packageNames", xPackages), "targetView/PackagesCoverage");
		// EmptyPkg has no services, so it is left out unless alsoWithoutServices is set.
		assertEquals(1, xCoverage.length);
		assertEquals("DemoPkg", get(xCoverage[0], "Name"));
		assertArrayEquals(new String[] { USED }, (String[]) get(xCoverage[0], "UsedServicesList"));
		assertEquals(new HashSet<String>(Arrays.asList(IDLE, EXPORT)),
			new HashSet<String>(Arrays.asList((String[]) get(xCoverage[0], "UnusedServicesList"))));
		assertEquals(3, get(xCoverage[0], "ServiceCount"));
		// One of three services is used: 100 / 3 ≈ 33.33 percent.
		assertEquals(100f / 3, (Float) get(xCoverage[0], "UsedPercentage"), 0.001f);

		IData xEmpty = byName((IData) get(analyze("codeCoverage", snapshot(), "packageNames", xPackages, "alsoWithoutServices",
			"true"), "targetView"), "PackagesCoverage", "Name").get("EmptyPkg");
		assertEquals(0, get(xEmpty, "ServiceCount"));
		// A package with no services reports -1 instead of dividing by zero.
		assertEquals(-1f, get(xEmpty, "UsedPercentage"));
	}

	@Test
	public void viewPerServiceTotalsOwnTimesPerService() throws Exception {
		IData xView = (IData) get(analyze("viewPerService", snapshot()), "targetView");
		Map<Object, IData> xServices = byName(xView, "ServiceAccumulators", "ServiceName");
		// One accumulator per distinct service, five in all. Own times add up to 127 ms and times
		// with children to 162 ms.
		assertEquals(5, xServices.size());
		assertEquals(70L, get(xServices.get(A), "OwnElapsedMillis"));
		assertEquals("java", get(xServices.get(A), "ServiceType"));
		assertEquals(A, get(xServices.get(B), "CallingServiceName"));
		assertEquals(15L, get(xServices.get(USED), "OwnElapsedMillis"));
		assertEquals(127L, get(xView, "GrandTotals/OwnElapsedMillis"));
		assertEquals(162L, get(xView, "GrandTotals/WithChildrenElapsedMillis"));
	}

	@Test
	public void viewPerServiceFiltersTotalsThenAverages() throws Exception {
		// A (70 ms own over 2 calls) and B (30 ms over 2) pass 30 ms; only A's average (35) does.
		IData xView = (IData) get(analyze("viewPerService", snapshot(), "minElapsedTime", "0.030",
			"isAverageTimes", "true"), "targetView");
		IData[] xServices = (IData[]) get(xView, "ServiceAccumulators");
		assertEquals(1, xServices.length);
		assertEquals(35L, get(xServices[0], "OwnElapsedMillis"));
		assertEquals(0L, get(xView, "GrandTotals/OwnElapsedMillis"));
		// The patterns hide packages: [unlicensed], which has none, stays.
		assertEquals(3, ((IData[]) get(analyze("viewPerService", snapshot(), "patternList", NOT_WIA),
			"targetView/ServiceAccumulators")).length);
	}

	@Test
	public void viewPerServiceMergesEveryCallOfAService() throws Exception {
		// A is called twice as a root, for 10 ms and for 30 ms, and the second call has child B at
		// 10 ms.
		IData xXml = sample("S3", "invocation", new IData[] { inv(PKG + "/" + A, null, 10, 0, 1),
			inv(PKG + "/" + A, null, 30, 0, 1, inv(PKG + "/" + B, PKG + "/" + A, 10, 0, 1)) });
		IData xSource = (IData) get(invoke("wia.issprofiler.data.snapshot:toDocument", "source", xXml), "target");
		IData xA = byName((IData) get(analyze("viewPerService", xSource), "targetView"), "ServiceAccumulators", "ServiceName").get(A);
		// Merged: 2 calls, 40 ms with children, 40 − 10 = 30 ms own, and a minimum of 10 ms and a
		// maximum of 30 ms taken per call.
		assertEquals(2L, get(xA, "CallCount"));
		assertEquals(30L, get(xA, "OwnElapsedMillis"));
		assertEquals(40L, get(xA, "WithChildrenElapsedMillis"));
		assertEquals(10L, get(xA, "WithChildrenElapsedMillisMin"));
		assertEquals(30L, get(xA, "WithChildrenElapsedMillisMax"));
	}
}
