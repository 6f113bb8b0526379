/*
 * Drives the profiler's freeze, loaded-status, file-name and export services by name through the
 * inherited invoke helper, and reads their outputs with get. The freeze and loaded flags live in
 * the server, not in a test, so each test that sets one clears it again in a finally block. That
 * keeps a failed assertion from leaking state into later tests. File exports go into a fresh
 * temporary directory, which is removed with its files afterwards. The CSV test builds its input
 * with snapshot() and compares the lines against the ROOT and CHILD constants.
 */
package wia.issprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import wia.HostTestSupport;

/** data.freeze, data.loaded and the export services. */
public class DataExportTest extends HostTestSupport {

	/**
	 * Platform line separator: the download assertion expects each CSV record to be followed by
	 * it, so this expected value matches the host it runs on.
	 */
	private static final String EOL = System.getProperty("line.separator");
	/**
	 * The five sample-level columns in quoted CSV form: key, server name, begin time, end time and
	 * max thread count from snapshot(). Both records repeat them.
	 */
	private static final String COMMON = "\"k\",\"srv\",\"2024-05-01 10:00:00.000\",\"2024-05-01 10:05:00.000\",\"1\"";
	/**
	 * Node 1 under top node 0 for service P/a:root, with an empty calling service and call count
	 * 2. Every later column is empty because the root document sets no other counter.
	 */
	private static final String ROOT = "\"1\",\"0\"," + COMMON + ",\"P/a:root\",\"\",\"2\",\"\",\"\",\"\",\"\",\"\",\"\",\"\"";
	/**
	 * Node 2 under node 1: the calling service is the root's service, followed by call count 3 and
	 * exception count 1 from the child document.
	 */
	private static final String CHILD = "\"2\",\"1\"," + COMMON + ",\"P/a:child\",\"P/a:root\",\"3\",\"1\",\"\",\"\",\"\",\"\",\"\",\"\"";

	@Test
	public void freezeHoldsTheSnapshotUntilReleased() throws Exception {
		// assertSame later requires getSavedSnapshot to hand back this very instance.
		IData xSnapshot = doc("service-counters", doc("@sample-key", "k"));
		try {
			invoke("wia.issprofiler.data.freeze:set", "frozen", Boolean.TRUE, "snapshot", xSnapshot);
			assertEquals(Boolean.TRUE, get(invoke("wia.issprofiler.data.freeze:isFrozen"), "frozen"));
			assertSame(xSnapshot, get(invoke("wia.issprofiler.data.freeze:getSavedSnapshot"), "snapshot"));
			// Freezing with no snapshot is rejected, and the next assertion shows the frozen flag
			// reads false after this rejected call.
			expectFailure("Snapshot cannot be 'null'.", "frozen", Boolean.TRUE);
			assertEquals(Boolean.FALSE, get(invoke("wia.issprofiler.data.freeze:isFrozen"), "frozen"));
			// With no input at all, the missing flag is reported before anything else.
			expectFailure("Freeze setting cannot be 'null'.");
		} finally {
			// Unfreezing in finally keeps the server-wide freeze from outliving a failed
			// assertion; the check below shows unfreezing also drops the saved snapshot.
			invoke("wia.issprofiler.data.freeze:set", "frozen", Boolean.FALSE);
		}
		assertNull(get(invoke("wia.issprofiler.data.freeze:getSavedSnapshot"), "snapshot"));
	}

