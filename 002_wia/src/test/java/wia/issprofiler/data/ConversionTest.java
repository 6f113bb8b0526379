/*
 * Converts profiler XML samples, built by the inherited ProfilerSamples helpers, into typed
 * documents and checks the fields of the result. The enrichment test shows that the XML itself is
 * changed in place: the service types are numbered and each invocation is stamped with its type
 * id. The other tests read converted snapshots and thread dumps: names are split into package and
 * service, times become values comparable with time(...), counts become Long, and flags are set
 * only when true. One test passes a malformed end time and expects no target at all.
 */
package wia.issprofiler.data;

import static org.junit.Assert.*;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import org.junit.Test;

import wia.ProfilerSamples;

/** data.snapshot and data.threadDump: the profiler's XML (as the host converts it) to documents. */
public class ConversionTest extends ProfilerSamples {

	@Test
	public void enrichmentNumbersServiceTypesInTheOrderMet() throws Exception {
		IData xXml = snapshotXml();
		// Enrichment writes into the given document, which is why the assertions below read xXml
		// itself.
		invoke("wia.issprofiler.data.snapshot:enrichment", "snapshot", xXml);
		StringBuilder xTypes = new StringBuilder();
		for (IData xType : (IData[]) get(xXml, "service-counters/metadata/service-type")) {
			xTypes.append(get(xType, "@name")).append('=').append(get(xType, "@type-id")).append(' ');
		}
		// Types are numbered from 1 in the order they are first met: java=1, unlicensed=2,
		// warning=3.
		assertEquals("java=1 unlicensed=2 warning=3 ", xTypes.toString());
		// The third root is a java service, so its type id is 1. Its first child is a warning, so
		// that child's id is 3.
		IData xUsed = at(xXml, "service-counters/invocation", 2);
		assertEquals("1", get(xUsed, "@service-type-id"));
		assertEquals("3", get(at(xUsed, "child-invocations/invocation", 0), "@service-type-id"));
	}

	@Test
	public void snapshotToDocument() throws Exception {
		IData xTarget = snapshot();
		assertEquals("S1", get(xTarget, "SampleKey"));
		assertEquals(time(END), get(xTarget, "SampleEndTime"));
		assertEquals(3, get(xTarget, "MaxThreadCount"));
		IData xA = at(xTarget, "RootInvocations", 0);
		assertEquals(PKG, get(xA, "PackageName"));
		assertEquals(A, get(xA, "ServiceName"));
		assertEquals("java", get(xA, "ServiceType"));
		// Counters arrive as Long values, not strings.
		assertEquals(1L, get(xA, "ExceptionCount"));
		assertEquals(50L, get(xA, "MaxElapsedMillis"));
		// IsUnlicensed is absent for a licensed service and TRUE only for the unlicensed root.
		assertNull(get(xA, "IsUnlicensed"));
		assertEquals(A, get(at(xA, "ChildInvocations", 0), "CallingServiceName"));
		IData xUnlicensed = at(xTarget, "RootInvocations", 1);
		// The unlicensed root has no package name, and its AggregatedCount of 4 is carried over.
		assertNull(get(xUnlicensed, "PackageName"));
		assertEquals("unlicensed", get(xUnlicensed, "ServiceType"));
		assertEquals(Boolean.TRUE, get(xUnlicensed, "IsUnlicensed"));
		assertEquals(4L, get(xUnlicensed, "AggregatedCount"));
		assertEquals("warning", get(at(at(xTarget, "RootInvocations", 2), "ChildInvocations", 0), "ServiceType"));
	}

	@Test
	public void snapshotWithoutMetadataHasNoTypesAndABadTimeWritesNoTarget() throws Exception {
		// Converting the XML directly, without enrichment, leaves ServiceType null.
		IData xTarget = (IData) get(invoke("wia.issprofiler.data.snapshot:toDocument", "source", snapshotXml()), "target");
		assertNull(get(at(xTarget, "RootInvocations", 0), "ServiceType"));

		// An end time of "10:00" is not a full timestamp. doInvoke on a held pipeline lets the
		// test confirm afterwards that no target was written.
		IData xPipeline = doc("source", sample("S2", "@sample-end-time", "10:00"));
		try {
			Service.doInvoke(NSName.create("wia.issprofiler.data.snapshot:toDocument"), xPipeline);
			fail();
		} catch (ServiceException e) {
			assertNull(get(xPipeline, "target"));
		}
	}

	@Test
	public void threadDumpToDocument() throws Exception {
		IData xTarget = threadDump();
		assertEquals(time(END), get(xTarget, "SampleEndTime"));
		IData xWorker = at(xTarget, "RunningThreads", 0);
		assertEquals("worker-1", get(xWorker, "Name"));
		assertEquals(900L, get(xWorker, "LastEventBeginCPUNanos"));
		assertEquals(A, get(at((IData) get(xWorker, "RootInvocation"), "ChildInvocations", 0), "CallingServiceName"));
		IData xUnlicensed = at((IData) get(at(xTarget, "RunningThreads", 1), "RootInvocation"), "ChildInvocations", 1);
		assertEquals(Boolean.TRUE, get(xUnlicensed, "IsUnlicensed"));
		assertEquals(3L, get(xUnlicensed, "AggregatedCount"));
		// The second stack frame is split into package and service, and its begin time is
		// converted like the sample times.
		IData xFrame = at(xWorker, "CallStack", 1);
		assertEquals(PKG, get(xFrame, "PackageName"));
		assertEquals(B, get(xFrame, "ServiceName"));
		assertEquals(time("2024-01-02 10:00:09.000"), get(xFrame, "BeginTime"));
		IData xInfo = (IData) get(xWorker, "ThreadInfo");
		assertEquals(11L, get(xInfo, "ThreadId"));
		assertEquals("BLOCKED", get(xInfo, "State"));
		assertEquals(12L, get(xInfo, "LockOwnerId"));
		assertEquals("worker-2", get(xInfo, "LockOwnerName"));
		assertEquals(Boolean.FALSE, get(xInfo, "IsDeadlocked"));
		IData xElement = at(xInfo, "JavaStackTrace", 0);
		// LineNumber is an Integer, unlike the Long counters elsewhere.
		assertEquals(42, get(xElement, "LineNumber"));
		assertEquals("B.java", get(xElement, "FileName"));
		assertEquals(Boolean.TRUE, get(at(xInfo, "JavaStackTrace", 1), "IsNativeMethod"));
		// Lock details count only with a lock owner.
		IData xOther = (IData) get(at(xTarget, "RunningThreads", 1), "ThreadInfo");
		assertNull(get(xOther, "LockName"));
		assertEquals(12L, get(xOther, "ThreadId"));
	}
}
