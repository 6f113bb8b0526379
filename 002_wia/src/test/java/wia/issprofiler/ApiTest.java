/*
 * Reads the api services' XML output by parsing the $filestream each returns into a DOM element.
 * The profiler is started in each test and always stopped in finally. The tests check the sample's
 * attributes and how calls are folded without a licence. Sample reset, failure reporting through
 * ServiceException with the trace left in the pipeline, and the thread dump with and without Java
 * stack traces are also covered.
 */
package wia.issprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import wia.HostTestSupport;

/** api: the profiler's sample and thread dump as XML streams. */
public class ApiTest extends HostTestSupport {

	private static Element xml(IData pipeline) throws Exception {
		// The stream is closed by try-with-resources once parsing has read it.
		try (InputStream xIn = (InputStream) get(pipeline, "$filestream")) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xIn).getDocumentElement();
		}
	}

	/** With no licence every call is folded into the "[unlicensed]" node; reset starts a new sample. */
	@Test
	public void getSnapshotStreamGivesTheSampleAsXml() throws Exception {
		try {
			// The activation name is trimmed, so " a1 " becomes "a1", which then appears inside
			// the sample key.
			assertEquals("a1", get(invoke("wia.issprofiler.admin:start", "serverName", "srv", "activationName", " a1 "), "activation"));
			invoke("wia.issprofiler.util:sortStringList", "strings", new String[] { "b", "a" });
			// The two profiled calls are both folded into one unlicensed node, hence
			// aggregated-count 2 below.
			invoke("wia.issprofiler.util:sortStringList", "strings", new String[] { "b", "a" });
			Element xSample = xml(invoke("wia.issprofiler.api:getSnapshotStream", "encoding", "UTF-8", "reset", "true"));
			assertEquals("service-counters", xSample.getTagName());
			assertEquals("srv", xSample.getAttribute("server-name"));
			assertTrue(xSample.getAttribute("sample-key").contains("a1"));
			Element xNode = (Element) xSample.getElementsByTagName("invocation").item(0);
			assertEquals("[unlicensed]", xNode.getAttribute("service"));
			assertEquals("true", xNode.getAttribute("unlicensed"));
			assertEquals("2", xNode.getAttribute("aggregated-count"));
			// Because the previous call passed reset, this one reads a new sample with a different
			// key.
			Element xNext = xml(invoke("wia.issprofiler.api:getSnapshotStream", "encoding", "UTF-8"));
			assertNotEquals(xSample.getAttribute("sample-key"), xNext.getAttribute("sample-key"));
		} finally {
			invoke("wia.issprofiler.admin:stop");
		}
	}

	/** The failure is named by its class, and its trace is left in the pipeline. */
	@Test
	public void getSnapshotStreamReportsAFailureWithItsTrace() throws Exception {
		// An unknown encoding makes the service fail. The pipeline is kept in a variable so that
		// stackTrace can be read after the exception.
		IData xPipeline = doc("encoding", "NO-SUCH-ENCODING");
		try {
			invoke("wia.issprofiler.admin:start");
			Service.doInvoke(NSName.create("wia.issprofiler.api:getSnapshotStream"), xPipeline);
			fail();
		} catch (ServiceException e) {
			// The message must be a class name of word characters, dots or dollars, then a colon,
			// a space and text.
			assertTrue(e.getMessage(), e.getMessage().matches("[\\w.$]+: .+"));
			assertNotNull(get(xPipeline, "stackTrace"));
		} finally {
			invoke("wia.issprofiler.admin:stop");
		}
	}

	/** This thread is inside a profiled call (the dump's own); its Java stack only when asked for. */
	@Test
	public void getThreadDumpStreamListsTheRunningThreads() throws Exception {
		try {
			invoke("wia.issprofiler.admin:start");
			// The dump call is itself profiled on this thread, so this thread has at least one
			// frame.
			Element xThread = thisThread(xml(invoke("wia.issprofiler.api:getThreadDumpStream", "includeJavaStackTrace", "true")));
			assertTrue(xThread.getElementsByTagName("frame").getLength() > 0);
			assertTrue(xThread.getElementsByTagName("stack-element").getLength() > 0);
			xThread = thisThread(xml(invoke("wia.issprofiler.api:getThreadDumpStream", "includeJavaStackTrace", "false")));
			// Without Java stack traces, no thread-info element is written at all.
			assertEquals(0, xThread.getElementsByTagName("thread-info").getLength());
		} finally {
			invoke("wia.issprofiler.admin:stop");
		}
	}

	private static Element thisThread(Element sample) {
		NodeList xThreads = sample.getElementsByTagName("running-thread");
		for (int i = 0; i < xThreads.getLength(); i++) {
			// Threads are matched by name, since the service runs on the calling thread.
			if (Thread.currentThread().getName().equals(((Element) xThreads.item(i)).getAttribute("thread-name"))) {
				return (Element) xThreads.item(i);
			}
		}
		throw new AssertionError("this thread is not in the dump");
	}
}
