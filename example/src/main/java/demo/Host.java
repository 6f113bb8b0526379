/*
 * Runs the profiler end to end from main: it installs the profiler and demo packages, opens an
 * admin session and calls the admin services to initialize, register and start profiling. It then
 * runs demo.orders:process several times, once with an id that fails and once on a second thread
 * slowed enough for a thread dump to catch it running. Afterwards it reads the snapshot stream,
 * converts its XML into the document the data services take, analyzes it and builds the tree
 * script before stopping. Every call goes through invoke, which prints each output pipeline.
 */
package demo;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Plays the host's part on the stand-in server: installs the profiler's package and a demo package,
 * starts the profiler as the host would at package load, runs the demo services and prints what the
 * profiler's services return. Run it with run.sh, which adds the profiler agent.
 */
public final class Host {

	public static void main(String[] args) throws Exception {
		Server.installPackage("WiaServiceProfiler", new File("packages/WiaServiceProfiler"), true, new Class<?>[] {
			wia.issprofiler.about.class, wia.issprofiler.admin.class, wia.issprofiler.api.class,
			wia.issprofiler.licensing.class, wia.issprofiler.pkg_exclusion.class, wia.issprofiler.util.class,
			wia.issprofiler.data.freeze.class, wia.issprofiler.data.loaded.class, wia.issprofiler.data.snapshot.class,
			wia.issprofiler.data.threadDump.class, wia.issprofiler.export.filename.class,
			wia.issprofiler.export.to_csv.class, wia.issprofiler.export.to_xml.class, wia.pub.issprofiler.analyze.class,
			wia.pub.issprofiler.ui.browseRunningServices.class, wia.pub.issprofiler.ui.browseSnapshot.class,
			wia.pub.issprofiler.ui.codeCoverage.class, wia.pub.issprofiler.ui.exportToFile.class,
			wia.pub.issprofiler.ui.html.class, wia.pub.issprofiler.ui.main.class, wia.pub.issprofiler.ui.util.class,
			wia.pub.issprofiler.ui.viewPerService.class, wia.util.list.class });
		Server.installPackage("Demo", new File("packages/Demo"), true, new Class<?>[] { orders.class });
		Server.openSession("Administrator", new String[] { "Administrators" });

		invoke("wia.issprofiler.admin", "initialize", IDataFactory.create());
		invoke("wia.issprofiler.admin", "registerSolution", IDataFactory.create());
		invoke("wia.issprofiler.admin", "getStatus", IDataFactory.create());
		// Profiling starts only after the three setup calls, so only calls made from here on are
		// recorded.
		invoke("wia.issprofiler.admin", "start", document("activationName", "example"));

		for (int i = 1; i <= 3; i++) {
			invoke("demo.orders", "process", document("orderId", String.valueOf(i)));
		}
		// An orderId of "0" passes lookup and is refused in validate, so the snapshot also holds a
		// failed call.
		try {
			invoke("demo.orders", "process", document("orderId", "0"));
		} catch (Exception e) {
			System.out.println("demo.orders:process failed as expected: " + e.getMessage());
		}
		// waitMillis 1500 reaches lookup through process. Main sleeps 500 ms, so the dump is taken
		// while lookup still has about a second to sleep, provided the thread has started by then.
		Thread xSlowCall = new Thread(new Runnable() {
			public void run() {
				try {
					IData xInput = document("orderId", "42");
					// Stored as an Integer; process copies the object unchanged and lookup reads
					// it with getInt.
					IDataUtil.put(xInput.getCursor(), "waitMillis", Integer.valueOf(1500));
					Service.doInvoke("demo.orders", "process", xInput);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "slow-order");
		xSlowCall.start();
		Thread.sleep(500);

		IData xThreadDump = document("includeJavaStackTrace", "true");
		System.out.println(readStream(invoke("wia.issprofiler.api", "getThreadDumpStream", xThreadDump)));
		// Joining before the snapshot lets the slow call finish, so it is counted among completed
		// calls.
		xSlowCall.join();
		String xSnapshotXml = readStream(invoke("wia.issprofiler.api", "getSnapshotStream", IDataFactory.create()));
		System.out.println(xSnapshotXml);
		invoke("wia.issprofiler.licensing", "getLicenseInfo", IDataFactory.create());

		IData xSnapshot = invoke("wia.issprofiler.data.snapshot", "toDocument", document("source", xmlToDocument(xSnapshotXml)));
		IData xView = invoke("wia.pub.issprofiler.analyze", "browseSnapshot", document("source", get(xSnapshot, "target")));
		IData xConfig = document("objectName", "tree");
		IDataCursor xConfig_CUR = xConfig.getCursor();
		IDataUtil.put(xConfig_CUR, "serverPageURL", "bs_server.dsp");
		IDataUtil.put(xConfig_CUR, "servicePageURL", "bs_service.dsp");
		IDataUtil.put(xConfig_CUR, "imagesFolder", "images/");
		IData xTree = document("source", get(xView, "targetView"));
		IDataUtil.put(xTree.getCursor(), "config", xConfig);
		invoke("wia.pub.issprofiler.ui.browseSnapshot", "generateTreeScript", xTree);

		// Profiling stops only after every profiler service above has run.
		invoke("wia.issprofiler.admin", "stop", IDataFactory.create());
	}

	/** Invokes the service and prints its output pipeline. */
	private static IData invoke(String folder, String service, IData input) throws Exception {
		// Exceptions from the service propagate to main; the output pipeline is printed through
		// its toString.
		IData xOutput = Service.doInvoke(folder, service, input);
		System.out.println(folder + ":" + service + " -> " + xOutput);
		return xOutput;
	}

	private static IData document(String key, Object value) {
		IData xDocument = IDataFactory.create();
		IDataUtil.put(xDocument.getCursor(), key, value);
		return xDocument;
	}

	private static Object get(IData document, String key) {
		return IDataUtil.get(document.getCursor(), key);
	}

	private static String readStream(IData pipeline) throws Exception {
		// The output carries its data as a stream under "$filestream", read whole and decoded as
		// UTF-8.
		InputStream xStream = (InputStream) get(pipeline, "$filestream");
		return new String(xStream.readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Turns XML into a document as the host's XML services do: an element's attributes are "@name"
	 * keys and its child elements are documents under their names; the elements that repeat are
	 * arrays of documents.
	 */
	private static IData xmlToDocument(String xml) throws Exception {
		Element xRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		// The root's tag becomes the only top key, e.g. <service-counters
		// a="1"><invocation/><invocation/></service-counters> gives {"service-counters": {"@a":
		// "1", "invocation": [{}, {}]}}.
		return document(xRoot.getTagName(), elementToDocument(xRoot));
	}

	private static IData elementToDocument(Element element) {
		IData xDocument = IDataFactory.create();
		IDataCursor xCursor = xDocument.getCursor();
		NamedNodeMap xAttributes = element.getAttributes();
		for (int i = 0; i < xAttributes.getLength(); i++) {
			IDataUtil.put(xCursor, "@" + xAttributes.item(i).getNodeName(), xAttributes.item(i).getNodeValue());
		}
		// Repeating children are collected here and added after the rest, in order of first
		// appearance. A repeated element that isArray does not list is put under the same key each
		// time, so only its last copy remains.
		Map<String, List<IData>> xArrays = new LinkedHashMap<String, List<IData>>();
		for (Node xChild = element.getFirstChild(); xChild != null; xChild = xChild.getNextSibling()) {
			// Text and other non-element nodes are skipped, so element text is never kept.
			if (xChild instanceof Element) {
				String xName = ((Element) xChild).getTagName();
				IData xChildDocument = elementToDocument((Element) xChild);
				// The choice depends on the parent as well as the child, because "invocation"
				// repeats only under certain parents.
				if (isArray(element.getTagName(), xName)) {
					xArrays.computeIfAbsent(xName, k -> new ArrayList<IData>()).add(xChildDocument);
				} else {
					IDataUtil.put(xCursor, xName, xChildDocument);
				}
			}
		}
		for (Map.Entry<String, List<IData>> xArray : xArrays.entrySet()) {
			// An array name always becomes an array, even with one element: a single invocation
			// still gives an array of length 1.
			IDataUtil.put(xCursor, xArray.getKey(), xArray.getValue().toArray(new IData[0]));
		}
		return xDocument;
	}

	private static boolean isArray(String parent, String child) {
		// "invocation" is an array only under service-counters or child-invocations;
		// running-thread, frame, stack-element and service-type are arrays under any parent.
		return child.equals("invocation") ? parent.equals("service-counters") || parent.equals("child-invocations")
			: child.equals("running-thread") || child.equals("frame") || child.equals("stack-element") || child.equals("service-type");
	}
}
