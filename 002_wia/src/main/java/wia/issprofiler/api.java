/*
 * Streams profiler snapshots as XML. getSnapshotStream takes a plain snapshot and passes on a
 * reset flag. getThreadDumpStream asks for a snapshot that includes a thread dump and, on request,
 * Java stack traces. Both put the resulting stream in the pipeline under "$filestream" and share
 * the same failure handling.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;
import com.oblano.amabr.util.ExceptionHandler;
import com.oblano.profiler.tracer.SnapshotParameters;
import com.oblano.wm.is.profiler.ServiceProfiler;

import java.io.InputStream;

public final class api

{
	// ---( internal utility methods )---

	final static api _instance = new api();

	static api _newInstance() { return new api(); }

	static api _cast(Object o) { return (api)o; }

	// ---( server methods )---




	public static final void getSnapshotStream (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getSnapshotStream)>> ---
		// [i] field:0:required encoding
		// [i] field:0:optional reset
		// [o] stream:0:required filestream
		// [o] field:0:optional stackTrace
		
		
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		
		String xEncoding = IDataUtil.getString(xPipeline_CUR, "encoding");
		// reset is optional and defaults to false. It may arrive as a Boolean or as its text.
		boolean xReset = IDataUtil.getBoolean(xPipeline_CUR, "reset");
		String xStackTrace = null;
		
		try {
			InputStream xFileStream = ServiceProfiler.takeXmlSnapshot(xEncoding, xReset);
			IDataUtil.put(xPipeline_CUR, "$filestream", xFileStream);
		} catch (Throwable e) {
			// The error text is class name plus message, so an exception without a message yields,
			// for example, "java.lang.IllegalStateException: <no message>".
			String xErrMsg = e.getMessage();
			if (xErrMsg == null || xErrMsg.trim().length() == 0) {
				xErrMsg = "<no message>";
			}
			xErrMsg = e.getClass().getName() + ": " + xErrMsg;
			xStackTrace = ExceptionHandler.stackTraceToString(e);
			throw new ServiceException(xErrMsg);
		} finally {
			// This runs before the ServiceException leaves, so on failure the pipeline still gets
			// the stack trace and the server log records it. On success no stackTrace is set.
			if (null != xStackTrace) {
				IDataUtil.put(xPipeline_CUR, "stackTrace", xStackTrace);
				Debug.log(8, "ISSPROF", xStackTrace);
			}
			xPipeline_CUR.destroy();
		}
		
		// --- <<IS-END>> ---

                
	}




	public static final void getThreadDumpStream (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getThreadDumpStream)>> ---
		// [i] field:0:required encoding
		// [i] field:0:required includeJavaStackTrace
		// [o] stream:0:required filestream
		// [o] field:0:optional stackTrace
		
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		
		String xEncoding = IDataUtil.getString(xPipeline_CUR, "encoding");
		boolean xIncludeJST = IDataUtil.getBoolean(xPipeline_CUR, "includeJavaStackTrace");
		String xStackTrace = null;
		
		try {
			// The thread dump is always requested here; includeJavaStackTrace only decides whether
			// Java stack traces are added to it.
			SnapshotParameters xParams = new SnapshotParameters()
				.withThreadDumpIncluded(true)
				.withJavaStackTraceIncluded(xIncludeJST);
			InputStream xFileStream = ServiceProfiler.takeXmlSnapshot(xEncoding, xParams);
			IDataUtil.put(xPipeline_CUR, "$filestream", xFileStream);
		} catch (Throwable e) {
			String xErrMsg = e.getMessage();
			if (xErrMsg == null || xErrMsg.trim().length() == 0) {
				xErrMsg = "<no message>";
			}
			xErrMsg = e.getClass().getName() + ": " + xErrMsg;
			xStackTrace = ExceptionHandler.stackTraceToString(e);
			throw new ServiceException(xErrMsg);
		} finally {
			if (null != xStackTrace) {
				IDataUtil.put(xPipeline_CUR, "stackTrace", xStackTrace);
				Debug.log(8, "ISSPROF", xStackTrace);
			}
			xPipeline_CUR.destroy();
		}
		
		// --- <<IS-END>> ---

                
	}
}
