/*
 * Keeps one static flag recording whether the current snapshot came from an XML file; setStatus
 * writes it from the pipeline's isLoadFromXMLFile and getStatus reads it back as a Boolean.
 */
package wia.issprofiler.data;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * This class is used for storing snapshot status, e.g., whether it is loaded
 * from an XML file
 *
 */
public final class loaded
{
	static final loaded _instance = new loaded();

	static loaded _newInstance()
	{
		return new loaded();
	}

	static loaded _cast(Object o)
	{
		return (loaded)o;
	}

	public final static void getStatus(IData pipeline)
        throws ServiceException
    {
		// pipeline
        IDataCursor pipelineCursor = pipeline.getCursor();
        IDataUtil.put(pipelineCursor, "isLoadFromXMLFile", new Boolean(loadedFromXMLFile));
        pipelineCursor.destroy();
    }

	public final static void setStatus(IData pipeline)
        throws ServiceException
    {
		// pipeline
        IDataCursor pipelineCursor = pipeline.getCursor();
        // A missing key or a null value leaves the flag unchanged, so callers may omit it.
        if (pipelineCursor.first("isLoadFromXMLFile"))
        {
        	// The cast throws ClassCastException if the value is not a Boolean.
        	Boolean newValue = (Boolean)pipelineCursor.getValue();
	        if (newValue != null)
	        {
		        loadedFromXMLFile = newValue.booleanValue();
	        }
        }
        pipelineCursor.destroy();
    }

	private static boolean loadedFromXMLFile = false;
}
