/*
 * Checks what the licensing service reports when the host has no valid licence key, when an
 * unverifiable key has been stored, and when the server starts beside an ISSPROF_VOID marker. The
 * stored-key test records the working directory's issprof folder first and then removes only the
 * files it added. The marker test cannot run in this JVM. It starts a child JVM running VoidProbe
 * in a temporary working directory and matches the line VoidProbe prints.
 */
package wia.issprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;

import wia.HostTestSupport;

/** licensing: no key passes; the reason given. */
public class LicensingTest extends HostTestSupport {

	/**
	 * Reason expected only when the void marker is present: the in-process tests require it to be
	 * absent, and the child-JVM test requires it in the printed line.
	 */
	static final String VOID_MESSAGE = "Service Profiler intentionally prevented from loading.";

	private static IData licenseInfo() throws Exception {
		return (IData) get(invoke("wia.issprofiler.licensing:getLicenseInfo", "resetSVTTop", "true"), "LicenseInfo");
	}

	@Test
	public void getLicenseInfoReportsAnInvalidLicence() throws Exception {
		IData xInfo = licenseInfo();
		// Without a key: not valid, not unlimited, and a status message that is neither the
		// internal-error text nor the void reason, with no customer name.
		assertEquals(Boolean.FALSE, get(xInfo, "isValid"));
		assertEquals(Boolean.FALSE, get(xInfo, "isUnlimitedServiceVolume"));
		assertNotNull(get(xInfo, "statusMessage"));
		assertNotEquals("Internal Error", get(xInfo, "statusMessage"));
		assertNotEquals(VOID_MESSAGE, get(xInfo, "statusMessage"));
		assertNull(get(xInfo, "customerName"));
	}

	/** A stored key that can't be verified is reported as such, not as a missing key. */
	@Test
	public void setLicenseKeyStoresAKeyThatDoesNotPass() throws Exception {
		// Cleanup assumes the key is written under the relative issprof folder, so its current
		// listing is recorded to tell old files from new ones.
		File xToolFolder = new File("issprof");
		boolean xExisted = xToolFolder.exists();
		// An empty set when the folder did not exist, so every file found later counts as new.
		Set<String> xFiles = new HashSet<String>(xExisted ? Arrays.asList(xToolFolder.list()) : Arrays.<String>asList());
		try {
			// The no-key message, kept so the assertion below can require a different reason once
			// a key is stored.
			Object xNoKey = get(licenseInfo(), "statusMessage");
			invoke("wia.issprofiler.licensing:setLicenseKey", "key", "NOT-A-SIGNED-KEY");
			IData xInfo = licenseInfo();
			assertEquals(Boolean.FALSE, get(xInfo, "isValid"));
			assertNotEquals(xNoKey, get(xInfo, "statusMessage"));
		} finally {
			// Deletes only the files this test added, then the folder itself if the test created
			// it.
			for (File xFile : xToolFolder.exists() ? xToolFolder.listFiles() : new File[0]) {
				if (!xFiles.contains(xFile.getName())) {
					xFile.delete();
				}
			}
			if (!xExisted) {
				xToolFolder.delete();
			}
		}
	}

	/** In a server started with the marker (a child JVM, see VoidProbe), the licence says why it is out. */
	@Test
	public void getLicenseInfoExplainsTheVoidMarker() throws Exception {
		// The temporary directory becomes the child's working directory, holding a copy of the
		// package manifest and the ISSPROF_VOID marker at its root.
		Path xDir = Files.createTempDirectory("issprof-void");
		try {
			Path xPackage = Files.createDirectories(xDir.resolve("packages/WiaServiceProfiler"));
			Files.copy(Paths.get("packages/WiaServiceProfiler/manifest.v3"), xPackage.resolve("manifest.v3"));
			Files.createFile(xDir.resolve("ISSPROF_VOID"));
			// Reuses this JVM's -javaagent argument for the child. Optional.get() throws if the
			// test JVM was started without an agent.
			String xAgent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
				.filter(a -> a.startsWith("-javaagent:")).findFirst().get();
			// Starts the same java binary with the same class path and runs VoidProbe's main, with
			// stderr merged into stdout so one stream carries all output.
			Process xChild = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), xAgent,
				"-cp", System.getProperty("java.class.path"), VoidProbe.class.getName())
				.directory(xDir.toFile()).redirectErrorStream(true).start();
			// Draining the output before waitFor keeps the child from blocking on a full pipe.
			String xOutput = new String(xChild.getInputStream().readAllBytes());
			assertTrue(xChild.waitFor(60, TimeUnit.SECONDS));
			assertTrue(xOutput, xOutput.contains("isValid=false statusMessage=" + VOID_MESSAGE));
		} finally {
			// Reverse order visits files before their directories, so each directory is empty when
			// it is deleted.
			try (Stream<Path> xPaths = Files.walk(xDir)) {
				xPaths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}
}
