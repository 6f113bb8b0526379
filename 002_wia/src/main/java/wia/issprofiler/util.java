/*
 * Provides profiler admin services that each read their inputs from the pipeline through a cursor,
 * write results back under fixed keys, and destroy the cursor afterwards. The services clear or
 * create a directory, return a fixed export subfolder and URL, filter the server's package names
 * by regular expressions, report cache counts for cached services, and sort a document list or a
 * string list in place. getFilteredPackageNames hands its patternList documents, each carrying a
 * "pattern" field, to getPackageList. That helper compiles the patterns, filters the installed
 * package names in exclude or include mode, and then keeps only the names PackageManager resolves.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public final class util
{



    // ---( internal utility methods )---

    final static util _instance = new util();

    static util _newInstance() { return new util(); }

    static util _cast(Object o) { return (util)o; }

    // ---( server methods )---




	public static final void deleteAllFiles (IData pipeline)
        throws ServiceException
	{
		// pipeline
		IDataCursor xPipelineCursor = pipeline.getCursor();
		try{
			String xFolderName = IDataUtil.getString(xPipelineCursor,"dir");
			if (xFolderName != null){
				File xFolder = new File(xFolderName);
				if (xFolder.exists() && xFolder.isDirectory()){
					// listFiles returns null if the directory cannot be read, so the null check
					// skips deletion instead of failing.
					File[] xFileList = xFolder.listFiles();
					if (xFileList != null){
						for (int xIdx=0; xIdx < xFileList.length; xIdx++){
							// The boolean result of delete is ignored, so a subdirectory that
							// still holds files stays in place and no error is raised.
							xFileList[xIdx].delete();
						}
					}
				}
				else{
					// Reached when the path does not exist or is not a directory; mkdirs creates
					// the whole missing chain, but it cannot replace a plain file already at that
					// path.
					xFolder.mkdirs();
				}
			}
		} catch (Exception e){
			throw new ServiceException(e);
		} finally{
			xPipelineCursor.destroy();
		}
	}

	public static final void getFileExportSubfolder (IData pipeline)
        throws ServiceException
	{
		// pipeline
		IDataCursor xPipelineCursor = pipeline.getCursor();
		// subdir starts with the platform separator, for example "/pub/replicate/outbound" on
		// Unix, while url below always uses forward slashes and ends with one:
		// "replicate/outbound/".
		IDataUtil.put(xPipelineCursor,"subdir", 
				new StringBuffer()
							.append(File.separator)
							.append("pub")
							.append(File.separator)
							.append("replicate")
							.append(File.separator)
							.append("outbound")
							.toString()
				);
		IDataUtil.put(xPipelineCursor,"url", 
				new StringBuffer(
							).append("replicate")
							.append("/")
							.append("outbound")
							.append("/")
							.toString()
				);
		xPipelineCursor.destroy();
	}

	public static final void getFilteredPackageNames (IData pipeline)
        throws ServiceException
	{
		// pipeline
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		Boolean xIsExclude = (Boolean) IDataUtil.get(xPipeline_CUR,"isExclude");
		IData[] xPatternList = IDataUtil.getIDataArray(xPipeline_CUR,"patternList");
		try{
			// A missing isExclude means exclude mode, so a caller that passes no flag and no
			// patterns gets every active package.
			if (xIsExclude == null) xIsExclude = new Boolean(true);
			IDataUtil.put(xPipeline_CUR,"packageNames", getPackageList(xPatternList,xIsExclude));
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally{
			xPipeline_CUR.destroy();
		}
	}

	public static final void getServiceCacheStats (IData pipeline)
        throws ServiceException
	{
		// pipeline
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		// Prepare to collect pertinent stat data
		Vector xCacheDocuments = new Vector();
		// Each Values entry describes one service; only entries whose isCached is "Y" produce an
		// output document.
		Values[] xSvcStats = ((Values[]) Statistics.getSvcStatValues(false).get("SvcStats"));
		for (int xIdx=0; xIdx < xSvcStats.length; xIdx++){
			IDataCursor xSvcStats_CUR = xSvcStats[xIdx].getCursor();
			// isCached = 'Y'
			String xIsCachedStr = IDataUtil.getString(xSvcStats_CUR,"isCached");
			if (xIsCachedStr.equals("Y")){
				IData xDocument = IDataFactory.create();
				IDataCursor xDocument_CUR = xDocument.getCursor();
				// Service Name
				String xServiceName = new StringBuffer()
					.append((Name) IDataUtil.get(xSvcStats_CUR,"ifc"))
					.append(":")
					.append((Name) IDataUtil.get(xSvcStats_CUR,"svc"))
					.toString();
				// # cache entries
				String xEntryCountStr = IDataUtil.getString(xSvcStats_CUR,"cEntries");
				// A "&nbsp;" placeholder in the statistics means there is no value, so it is
				// counted as zero.
				if (xEntryCountStr.equals("&nbsp;")) xEntryCountStr = "0";
				// # cache hits
				String xHitCountStr = IDataUtil.getString(xSvcStats_CUR,"cHitTotal");
				if (xHitCountStr.equals("&nbsp;")) xHitCountStr = "0";

				// Convert Entry and Hit counts
				Long xEntryCount = null;
				try{
					// Text that does not parse also becomes zero, so "12" gives 12 and any
					// non-numeric text gives 0.
					xEntryCount = new Long(xEntryCountStr);
				} catch (NumberFormatException nfe){
					xEntryCount = new Long(0);
				}
				Long xHitCount = null;
				try{
					xHitCount = new Long(xHitCountStr);
				} catch (NumberFormatException nfe){
					xHitCount = new Long(0);
				}

				// Store the data in the document
				xDocument_CUR.insertAfter("serviceName", xServiceName);
				xDocument_CUR.insertAfter("entryCount", xEntryCount);
				xDocument_CUR.insertAfter("hitCount", xHitCount);

				// Cleanup the document cursor
				xDocument_CUR.destroy();

				// Accumulate result list
				xCacheDocuments.add(xDocument);
			}
			xSvcStats_CUR.destroy();
		}

		// Render result data in the output pipeline
		IData[] xResult = new IData[xCacheDocuments.size()];
		// The array is presized to the vector's size, so toArray fills it directly and returns the
		// same array.
		xResult = (IData[]) xCacheDocuments.toArray(xResult);
		IDataUtil.put(xPipeline_CUR,"CachedSvcStats", xResult);

		// cleanup
		xPipeline_CUR.destroy();
	}

	public static final void sortDocumentList (IData pipeline)
        throws ServiceException
	{
		// pipeline
		IDataCursor xPipeline_CUR = pipeline.getCursor();
			IData[] xDocuments = IDataUtil.getIDataArray(xPipeline_CUR,"documents");
			if (xDocuments != null){
				IData xConfig = IDataUtil.getIData(xPipeline_CUR,"config");
				if (xConfig != null){
					IDataCursor xConfigCursor = xConfig.getCursor();
					String xKey = IDataUtil.getString(xConfigCursor,"key");
					if (xKey != null){
						boolean xIsReverseOrder=false;
						Boolean xIsAscending = (Boolean) IDataUtil.get(xConfigCursor,"isAscending");
						if (xIsAscending!=null) xIsReverseOrder = !xIsAscending.booleanValue();
						// isAscending false turns on reverse order; when isAscending is absent the
						// sort is ascending.
						IData[] xSortedDocuments = IDataUtil.sortIDataArrayByKey(xDocuments,xKey,0,null,xIsReverseOrder);
						if (xSortedDocuments!= null){
							// The sorted array replaces the input under the same key; if the sort
							// returns null, the original documents stay as they were.
							IDataUtil.put(xPipeline_CUR,"documents",xSortedDocuments);
						}
					}
					xConfigCursor.destroy();
				}
			}
		xPipeline_CUR.destroy();
	}

	public static final void sortStringList (IData pipeline)
        throws ServiceException
	{
		// pipeline
		IDataCursor xPipeline_CUR = pipeline.getCursor();
		String[] xSource = IDataUtil.getStringArray(xPipeline_CUR,"strings");
		if (xSource!=null && xSource.length > 0){
			boolean xIsReversed = IDataUtil.getBoolean(xPipeline_CUR,"reversed");
			if (xIsReversed){
				// Specify a comparator to reverse the sort

				Comparator xReversor = new Comparator(){
					public int compare(Object o1, Object o2){
						// Negating the natural comparison puts "b" before "a".
						return -((String)o1).compareTo((String)o2);
					}
					public boolean equals(Object obj){
						return obj.equals(this);
					}
				};

				// Arrays.sort reorders the caller's array in place; the put below only stores that
				// same array back under "strings".
				Arrays.sort(xSource,xReversor);
			}
			else{
				// Just use the default sort
				Arrays.sort(xSource);
			}
			IDataUtil.put(xPipeline_CUR,"strings",xSource);
		}
		xPipeline_CUR.destroy();
	}


     // 
     // Utility Routines
     // 


	private static String[] getPackageList(IData[] patternList, boolean isExclude) throws RESyntaxException{
		// With no patterns, exclude mode keeps every package name and include mode keeps none.
		String[] xResult = ServerAPI.getPackages();
		if (patternList != null && patternList.length > 0){
			// Collect and Compile REs
			RE[] xRE_List = new RE[patternList.length];
			for (int xIdx=0; xIdx < patternList.length; xIdx++){
				IDataCursor xPatternList_CUR = patternList[xIdx].getCursor();
				// Each pattern is compiled once before matching; bad syntax throws
				// RESyntaxException, which the caller wraps in a ServiceException.
				xRE_List[xIdx] = new RE(IDataUtil.getString(xPatternList_CUR,"pattern"));
				xPatternList_CUR.destroy();
			}

			if (isExclude){
				// Exclude matches

				int xRejectCount = 0;

				// Build the exclude list based on any match
				for (int xIdx=0; xIdx < xResult.length; xIdx++){
					// compare package name with regexp
					for (int xRE_Idx=0; xRE_Idx < xRE_List.length; xRE_Idx++){
						// RE.match succeeds on a match anywhere in the name unless the pattern is
						// anchored, so "Wm" matches both "WmRoot" and "MyWmTools".
						if (xRE_List[xRE_Idx].match(xResult[xIdx])){
							// clear the element in the original result array
							xResult[xIdx] = null;
							xRejectCount++;
							// Stopping at the first matching pattern counts each package once, so
							// xRejectCount equals the number of nulled slots.
							break;
						}
					}
				}
				
				// If there are any rejects then compress the result array
				if (xRejectCount>0){

					// The size is exact because of that single count per package: for example, 5
					// packages with 2 rejected gives an array of length 3 with no null gaps.
					String[] xTmp = new String[xResult.length-xRejectCount];
					int xTmpIdx = 0;
					for (int xIdx=0; xIdx < xResult.length; xIdx++){
						if (xResult[xIdx] != null){
							xTmp[xTmpIdx++] = xResult[xIdx];
						}
					}
					xResult=xTmp;
				}
			}
			else{
				// Include matches

				Vector xIncludedList = new Vector();

				// Build the include list based on any match
				for (int xIdx=0; xIdx < xResult.length; xIdx++){
					// compare package name with regexp
					for (int xRE_Idx=0; xRE_Idx < xRE_List.length; xRE_Idx++){
						if (xRE_List[xRE_Idx].match(xResult[xIdx])){
							xIncludedList.add(xResult[xIdx]);
							// The break keeps a name matched by several patterns from being added
							// more than once.
							break;
						}
					}
				}
				
				// Resync the result array
				xResult = (String[]) xIncludedList.toArray(new String[0]);
			}
		}
		else{
			// There are no patterns so treat the same a exclude and assign
			// the result based on include/exclude
			if (isExclude == false) xResult = new String[0];
		}

		// Make sure only active packages are used to resolve services and make 
		// the visible in the console
		//
		if (xResult.length > 0){
			Vector xActivePackages = new Vector();
			for (int xIdx=0; xIdx < xResult.length; xIdx++){
				// A name that PackageManager does not resolve is dropped, so only loaded packages
				// reach the console.
				if ((PackageManager.getPackage(xResult[xIdx])) != null){
					xActivePackages.add(xResult[xIdx]);
				}
			}
			xResult = (String[]) xActivePackages.toArray(new String[0]);
		}

		return xResult;
	}
}
