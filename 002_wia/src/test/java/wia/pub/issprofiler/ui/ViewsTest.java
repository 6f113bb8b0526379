/*
 * Tests the ui services that turn analyzed views into values for the pages: report formatting for
 * the per-service and code coverage views, time text reformatting, export dispatch by file type,
 * HTML form helpers, menu filtering by ACL and service type lookup. Each test builds its input
 * with doc or analyze from ProfilerSamples, invokes the service by name and compares its outputs,
 * mostly as text.
 */
package wia.pub.issprofiler.ui;

import static org.junit.Assert.*;

import com.oblano.wm.is.util.ACLAdmin;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import org.junit.Test;

import wia.ProfilerSamples;

/** The ui services that format the views for the pages. */
public class ViewsTest extends ProfilerSamples {

	@Test
	public void viewPerServiceReport() throws Exception {
		// setAsReport turns the view into display text: dates through dateFormatMask, times as
		// seconds with three decimals.
		IData xView = invoke("wia.pub.issprofiler.ui.viewPerService:setAsReport", "source",
			get(analyze("viewPerService", snapshot()), "targetView"), "dateFormatMask", "yyyy-MM-dd HH:mm");
		IData xReport = (IData) get(xView, "targetView");
		assertEquals("2024-01-02 10:00", get(xReport, "SampleBeginTime"));
		assertEquals("3", get(xReport, "MaxThreadCount"));
		assertEquals("0.127", get(xReport, "GrandTotals/OwnElapsedTime"));
		// Only the two named rows are checked; any other row passes unchecked.
		for (IData xRow : (IData[]) get(xReport, "ServiceAccumulators")) {
			if (A.equals(get(xRow, "ServiceName"))) {
				assertEquals("0.070", get(xRow, "OwnElapsedTime"));
				assertEquals("0.050", get(xRow, "WithChildrenElapsedTimeMin"));
				assertEquals("java", get(xRow, "ServiceType"));
			} else if ("[unlicensed]".equals(get(xRow, "ServiceName"))) {
				// 9 ms of CPU time in 7 ms: the elapsed time is shown as the CPU time.
				assertEquals("0.009", get(xRow, "OwnElapsedTime"));
			}
		}
	}

	@Test
	public void viewPerServiceReportLooksUpMissingTypes() throws Exception {
		IData xSource = (IData) get(invoke("wia.issprofiler.data.snapshot:toDocument", "source", snapshotXml()), "target");
		IData xView = invoke("wia.pub.issprofiler.ui.viewPerService:setAsReport", "source",
			get(analyze("viewPerService", xSource), "targetView"), "dateFormatMask", "HH:mm");
		int xChecked = 0;
		for (IData xRow : (IData[]) get(xView, "targetView/ServiceAccumulators")) {
			Object xName = get(xRow, "ServiceName");
			// Expected type by name: unlicensed for "[unlicensed]", warning for GONE, java for the
			// rest.
			String xType = xName.equals("[unlicensed]") ? "unlicensed" : xName.equals(GONE) ? "warning" : "java";
			assertEquals(xType, get(xRow, "ServiceType"));
			xChecked++;
		}
		// Counting the rows proves the loop saw all five, so an empty array cannot pass silently.
		assertEquals(5, xChecked);
	}

	@Test
	public void refreshTimeFormat() throws Exception {
		String xService = "wia.pub.issprofiler.ui.viewPerService:refreshTimeFormat";
		// 90 seconds becomes "1:30.000"; a day part is kept and the other parts are padded, so "1
		// 0:0:0.5" becomes "1 00:00:00.500".
		assertEquals("1:30.000", get(invoke(xService, "timeValue", "90"), "timeValue"));
		assertEquals("1 00:00:00.500", get(invoke(xService, "timeValue", "1 0:0:0.5"), "timeValue"));
		try {
			invoke(xService, "timeValue", "1:75");
			fail();
		} catch (ServiceException e) {
			// a part after the leading one out of its range
		}
	}

