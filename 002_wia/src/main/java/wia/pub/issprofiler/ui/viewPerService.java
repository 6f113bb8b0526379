/*
 * Reshapes profiler data in a webMethods Integration Server pipeline so it can be displayed.
 * refreshTimeFormat parses the pipeline's "timeValue" with TimeFormat and writes back a trimmed
 * rendering from ValueHelper. setAsReport reads a "source" record and a "dateFormatMask". It
 * copies the header fields, formats the sample dates with the mask, and turns each
 * ServiceAccumulators entry and the GrandTotals record into string fields, converting CPU
 * nanoseconds to milliseconds. Both services wrap any failure in a ServiceException and destroy
 * the pipeline cursor in finally; setAsReport puts "targetView" into the pipeline even when source
 * is null or processing fails.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;
import com.oblano.amabr.util.Time;
import com.oblano.amabr.util.TimeFormat;
import com.oblano.wm.is.profiler.ui.ValueHelper;
import com.oblano.wm.is.util.ServiceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class viewPerService {
	/**
	 * A shared instance is created when the class loads; the two static services do not use it.
	 */
	static final viewPerService	_instance	= new viewPerService();

	static viewPerService _newInstance() {
		return new viewPerService();
	}

	static viewPerService _cast(Object o) {
		return (viewPerService)o;
	}

	/**
	 * Rewrites "timeValue" in place under the same key; a null or whitespace-only value leaves the
	 * pipeline unchanged.
	 */
	public static final void refreshTimeFormat(IData pipeline)
	    throws ServiceException {
		// Define new record variables
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		// Define working variables
		String xSourceValue = IDataUtil.getString(xPipeline_CUR, "timeValue");
		try {
			if (xSourceValue != null && xSourceValue.trim().length() > 0) {
				TimeFormat xTimeFormat = new TimeFormat();
				Time xTimeValue = xTimeFormat.parse(xSourceValue);
				IDataUtil.put(xPipeline_CUR, "timeValue", ValueHelper
				        .getTrimmedTime(xTimeValue));
			}
		}
		catch (Exception e) {
			// Only the message text is passed on, so the original exception type and stack trace
			// do not reach the caller.
			throw new ServiceException(e.getMessage());
		}
		finally {
			// Runs whether parsing succeeded or failed, so the cursor is released on every path.
			xPipeline_CUR.destroy();
		}
	}

	public static final void setAsReport(IData pipeline)
	    throws ServiceException {
		// Define new record variables
		IDataCursor xPipelineCursor = pipeline.getCursor();
		// Input pipeline
		// Define working variables
		IData xSource = IDataUtil.getIData(xPipelineCursor, "source");
		// Read even when source is null, but only used inside the source branch; a null mask makes
		// the SimpleDateFormat constructor throw, and the catch below turns that into a
		// ServiceException.
		String xDateFormatMask = IDataUtil.getString(xPipelineCursor,
		    "dateFormatMask");
		// Output pipeline
		IData xTargetView = IDataFactory.create();

		try {
			if (xSource != null) {
				SimpleDateFormat xSDF = new SimpleDateFormat(xDateFormatMask);
				IDataCursor xTargetViewCursor = xTargetView.getCursor();
				// Extract the Source variables into simple variables
				IDataCursor xSourceCursor = xSource.getCursor();
				IDataUtil.put(xTargetViewCursor, "SampleKey", IDataUtil
				        .getString(xSourceCursor, "SampleKey"));
				IDataUtil.put(xTargetViewCursor, "ServerName", IDataUtil
				        .getString(xSourceCursor, "ServerName"));
				// The stored value must be a java.util.Date; any other type fails the cast and
				// ends the whole report through the catch below.
				IDataUtil.put(xTargetViewCursor,
				    "SampleBeginTime",
				    xSDF.format((Date)IDataUtil.get(xSourceCursor,
				        "SampleBeginTime")));
				IDataUtil.put(xTargetViewCursor, "SampleEndTime", xSDF
				        .format((Date)IDataUtil.get(xSourceCursor,
				            "SampleEndTime")));
				// An absent MaxThreadCount becomes 0, and concatenating with the empty string
				// makes it text, e.g. 12 becomes "12".
				IDataUtil.put(xTargetViewCursor, "MaxThreadCount",
				    ""
				    + IDataUtil.getInt(xSourceCursor,
				        "MaxThreadCount", 0));
				// Loop over the ServiceAccumulators records
				IData[] xServiceAccumulators = IDataUtil.getIDataArray(xSourceCursor, "ServiceAccumulators");
				// GrandTotals is looked up only inside this block, so with no accumulators neither
				// ServiceAccumulators nor GrandTotals appears in targetView.
				if (xServiceAccumulators != null) {
					IData[] xTargetServiceAccumulators = new IData[xServiceAccumulators.length];
					for (int xIdx = 0; xIdx < xServiceAccumulators.length; xIdx++) {
						IDataCursor xServiceAccumulatorsCursor = xServiceAccumulators[xIdx].getCursor();
						// Extract the Source variables into simple
						// variables
						String xPackageName = IDataUtil.getString(xServiceAccumulatorsCursor, "PackageName");
						String xServiceName = IDataUtil.getString(xServiceAccumulatorsCursor, "ServiceName");
						String xServiceType = IDataUtil.getString(xServiceAccumulatorsCursor, "ServiceType");
						// Both counts must be present, because their toString calls further down
						// would fail on null.
						Long xCallCount = (Long)IDataUtil.get(xServiceAccumulatorsCursor,"CallCount");
						Long xExceptionCount = (Long)IDataUtil.get(xServiceAccumulatorsCursor,"ExceptionCount");
						Time xOwnElapsedTime = new Time((Long) IDataUtil.get(xServiceAccumulatorsCursor,"OwnElapsedMillis"));
						// Rounds to the nearest millisecond, e.g. 2,500,000 ns / 1e6 = 2.5, which
						// Math.round makes 3 ms.
						Time xOwnSpentTime = new Time(Math.round((Long) IDataUtil.get(xServiceAccumulatorsCursor,
						            "OwnCPUNanos") / 1e6)); // Convert from Nanos to Millis!
						Time xWithChildrenElapsedTime = new Time((Long) IDataUtil.get(xServiceAccumulatorsCursor,"WithChildrenElapsedMillis"));
						Time xWithChildrenSpentTime = new Time(Math.round((Long) IDataUtil.get(xServiceAccumulatorsCursor,"WithChildrenCPUNanos") / 1e6)); // Convert from Nanos to Millis!
						Time xWithChildrenElapsedTimeMin = new Time((Long) IDataUtil.get(xServiceAccumulatorsCursor,"WithChildrenElapsedMillisMin"));
						Time xWithChildrenElapsedTimeMax = new Time((Long) IDataUtil.get(xServiceAccumulatorsCursor,"WithChildrenElapsedMillisMax"));
						Time xWithChildrenSpentTimeMin = new Time(Math.round((Long) IDataUtil.get(xServiceAccumulatorsCursor,"WithChildrenCPUNanosMin") / 1e6)); // Convert from Nanos to Millis!
						Time xWithChildrenSpentTimeMax = new Time(Math.round((Long) IDataUtil.get(xServiceAccumulatorsCursor,"WithChildrenCPUNanosMax") / 1e6)); // Convert from Nanos to Millis!
						// Destroy the record cursor
						xServiceAccumulatorsCursor.destroy();

						// CPU time above wall time is logged and elapsed is raised to match, e.g.
						// CPU 12 ms and elapsed 10 ms logs "by 2" and reports 12 ms elapsed, so
						// the view never shows CPU exceeding elapsed.
						if (xOwnSpentTime.compareTo(xOwnElapsedTime) > 0) {
							Debug.log(6, "ISSPROF.ViewPerService", "Own CPU time is larger than Elapsed by "+(xOwnSpentTime.getAsMilliseconds()-xOwnElapsedTime.getAsMilliseconds())+" millisecond(s).");
							xOwnElapsedTime.set(xOwnSpentTime.getAsMilliseconds());
						}
						// The same clamp is applied to the totals with children; the min and max
						// values are passed through without it.
						if (xWithChildrenSpentTime.compareTo(xWithChildrenElapsedTime) > 0) {
							Debug.log(6, "ISSPROF.ViewPerServic]", "WithChildren CPU time is larger than Elapsed by "+(xWithChildrenSpentTime.getAsMilliseconds()-xWithChildrenElapsedTime.getAsMilliseconds())+" millisecond(s).");
							xWithChildrenElapsedTime.set(xWithChildrenSpentTime.getAsMilliseconds());
						}

						if (null == xServiceType) {   // No type given: look it up, falling back to unlicensed or warning
							try {
								// Only an exception triggers the fallback, so a lookup that
								// returns null leaves the type null in the output.
								xServiceType = ServiceInfo.getServiceType(xServiceName);
							}
							catch (Exception se) {
								if(xServiceName.equals("[unlicensed]")) {
									xServiceType = "unlicensed";
								}
								else xServiceType = "warning";
							}
						}
						// Control Block_serviceAccumulators
						IData xTarget = IDataFactory.create();
						// Every output field is a string, so the view needs no further formatting
						// of numbers or times.
						IDataCursor xTargetCursor = xTarget.getCursor();
						IDataUtil.put(xTargetCursor, "PackageName", xPackageName);
						IDataUtil.put(xTargetCursor, "ServiceName", xServiceName);
						IDataUtil.put(xTargetCursor, "ServiceType", xServiceType);
						IDataUtil.put(xTargetCursor, "CallCount", xCallCount.toString());
						IDataUtil.put(xTargetCursor, "ExceptionCount", xExceptionCount.toString());
						IDataUtil.put(xTargetCursor, "OwnElapsedTime", ValueHelper.getTrimmedTime(xOwnElapsedTime));
						IDataUtil.put(xTargetCursor, "OwnSpentTime", ValueHelper.getTrimmedTime(xOwnSpentTime));
               	IDataUtil.put(xTargetCursor, "WithChildrenElapsedTime", ValueHelper.getTrimmedTime(xWithChildrenElapsedTime));
						IDataUtil.put(xTargetCursor, "WithChildrenSpentTime", ValueHelper.getTrimmedTime(xWithChildrenSpentTime));
               	IDataUtil.put(xTargetCursor, "WithChildrenElapsedTimeMin", ValueHelper.getTrimmedTime(xWithChildrenElapsedTimeMin));
               	IDataUtil.put(xTargetCursor, "WithChildrenElapsedTimeMax", ValueHelper.getTrimmedTime(xWithChildrenElapsedTimeMax));
               	IDataUtil.put(xTargetCursor, "WithChildrenSpentTimeMin", ValueHelper.getTrimmedTime(xWithChildrenSpentTimeMin));
               	IDataUtil.put(xTargetCursor, "WithChildrenSpentTimeMax", ValueHelper.getTrimmedTime(xWithChildrenSpentTimeMax));
						xTargetCursor.destroy();
						// The output array keeps the input's length and order, so entry xIdx here
						// corresponds to entry xIdx in the source.
						xTargetServiceAccumulators[xIdx] = xTarget;
					}
					IDataUtil.put(xTargetViewCursor,"ServiceAccumulators", xTargetServiceAccumulators);
					// Control Block_GrandTotals
					// Extract the Source variables into simple variables
					IData xGrandTotals = IDataUtil.getIData(xSourceCursor,"GrandTotals");
					// Grand totals carry only the four time values; no counts, min/max values or
					// CPU-over-elapsed clamping are applied here.
					if (xGrandTotals != null) {
						IData xTargetGrandTotals = IDataFactory.create();
						IDataCursor xTargetGrandTotalsCursor = xTargetGrandTotals
						        .getCursor();
						IDataCursor xGrandTotalsCursor = xGrandTotals
						        .getCursor();
						Time xOwnElapsedTime = new Time((Long)IDataUtil.get(xGrandTotalsCursor,"OwnElapsedMillis"));
						Time xOwnSpentTime = new Time(Math.round((Long)IDataUtil.get(xGrandTotalsCursor,"OwnCPUNanos") / 1e6)); // Convert from Nanos to Millis!
						Time xWithChildrenElapsedTime = new Time((Long)IDataUtil.get(xGrandTotalsCursor,"WithChildrenElapsedMillis"));
						Time xWithChildrenSpentTime = new Time(Math.round((Long)IDataUtil.get(xGrandTotalsCursor,"WithChildrenCPUNanos") / 1e6)); // Convert from Nanos to Millis!
						// Re-map Target with OwnElapsedTime, OwnSpentTime, WithChildrenElapsedTime, WithChildrenSpentTime
						IDataUtil.put(xTargetGrandTotalsCursor, "OwnElapsedTime", ValueHelper.getTrimmedTime(xOwnElapsedTime));
						IDataUtil.put(xTargetGrandTotalsCursor, "OwnSpentTime", ValueHelper.getTrimmedTime(xOwnSpentTime));
						IDataUtil.put(xTargetGrandTotalsCursor, "WithChildrenElapsedTime", ValueHelper.getTrimmedTime(xWithChildrenElapsedTime));
						IDataUtil.put(xTargetGrandTotalsCursor, "WithChildrenSpentTime", ValueHelper.getTrimmedTime(xWithChildrenSpentTime));
						// Destroy the record cursor
						xGrandTotalsCursor.destroy();
						xTargetGrandTotalsCursor.destroy();
						// Stored only when the source has GrandTotals; otherwise the key is absent
						// from targetView.
						IDataUtil.put(xTargetViewCursor,"GrandTotals",xTargetGrandTotals);
					}
				}
				// Destroy the record cursor
				xSourceCursor.destroy();
				xTargetViewCursor.destroy();
			}
		}
		catch (Exception exn) {
			// On failure the finally block still publishes whatever targetView holds at that
			// point, so a partially filled record can reach the pipeline together with the
			// exception.
			throw new ServiceException(exn.getMessage());
		}
		finally {
			// Shape pipeline
			IDataUtil.put(xPipelineCursor, "targetView", xTargetView);
			// Destroy the record cursor
			xPipelineCursor.destroy();
		}
	}
}