	/**
	 * Passes only if set throws a ServiceException with exactly this message. fail() throws an
	 * AssertionError, which the catch does not trap, so a call that succeeds fails the test.
	 */
	private static void expectFailure(String message, Object... input) throws Exception {
		try {
			invoke("wia.issprofiler.data.freeze:set", input);
			fail();
		} catch (ServiceException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void loadedKeepsTheStatusWhenNoneIsGiven() throws Exception {
		try {
			invoke("wia.issprofiler.data.loaded:setStatus", "isLoadFromXMLFile", Boolean.TRUE);
			// A call with no isLoadFromXMLFile must leave the TRUE set just before unchanged.
			invoke("wia.issprofiler.data.loaded:setStatus");
			assertEquals(Boolean.TRUE, get(invoke("wia.issprofiler.data.loaded:getStatus"), "isLoadFromXMLFile"));
		} finally {
			invoke("wia.issprofiler.data.loaded:setStatus", "isLoadFromXMLFile", Boolean.FALSE);
		}
		assertEquals(Boolean.FALSE, get(invoke("wia.issprofiler.data.loaded:getStatus"), "isLoadFromXMLFile"));
	}

	@Test
	public void generateGivesAFreshNameWithTheExtension() throws Exception {
		String xFirst = (String) get(invoke("wia.issprofiler.export.filename:generate", "extension", "csv"), "targetFileName");
		String xSecond = (String) get(invoke("wia.issprofiler.export.filename:generate"), "targetFileName");
		// With an extension the name is "ss-", two digit runs and ".csv"; without one, no suffix
		// is added.
		assertTrue(xFirst, xFirst.matches("ss-\\d+-\\d+\\.csv"));
		assertTrue(xSecond, xSecond.matches("ss-\\d+-\\d+"));
		// Appending ".csv" to the second name shows that two calls never yield the same base name.
		assertNotEquals(xFirst, xSecond + ".csv");
	}

	/**
	 * Builds a snapshot shaped like the host's XML conversion: attributes as "@" keys and one root
	 * invocation holding one child under child-invocations/invocation. It yields exactly the ROOT
	 * and CHILD records.
	 */
	private static IData snapshot() {
		IData xChild = doc("@service", "P/a:child", "@call-count", "3", "@exception-count", "1");
		IData xRoot = doc("@service", "P/a:root", "@call-count", "2", "child-invocations", doc("invocation", new IData[] { xChild }));
		return doc("service-counters", doc("@sample-key", "k", "@server-name", "srv", "@sample-begin-time", "2024-05-01 10:00:00.000",
			"@sample-end-time", "2024-05-01 10:05:00.000", "@sample-max-thread-count", "1", "invocation", new IData[] { xRoot }));
	}

	/** One record per node, numbered under the top node 0, with the parent's service as calling service. */
	@Test
	public void toCsvWritesTheNodesToAFileOrForDownload() throws Exception {
		Path xDir = Files.createTempDirectory("issprof-csv");
		try {
			// withHeaders "true" adds a header line, so the file holds three lines: header, root,
			// child.
			invoke("wia.issprofiler.export.to_csv:writeToFile", "snapshot", snapshot(), "withHeaders", "true",
				"targetFileName", "s.csv", "dir", xDir.toString());
			List<String> xLines = Files.readAllLines(xDir.resolve("s.csv"));
			assertEquals(3, xLines.size());
			assertTrue(xLines.get(0).startsWith("\"Node Id\",\"Parent Node Id\",\"Sample Key\","));
			assertEquals(ROOT, xLines.get(1));
			assertEquals(CHILD, xLines.get(2));
		} finally {
			// The file goes first because Files.delete fails on a directory that is not empty.
			Files.deleteIfExists(xDir.resolve("s.csv"));
			Files.delete(xDir);
		}
		// With isDownload and no headers flag, the records come back in the pipeline instead of a
		// file: two records, with no header line.
		IData xOut = invoke("wia.issprofiler.export.to_csv:writeToFile", "snapshot", snapshot(), "targetFileName", "s.csv", "isDownload", "true");
		assertEquals(ROOT + EOL + CHILD + EOL, get(xOut, "downloadableContent"));
	}

	@Test
	public void toXmlWritesInTheFolderAndRefusesANameOutsideIt() throws Exception {
		Path xDir = Files.createTempDirectory("issprof-xml");
		try {
			invoke("wia.issprofiler.export.to_xml:writeToFile", "targetFileName", "s.xml", "dir", xDir.toString(), "xmldata", "<a/>");
			assertEquals("<a/>", new String(Files.readAllBytes(xDir.resolve("s.xml"))));
			try {
				// "../out.xml" resolves to the temporary directory's parent. The service must
				// refuse it, and the check below confirms nothing was written there.
				invoke("wia.issprofiler.export.to_xml:writeToFile", "targetFileName", "../out.xml", "dir", xDir.toString(), "xmldata", "<a/>");
				fail();
			} catch (ServiceException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Target file is outside of folder"));
			}
			assertFalse(Files.exists(xDir.resolveSibling("out.xml")));
		} finally {
			Files.deleteIfExists(xDir.resolve("s.xml"));
			Files.delete(xDir);
		}
	}
}
