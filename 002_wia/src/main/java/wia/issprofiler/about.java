/*
 * Reports the running package's version as a full identifier plus integer major and minor parts.
 * It reads the package's "version" property once and caches the result in static fields. The
 * getInfo service and the three public getters all go through checkVersion, which fills that cache
 * on its first successful package lookup. The package name comes from the service entry being
 * executed, so the first lookup has to happen inside a service call.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.StringOfItems;

public final class about

{
	// ---( internal utility methods )---

	final static about _instance = new about();

	static about _newInstance() { return new about(); }

	static about _cast(Object o) { return (about)o; }

	// ---( server methods )---




	public static final void getInfo (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getInfo)>> ---
		// [o] field:0:required version
		// [o] field:0:required version_major
		// [o] field:0:required version_minor
		IDataCursor xPipelineCursor = pipeline.getCursor();
		
		IDataUtil.put(
			xPipelineCursor,
			"version",
			about.getVersionId()
		);
		
		IDataUtil.put(
			xPipelineCursor,
			"version_major",
			new Integer(about.getVersionMajor())
		);
		
		IDataUtil.put(
			xPipelineCursor,
			"version_minor",
			new Integer(about.getVersionMinor())
		);
		
		xPipelineCursor.destroy();
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
    private static String mphVersionId = null;
	/**
	 * Returns null when the package could not be found, because checkVersion then leaves the
	 * cached id unset.
	 */
	public static String getVersionId() {
		checkVersion();
		return mphVersionId;
	}

    private static int mphVersionMajor = -1;
	public static int getVersionMajor() {
		checkVersion();
		return mphVersionMajor;
	}

	private static int mphVersionMinor = -1;
	public static int getVersionMinor() {
		checkVersion();
		return mphVersionMinor;
	}

	/**
	 * The non-null id marks the cache as filled, so a missing package leaves it null and the
	 * lookup is retried on the next call. Given a property of "3.7", major becomes 3 and minor 7.
	 * A value such as "3.x" fails parsing, so both parts fall back to -1 and the id gets "
	 * (invalid)" appended.
	 */
	private static void checkVersion() {
		if(mphVersionId!=null) {
			return;
		}
		com.wm.app.b2b.server.Package xPackage=PackageManager.getPackage(getCurrentPackageName());
		if (xPackage!=null)
		{
			StringOfItems xVersionSOI=new StringOfItems((String)xPackage.getProperty("version"),".");
			try {
				xVersionSOI.setDropLastSeparator(true);
			    mphVersionMajor=Integer.parseInt(xVersionSOI.valueOf(0));
				mphVersionMinor=Integer.parseInt(xVersionSOI.valueOf(1));
				mphVersionId=xVersionSOI.toString();
			} catch (Exception excp) {
				mphVersionMajor=-1;
				mphVersionMinor=-1;
				mphVersionId=xVersionSOI.toString()+" (invalid)";
			}
		}
	}
	
	private static String getCurrentPackageName() {
		return Service.getServiceEntry().getPackage().getName();
	}
	// --- <<IS-END-SHARED>> ---
}
