/*
 * Tests the two paged tree services, browseSnapshot and browseRunningServices, and the detail
 * services that answer for nodes of the tree they build. Each test first analyzes sample data into
 * a view, then calls generateTreeScript with that view and a config. Later calls pass only a
 * pageNumber or an id, so they depend on browsing state that the first call leaves in the session.
 * Assertions match exact JavaScript rows, page counts, formatted detail values and the error
 * messages for a bad page, a bad id or absent browsing state.
 */
package wia.pub.issprofiler.ui;

import static org.junit.Assert.*;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import org.junit.Before;
import org.junit.Test;

import wia.ProfilerSamples;

/** ui.browseSnapshot and ui.browseRunningServices: the paged tree scripts and their detail pages. */
public class TreeScriptTest extends ProfilerSamples {

	/**
	 * Folder prefixes; each service name is appended after the colon, as in BS +
	 * "generateTreeScript".
	 */
	private static final String BS = "wia.pub.issprofiler.ui.browseSnapshot:";
	private static final String BRS = "wia.pub.issprofiler.ui.browseRunningServices:";
	/** Three nodes a page. */
	private static final IData CONFIG = doc("objectName", "tree", "serverPageURL", "/srv", "servicePageURL", "/svc",
		"threadPageURL", "/thr", "imagesFolder", "images/", "pageSize", "3");

	/**
	 * Every test gets a fresh admin session, so no browsing state is carried over from another
	 * test; detailsNeedTheTreeOfThisSession relies on this.
	 */
	@Before
	public void openSession() {
		Server.openSession("admin", new String[] { "Administrators" });
	}

	private static String script(IData pipeline) {
		return (String) get(pipeline, "script");
	}

	/** Roots 1 (A, child 2), 3 (unlicensed) on page 1; 4 (USED, child 5) breaks to page 2. */
	private static IData browseSnapshot() throws Exception {
		// The same isAverageTimes flag goes to the analysis and to the script, which is why the
		// snapshot rows read "taking an average of".
		IData xView = (IData) get(analyze("browseSnapshot", snapshot(), "isAverageTimes", "true"), "targetView");
		return invoke(BS + "generateTreeScript", "source", xView, "config", CONFIG, "isAverageTimes", "true");
	}

	/** Threads 1 (A 2, B 3) on page 1; 4 (USED 5, IDLE 6, unlicensed 7) breaks to page 2. */
	private static IData browseRunningServices() throws Exception {
		// No isAverageTimes here, so rows read "taking 0.000" instead of an average.
		IData xView = (IData) get(analyze("browseRunningServices", threadDump()), "targetView");
		return invoke(BRS + "generateTreeScript", "source", xView, "config", CONFIG);
	}

	@Test
	public void snapshotTreeIsPagedBetweenRoots() throws Exception {
		// With pageSize 3, page 1 holds nodes 1, 2 and 3 under server node 0; adding root 4 and
		// its child 5 would exceed the page, so they move to page 2 and pageCount is 2.
		IData xPage = browseSnapshot();
		String xScript = script(xPage);
		assertTrue(xScript.contains("var u1='/svc?id=';"));
		assertTrue(xScript.contains("tree.add(0,-1,'srv','/srv?id=0','S1',f1);"));
		assertTrue(xScript.contains("tree.add(1,0,'" + A + "',u1+1,'Called 2 times, taking an average of 0.050',f1,icJava,icJava, ovl2);"));
		assertTrue(xScript.contains("tree.add(3,0,'[unlicensed]',u1+3,'Called 1 time, taking an average of 0.007',f1,icUnlicensed,icUnlicensed, ovl0);"));
		assertFalse(xScript.contains("tree.add(4,"));
		assertEquals("2", get(xPage, "pageCount"));
		assertEquals(Boolean.TRUE, get(xPage, "hasNextPage"));
		// Every variable a row names is declared.
		for (String xVariable : new String[] { "icJava", "icUnlicensed", "icWarning", "ovl0", "ovl2" }) {
			assertTrue(xVariable, xScript.contains("var " + xVariable + "="));
		}

		// Only pageNumber is passed: the view and config come from the state the first call
		// stored. Page 2 repeats server node 0 so that node 4 has a parent to attach to.
		xScript = script(invoke(BS + "generateTreeScript", "pageNumber", 2));
		assertTrue(xScript.contains("tree.add(0,-1,'srv'"));
		assertTrue(xScript.contains("tree.add(5,4,'" + GONE + "',u1+5,'Called 1 time, taking an average of 0.005',f1,icWarning,icWarning, ovl0);"));
		assertFalse(xScript.contains("tree.add(3,"));
		// Page 3 is past pageCount 2; unlike a bad detail id, this is thrown as a
		// ServiceException.
		try {
			invoke(BS + "generateTreeScript", "pageNumber", 3);
			fail();
		} catch (ServiceException e) {
			assertEquals("Invalid page number: 3", e.getMessage());
		}
	}

