package wia.issprofiler.data;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class threadDump{

	// ---( internal utility methods )---

	final static threadDump _instance = new threadDump();

	static threadDump _newInstance() { return new threadDump(); }
	
	static threadDump _cast(Object o) { return (threadDump)o; }

	// ---( server methods )---


	public static final void toDocument (IData pipeline)
        throws ServiceException
	{
		IDataCursor xPipelineCursor = pipeline.getCursor();
		// If "source" is absent, the method returns without writing "target" and without logging.
		IData xSource = IDataUtil.getIData(xPipelineCursor, "source");
		IData xTarget = null;

		try
		{
			if (xSource != null)
			{
				IDataCursor   xSourceCursor = xSource.getCursor();
				IData x_service_counters = IDataUtil.getIData(xSourceCursor, "service-counters");

				// A source without "service-counters" is logged and skipped, so the pipeline gets
				// no "target".
				if (x_service_counters!= null)
				{
					xTarget = IDataFactory.create();
					IDataCursor   xTargetCursor = xTarget.getCursor(); 
					IDataCursor   x_service_countersCursor = x_service_counters.getCursor();

					// Attribute text is copied unchanged, and a missing attribute adds no check
					// here.
					IDataUtil.put(xTargetCursor, "SampleKey", IDataUtil.getString(x_service_countersCursor, "@sample-key"));

					IDataUtil.put(xTargetCursor, "ServerName", IDataUtil.getString(x_service_countersCursor, "@server-name"));

					// Both sample times are required: a missing or malformed value makes toDate
					// throw, which aborts the whole conversion through the catch below.
					IDataUtil.put(xTargetCursor, "SampleBeginTime", toDate(IDataUtil.getString(x_service_countersCursor, "@sample-begin-time")));

					IDataUtil.put(xTargetCursor, "SampleEndTime", toDate(IDataUtil.getString(x_service_countersCursor, "@sample-end-time")));

					// When the thread list is absent or empty, getRunningThreads returns null and
					// that null is what gets stored.
					IDataUtil.put(xTargetCursor, "RunningThreads", getRunningThreads(IDataUtil.getIData(x_service_countersCursor, "running-threads")));

					xTargetCursor.destroy();
					x_service_countersCursor.destroy();

					// "target" is written only after every field has converted, so a failure
					// part-way leaves the pipeline without a partial result.
					IDataUtil.put(xPipelineCursor, "target", xTarget);
				}
				else {
					Debug.log(8, "ISSPROF:assertion", "'service-counters' is null.");
				}

				xSourceCursor.destroy();
			}
		}
		catch (Exception e)
		{
			// Every checked and runtime failure from the helpers, such as NumberFormatException
			// and ParseException, lands here. Only its message is carried into the
			// ServiceException.
			throw new ServiceException(e.getMessage());
		}
		finally 
		{
			// The pipeline cursor is destroyed on every path, including failures, while the inner
			// cursors are destroyed only on success.
			xPipelineCursor.destroy();
		}
	}

	/**
	 * The two index constants give the package and service positions in the array built by
	 * getParsedServiceName.
	 */
	private static final int PACKAGENAME_IDX = 0;

	private static final int SERVICENAME_IDX = 1;

	/**
	 * Splits at the first "/" only. For example, "A/B/C" gives package "A" and service "B/C", and
	 * "svc" gives package null and service "svc". A null input gives both parts null.
	 */
	private static String[] getParsedServiceName(String fullServiceName)
	{
		int xSeparatorPosition;
		String[] xResult = new String[] { null, null };

		if (fullServiceName != null)
		{
			if ( (xSeparatorPosition = fullServiceName.indexOf("/")) == -1) 
			{	
				xResult[SERVICENAME_IDX] = fullServiceName; 
			}
			else 
			{
				xResult[PACKAGENAME_IDX] = fullServiceName.substring(0, xSeparatorPosition);
				xResult[SERVICENAME_IDX] = fullServiceName.substring(xSeparatorPosition + 1);
			} 
		}

		return xResult;
	}

	private static String getServiceName(String fullServiceName)
	{
		int xSeparatorPosition;
		String xResult = null;

		if ( (fullServiceName != null) && ! fullServiceName.equals("null") ) 
		{
			if ( (xSeparatorPosition = fullServiceName.indexOf("/")) == -1) 
			{	
				xResult = fullServiceName; 
			}
			else xResult = fullServiceName.substring(xSeparatorPosition + 1);
		}

		return xResult;
	}
		
	private static Date toDate(Long millis)
		throws ParseException
	{
		return new Date(millis.longValue());
	}

	/**
	 * Parses the pattern year-month-day hour:minute:second.millis in the JVM default time zone.
	 * The formatter is built per call, so no SimpleDateFormat instance is shared between threads.
	 */
	private static Date toDate(String dateString)
		throws ParseException
	{
		Date xResult = null;
		SimpleDateFormat xDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		xResult = xDateFormat.parse(dateString);
		
		return xResult;
	}

	/**
	 * A null or non-numeric string throws NumberFormatException. That makes every field converted
	 * through toLong required.
	 */
	private static Long toLong(String numberString)
		throws NumberFormatException
	{
		return new Long(numberString);
	}

	/**
	 * Like toLong, a null or non-numeric string throws NumberFormatException.
	 */
	private static Integer toInteger(String numberString)
		throws NumberFormatException
	{
		return new Integer(numberString);
	}

	/**
	 * Converts each "running-thread" entry in order, keeping the source array length.
	 */
	private static IData[] getRunningThreads(IData runningThreads)
		throws NumberFormatException, ParseException
	{
		IData[] xResult = null;

		if (runningThreads != null )
		{
			IDataCursor xRunningThreads_CUR = runningThreads.getCursor();
			// Empty and missing arrays are treated alike: both are logged, and null is returned.
			IData[] threadList = IDataUtil.getIDataArray(xRunningThreads_CUR, "running-thread");

			if ( (threadList != null) && (threadList.length > 0) )
			{
				xResult = new IData[threadList.length];
				
				for (int xIdx=0; xIdx < threadList.length; xIdx++)
				{
					xResult[xIdx] = getRunningThread(threadList[xIdx]);
				}
			}
			else {
				Debug.log(8, "ISSPROF:assertion", "'running-thread' array is null or empty.");
			}

			xRunningThreads_CUR.destroy();
		}
		else {
			Debug.log(8, "ISSPROF:assertion", "'running-threads' is null.");
		}

		return xResult;
	}

	/**
	 * Name, last event time and last event CPU nanoseconds are mandatory in practice, because
	 * toDate and toLong throw on missing text.
	 */
	private static IData getRunningThread(IData runningThread)
		throws NumberFormatException, ParseException
	{
		IData xResult = null;

		if ( runningThread != null ) 
		{
			xResult = IDataFactory.create();
			IDataCursor xResult_CUR = xResult.getCursor();

			IDataCursor xRunningThread_CUR = runningThread.getCursor();

			IDataUtil.put(xResult_CUR, "Name", IDataUtil.getString(xRunningThread_CUR, "@thread-name"));

			IDataUtil.put(xResult_CUR, "LastEventBeginTime", toDate(IDataUtil.getString(xRunningThread_CUR, "@lastevent-system-time")));

			IDataUtil.put(xResult_CUR, "LastEventBeginCPUNanos", toLong(IDataUtil.getString(xRunningThread_CUR, "@lastevent-threadcpu-time-ns")));

			// The "counters" block is optional. When present, only its single "invocation" child
			// becomes RootInvocation, which pulls in the whole recursive invocation tree.
			IData xCountersStruct = IDataUtil.getIData(xRunningThread_CUR, "counters");
			if (xCountersStruct != null) {
				IDataCursor xCountersStruct_CUR = xCountersStruct.getCursor();
				IDataUtil.put(xResult_CUR, "RootInvocation", getInvocation(IDataUtil.getIData(xCountersStruct_CUR, "invocation")));
				xCountersStruct_CUR.destroy();
			}

			// The call stack is optional, and its "frame" entries are converted in source order.
			IData xCallStack = IDataUtil.getIData(xRunningThread_CUR, "call-stack");
			if (xCallStack != null) {
				IDataCursor xCallStack_CUR = xCallStack.getCursor();
				IDataUtil.put(xResult_CUR, "CallStack", getCallStack(IDataUtil.getIDataArray(xCallStack_CUR, "frame")));
				xCallStack_CUR.destroy();
			}
	
			// The cursor lookup requires the value under "thread-info" to be an IData, otherwise
			// the cast throws and the conversion fails.
			if (xRunningThread_CUR.first("thread-info")) IDataUtil.put(xResult_CUR, "ThreadInfo", getThreadInfo((IData)xRunningThread_CUR.getValue()));
			xRunningThread_CUR.destroy();	
			xResult_CUR.destroy();
		}
		else { 
			Debug.log(8, "ISSPROF:assertion", "'running-thread' element is null."); 
		}

		return xResult;
	}
	
	/**
	 * Same shape as getRunningThreads: one output per frame, and null plus a log line when there
	 * are no frames.
	 */
	private static IData[] getCallStack(IData[] stackFrames)
		throws NumberFormatException, ParseException
	{
		IData[] xResult = null;

		if ( (stackFrames != null) && (stackFrames.length > 0) )
		{
			xResult = new IData[stackFrames.length];

			for (int xIdx=0; xIdx < stackFrames.length; xIdx ++)
			{
				xResult[xIdx] = getStackFrame(stackFrames[xIdx]);
			}
		}
		else {
			Debug.log(8, "ISSPROF:assertion", "'frame' array is null or empty.");
		}

		return xResult;
	}

	private static IData getStackFrame(IData frame)
		throws NumberFormatException, ParseException
	{
		IData xResult = null;

		if (frame != null)
		{
			xResult = IDataFactory.create();
			IDataCursor xResult_CUR = xResult.getCursor();

			IDataCursor xFrame_CUR = frame.getCursor();
			
			// The frame's service name is split into package and service parts. Both begin-time
			// fields are required and throw when missing.
			String[] xNameElements = getParsedServiceName(IDataUtil.getString(xFrame_CUR, "@service"));
			IDataUtil.put(xResult_CUR, "PackageName", xNameElements[PACKAGENAME_IDX]);
			IDataUtil.put(xResult_CUR, "ServiceName", xNameElements[SERVICENAME_IDX]);
			IDataUtil.put(xResult_CUR, "BeginTime", toDate(IDataUtil.getString(xFrame_CUR, "@begin-system-time")));
			IDataUtil.put(xResult_CUR, "BeginCPUNanos", toLong(IDataUtil.getString(xFrame_CUR, "@begin-threadcpu-time-ns")));

			xFrame_CUR.destroy();
			xResult_CUR.destroy();
		}
		else { 
			Debug.log(8, "ISSPROF:assertion", "'frame' element is null."); 
		}

		return xResult;
	}

	private static IData[] getInvocations(IData[] invocations)
		throws NumberFormatException
	{
		IData[] xResult = null;

		if ( (invocations != null) && (invocations.length > 0) )
		{
			xResult = new IData[invocations.length];

			for (int xIdx=0; xIdx < invocations.length; xIdx++)
			{
				xResult[xIdx] = getInvocation(invocations[xIdx]);
			}
		}

		return xResult;
	}

	/**
	 * Unlike the thread and frame helpers, a null invocation logs nothing and simply yields null.
	 */
	private static IData getInvocation(IData invocation)
		throws NumberFormatException
	{
		IData xResult = null;

		if (invocation != null)
		{
			xResult = IDataFactory.create();
			IDataCursor xResultCursor = xResult.getCursor();

			IDataCursor xInvocationCursor = invocation.getCursor();

			String[] xNameElements = getParsedServiceName(IDataUtil.getString(xInvocationCursor, "@service"));
			IDataUtil.put(xResultCursor, "PackageName", xNameElements[PACKAGENAME_IDX]);
			IDataUtil.put(xResultCursor, "ServiceName", xNameElements[SERVICENAME_IDX]);
			
			// Only the service part of the caller is kept. For example, "pkg/caller" stores
			// "caller", and an absent attribute stores no key at all.
			String xCallingServiceName = getParsedServiceName(IDataUtil.getString(xInvocationCursor, "@calling-service"))[SERVICENAME_IDX];
			if (xCallingServiceName != null) IDataUtil.put(xResultCursor, "CallingServiceName", xCallingServiceName);
			
			// Elapsed time, CPU time, call count and exception count are required counters. Each
			// throws NumberFormatException when absent.
			IDataUtil.put(xResultCursor, "ElapsedMillis", toLong(IDataUtil.getString(xInvocationCursor, "@elapsed-ms")));
			IDataUtil.put(xResultCursor, "CPUNanos", toLong(IDataUtil.getString(xInvocationCursor, "@cpu-ns")));
			IDataUtil.put(xResultCursor, "CallCount", toLong(IDataUtil.getString(xInvocationCursor, "@call-count")));
			IDataUtil.put(xResultCursor, "ExceptionCount", toLong(IDataUtil.getString(xInvocationCursor, "@exception-count")));
			
			// The next 4 attributes are optional and only copied when present.

			putOptionalLong(xResultCursor, "MinElapsedMillis", xInvocationCursor, "@min-elapsed-ms");
			putOptionalLong(xResultCursor, "MaxElapsedMillis", xInvocationCursor, "@max-elapsed-ms");
			putOptionalLong(xResultCursor, "MinCPUNanos", xInvocationCursor, "@min-cpu-ns");
			putOptionalLong(xResultCursor, "MaxCPUNanos", xInvocationCursor, "@max-cpu-ns");

			// The unlicensed details are only output when set to true; AggregatedCount is then required.
			if (Boolean.valueOf(IDataUtil.getString(xInvocationCursor, "@unlicensed")))
			{
				// Boolean.valueOf is true only for "true" in any letter case, and a missing
				// attribute reads as false. So "@aggregated-count" is demanded only for unlicensed
				// entries.
				IDataUtil.put(xResultCursor, "IsUnlicensed", Boolean.TRUE);
				IDataUtil.put(xResultCursor, "AggregatedCount", toLong(IDataUtil.getString(xInvocationCursor, "@aggregated-count")));
			}
			
			IData x_child_invocations = IDataUtil.getIData(xInvocationCursor, "child-invocations");

			if (x_child_invocations != null)
			{
				IDataCursor x_child_invocationsCursor = x_child_invocations.getCursor();
				// This is the recursion point: nesting depth in the source sets the call depth
				// here. An empty or missing child list stores null.
				IDataUtil.put(xResultCursor, "ChildInvocations", getInvocations(IDataUtil.getIDataArray(x_child_invocationsCursor, "invocation")));

				x_child_invocationsCursor.destroy();
			}

			xInvocationCursor.destroy();
			xResultCursor.destroy();
		}
		
		return xResult;
	}

	/**
	 * Skips the key when the source text is absent, but present text that isn't a valid long still
	 * throws.
	 */
	private static void putOptionalLong(IDataCursor target_CUR, String nameTo, IDataCursor source_CUR, String nameFrom)
		throws NumberFormatException
	{
		String xLongValue = null;

		if ( (xLongValue = IDataUtil.getString(source_CUR, nameFrom)) != null ) 
		{
			IDataUtil.put(target_CUR, nameTo, toLong(xLongValue));
		}
	}

	/**
	 * Converts each "stack-element" entry in order, returning null for a null source or an empty
	 * list.
	 */
	private static IData[] getJavaStackTrace(IData source)
		throws NumberFormatException
	{
		IData[] xResult = null;

		if (source != null)
		{
			IDataCursor xSource_CUR = source.getCursor();

			IData[] xStackElements = IDataUtil.getIDataArray(xSource_CUR, "stack-element");
			if ( (xStackElements != null) && (xStackElements.length > 0) )
			{
				xResult = new IData[xStackElements.length];

				for (int xIdx=0; xIdx < xStackElements.length; xIdx++)
				{
					xResult[xIdx] = getStackElement(xStackElements[xIdx]);
				}
			}

			xSource_CUR.destroy();
		}

		return xResult;
	}

	private static IData getStackElement(IData source)
		throws NumberFormatException
	{
		IData xResult = null;

		if (source != null)
		{
			xResult = IDataFactory.create();
			IDataCursor xResult_CUR = xResult.getCursor();

			IDataCursor xSource_CUR = source.getCursor();

			// Each attribute is copied only if present, so absent ones leave no key rather than a
			// null entry.
			if (xSource_CUR.first("@class-name")) xResult_CUR.insertAfter("ClassName", xSource_CUR.getValue());
			if (xSource_CUR.first("@method-name")) xResult_CUR.insertAfter("MethodName", xSource_CUR.getValue());
			// A line number that is present but not an integer throws and fails the whole
			// conversion.
			if (xSource_CUR.first("@line-number")) xResult_CUR.insertAfter("LineNumber", toInteger((String)xSource_CUR.getValue()));
			if (xSource_CUR.first("@file-name")) xResult_CUR.insertAfter("FileName", xSource_CUR.getValue());
			// The Boolean(String) constructor gives true only for "true" in any letter case, and
			// any other text gives false.
			if (xSource_CUR.first("@is-native-method")) xResult_CUR.insertAfter("IsNativeMethod", new Boolean((String)xSource_CUR.getValue()));
		
			xSource_CUR.destroy();
			xResult_CUR.destroy();
		}

		return xResult;
	}

	private static IData getThreadInfo(IData source)
		throws NumberFormatException
	{
		IData xResult = null;

		if (source != null)
		{
			xResult = IDataFactory.create();
			IDataCursor xResult_CUR = xResult.getCursor();

			IDataCursor xSource_CUR = source.getCursor();

			if (xSource_CUR.first("@thread-id")) xResult_CUR.insertAfter("ThreadId", toLong((String)xSource_CUR.getValue()));
			if (xSource_CUR.first("@state-text")) xResult_CUR.insertAfter("State", xSource_CUR.getValue());
			if (xSource_CUR.first("@is-suspended")) xResult_CUR.insertAfter("IsSuspended", new Boolean((String)xSource_CUR.getValue()));
			// The lock name, lock owner name and deadlock flag are read only when a lock owner id
			// exists. Without one they are ignored even if present.
			if (xSource_CUR.first("@lock-owner-id")) {
				xResult_CUR.insertAfter("LockOwnerId", toLong((String)xSource_CUR.getValue()));
				if (xSource_CUR.first("@lock-name")) xResult_CUR.insertAfter("LockName", xSource_CUR.getValue());
				if (xSource_CUR.first("@lock-owner-name")) xResult_CUR.insertAfter("LockOwnerName", xSource_CUR.getValue());
				if (xSource_CUR.first("@is-deadlocked")) xResult_CUR.insertAfter("IsDeadlocked", new Boolean((String)xSource_CUR.getValue()));
			}
			// The cast requires "java-stack-trace" to hold an IData, and its elements become
			// JavaStackTrace.
			if (xSource_CUR.first("java-stack-trace")) xResult_CUR.insertAfter("JavaStackTrace", getJavaStackTrace((IData)xSource_CUR.getValue()));

			xSource_CUR.destroy();
			xResult_CUR.destroy();
		}

		return xResult;
	}
}
