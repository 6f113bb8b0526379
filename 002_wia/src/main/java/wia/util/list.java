package wia.util;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Vector;

public final class list

{
	// ---( internal utility methods )---

	final static list _instance = new list();

	static list _newInstance() { return new list(); }

	static list _cast(Object o) { return (list)o; }

	// ---( server methods )---




	/**
	 * Lists the folder:service names of a loaded package's services, all of them for the filter
	 * ALL (or none given), else those of that service type. A package that is not loaded gives
	 * an empty list.
	 */
	public static final void packageServices (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(packageServices)>> ---
		// [i] field:0:required package
		// [i] field:0:optional filter
		// [o] field:1:required services
		IDataCursor xPipelineCursor = pipeline.getCursor();
		String xPackageName = IDataUtil.getString(xPipelineCursor, "package");
		String xFilter = IDataUtil.getString(xPipelineCursor, "filter");
		Vector xServiceNames = new Vector();
		
		com.wm.app.b2b.server.Package xPackage = PackageManager.getPackage(xPackageName);
		if (xPackage != null)
		{
			BaseService[] xServices = xPackage.getServices();
			for (int xIdx = 0; xIdx < xServices.length; xIdx++) {
				if (xFilter == null || FILTER_ALL.equals(xFilter) || xFilter.equals(xServices[xIdx].getServiceType())) {
					xServiceNames.add(xServices[xIdx].getNSName().getFullName());
				}
			}
		}
		
		IDataUtil.put(
			xPipelineCursor,
			"services",
			xServiceNames.toArray(new String[0])
		);
		
		xPipelineCursor.destroy();
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	private static final String FILTER_ALL = "ALL";
	// --- <<IS-END-SHARED>> ---
}
