/*
 * Holds one process-wide snapshot in static state so later service calls can reuse it while it is
 * being viewed. set stores or clears the snapshot according to the pipeline's "frozen" flag,
 * isFrozen reports the flag, and getSavedSnapshot hands back the stored document. set and isFrozen
 * are synchronized on the class and keep frozen true only while a snapshot is held, so set must
 * run with frozen true before getSavedSnapshot returns a document instead of null.
 */
package wia.issprofiler.data;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * This class is used for freezing a snapshot for reuse in subsequent service requests
 * while the snapshot data is being viewed
 *
 */
public final class freeze
{
	static final freeze _instance = new freeze();

	static freeze _newInstance()
	{
		return new freeze();
	}

	static freeze _cast(Object o)
	{
		return (freeze)o;
	}

	public final static void getSavedSnapshot(IData pipeline)
        throws ServiceException
    {
		// pipeline
        IDataCursor pipelineCursor = pipeline.getCursor();
        // Puts the stored reference as is, which is null until set has stored a snapshot or after
        // set cleared it.
        IDataUtil.put(pipelineCursor, "snapshot", savedSnapshot);
        pipelineCursor.destroy();
    }

	public final static synchronized void isFrozen(IData pipeline)
        throws ServiceException
    {
		// pipeline
        IDataCursor pipelineCursor = pipeline.getCursor();
        if (frozen)
        {
        	// Drops the flag when no snapshot is held, so a true answer always comes with a
        	// snapshot.
        	frozen = savedSnapshot != null;
        }
        IDataUtil.put(pipelineCursor, "frozen", new Boolean(frozen));
        pipelineCursor.destroy();
    }

	public final static synchronized void set(IData pipeline)
        throws ServiceException
    {
		// pipeline
        IDataCursor pipelineCursor = pipeline.getCursor();
        // The cast throws ClassCastException if "frozen" holds anything other than a Boolean.
        Boolean newValue = (Boolean)IDataUtil.get(pipelineCursor, "frozen");
        if (newValue != null)
        {
	        frozen = newValue.booleanValue();
	        if (frozen)
	        {
	        	// Freezing needs a snapshot in the same pipeline; without one, savedSnapshot is
	        	// already null here and the flag is reset before the call fails.
	        	savedSnapshot = IDataUtil.getIData(pipelineCursor, "snapshot");
	        	if (savedSnapshot == null)
	        	{
	        		frozen = false;
	        		pipelineCursor.destroy();
	        		throw new ServiceException("Snapshot cannot be 'null'.");
	        	}
	        }
	        else
	        {
	        	// Unfreezing releases the stored snapshot so getSavedSnapshot yields null
	        	// afterwards.
	        	savedSnapshot = null;
	        }
	        pipelineCursor.destroy();
        }
        else
        {
        	pipelineCursor.destroy();
    		// A missing "frozen" input fails without touching the current state.
    		throw new ServiceException("Freeze setting cannot be 'null'.");
        }
    }

	private static boolean frozen = false;
	private static IData savedSnapshot = null;

}
