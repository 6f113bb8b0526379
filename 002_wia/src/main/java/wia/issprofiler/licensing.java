/*
 * Reports and sets the profiler license. getLicenseInfo asks the profiler for its license data and
 * copies it into a LicenseInfo record. For a valid license it adds expiration warnings and
 * service-volume checks; for an invalid one it adds an explanatory message, consulting admin's
 * marker-file helper to tell a deliberate unload from a real license error. Its finally block
 * attaches the record with isValid, isUnlimitedServiceVolume and statusMessage even when an
 * exception is rethrown. setLicenseKey passes a key straight to the profiler.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.Time;
import com.oblano.profiler.tracer.AbstractInvocationProfiler;
import com.oblano.wm.is.profiler.ServiceProfiler;

public final class licensing

{
	// ---( internal utility methods )---

	final static licensing _instance = new licensing();

	static licensing _newInstance() { return new licensing(); }

	static licensing _cast(Object o) { return (licensing)o; }

	// ---( server methods )---




	public static final void getLicenseInfo (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getLicenseInfo)>> ---
		// [i] field:0:required resetSVTTop
		// [o] record:0:required LicenseInfo
		// [o] field:0:required LicenseInfo/isValid
		// [o] field:0:required LicenseInfo/statusMessage
		// [o] field:0:required LicenseInfo/customerName
		// [o] field:0:required LicenseInfo/licenseLevelName
		// [o] field:0:optional LicenseInfo/licensedServiceVolume
		// [o] field:0:optional LicenseInfo/serviceNodesTopCount
		// [o] field:0:required LicenseInfo/isExpirable
		// [o] object:0:optional LicenseInfo/expirationDate
		// [o] field:0:optional LicenseInfo/daysToExpiration
		// [o] field:0:optional LicenseInfo/isWarning
		// [o] field:0:optional LicenseInfo/isUrgent
		// [o] field:0:optional LicenseInfo/isVolumeBreached
		// [o] field:0:optional LicenseInfo/isUnlimitedServiceVolume
		// [o] field:0:optional LicenseInfo/isEvaluation
		
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		boolean xResetSVTTop = IDataUtil.getBoolean(xPipeline_CUR, "resetSVTTop");
		
		
		IData xOutLicenseInfo = IDataFactory.create();
		IDataCursor xOutLicenseInfo_CUR = xOutLicenseInfo.getCursor();
		
		
		// These defaults hold when no license data comes back, so the record then reads isValid
		// false, unlimited false and "Internal Error".
		boolean xIsValid = false; 
		boolean xIsUnlimitedServiceVolume = false;
		String xStatusMessage = "Internal Error";
		
		try {
		
			AbstractInvocationProfiler.LicenseInfo xLicenseInfo = ServiceProfiler.getLicenseInfo();
			if (xLicenseInfo != null)
			{
				if (xLicenseInfo.isValid()) {
					
					// The top count is reset before it is read below, so a reset request reports
					// the count as it stands right after the reset.
					if(true == xResetSVTTop) {
						xLicenseInfo.resetAccountableNodeTopCount();
					}
							
					IDataUtil.put(xOutLicenseInfo_CUR, "customerName", xLicenseInfo.getCustomerName().trim());
					IDataUtil.put(xOutLicenseInfo_CUR, "isExpirable",  new Boolean(xLicenseInfo.isExpirable()));
					IDataUtil.put(xOutLicenseInfo_CUR, "expirationDate",  xLicenseInfo.getExpirationDate());
					IDataUtil.put(xOutLicenseInfo_CUR, "isEvaluation",  new Boolean(xLicenseInfo.isEvaluation()));
					xStatusMessage = "OK";
					
					// A license that is neither standard nor enterprise keeps this placeholder
					// name.
					String xLicenseLevelName = "Invalid Level!";
					
					if (xLicenseInfo.isStandardLevel()) {
						xLicenseLevelName = "Standard";
					} else if(xLicenseInfo.isEnterpriseLevel()) {
						xLicenseLevelName = "Enterprise";
					}
					
					if(xLicenseInfo.isExpirable()) {
						Time xTimeToExpire=new Time().add(xLicenseInfo.getExpirationDate().getTime()-System.currentTimeMillis());
						int xDaysToExpiration=xTimeToExpire.get(1);
						IDataUtil.put(xOutLicenseInfo_CUR, "daysToExpiration", new Integer(xDaysToExpiration));
						// Hard-coded thresholds: owned licenses warn below 21 days and are urgent below 10;
						// evaluation licenses always warn and are urgent below 8 days.
						boolean xIsWarning = false;
						boolean xIsUrgent = false;
					
						// Worked cases: an owned license with 15 days left warns but is not
						// urgent, and with 5 days left it is both. An evaluation license with 9
						// days left warns but is not urgent.
						if(xLicenseInfo.isEvaluation()) {
							xIsWarning = true;
							xIsUrgent = xDaysToExpiration < 8;
						} else {
							xIsWarning = xDaysToExpiration < 21;
							xIsUrgent = xDaysToExpiration < 10;							
						}
						IDataUtil.put(xOutLicenseInfo_CUR, "isWarning", new Boolean(xIsWarning));
						IDataUtil.put(xOutLicenseInfo_CUR, "isUrgent", new Boolean(xIsUrgent));
					}
					
					IDataUtil.put(xOutLicenseInfo_CUR, "licenseLevelName", xLicenseLevelName);
					xIsUnlimitedServiceVolume = xLicenseInfo.isUnlimitedServiceVolume();
					
					// Volume fields appear only for a limited license. With a licensed volume of
					// 100 and a top count of 120, isVolumeBreached is set true; otherwise the key
					// is omitted rather than set false.
					if (!xIsUnlimitedServiceVolume) {
						IDataUtil.put(xOutLicenseInfo_CUR, "licensedServiceVolume", new Long(xLicenseInfo.getServicesVolume()));
						IDataUtil.put(xOutLicenseInfo_CUR, "serviceNodesTopCount", new Long(xLicenseInfo.getAccountableNodeTopCount()));
						if (xLicenseInfo.getAccountableNodeTopCount() > xLicenseInfo.getServicesVolume()) {
							IDataUtil.put(xOutLicenseInfo_CUR, "isVolumeBreached", new Boolean(true));
						}
					}
				} else {
					admin.VoiderHelper xVoidStatus = admin.getVoiderHelper();
					
					// The deliberate-unload message is used only when the marker exists and the
					// library is in fact unloaded; otherwise the license's own error status
					// supplies the text.
					if (xVoidStatus.isActivated() && xVoidStatus.isEffective()) {
						xStatusMessage = "Service Profiler intentionally prevented from loading.";
					} else {
						xStatusMessage = xLicenseInfo.getErrorStatus().getMessage();
					}
				}
				
				xIsValid = xLicenseInfo.isValid();
			}
		} catch(Exception e) {
			// Any failure, such as a null customer name or a missing expiration date on an
			// expirable license, is rethrown with only its message, after the finally block has
			// stored the partial record.
			throw new ServiceException(e.getMessage());
		} finally {
			IDataUtil.put(xOutLicenseInfo_CUR, "isValid", new Boolean(xIsValid));
			IDataUtil.put(xOutLicenseInfo_CUR, "isUnlimitedServiceVolume", new Boolean(xIsUnlimitedServiceVolume));
			IDataUtil.put(xOutLicenseInfo_CUR, "statusMessage", xStatusMessage);
			xOutLicenseInfo_CUR.destroy();
			IDataUtil.put(xPipeline_CUR, "LicenseInfo", xOutLicenseInfo);
			xPipeline_CUR.destroy();
		}
		// --- <<IS-END>> ---

                
	}




	/**
	 * The key reaches the profiler as given, or as null when absent. Any rejection surfaces as a
	 * ServiceException carrying the original message.
	 */
	public static final void setLicenseKey (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(setLicenseKey)>> ---
		// [i] field:0:required key
		
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		try {
			String xKey = IDataUtil.getString(xPipeline_CUR, "key");
			
			ServiceProfiler.setLicenseKey(xKey);
		} catch(Exception e) {
			throw new ServiceException(e.getMessage());
		} finally {
			xPipeline_CUR.destroy();
		}
		// --- <<IS-END>> ---

                
	}
}
