/*
 * Drives the package's about and admin services through the host's invoke path and checks what
 * they report and change. The covered effects are the version and status flags, start and stop,
 * the ISSPROF_VOID marker file, ACL set-up, the issprof folder, and the solution callback. Tests
 * that change shared state undo it in finally blocks. Later tests and other classes then still
 * find a stopped profiler, no marker, and the original ACL.
 */
package wia.issprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import wia.HostTestSupport;

/** about and admin: the package's version, the profiler's status, start and stop, the void marker, set-up. */
public class AdminTest extends HostTestSupport {

	@Test
	public void getInfoGivesThePackageVersion() throws Exception {
		IData xOut = invoke("wia.issprofiler.about:getInfo");
		assertEquals("1.0", get(xOut, "version"));
		assertEquals(1, get(xOut, "version_major"));
		assertEquals(0, get(xOut, "version_minor"));
	}

	@Test
	public void getStatusReportsTheLoadedStoppedProfiler() throws Exception {
		IData xOut = invoke("wia.issprofiler.admin:getStatus");
		assertEquals(Boolean.TRUE, get(xOut, "isLoaded"));
		assertEquals(Boolean.FALSE, get(xOut, "isStarted"));
		assertEquals(Boolean.FALSE, get(xOut, "isVoidActivated"));
		assertEquals(Boolean.TRUE, get(xOut, "isVoidEffective"));
		assertEquals(Boolean.TRUE, get(xOut, "isJavaStackTraceCapable"));
		assertNull(get(xOut, "stackTrace"));
	}

	/** No listener and no name given: the host's port setting names the server; a blank activation is none. */
	@Test
	public void startRegistersTheDefaultNameAndStopEndsProfiling() throws Exception {
		try {
			IData xOut = invoke("wia.issprofiler.admin:start", "activationName", "  ");
			// With no listener given, the default name is the host's server name joined to port
			// 5555.
			String xDefault = ServerAPI.getServerName() + ":5555";
			assertEquals(xDefault, get(xOut, "default"));
			assertEquals(xDefault, get(xOut, "registered"));
			// An activation name of only spaces counts as none, so no activation is returned.
			assertNull(get(xOut, "activation"));
			assertEquals(Boolean.TRUE, get(invoke("wia.issprofiler.admin:getStatus"), "isStarted"));
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the profiler running for
			// other tests.
			invoke("wia.issprofiler.admin:stop");
		}
		assertEquals(Boolean.FALSE, get(invoke("wia.issprofiler.admin:getStatus"), "isStarted"));
	}

	/** A marker set while the library is loaded is not effective yet, so the licence gives its own error. */
	@Test
	public void voiderActivateAndDeactivateSetAndRemoveTheMarker() throws Exception {
		// The marker is looked up relative to the working directory the tests run in.
		File xMarker = new File("ISSPROF_VOID");
		IData xOff;
		try {
			assertEquals(Boolean.TRUE, get(invoke("wia.issprofiler.admin:voiderActivate"), "isVoidActivated"));
			assertTrue(xMarker.isFile());
			IData xStatus = invoke("wia.issprofiler.admin:getStatus");
			assertEquals(Boolean.TRUE, get(xStatus, "isVoidActivated"));
			assertEquals(Boolean.FALSE, get(xStatus, "isVoidEffective"));
			// The marker is set but not yet effective, so the licence must not report the void
			// message.
			assertNotEquals(LicensingTest.VOID_MESSAGE,
				get(invoke("wia.issprofiler.licensing:getLicenseInfo"), "LicenseInfo/statusMessage"));
		} finally {
			xOff = invoke("wia.issprofiler.admin:voiderDeactivate");
			// The file is deleted even after deactivation, so a leftover marker cannot change the
			// status seen by other tests.
			xMarker.delete();
		}
		assertEquals(Boolean.FALSE, get(xOff, "isVoidActivated"));
	}

	@Test
	public void initializeCreatesTheAclOnceAndKeepsLaterChanges() throws Exception {
		invoke("wia.issprofiler.admin:initialize");
		assertEquals(Arrays.asList("Administrators", "Developers"),
			Arrays.asList(ACLManager.getGroup("WiaServiceProfilers").getAllowed()));
		assertEquals(0, ACLManager.getGroup("WiaServiceProfilers").getDenied().length);
		assertEquals("WiaServiceProfilers", ACLManager.getAclGroup("wia.pub.issprofiler"));
		// The package's public folder gets the new group, while admin:shutdown stays restricted to
		// Internal.
		assertEquals("Internal", ACLManager.getAclGroup("wia.issprofiler.admin:shutdown"));
		ACLManager.setAclGroup("wia.pub.issprofiler", "Custom");
		try {
			// A second initialize must leave the hand-set Custom group alone. This shows the ACL
			// is only created when missing.
			invoke("wia.issprofiler.admin:initialize");
			assertEquals("Custom", ACLManager.getAclGroup("wia.pub.issprofiler"));
		} finally {
			// Restores the group initialize set, so later runs start from the same state.
			ACLManager.setAclGroup("wia.pub.issprofiler", "WiaServiceProfilers");
		}
	}

	@Test
	public void installCreatesTheToolFolder() throws Exception {
		File xFolder = new File("issprof");
		boolean xExisted = xFolder.exists();
		try {
			assertNull(get(invoke("wia.issprofiler.admin:install"), "message"));
			assertTrue(xFolder.isDirectory());
		} finally {
			// The folder is removed only if this test created it, so one already there is left
			// alone.
			if (!xExisted) {
				xFolder.delete();
			}
		}
	}

	@Test
	public void registerSolutionAddsGetSolutionInfoAsTheCallback() throws Exception {
		invoke("wia.issprofiler.admin:registerSolution");
		String xCallback = "wia.issprofiler.admin:getSolutionInfo";
		// wm.server.ui lists the registered callbacks; registering adds getSolutionInfo by its
		// folder:service name.
		assertTrue(Arrays.asList(wm.server.ui.getSolutionCallbacks()).contains(xCallback));
		IData xInfo = invoke(xCallback);
		assertEquals("issprofiler", get(xInfo, "name"));
		assertEquals("Service Profiler", get(xInfo, "text"));
		assertEquals("../WiaServiceProfiler", get(xInfo, "url"));
		assertEquals("Service Profiler", get(xInfo, "target"));
	}
}
