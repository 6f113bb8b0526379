/*
 * Tests the package's helper services: folder cleanup, export-folder naming, package-name
 * filtering, cache statistics, sorting and listing a package's services. A static block installs
 * the ZzDisabled package once for the class, so the filtering test has a package it expects to be
 * dropped. Each test calls the services by name and checks the pipeline outputs.
 */
package wia.issprofiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import wia.HostTestSupport;

/** util and wia.util.list: the package's helper services. */
public class UtilTest extends HostTestSupport {

	static {
		try {
			// Any failure here becomes an ExceptionInInitializerError, so the whole class fails to
			// load instead of failing tests one by one.
			Server.installPackage("ZzDisabled", new File("packages/ZzDisabled"), false, new Class<?>[0]);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Test
	public void deleteAllFilesEmptiesTheFolderOrCreatesIt() throws Exception {
		File xDir = Files.createTempDirectory("issprof-del").toFile();
		new File(xDir, "a.csv").createNewFile();
		new File(xDir, "b.xml").createNewFile();
		// Deletes the two files but keeps the folder. Called again after the folder is removed, it
		// recreates the folder.
		invoke("wia.issprofiler.util:deleteAllFiles", "dir", xDir.getPath());
		assertEquals(0, xDir.list().length);
		assertTrue(xDir.delete());
		invoke("wia.issprofiler.util:deleteAllFiles", "dir", xDir.getPath());
		assertTrue(xDir.isDirectory());
		xDir.delete();
	}

	@Test
	public void getFileExportSubfolderNamesTheOutboundFolder() throws Exception {
		IData xOut = invoke("wia.issprofiler.util:getFileExportSubfolder");
		// subdir uses the platform separator with a leading one, while url is relative, uses '/'
		// and ends with '/'.
		assertEquals("/pub/replicate/outbound".replace('/', File.separatorChar), get(xOut, "subdir"));
		assertEquals("replicate/outbound/", get(xOut, "url"));
	}

	/**
	 * Returns the filtered package names as a list for the assertions below.
	 */
	private static List<String> packageNames(Object... input) throws Exception {
		return Arrays.asList((String[]) get(invoke("wia.issprofiler.util:getFilteredPackageNames", input), "packageNames"));
	}

	@Test
	public void getFilteredPackageNamesExcludesOrIncludesByPatternAndDropsDisabledPackages() throws Exception {
		// By default the patterns exclude: "^Wm" drops WmRoot, and ZzDisabled is dropped although
		// no pattern matches it.
		List<String> xNames = packageNames("patternList", new IData[] { doc("pattern", "^Wm") });
		assertTrue(xNames.contains("WiaServiceProfiler"));
		assertFalse(xNames.contains("WmRoot") || xNames.contains("ZzDisabled"));
		IData[] xPatterns = { doc("pattern", "^Wm"), doc("pattern", "^ZzDisabled$") };
		// With isExclude false only matching names stay. "^ZzDisabled$" matches, but the disabled
		// package is still dropped, leaving WmRoot.
		assertEquals(Arrays.asList("WmRoot"), packageNames("patternList", xPatterns, "isExclude", Boolean.FALSE));
		// Including with no patterns at all matches nothing.
		assertEquals(0, packageNames("isExclude", Boolean.FALSE).size());
	}

	/**
	 * Looks up one service's cache entry by serviceName, failing the test if the service is not
	 * listed.
	 */
	private static IData cacheStats(String service) throws Exception {
		for (IData xStats : (IData[]) get(invoke("wia.issprofiler.util:getServiceCacheStats"), "CachedSvcStats")) {
			if (service.equals(get(xStats, "serviceName"))) {
				return xStats;
			}
		}
		throw new AssertionError(service + " is not listed");
	}

	/** A cached service run again with an input it has seen answers from its cache: a hit, no new entry. */
	@Test
	public void getServiceCacheStatsCountsTheHits() throws Exception {
		String xService = "wia.issprofiler.util:getFileExportSubfolder";
		// The first call with input probe=cache fills the cache; the second identical call must be
		// answered from it.
		Server.setCached(xService);
		invoke(xService, "probe", "cache");
		IData xBefore = cacheStats(xService);
		assertEquals("replicate/outbound/", get(invoke(xService, "probe", "cache"), "url"));
		IData xAfter = cacheStats(xService);
		assertEquals(get(xBefore, "entryCount"), get(xAfter, "entryCount"));
		// Unboxing and adding 1 gives a long that is boxed back to Long, so assertEquals compares
		// it with the reported Long.
		assertEquals((Long) get(xBefore, "hitCount") + 1, get(xAfter, "hitCount"));
	}

	/**
	 * Sorts three documents with n values b, c and a using the given config, then joins the n
	 * values in output order.
	 */
	private static String sortedNames(Object... config) throws Exception {
		IData[] xDocuments = { doc("n", "b"), doc("n", "c"), doc("n", "a") };
		StringBuilder xNames = new StringBuilder();
		for (IData xDocument : (IData[]) get(invoke("wia.issprofiler.util:sortDocumentList", "documents", xDocuments, "config", doc(config)), "documents")) {
			xNames.append(get(xDocument, "n"));
		}
		return xNames.toString();
	}

	@Test
	public void sortDocumentListSortsByTheKeyAscendingUnlessAskedOtherwise() throws Exception {
		// Without isAscending the order is ascending.
		assertEquals("abc", sortedNames("key", "n"));
		assertEquals("cba", sortedNames("key", "n", "isAscending", Boolean.FALSE));
	}

	@Test
	public void sortStringListSortsOrReverses() throws Exception {
		assertArrayEquals(new String[] { "a", "b", "c" },
			(String[]) get(invoke("wia.issprofiler.util:sortStringList", "strings", new String[] { "b", "c", "a" }), "strings"));
		assertArrayEquals(new String[] { "c", "b", "a" },
			(String[]) get(invoke("wia.issprofiler.util:sortStringList", "strings", new String[] { "b", "c", "a" }, "reversed", "true"), "strings"));
	}

	@Test
	public void packageServicesListsThePackageServicesOfTheType() throws Exception {
		// With filter ALL, WmRoot's two services come back in this order; the flow filter returns
		// none.
		assertEquals(Arrays.asList("wm.server.ui:addSolution", "wm.server.admin:getServerHost"), Arrays.asList(
			(String[]) get(invoke("wia.util.list:packageServices", "package", "WmRoot", "filter", "ALL"), "services")));
		assertEquals(0, ((String[]) get(invoke("wia.util.list:packageServices", "package", "WmRoot", "filter", "flow"), "services")).length);
	}
}
