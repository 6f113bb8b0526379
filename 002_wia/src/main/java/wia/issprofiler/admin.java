/*
 * Administrative services for the profiler: registering it as a solution in the server's admin UI,
 * setting up its access-control group, starting and stopping profiling, and reporting status.
 * Registration passes getSolutionInfo as a callback, so the UI later calls back for the name,
 * label and link. A marker file managed by the shared VoiderHelper records a request that the
 * profiler library stay unloaded. getStatus and the licensing services compare that marker with
 * whether the library actually loaded.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;
import com.oblano.amabr.util.ExceptionHandler;
import com.oblano.wm.is.profiler.ServiceProfiler;
import com.oblano.wm.is.profiler.install.Completer;
import com.oblano.wm.is.util.ACLAdmin;

import java.io.File;
import java.io.IOException;

public final class admin

{
	// ---( internal utility methods )---

	final static admin _instance = new admin();

	static admin _newInstance() { return new admin(); }

	static admin _cast(Object o) { return (admin)o; }

	// ---( server methods )---




	public static final void getSolutionInfo (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getSolutionInfo)>> ---
		// [o] field:0:required name
		// [o] field:0:required text
		// [o] field:0:required url
		// [o] field:0:required target
		IDataCursor xPipelineCursor = pipeline.getCursor();
		
		IDataUtil.put(
			xPipelineCursor,
			"name",
			"issprofiler"
		);
		IDataUtil.put(
			xPipelineCursor,
			"text",
			"Service Profiler"
		);
		IDataUtil.put(
			xPipelineCursor,
			"url",
			"../WiaServiceProfiler"
		);
		IDataUtil.put(
			xPipelineCursor,
			"target",
			"Service Profiler"
		);
		
		xPipelineCursor.destroy();
		// --- <<IS-END>> ---

                
	}




	/**
	 * All probes run inside one try, so a Throwable from any of them reports both isStarted and
	 * isLoaded as false, with that Throwable's stack trace. The finally block adds the voider
	 * flags and all five booleans in every case, and logs any stack trace.
	 */
	public static final void getStatus (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getStatus)>> ---
		// [o] field:0:required isStarted
		// [o] field:0:required isLoaded
		// [o] field:0:required isJavaStackTraceCapable
		// [o] field:0:required isVoidActivated
		// [o] field:0:required isVoidEffective
		// [o] field:0:optional stackTrace
		
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		boolean xIsLibraryLoaded = false;
		boolean xIsProfilerStarted = false;
		boolean xIsJavaStackTraceCapable = false;
		
		String xStackTrace = null;
		
		try {
			xIsProfilerStarted = ServiceProfiler.isActive();
			xIsLibraryLoaded = ServiceProfiler.isLibraryLoaded();
			if (!xIsLibraryLoaded) {
				// When loading failed, the stored load error is rendered as the stack trace so the
				// caller sees why, and stack-trace capability stays false.
				xStackTrace = ExceptionHandler.stackTraceToString(ServiceProfiler.getLibraryLoadError());
			} else {
				xIsJavaStackTraceCapable = ServiceProfiler.isStackTraceCapable();
			}
		} catch (Throwable te) {
			xIsLibraryLoaded = false;
			xIsProfilerStarted = false;
			xStackTrace = ExceptionHandler.stackTraceToString(te);
		} finally {
			boolean xIsVoidActivated = mIssprofVoider.isActivated();
			boolean xIsVoidEffective = mIssprofVoider.isEffective(); 
			IDataUtil.put(xPipeline_CUR, "isStarted", new Boolean(xIsProfilerStarted));
			IDataUtil.put(xPipeline_CUR, "isLoaded", new Boolean(xIsLibraryLoaded));
			IDataUtil.put(xPipeline_CUR, "isVoidActivated", new Boolean(xIsVoidActivated));
			IDataUtil.put(xPipeline_CUR, "isVoidEffective", new Boolean(xIsVoidEffective));
			IDataUtil.put(xPipeline_CUR, "isJavaStackTraceCapable", new Boolean(xIsJavaStackTraceCapable));
			if (null != xStackTrace) {
				IDataUtil.put(xPipeline_CUR, "stackTrace", xStackTrace);
				Debug.log(8, "ISSPROF", xStackTrace);
			}
			xPipeline_CUR.destroy();
		}
		// --- <<IS-END>> ---

                
	}




	public static final void initialize (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(initialize)>> ---
		String xACLGroupName = "WiaServiceProfilers";
		// All ACL setup sits behind this check, so once the group exists a rerun leaves the folder
		// and service assignments as they are.
		if (ACLManager.getGroup(xACLGroupName) == null)
		{
			ACLAdmin.createACL(
				xACLGroupName,
				new String[]{"Administrators", "Developers"},
				null
			);
			
			// Assign the Service Profiler ACL to the profiler folders
			{
				String[] xFolderNames = new String[] {
					"wia.issprofiler",
					"wia.pub.issprofiler"
				};
				
				for(int xIdx=0;xIdx<xFolderNames.length;xIdx++) {
					// Both profiler folders get the new group; the two lifecycle services are then
					// given the Internal group by name.
					ACLManager.setAclGroup(
						xFolderNames[xIdx], 
						xACLGroupName
					);
				}
			}
			
			// Restrict startup and shutdown services to internal callers
			ACLManager.setAclGroup(
				"wia.issprofiler.admin:startup",
				"Internal"
			);
			
			ACLManager.setAclGroup(
				"wia.issprofiler.admin:shutdown",
				"Internal"
			);
		}
		// --- <<IS-END>> ---

                
	}




	/**
	 * A failure to create the tool folder is not thrown. Its message is added to the pipeline as
	 * "message" and the service completes normally.
	 */
	public static final void install (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(install)>> ---
		try {
			Completer.createToolFolder();
		} catch (Throwable e) {
			IDataCursor xPipeline_CUR = pipeline.getCursor();
			xPipeline_CUR.insertAfter("message", e.getMessage());
			xPipeline_CUR.destroy();
		}
		// --- <<IS-END>> ---

                
	}




	public static final void registerSolution (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(registerSolution)>> ---
		IData						xIN_Param = IDataFactory.create();
		
		IDataCursor					xIN_Cursor = xIN_Param.getCursor();
		
		xIN_Cursor.insertAfter("callback", "wia.issprofiler.admin:getSolutionInfo");
		
		xIN_Cursor.destroy(); xIN_Cursor = null;
		
		try {
			// Any failure of the UI registration is rethrown with its message only; the original
			// exception is not chained.
			Service.doInvoke("wm.server.ui", "addSolution", xIN_Param);
		} catch (Exception exn) {
			throw new ServiceException("Error while registering IS Service Profiler: '" + exn.getMessage() + "'");
		}
		
		
		// --- <<IS-END>> ---

                
	}




	public static final void start (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(start)>> ---
		// [i] field:0:required serverName
		// [i] field:0:required activationName
		// [o] field:0:required default
		// [o] field:0:required registered
		// [o] field:0:required activation
		
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		try {
			String xServerName = IDataUtil.getString(xPipeline_CUR, "serverName");
			String xActivationName = IDataUtil.getString(xPipeline_CUR, "activationName");
			// A blank or whitespace-only activation name becomes null, so "  " reaches activate
			// and the output the same way as an absent one.
			if (null != xActivationName) {
				xActivationName = xActivationName.trim();
				if (xActivationName.length() == 0) {
					xActivationName = null;
				}
			}
			
			String xHostName = ServerAPI.getServerName();
			int xHostPort = ServerAPI.getCurrentPort();
			
			// When the current port comes back as -1, the admin service getServerHost is asked
			// instead; if that fails or lacks serverPort, -1 stays. With host "node1" and port
			// 5555 the default name is "node1:5555", otherwise "node1:-1".
			if (xHostPort == -1) {
				try {
					IData xOUT_Params = Service.doInvoke("wm.server.admin", "getServerHost", IDataFactory.create());
					if (null != xOUT_Params) {
						IDataCursor xOUT_Params_CUR = xOUT_Params.getCursor();
						xHostPort = IDataUtil.getInt(xOUT_Params_CUR, "serverPort", -1);
						xOUT_Params_CUR.destroy();
					}
				} catch (Throwable e) { /* port stays unknown (-1) */ }
			}
			String xDefaultName = xHostName + ":" + xHostPort;
			
			if (null == xServerName) {
				xServerName = xDefaultName;
			}
			
			// The "registered" output is read back from the profiler after activation, so it shows
			// the name the profiler holds rather than the requested one.
			ServiceProfiler.activate(xServerName, xActivationName);
			
			IDataUtil.put(xPipeline_CUR, "default", xDefaultName);
			IDataUtil.put(xPipeline_CUR, "registered", ServiceProfiler.getServerName());
			IDataUtil.put(xPipeline_CUR, "activation", xActivationName);
		} catch (Exception e) {
			// Exceptions, including those from activate, become a ServiceException carrying only
			// the message, and the outputs set after the failing step are missing.
			throw new ServiceException(e.getMessage());
		} finally {
			xPipeline_CUR.destroy();
		}
		// --- <<IS-END>> ---

                
	}




	public static final void stop (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(stop)>> ---
		ServiceProfiler.deactivate();
		// --- <<IS-END>> ---

                
	}




	public static final void voiderActivate (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(voiderActivate)>> ---
		// [o] field:0:required isVoidActivated
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		try {
			// The finally block reports the marker's actual state even when changing it failed and
			// the error is rethrown.
			mIssprofVoider.activate();
		} catch (Throwable te) {
			throw new ServiceException(te);
		} finally {
			IDataUtil.put(xPipeline_CUR, "isVoidActivated", new Boolean(mIssprofVoider.isActivated()));
			xPipeline_CUR.destroy();
		}
		
		// --- <<IS-END>> ---

                
	}




	public static final void voiderDeactivate (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(voiderDeactivate)>> ---
		// [o] field:0:required isVoidActivated
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		try {
			mIssprofVoider.deactivate();
		} catch (Throwable te) {
			throw new ServiceException(te);
		} finally {
			IDataUtil.put(xPipeline_CUR, "isVoidActivated", new Boolean(mIssprofVoider.isActivated()));
			xPipeline_CUR.destroy();
		}
		
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
    private static VoiderHelper mIssprofVoider = admin._instance.new VoiderHelper();
    /**
     * Shared with the licensing services. The instance is an inner object built from _instance,
     * which is declared earlier so static initialization has it ready.
     */
    public static VoiderHelper getVoiderHelper() {
        return mIssprofVoider;
    }

    // Manages the marker file whose presence asks for the profiler library to stay unloaded
    public class VoiderHelper {
        private static final String FILE_NAME = "ISSPROF_VOID";
        
    	/**
    	 * A relative name, so the marker is resolved against the JVM's working directory.
    	 */
    	private File getReferenceFile() {
            return new File(FILE_NAME);
        }

        /**
         * An existing marker is left as is, so repeated activation is harmless; the boolean result
         * of createNewFile is not checked.
         */
        public void activate() throws IOException {
            File xLockFile = getReferenceFile();
            if (!xLockFile.exists()) {
                xLockFile.createNewFile();
            }
        }

        /**
         * With no marker present this does nothing; the boolean result of delete is not checked.
         */
        public void deactivate() throws IOException {
            File xLockFile = getReferenceFile();
            if (xLockFile.exists()) {
                xLockFile.delete();
            }
        }

        public boolean isActivated() {
            return getReferenceFile().exists();
        }
        
        /**
         * True when the library's loaded state matches the marker: marker present and library
         * unloaded, or marker absent and library loaded. A marker present while the library is
         * loaded gives false, as does an unloaded library with no marker. A Throwable from the
         * load check counts as not loaded.
         */
        public boolean isEffective() {
        	boolean xIsLibraryLoaded = false;
        	
        	try {
        		xIsLibraryLoaded = ServiceProfiler.isLibraryLoaded();
        	} catch (Throwable e) {
        		xIsLibraryLoaded = false;
        	}
        	
        	return xIsLibraryLoaded != this.isActivated();
       	}
    }
	// --- <<IS-END-SHARED>> ---
}
