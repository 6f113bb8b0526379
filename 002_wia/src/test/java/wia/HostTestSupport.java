package wia;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.File;

/**
 * Installs the package on the stand-in server once per test run (the tests run in target/server,
 * where packages/WiaServiceProfiler holds the package's files) and invokes its services as the host
 * does.
 */
public abstract class HostTestSupport {

	static {
		try {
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
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Invokes "folder:service" with a pipeline of the given keys and values; returns the pipeline. */
	protected static IData invoke(String service, Object... keysAndValues) throws Exception {
		return Service.doInvoke(NSName.create(service), doc(keysAndValues));
	}

	/** A document of the given keys and values, in that order. */
	protected static IData doc(Object... keysAndValues) {
		IData xDocument = IDataFactory.create();
		IDataCursor xCursor = xDocument.getCursor();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			IDataUtil.put(xCursor, (String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return xDocument;
	}

	/** The value under the key, or under the path "a/b/c" of nested documents. */
	protected static Object get(IData document, String path) {
		Object xValue = document;
		for (String xKey : path.split("/")) {
			xValue = xValue == null ? null : IDataUtil.get(((IData) xValue).getCursor(), xKey);
		}
		return xValue;
	}
}
