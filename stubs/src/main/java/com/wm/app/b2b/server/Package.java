/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.app.b2b.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** An installed package: its folder, its manifest values and its services. */
public class Package {

	private final String mName;
	private final boolean mEnabled;
	private final Properties mManifest = new Properties();
	private final List<BaseService> mServices = new ArrayList<BaseService>();

	/** Reads the values of the folder's manifest.v3, when there is one. */
	Package(String name, File folder, boolean enabled) throws Exception {
		mName = name;
		mEnabled = enabled;
		File xManifest = new File(folder, "manifest.v3");
		if (xManifest.isFile()) {
			NodeList xValues = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xManifest)
				.getDocumentElement().getElementsByTagName("value");
			for (int i = 0; i < xValues.getLength(); i++) {
				Element xValue = (Element) xValues.item(i);
				mManifest.setProperty(xValue.getAttribute("name"), xValue.getTextContent().trim());
			}
		}
	}

	public String getName() {
		return mName;
	}

	public Object getProperty(String key) {
		return mManifest.getProperty(key);
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public synchronized BaseService[] getServices() {
		return mServices.toArray(new BaseService[0]);
	}

	synchronized void addService(BaseService service) {
		mServices.add(service);
	}
}