	/** One node a page: roots 1 (child 2), 3 (a leaf) and 4 (child 5) each start a page. */
	@Test
	public void aPageBreaksAfterEveryRootButATreeLargerThanAPageStaysOnThePageItStarts() throws Exception {
		// pageSize 1: root 1 and its child make two nodes, more than a page, yet both stay on page
		// 1; root 3 starts page 2 and root 4 page 3, so pageCount is 3.
		IData xConfig = doc("objectName", "tree", "serverPageURL", "/srv", "servicePageURL", "/svc",
			"threadPageURL", "/thr", "imagesFolder", "images/", "pageSize", "1");
		IData xView = (IData) get(analyze("browseSnapshot", snapshot()), "targetView");
		IData xPage = invoke(BS + "generateTreeScript", "source", xView, "config", xConfig);
		assertTrue(script(xPage).contains("tree.add(1,0,"));
		assertFalse(script(xPage).contains("tree.add(3,"));
		assertEquals("3", get(xPage, "pageCount"));
		String xScript = script(invoke(BS + "generateTreeScript", "pageNumber", 2));
		assertTrue(xScript.contains("tree.add(3,0,") && !xScript.contains("tree.add(4,"));
		// The running-services tree follows the same rule: thread 1 still opens the first page.
		xView = (IData) get(analyze("browseRunningServices", threadDump()), "targetView");
		assertTrue(script(invoke(BRS + "generateTreeScript", "source", xView, "config", xConfig)).contains("tree.add(1,0,"));
	}

	@Test
	public void snapshotDetails() throws Exception {
		browseSnapshot();
		// The id " 1 " is accepted with its spaces. A bad id comes back as a "message" output, not
		// as an exception.
		IData xDetails = invoke(BS + "getServiceDetails", "id", " 1 ");
		assertEquals(PKG, get(xDetails, "pn"));
		assertEquals("2", get(xDetails, "cc"));
		assertEquals("0.035", get(xDetails, "oce"));
		// 1.5 ms of own CPU time rounds up.
		assertEquals("0.002", get(xDetails, "ocs"));
		assertEquals("0.050", get(xDetails, "wcemn"));
		assertEquals("4", get(invoke(BS + "getServiceDetails", "id", "3"), "ac"));
		assertEquals("'id' out of range: '0'.", get(invoke(BS + "getServiceDetails", "id", "0"), "message"));
		assertEquals("Invalid 'id' value: 'x'.", get(invoke(BS + "getServiceDetails", "id", "x"), "message"));
		// The server's begin and end times are formatted with the given mask.
		IData xServer = invoke(BS + "getServerFormattedDetails", "dateFormatMask", "HH:mm:ss");
		assertEquals("10:00:00", get(xServer, "sbt"));
		assertEquals("10:00:10", get(xServer, "set"));
	}

