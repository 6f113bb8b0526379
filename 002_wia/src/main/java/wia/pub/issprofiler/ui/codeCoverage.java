/*
 * Turns package coverage data from the pipeline into report-ready records. formatServicesUsage
 * flattens one package's used and unused service-name arrays into records, each tagged with a
 * usage flag. setAsReport copies a sample record into a new view: it formats the dates with a mask
 * the caller supplies, turns the numbers into strings, and rounds the percentages with trimFloat.
 * The two services share no state; each reads its inputs from the pipeline and writes one output
 * key back.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public final class codeCoverage
{
  // ---( internal utility methods )---

  final static codeCoverage _instance = new codeCoverage();

  static codeCoverage _newInstance() { return new codeCoverage(); }

  static codeCoverage _cast(Object o) { return (codeCoverage)o; }

  // ---( server methods )---




  public static final void formatServicesUsage (IData pipeline)
        throws ServiceException
  {
    // --- <<IS-START(formatServicesUsage)>> ---
    // @sigtype java 3.0
    // [i] object:0:required PackageCoverage
    // [i] field:0:required usageType {any,used,unused}
    // [o] record:1:required ServicesUsage
    // [o] string ServicesUsage.serviceName
    // [o] java.lang.Boolean ServicesUsage.hasBeenUsed
    IDataCursor xPipelineCursor = pipeline.getCursor();
    // When PackageCoverage is absent, the whole body is skipped and ServicesUsage is never written
    // to the pipeline.
    IData xPackageCoverage  = IDataUtil.getIData( xPipelineCursor, "PackageCoverage" );
    String xUsageType = IDataUtil.getString( xPipelineCursor, "usageType" );
    
    if (xPackageCoverage != null)
    {
    	IData[] xServicesUsage = new IData[0];
    	IDataCursor xPackageCoverage_CUR = xPackageCoverage.getCursor();	

    	Vector  xServiceList = new Vector( );
    	boolean[] xUsageTypes;
    	int     xIdx;
    	int     xUsageTypesIdx;
    	
    	// usageType picks the lists to read: "any" reads both, used first; "used" reads only
    	// UsedServicesList; any other value, including "unused", reads only UnusedServicesList.
    	if( xUsageType.equals("any") )
    	  xUsageTypes = new boolean[] {true, false};
    	else
    		if( xUsageType.equals("used") )
    		  xUsageTypes = new boolean[] {true};
    	    else
    	      xUsageTypes = new boolean[] {false};

    	// Each pass reads the list that matches one flag, so the flag array's order fixes the
    	// output order: for "any", all used names come before all unused ones.
    	for (xUsageTypesIdx = 0; xUsageTypesIdx < xUsageTypes.length; xUsageTypesIdx++)
    	{
    		String[] xServiceNames;
	    		
        if ( xUsageTypes[xUsageTypesIdx] )
        	xServiceNames = IDataUtil.getStringArray ( xPackageCoverage_CUR, "UsedServicesList" );
        else
        	xServiceNames = IDataUtil.getStringArray ( xPackageCoverage_CUR, "UnusedServicesList" );

        // Each name becomes one record. With "any", used {a,b} and unused {c} give three records
        // in this order: a/true, b/true, c/false.
        for (xIdx = 0; xIdx < xServiceNames.length; xIdx++)
    	  {
    		  IData  xServiceUsage = IDataFactory.create();
    	    IDataCursor xServiceUsage_CUR = xServiceUsage.getCursor();

    	    IDataUtil.put( xServiceUsage_CUR, "serviceName", xServiceNames[xIdx] );
    	    IDataUtil.put( xServiceUsage_CUR, "hasBeenUsed", new Boolean(xUsageTypes[xUsageTypesIdx])  );
    	    xServiceUsage_CUR.destroy();
          
          xServiceList.add( xServiceUsage );
    	  }
      }

    	// The zero-length typed array makes toArray return an IData[] of the right size, which is
    	// empty when no names were found.
    	xServicesUsage = (IData[])xServiceList.toArray( xServicesUsage );

      xPackageCoverage_CUR.destroy();
      IDataUtil.put(xPipelineCursor, "ServicesUsage", xServicesUsage );
    }
    xPipelineCursor.destroy();	
      // --- <<IS-END>> ---

                
	}



	public static final void setAsReport (IData pipeline)
        throws ServiceException
	{
    // --- <<IS-START(setAsReport)>> ---
    // @sigtype java 3.0
    // [i] object:0:required source
    // [i] field:0:required dateFormatMask
    // [o] object:0:required targetView
    IDataCursor xPipelineCursor = pipeline.getCursor();
    // If source is missing, the empty targetView made next is still written to the pipeline by the
    // finally block.
    IData       xSource         = IDataUtil.getIData( xPipelineCursor, "source" );
    String      xDateFormatMask = IDataUtil.getString( xPipelineCursor, "dateFormatMask" );
    IData       xTargetView     = IDataFactory.create();
    try
    {
      if ( xSource != null )
      {
        // The same mask formats both sample times; a mask SimpleDateFormat rejects throws, and the
        // catch wraps the error.
        SimpleDateFormat xSDF  = new SimpleDateFormat( xDateFormatMask );
  	    IDataCursor xTargetViewCursor = xTargetView.getCursor();
        IDataCursor xSourceCursor = xSource.getCursor();

        IDataUtil.put( xTargetViewCursor, "SampleKey",     IDataUtil.getString( xSourceCursor,"SampleKey") );
        IDataUtil.put( xTargetViewCursor, "ServerName",    IDataUtil.getString( xSourceCursor, "ServerName") );
        // The cast requires the stored SampleBeginTime and SampleEndTime to be java.util.Date
        // values.
        IDataUtil.put( xTargetViewCursor, "SampleBeginTime",
          xSDF.format( (Date)IDataUtil.get( xSourceCursor, "SampleBeginTime" ) ) );
        IDataUtil.put( xTargetViewCursor, "SampleEndTime",
          xSDF.format( (Date)IDataUtil.get( xSourceCursor,  "SampleEndTime" ) ) );
        // A missing MaxThreadCount becomes 0, and the string concatenation stores the count as
        // text, for example "8".
        IDataUtil.put( xTargetViewCursor, "MaxThreadCount", "" + IDataUtil.getInt( xSourceCursor,  "MaxThreadCount", 0 ) );
                                     
        IData[] xPackagesCoverage = IDataUtil.getIDataArray( xSourceCursor,  "PackagesCoverage" );
        if (xPackagesCoverage != null)
        {
          // The target array has the same length and indexes as the source, so the package order
          // is kept.
          IData[] xTargetPackagesCoverage = new IData[xPackagesCoverage.length];
          for (int xIdx = 0; xIdx < xPackagesCoverage.length; xIdx++)
          {
          	IDataCursor xPackagesCoverageCursor = xPackagesCoverage[xIdx].getCursor();

          	String   xName              = IDataUtil.getString( xPackagesCoverageCursor, "Name" );
          	Boolean  xHasServices       = (Boolean)IDataUtil.get( xPackagesCoverageCursor, "HasServices" );
          	Integer  xServiceCount      = (Integer)IDataUtil.get( xPackagesCoverageCursor, "ServiceCount" );
          	String[] xUsedServicesList   = IDataUtil.getStringArray ( xPackagesCoverageCursor, "UsedServicesList" );
          	String[] xUnusedServicesList = IDataUtil.getStringArray ( xPackagesCoverageCursor, "UnusedServicesList" );
          	Float    xUsedPercentage    = (Float)IDataUtil.get( xPackagesCoverageCursor, "UsedPercentage" );
          	Float    xUnusedPercentage  = (Float)IDataUtil.get( xPackagesCoverageCursor, "UnusedPercentage" );

              xPackagesCoverageCursor.destroy();

              IData pc = IDataFactory.create();
            	IDataCursor xTargetCursor = pc.getCursor();

              IDataUtil.put( xTargetCursor, "Name", xName );
              // HasServices and ServiceCount are stored as text; if either is missing, toString
              // throws, and the catch turns that into a ServiceException.
              IDataUtil.put( xTargetCursor, "HasServices", xHasServices.toString() );
              IDataUtil.put( xTargetCursor, "ServiceCount", xServiceCount.toString() );
           	  IDataUtil.put( xTargetCursor, "UsedServicesList", xUsedServicesList );
           	  IDataUtil.put( xTargetCursor, "UnusedServicesList", xUnusedServicesList );
           	  // Both percentages are rounded to one decimal by trimFloat before they are stored as
           	  // strings.
           	  IDataUtil.put( xTargetCursor, "UsedPercentage", trimFloat(xUsedPercentage) );
           	  IDataUtil.put( xTargetCursor, "UnusedPercentage", trimFloat(xUnusedPercentage) );
              xTargetCursor.destroy();

              xTargetPackagesCoverage[xIdx] = pc;         
          }
  	      
          IDataUtil.put( xTargetViewCursor, "PackagesCoverage", xTargetPackagesCoverage );
        }

        xSourceCursor.destroy();
        xTargetViewCursor.destroy();
      }
    }
    catch(Exception exn)
    {
       // Only the message of the original exception is carried over; the finally block still
       // stores whatever targetView has been filled so far.
       throw new ServiceException(exn.getMessage());
    }
    finally
    {
      // Because this runs in finally, targetView is written to the pipeline on success, when
      // source is missing and after a failure.
      IDataUtil.put( xPipelineCursor, "targetView", xTargetView );
      xPipelineCursor.destroy();	
    }
      // --- <<IS-END>> ---

                
	}

  // --- <<IS-START-SHARED>> ---
  private static String trimFloat( Float f )
  {
    // A null Float throws here, because the value is unboxed without a check.
    float value = f.floatValue();
    // Rounds to one decimal place: 12.345 gives Math.round(123.45) = 123, and 123 / 10 = 12.3.
    value = Math.round(value * 10) / ((float)10);
    String xResult = new Float(value).toString();
    // Drops a trailing ".0" so whole values print bare: 50.0 becomes "50.0" and then "50", while
    // 12.3 stays "12.3".
    if ( xResult.endsWith(".0") )
      xResult = xResult.substring(0, xResult.length() - 2);
    return xResult;
  }

  	
  // --- <<IS-END-SHARED>> ---
}
