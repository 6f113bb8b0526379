/*
 * Normalizes HTML form values in the pipeline, in place. checkboxBooleanValue turns a submitted
 * checkbox value into "true" or "false". clearOptionalParams removes named parameters that were
 * submitted empty, together with their matching "List" entries.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final class html
{
  // ---( internal utility methods )---

  final static html _instance = new html();

  static html _newInstance() { return new html(); }

  static html _cast(Object o) { return (html)o; }

  // ---( server methods )---




	public static final void checkboxBooleanValue (IData pipeline)
        throws ServiceException
	{
    // --- <<IS-START(checkboxBooleanValue)>> ---
    // @sigtype java 3.0
    // [i] field:0:required value
    // [o] field:0:required value
    IDataCursor xPipeline_CUR = pipeline.getCursor();
    
    String xValue = IDataUtil.getString( xPipeline_CUR, "value" );
    
    // "on" (what a checked box sends when it has no value attribute), "ON" and "true" become
    // "true"; a missing value, a blank value or any other text such as "yes" becomes "false".
    if ( xValue == null || xValue.trim().length() <= 0 )
    	xValue = "false";
    else
    	if ( xValue.equalsIgnoreCase("on") || xValue.equalsIgnoreCase("true") )
    		xValue = "true";
    	else
    		xValue = "false";

    IDataUtil.put( xPipeline_CUR, "value",xValue );
    xPipeline_CUR.destroy();  	
      // --- <<IS-END>> ---

                
	}



	public static final void clearOptionalParams (IData pipeline)
        throws ServiceException
	{
    // --- <<IS-START(clearOptionalParams)>> ---
    // @sigtype java 3.0
    // [i] field:1:required paramNames
    IDataCursor xPipeline_CUR = pipeline.getCursor();
    
    String[] xParamNames = IDataUtil.getStringArray( xPipeline_CUR, "paramNames" );
    
    try
   	{
      if ( xParamNames != null )
      {
        for (int xIdx=0; xIdx < xParamNames.length; xIdx++)
        {
          String xParamValue = IDataUtil.getString( xPipeline_CUR, xParamNames[xIdx] );
          // Only an exact empty string is removed: " " stays, and names not present in the
          // pipeline are ignored.
          if( null != xParamValue && xParamValue.equals( "" ) )
          {
            IDataUtil.remove( xPipeline_CUR, xParamNames[xIdx] );
            // For the name "status", both "status" and "statusList" are removed together.
            IDataUtil.remove( xPipeline_CUR, xParamNames[xIdx] + "List" );
          }
        }
      }
   	}
    // no exception expected
    finally
    {
      xPipeline_CUR.destroy();
    }	
			
      // --- <<IS-END>> ---

                
	}
}