	@Test
	public void codeCoverageReportAndServicesUsage() throws Exception {
		// Coverage is limited to DemoPkg. Of its 3 services 1 was used, giving 33.3 and 66.7 with
		// one decimal.
		IData xCoverage = (IData) get(analyze("codeCoverage", snapshot(), "packageNames", new String[] { "DemoPkg" }), "targetView");
		IData xReport = (IData) get(invoke("wia.pub.issprofiler.ui.codeCoverage:setAsReport", "source", xCoverage,
			"dateFormatMask", "HH:mm"), "targetView");
		IData xPackage = at(xReport, "PackagesCoverage", 0);
		assertEquals("true", get(xPackage, "HasServices"));
		assertEquals("3", get(xPackage, "ServiceCount"));
		assertEquals("33.3", get(xPackage, "UsedPercentage"));
		assertEquals("66.7", get(xPackage, "UnusedPercentage"));

		String xService = "wia.pub.issprofiler.ui.codeCoverage:formatServicesUsage";
		// "any" lists all three services with the used one first; "unused" keeps only the other
		// two.
		IData[] xUsage = (IData[]) get(invoke(xService, "PackageCoverage", xPackage, "usageType", "any"), "ServicesUsage");
		assertEquals(3, xUsage.length);
		assertEquals(USED, get(xUsage[0], "serviceName"));
		assertEquals(Boolean.TRUE, get(xUsage[0], "hasBeenUsed"));
		assertEquals(Boolean.FALSE, get(xUsage[2], "hasBeenUsed"));
		assertEquals(2, ((IData[]) get(invoke(xService, "PackageCoverage", xPackage, "usageType", "unused"), "ServicesUsage")).length);
	}

	@Test
	public void exportDispatchesToTheFileTypesService() throws Exception {
		String xService = "wia.pub.issprofiler.ui.exportToFile:dispatch";
		// Two file types: csv is enabled with a content type, xml is disabled with a message.
		IData xMetadata = doc("FileTypes", new IData[] {
			doc("id", "csv", "serviceName", EXPORT, "isEnabled", "true", "contentType", "text/csv"),
			doc("id", "xml", "serviceName", EXPORT, "isEnabled", "false", "messageOnDisabled", "later") });
		// dispatch passes withHeaders through into target and adds the selected type's
		// contentType.
		IData xTarget = (IData) get(invoke(xService, "selectedFileType", "csv", "ExportToFileMetadata", xMetadata,
			"withHeaders", "true"), "target");
		assertEquals("true", get(xTarget, "withHeaders"));
		assertEquals("text/csv", get(xTarget, "contentType"));
		// A missing file type is reported through validationMessage, while a disabled or unknown
		// type is thrown, as the loop below checks.
		assertEquals("The export file type is mandatory.", get(invoke(xService, "ExportToFileMetadata", xMetadata), "validationMessage"));
		String[][] xRefused = { { "xml", "File Type Export is disabled: 'later'" },
			{ "pdf", "No File Export Metadata defined for file type 'pdf'." } };
		for (String[] xCase : xRefused) {
			try {
				invoke(xService, "selectedFileType", xCase[0], "ExportToFileMetadata", xMetadata);
				fail(xCase[0]);
			} catch (ServiceException e) {
				assertEquals(xCase[1], e.getMessage());
			}
		}
		try {
			// A file type entry without an id makes the whole metadata invalid, even though no id
			// matches the selected "csv".
			invoke(xService, "selectedFileType", "csv", "ExportToFileMetadata", doc("FileTypes", new IData[] { doc("serviceName", EXPORT) }));
			fail();
		} catch (ServiceException e) {
			assertEquals("File Export Metadata has errors: file type ID is null.", e.getMessage());
		}
	}

