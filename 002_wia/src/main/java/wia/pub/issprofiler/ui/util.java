/*
 * Looks up the type of a named service through ServiceInfo and writes it to serviceType. Any
 * failure is reported as the type "warning", with the exception's text in message, instead of
 * being thrown.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.oblano.wm.is.util.ServiceInfo;

public final class util
{
  // ---( internal utility methods )---

  final static util _instance = new util();

  static util _newInstance() { return new util(); }

  static util _cast(Object o) { return (util)o; }

  // ---( server methods )---




	public static final void getServiceType (IData pipeline)
        throws ServiceException
	{
    // --- <<IS-START(getServiceType)>> ---
    // @sigtype java 3.0
    // [i] field:0:required serviceName
    // [o] field:0:required serviceType
    // [o] field:0:optional message
    IDataCursor xPipelineCursor = pipeline.getCursor();
    String xServiceName = IDataUtil.getString( xPipelineCursor, "serviceName" );
    String xServiceType = null;

    try
    {
      xServiceType = ServiceInfo.getServiceType(xServiceName);
    }
    catch ( Exception exn )
    {
      // message is only written on failure, so on success any earlier message in the pipeline is
      // left as it was.
      IDataUtil.put( xPipelineCursor, "message", exn.getMessage() );
      xServiceType = "warning";
    }
    finally
    {
      // Runs in finally, so serviceType is written after both a successful lookup and a failure.
      IDataUtil.put( xPipelineCursor, "serviceType", xServiceType );
      xPipelineCursor.destroy();
    }			
      // --- <<IS-END>> ---

                
	}
}
