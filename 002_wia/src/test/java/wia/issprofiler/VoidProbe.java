package wia.issprofiler;

import com.wm.data.IData;

import wia.HostTestSupport;

/** Run by LicensingTest in a child JVM started with the void marker: prints what getLicenseInfo reports. */
public class VoidProbe extends HostTestSupport {

	public static void main(String[] args) throws Exception {
		IData xInfo = (IData) get(invoke("wia.issprofiler.licensing:getLicenseInfo"), "LicenseInfo");
		System.out.println("isValid=" + get(xInfo, "isValid") + " statusMessage=" + get(xInfo, "statusMessage"));
	}
}
