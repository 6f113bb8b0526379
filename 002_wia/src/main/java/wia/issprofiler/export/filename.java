/*
 * Builds a unique export file name and returns it in the pipeline as targetFileName. generate
 * reads an optional extension. getNextId joins a value from a shared TimeStamp to a static
 * counter, and it does this under a lock on that TimeStamp, so concurrent calls in one JVM get
 * distinct sequence numbers.
 */
package wia.issprofiler.export;

import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.TimeStamp;

public final class filename {


	// ---( internal utility methods )---

	final static filename _instance = new filename();

	static filename _newInstance() { return new filename(); }

	static filename _cast(Object o) { return (filename)o; }

	// ---( server methods )---




	public static final void generate (com.wm.data.IData pipeline)
        throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(generate)>> ---
		// [i] field:0:required extension
		// [o] field:0:required targetFileName

		// pipeline
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		// When the extension is missing, the name gets no dot. Otherwise the dot is added here, so
		// "csv" gives ss-<id>.csv.
		String xExtension = IDataUtil.getString(xPipeline_CUR, "extension");
		// pipeline

		if (xExtension == null)
			xExtension = "";
		else
			xExtension = "." + xExtension;

		// pipeline
		IDataUtil.put(xPipeline_CUR, "targetFileName", "ss-" + getNextId() + xExtension);
		xPipeline_CUR.destroy();
		// pipeline

		// --- <<IS-END>> ---



	}


	private static TimeStamp xIdGenerator = new TimeStamp();

	/**
	 * Starts at 0 when the class loads, and is read and advanced only inside the lock on
	 * xIdGenerator.
	 */
	private static int xSequence = 0;

	
	private static String getNextId() {
            /*
             * 타임스탬프 값 + "-" + 순번
             */ 
			String xResult = null;
                        synchronized(xIdGenerator) {
				xResult = xIdGenerator.getValue(10) + "-" + (xSequence++);
			}
			return xResult;
	}	
	
	// --- <<IS-START-SHARED>> ---
	// --- <<IS-END-SHARED>> ---
}
