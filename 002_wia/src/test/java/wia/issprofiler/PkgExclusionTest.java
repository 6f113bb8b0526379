/*
 * Exercises the package-exclusion pattern services, which keep a pattern list in memory and save
 * it to, or load it from, the package's admin.cnf. The round-trip test snapshots the file's bytes,
 * adds patterns, saves, checks the stored property, reloads, then writes the bytes back and
 * reloads. The stale-load test shows that each load stamps the list with an id, and that removals
 * carrying an older id are refused. Both tests reload in finally, so the in-memory list matches
 * the file again.
 */
package wia.issprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import wia.HostTestSupport;

/** pkg_exclusion: the package exclusion patterns, kept in the package's config/admin.cnf. */
public class PkgExclusionTest extends HostTestSupport {

	private static final Path CONFIG = Paths.get("packages/WiaServiceProfiler/config/admin.cnf");
	private static final String SVC = "wia.issprofiler.pkg_exclusion:";

	/**
	 * Flattens patternList into "key=pattern" strings, in list order, for direct comparison.
	 */
	private static List<String> patterns(IData pipeline) {
		List<String> xResult = new ArrayList<String>();
		for (IData xItem : (IData[]) get(pipeline, "patternList")) {
			xResult.add(get(xItem, "key") + "=" + get(xItem, "pattern"));
		}
		return xResult;
	}

	@Test
	public void patternsRoundTripThroughAdminCnf() throws Exception {
		byte[] xOriginal = Files.readAllBytes(CONFIG);
		try {
			invoke(SVC + "loadPatterns");
			// The test expects admin.cnf to start with no patterns, so a fresh load gives no list
			// at all.
			assertNull(get(invoke(SVC + "getPatterns"), "patternList"));
			invoke(SVC + "setPatterns", "newPattern", "^Wm");
			IData xOut = invoke(SVC + "setPatterns", "newPattern", "Test$");
			// Each added pattern gets the next key: "#1" for the first and "#2" for the second, in
			// the order added.
			assertEquals(Arrays.asList("#1=^Wm", "#2=Test$"), patterns(xOut));
			invoke(SVC + "savePatterns");
			Properties xSaved = new Properties();
			try (InputStream xIn = Files.newInputStream(CONFIG)) {
				xSaved.load(xIn);
			}
			// The saved property joins the patterns with ':' in key order.
			assertEquals("^Wm:Test$", xSaved.getProperty("package.exclude.patterns"));
			invoke(SVC + "loadPatterns");
			assertEquals(Arrays.asList("#1=^Wm", "#2=Test$"), patterns(invoke(SVC + "getPatterns")));
		} finally {
			// Restores the original bytes, then reloads so the in-memory list matches the file for
			// later tests.
			Files.write(CONFIG, xOriginal);
			invoke(SVC + "loadPatterns");
		}
	}

	/** Removals asked for on the list of an earlier load are discarded; the current load id removes. */
	@Test
	public void setPatternsDiscardsRemovalsFromAStaleLoad() throws Exception {
		try {
			invoke(SVC + "loadPatterns");
			Object xStaleId = get(invoke(SVC + "setPatterns", "newPattern", "^Wm"), "patternLoadId");
			// The pause lets the second load get an id different from the first one's.
			Thread.sleep(5);
			invoke(SVC + "loadPatterns");
			// After the reload the list holds only this "^Wm" as "#1", so the reload replaced the
			// earlier in-memory additions.
			Object xLoadId = get(invoke(SVC + "setPatterns", "newPattern", "^Wm"), "patternLoadId");
			// Removal with the first load's id: refused with a message, and the list comes back
			// unchanged.
			IData xOut = invoke(SVC + "setPatterns", "removePatternKeyList", new String[] { "#1" }, "patternLoadId", xStaleId);
			assertTrue(((String) get(xOut, "message")).startsWith("Invalid pattern Internal Load Id."));
			assertEquals(Arrays.asList("#1=^Wm"), patterns(xOut));
			// The same removal with the current id succeeds: no message, and the list is gone
			// because it is now empty.
			xOut = invoke(SVC + "setPatterns", "removePatternKeyList", new String[] { "#1" }, "patternLoadId", xLoadId);
			assertNull(get(xOut, "message"));
			assertNull(get(xOut, "patternList"));
		} finally {
			invoke(SVC + "loadPatterns");
		}
	}
}