	@Test
	public void runningServicesTreeIsPagedBetweenThreads() throws Exception {
		IData xPage = browseRunningServices();
		String xScript = script(xPage);
		// Thread rows link to threadPageURL with their id, have an empty tooltip, use the
		// thread-state icon and take no overlay argument.
		assertTrue(xScript.contains("tree.add(1,0,'worker-1','/thr?id=1','',f1,icThreadBlocked,icThreadBlocked);"));
		assertTrue(xScript.contains("tree.add(3,2,'" + B + "',u1+3,'Called 1 time, taking 0.000',f1,icJava,icJava, ovl12);"));
		assertTrue(xScript.contains("var icThreadBlocked="));
		assertFalse(xScript.contains("tree.add(4,"));
		assertEquals("2", get(xPage, "pageCount"));

		xPage = invoke(BRS + "generateTreeScript", "pageNumber", 2);
		assertTrue(script(xPage).contains("tree.add(4,0,'worker-2','/thr?id=4','',f1,icThreadRunning,icThreadRunning);"));
		assertTrue(script(xPage).contains("tree.add(7,5,'[unlicensed]',u1+7,'Called 1 time, taking 0.000',f1,icUnlicensed,icUnlicensed, ovl0);"));
		assertEquals("3", get(invoke(BRS + "getServiceDetails", "id", "7"), "ac"));
		// The view was analyzed from a dump that carries Java stack traces, and this flag reports
		// it.
		assertEquals("true", get(xPage, "includeJavaStackTrace"));
		// Each call on the stack has been running since its frame began.
		assertEquals("2.500", get(invoke(BRS + "getServiceDetails", "id", "2"), "re"));
		assertEquals("1.000", get(invoke(BRS + "getServiceDetails", "id", "3"), "re"));

		// A call running for 31 days shows its whole running time.
		IData xXml = threadDumpXml();
		set((IData) get(xXml, "service-counters"), "@sample-end-time", "2024-02-02 10:00:10.000");
		IData xDump = (IData) get(invoke("wia.issprofiler.data.threadDump:toDocument", "source", xXml), "target");
		invoke(BRS + "generateTreeScript", "source", get(analyze("browseRunningServices", xDump), "targetView"), "config", CONFIG);
		// Running times over a day get a leading day count: 31 days plus 2.500 seconds.
		assertEquals("31 00:00:02.500", get(invoke(BRS + "getServiceDetails", "id", "2"), "re"));
	}

	@Test
	public void threadInfoPointsToTheLockOwnersNode() throws Exception {
		browseRunningServices();
		// Thread 1 is blocked; LockOwnerXRef gives the node id (4) and page (2) of the owning
		// thread, so the page can link across pages.
		IData xInfo = (IData) get(invoke(BRS + "getThreadInfo", "id", "1"), "ThreadInfo");
		assertEquals("BLOCKED", get(xInfo, "State"));
		assertEquals(4, get(xInfo, "LockOwnerXRef/nodeId"));
		assertEquals(2, get(xInfo, "LockOwnerXRef/pageNumber"));
		// Each stack frame is rendered as HTML spans for class, method, source file and line.
		String xFrame = (String) get(at(xInfo, "JavaStackTrace", 0), "text");
		assertTrue(xFrame, xFrame.startsWith("<span class=\"className\">a.B</span><span class=\"methodInfo\">"));
		assertTrue(xFrame, xFrame.contains("<span class=\"sourceFileName\">B.java</span><span class=\"separator\">:</span><span class=\"lineNumber\">42</span>"));
		assertTrue(((String) get(at(xInfo, "JavaStackTrace", 1), "text")).contains(">Native Method<"));
		// The owner waits for no one; a service node has no thread info.
		assertNull(get(invoke(BRS + "getThreadInfo", "id", "4"), "ThreadInfo/LockOwnerXRef"));
		assertNull(get(invoke(BRS + "getThreadInfo", "id", "2"), "ThreadInfo"));
	}

	@Test
	public void detailsNeedTheTreeOfThisSession() throws Exception {
		// The two services report absent state with different messages: getThreadInfo calls it
		// invalid/expired, generateTreeScript says it is missing.
		try {
			invoke(BRS + "getThreadInfo", "id", "1");
			fail();
		} catch (ServiceException e) {
			assertEquals("Browsing State is invalid/expired.", e.getMessage());
		}
		try {
			invoke(BS + "generateTreeScript", "pageNumber", 1);
			fail();
		} catch (ServiceException e) {
			assertEquals("BrowsingState object is missing from Session.", e.getMessage());
		}
	}
}