	@Test
	public void htmlFormValues() throws Exception {
		String xService = "wia.pub.issprofiler.ui.html:checkboxBooleanValue";
		// "ON" counts as checked; other text such as "yes", and no value at all, give "false".
		assertEquals("true", get(invoke(xService, "value", "ON"), "value"));
		assertEquals("false", get(invoke(xService, "value", "yes"), "value"));
		assertEquals("false", get(invoke(xService), "value"));
		// For each name in paramNames, an empty value is removed together with its "List"
		// companion; " " is not empty, so port and portList stay.
		IData xPipeline = invoke("wia.pub.issprofiler.ui.html:clearOptionalParams", "paramNames", new String[] { "host", "port" },
			"host", "", "hostList", new String[] { "a" }, "port", " ", "portList", new String[] { "b" });
		assertNull(get(xPipeline, "host"));
		assertNull(get(xPipeline, "hostList"));
		assertEquals(" ", get(xPipeline, "port"));
		assertNotNull(get(xPipeline, "portList"));
	}

	@Test
	public void filterMetadataKeepsWhatTheUsersAclsAllow() throws Exception {
		// WiaTestAdmins allows Administrators; WiaTestOthers allows Everybody but denies
		// Administrators. The session user is in both groups, and a denial wins, so only the first
		// ACL lets the user through.
		ACLAdmin.createACL("WiaTestAdmins", new String[] { "Administrators" }, null);
		ACLAdmin.createACL("WiaTestOthers", new String[] { "Everybody" }, new String[] { "Administrators" });
		Server.openSession("admin", new String[] { "Everybody", "Administrators" });
		IData xMetadata = doc("Sections", new IData[] {
			doc("name", "admin", "allowedACL", "WiaTestAdmins", "Submenus", new IData[] {
				doc("name", "a", "url", "a.dsp"),
				doc("name", "b", "url", "b.dsp", "allowNotLoaded", Boolean.TRUE),
				doc("name", "c", "url", "c.dsp", "allowedACL", "WiaTestOthers") }),
			doc("name", "others", "allowedACL", "WiaTestOthers"),
			doc("name", "all") });
		// With isLoaded false, "others" and submenu "c" are dropped for their ACL and "all" stays
		// because it names none. Submenu "a" loses its page, while "b" keeps it through
		// allowNotLoaded.
		IData[] xSections = (IData[]) get(invoke("wia.pub.issprofiler.ui.main:filterMetadata", "Metadata", xMetadata,
			"isLoaded", Boolean.FALSE), "Metadata/Sections");
		assertEquals(2, xSections.length);
		assertEquals("all", get(xSections[1], "name"));
		IData[] xSubmenus = (IData[]) get(xSections[0], "Submenus");
		assertEquals(2, xSubmenus.length);
		// Not loaded: only a submenu allowed then keeps its page.
		assertEquals("nonedsp", get(xSubmenus[0], "url"));
		assertEquals("b.dsp", get(xSubmenus[1], "url"));
		// isLoaded as text, as the signature declares it: loaded, every submenu keeps its page.
		xMetadata = doc("Sections", new IData[] { doc("name", "all", "Submenus", new IData[] { doc("name", "a", "url", "a.dsp") }) });
		// isLoaded is passed as the text "true" here, not a Boolean.
		xSections = (IData[]) get(invoke("wia.pub.issprofiler.ui.main:filterMetadata", "Metadata", xMetadata,
			"isLoaded", "true"), "Metadata/Sections");
		assertEquals("a.dsp", get(at(xSections[0], "Submenus", 0), "url"));
	}

	@Test
	public void serviceType() throws Exception {
		String xService = "wia.pub.issprofiler.ui.util:getServiceType";
		// A registered service gives "java"; for GONE the type is "warning" and the message names
		// the service.
		assertEquals("java", get(invoke(xService, "serviceName", USED), "serviceType"));
		IData xUnknown = invoke(xService, "serviceName", GONE);
		assertEquals("warning", get(xUnknown, "serviceType"));
		assertTrue(((String) get(xUnknown, "message")).contains(GONE));
	}
}
