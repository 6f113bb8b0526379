package wia.issprofiler;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.StringOfItems;
import com.oblano.amabr.util.TimeStamp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;

public final class pkg_exclusion
{



    // ---( internal utility methods )---

    final static pkg_exclusion _instance = new pkg_exclusion();

    static pkg_exclusion _newInstance() { return new pkg_exclusion(); }

    static pkg_exclusion _cast(Object o) { return (pkg_exclusion)o; }

    // ---( server methods )---




	private final static String CF_PKG_EXCL_PAT = "package.exclude.patterns";

	public final static void getPatterns (IData pipeline)
        throws ServiceException
	{
		// pipeline
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		try{
			// Check to see if the patterns are in storage
			//
			checkLoadedPatterns();

			// Pattern list and load id to client - if there are any
			//
			if (mPatterns.count() > 0){
				IData[] xPackagePatterns = new IData[mPatterns.count()];
				for (int xIdx=0; xIdx < mPatterns.count(); xIdx++){
					xPackagePatterns[xIdx] = IDataFactory.create();
					IDataCursor xItem_CUR = xPackagePatterns[xIdx].getCursor();
					xItem_CUR.insertAfter("key",mPatterns.keyOf(xIdx));
					xItem_CUR.insertAfter("pattern",mPatterns.valueOf(xIdx));
					xItem_CUR.destroy();
				}
				IDataUtil.put(xPipeline_CUR,"patternList",xPackagePatterns);	// set pattern list
				IDataUtil.put(xPipeline_CUR,"patternLoadId",mPatternLoadId.getValue());	// set load id
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally{
			xPipeline_CUR.destroy();
		}
	}

	public final static void loadPatterns (IData pipeline)
        throws ServiceException
	{
		// pipeline
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		// Load Configuration File; the try closes the stream, on an error too
		//
		try (FileInputStream xConfigStream = new FileInputStream(getConfigFile())){
			mConfigData = new Properties();
			mConfigData.load(xConfigStream);

			// Split out any patterns from the property list
			//
			StringOfItems xPropPatterns = new StringOfItems(mConfigData.getProperty(CF_PKG_EXCL_PAT), ":");

			// Initialze the patterns stringOfItems object from properties
			//
			resetKeyGen();
			mPatterns = new StringOfItems("",":");
			for (int xIdx=0; xIdx < xPropPatterns.count(); xIdx++){
				mPatterns.set(getNextKey(),xPropPatterns.valueOf(xIdx));
			}
			mPatternLoadId = new TimeStamp(new Date());
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally{
			xPipeline_CUR.destroy();
		}
	}

	public final static void savePatterns (IData pipeline)
        throws ServiceException
	{
		// pipeline
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		try{
			// Collect current pattern data into colon delimited properties string
			//
			if (mPatterns != null){

				// Initialize the streams
				//
				FileOutputStream xConfigStream = new FileOutputStream(getConfigFileName());

				// Create String Of Items object to render the default separator
				//
				StringOfItems xPropPatterns = new StringOfItems("",":");
				xPropPatterns.setDropLastSeparator(true);
				for (int xIdx=0; xIdx < mPatterns.count(); xIdx++){
					xPropPatterns.set(mPatterns.valueOf(xIdx));
				}
				mConfigData.setProperty( CF_PKG_EXCL_PAT, xPropPatterns.toString());

				// Write data out, then close streams, on an error too
				//
				try{
					mConfigData.store( xConfigStream, "IS Service Profiler Admin Properties"); 
				} finally{
					xConfigStream.close();
				}
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally{
			xPipeline_CUR.destroy();
		}
	}

	public final static synchronized void setPatterns (IData pipeline)
        throws ServiceException
	{
		// pipeline
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		String[] xRemovePatternKeyList	= IDataUtil.getStringArray(xPipeline_CUR,"removePatternKeyList");
		String xNewPattern				= IDataUtil.getString(xPipeline_CUR,"newPattern");
		String xPatternLoadId			= IDataUtil.getString(xPipeline_CUR,"patternLoadId");
		try{
			// Check to see if the patterns are in storage
			//
			checkLoadedPatterns();

			// Load current pattern set and remove any specified
			//
			if (xRemovePatternKeyList != null){
				// See if pattern load id matches current pattern set load id
				//
				if (xPatternLoadId == null || ! xPatternLoadId.equals(mPatternLoadId.getValue())){
					// The pattern pool load id that we are trying to modify doesn't match
					// the current pool load id. This means that people may be mucking with the
					// same pattern set and causing update errors.
					//
					IDataUtil.put(xPipeline_CUR,"message","Invalid pattern Internal Load Id. Your remove patterns have been discarded.\n The package may have been reloaded.\nPlease try again.");
				}
				else{
					// Remove the specified keys from the pattern list
					//
					for (int xIdx=0; xIdx < xRemovePatternKeyList.length; xIdx++){
						mPatterns.remove(xRemovePatternKeyList[xIdx]);
					}
				}
			}

			// Set new pattern data
			//
			if (xNewPattern != null && xNewPattern.trim().length() > 0){
				mPatterns.set(getNextKey(),xNewPattern);
			}

			// Return current pattern list
			//
			getPatterns(pipeline);
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally{
			xPipeline_CUR.destroy();
		}
	}


     // 
     // Utility Routines
     // 


	private static String mphPackagePath=null;		// package path, relative to the server directory
	private static String mphConfigFileName=null;	// config file and path name

	private static Properties mConfigData = null;	// Configuration data

	private static StringOfItems mPatterns= null;
	private static TimeStamp mPatternLoadId = new TimeStamp(new Date());	// Initial load id is creation date/time
	private static int mKey = 0;

	private static File getConfigFile() throws Exception
	{
		File xResult = new File(getConfigFileName());
		xResult.createNewFile();
		return xResult;
	}

	private static String getConfigFileName() throws Exception
	{
		if (mphConfigFileName==null) mphConfigFileName = getPackagePath() + File.separator + "config" + File.separator + "admin" + ".cnf";
		return mphConfigFileName;
	}

	private static String getPackagePath() throws Exception
	{
		if (mphPackagePath==null){
			mphPackagePath = new StringBuffer()
				.append("packages")
				.append(File.separator)
				.append(InvokeState.getCurrentService().getPackage().getName())
				.toString();
		}
		return mphPackagePath;
	}

	private static void checkLoadedPatterns() throws Exception
	{
		if (mPatterns == null){
			loadPatterns(IDataFactory.create());
		}
	}

	private static String getNextKey() throws Exception
	{
		return new StringBuffer().append("#").append(++mKey).toString();
		
	}

	private static void resetKeyGen() throws Exception
	{
		mKey = 0;
	}
}
