/*
 * Builds a paged JavaScript tree of a profiler snapshot for a web page, and answers later requests
 * from state kept in the user session. generateTreeScript walks the nested invocation data depth
 * first, numbers service nodes from 1 in visit order and renders one tree-add call per node. It
 * splits whole top-level subtrees into pages of about pageSize nodes and stores the result as a
 * BrowsingState under one session key. Paging calls, getServiceDetails and
 * getServerFormattedDetails read only that stored state, so they need the same session and an
 * earlier generation call. A node id doubles as its position in the stored node array, offset by
 * one.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.Time;
import com.oblano.wm.is.profiler.ui.BSScriptHelper;
import com.oblano.wm.is.profiler.ui.ValueHelper;

import java.util.Date;
import java.util.Vector;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public final class browseSnapshot

{
	// ---( internal utility methods )---

	final static browseSnapshot _instance = new browseSnapshot();

	/**
	 * Parent id given to the server node; it is pre-incremented so the server node itself gets id
	 * 0.
	 */
	private final static int ROOT_ID = -1;
	/**
	 * Id of the server node, which is the parent of every top-level service row.
	 */
	private final static int SERVERNODE_ID = 0;
	/**
	 * Session key under which the latest BrowsingState is stored and looked up by all three
	 * services.
	 */
	private final static String KEY_BROWSINGSTATE="BrowsingState";

	static browseSnapshot _newInstance() { return new browseSnapshot(); }

	static browseSnapshot _cast(Object o) { return (browseSnapshot)o; }

	// ---( server methods )---




	public static final void generateTreeScript (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(generateTreeScript)>> ---
		
		IDataCursor xPipelineCursor = pipeline.getCursor();
		// A non-null pageNumber selects the paging branch, which re-renders stored state;
		// otherwise a new snapshot is built from source and config.
		Integer xPageNumber = (Integer) IDataUtil.get(xPipelineCursor, "pageNumber");
		// Appending an empty string turns a missing flag into the text "null", which
		// Boolean.valueOf reads as false.
		boolean xIsAverageTimes = Boolean.valueOf((IDataUtil.getString(xPipelineCursor, "isAverageTimes") + ""));
		try
		{	
		    if (null!=xPageNumber)
		    {	// Change page.
		    	Session xSession = Service.getSession();
		    	if (null==xSession){
		    		throw new ServiceException("Paging requires a active Session.");
		    	}
		    	BrowsingState xBS = (BrowsingState) xSession.get(KEY_BROWSINGSTATE);
		    	if (null==xBS){
		    		throw new ServiceException("BrowsingState object is missing from Session.");
		    	}
		    	int xTargetPage = xPageNumber.intValue();
		    	// Valid pages run from 1 to pageCount; a snapshot with no root invocations has
		    	// pageCount 0, so every page number is rejected.
		    	if (xTargetPage>=1 && xTargetPage<=xBS.pageCount)
		    	{
		    		IDataUtil.put(xPipelineCursor, "script", renderPageScript(xBS, xTargetPage).toString());
		    		setPaging(xPipelineCursor, xBS, xTargetPage);
		    	}else{
		    		throw new ServiceException("Invalid page number: " + xTargetPage);
		    	}
		    }
		    else
		    {	// Generate scripts.
			    // Initialize.
				IData xSource = IDataUtil.getIData(xPipelineCursor, "source");
			    IData xConfig = IDataUtil.getIData(xPipelineCursor, "config");
			    // If either source or config is missing, the service writes no outputs and throws
			    // nothing.
			    if(null!=xSource && null!=xConfig)
			    {
				    IDataCursor xConfig_CUR = xConfig.getCursor();
					String xObjectName = IDataUtil.getString(xConfig_CUR, "objectName");
					String xServerPageURL = IDataUtil.getString(xConfig_CUR, "serverPageURL");
					String xServicePageURL = IDataUtil.getString(xConfig_CUR, "servicePageURL");
					String xImagesFolder = IDataUtil.getString(xConfig_CUR, "imagesFolder");
					// pageSize falls back to 1000 nodes per page when config omits it.
					int xPageSize = IDataUtil.getInt(xConfig_CUR, "pageSize", 1000);
					xConfig_CUR.destroy();
					IDataCursor xSourceCursor = xSource.getCursor();			
					// Start building page.
					ScriptBuildingState xBuildState = _instance.new ScriptBuildingState(xPageSize);
					xBuildState.scriptHelper = new BSScriptHelper();  
					xBuildState.treeObjectName = xObjectName;
					int xRootNodeId = ROOT_ID;
					StringBuffer xTargetScript = xBuildState.scriptHeading;				
				 	// Header
					xBuildState.scriptHelper.renderVariableNameDeclarations( xTargetScript ) ;
				 	// Produces var u1='<url>?id='; so each service row can build its detail link
				 	// as u1+id.
				 	xTargetScript.append("var u1='").append(escapeScriptString(xServicePageURL)).append("?id='").append(";").append(xBuildState.EOL);
				 	xTargetScript.append("var f1='bs_detail';").append(xBuildState.EOL);					
				    xTargetScript.append(xObjectName).append("=new dTree('").append(xObjectName).append("');").append(xBuildState.EOL);
					xTargetScript.append(xObjectName).append(".setImagesFolder('").append(escapeScriptString(xImagesFolder)).append("');").append(xBuildState.EOL);					
					// After these two lines the server node has id 0 and parent -1, and
					// xRootNodeId is 0.
					int xParentNodeId = xRootNodeId;
					int xNodeId = ++xRootNodeId;
					xBuildState.sampleKey = IDataUtil.getString(xSourceCursor, "SampleKey");
					xBuildState.serverName = IDataUtil.getString(xSourceCursor, "ServerName");
					xBuildState.sampleBeginTime =  (Date) IDataUtil.get(xSourceCursor, "SampleBeginTime");
					xBuildState.sampleEndTime =  (Date) IDataUtil.get(xSourceCursor, "SampleEndTime");
					// The server row goes into the shared heading rather than the node list, so it
					// is written on every page and every top-level row finds its parent.
					xTargetScript.append(xObjectName).append(".add(").append(xNodeId).append(',').append(xParentNodeId)
								.append(",'").append(escapeScriptString(escapeMarkup(xBuildState.serverName))).append("','").append(escapeScriptString(xServerPageURL)).append("?id=").append(xNodeId)
						   		.append("','").append(escapeScriptString(escapeMarkup(xBuildState.sampleKey))).append("',f1);").append(xBuildState.EOL);
					IData[] xRootInvocations = IDataUtil.getIDataArray(xSourceCursor, "RootInvocations");
					// With no root invocations no page is recorded, so the rendered script is
					// empty and pageCount is 0.
					if (null!=xRootInvocations && xRootInvocations.length>0)
					{
						ServiceDetail xRootNode = newServiceDetail(xRootNodeId);
						// addPage pre-increments, so passing 0 records node 1 as the top of page
						// 1.
						xBuildState.addPage(xRootNodeId);
						generateInvocationListScript(xRootNode, xRootInvocations, xBuildState, true, xIsAverageTimes);
					}
					// Tail
					StringBuffer xTrailingScript = xBuildState.scriptTrailing;	
					// Trailing lines are appended to every rendered page after the node rows.
					xTrailingScript.append(xObjectName).append(".icon.root='images/tree_server.gif';").append(xBuildState.EOL);    
					xTrailingScript.append("document.write(").append(xObjectName).append(");").append(xBuildState.EOL);
				    xSourceCursor.destroy();
					// Cook BrowsingState object.
					BrowsingState xBS = _instance.new BrowsingState();
					xBS.pageSize = xBuildState.pageSize;
					xBS.pageCount = xBuildState.getPageCount();
					xBS.scriptHeading = xBuildState.scriptHeading;
					xBS.scriptTrailing = xBuildState.scriptTrailing;
					// The vectors become arrays for the stored state; the heading and trailing
					// buffers are the same objects the builder filled.
					xBS.pageTopNodeIds = (Integer[]) xBuildState.pageTopNodeIds.toArray( new Integer[0] );
					xBS.serviceNodes = (ServiceDetail[]) xBuildState.serviceNodes.toArray( new ServiceDetail[0] );
					xBS.sampleKey = xBuildState.sampleKey;
					xBS.serverName = xBuildState.serverName;
					xBS.sampleBeginTime = xBuildState.sampleBeginTime;
					xBS.sampleEndTime = xBuildState.sampleEndTime;
					// Page 1 is rendered right away, so the first response needs no second
					// request.
					IDataUtil.put(xPipelineCursor, "script", renderPageScript(xBS, 1).toString());
					setPaging(xPipelineCursor, xBS, 1);
					// Save the new page object into the Session.
					Session xSession = Service.getSession();
					// Without a session the script is still returned, but nothing is stored, so
					// later paging and detail requests fail.
					if (null!=xSession){
						xSession.put(KEY_BROWSINGSTATE, xBS);
					}	
			    }
		    }
		}finally{
			// The cursor is destroyed only after all outputs are written, including when an
			// exception is thrown.
			xPipelineCursor.destroy();
		}
			
		// --- <<IS-END>> ---

                
	}



	/**
	 * Returns sample key, server name and formatted sample times from the stored snapshot; it
	 * reads no profiler data itself.
	 */
	public static final void getServerFormattedDetails (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getServerFormattedDetails)>> ---
		IDataCursor xPipelineCursor = pipeline.getCursor();
		try
		{	
	    	Session xSession = Service.getSession();
	    	if (null==xSession){
	    		throw new ServiceException("Paging requires a active Session.");
	    	}
	    	BrowsingState xBS = (BrowsingState) xSession.get(KEY_BROWSINGSTATE);
	    	if (null==xBS){
	    		throw new ServiceException("BrowsingState object is missing from Session.");
	    	}
	    	String xDateFormatMask = IDataUtil.getString(xPipelineCursor, "dateFormatMask");
	    	// dateFormatMask must be supplied, since the SimpleDateFormat constructor throws on a
	    	// null pattern.
	    	java.text.SimpleDateFormat xSDF = new java.text.SimpleDateFormat (xDateFormatMask);
	    	IDataUtil.put(xPipelineCursor, "sk", xBS.sampleKey);
	    	IDataUtil.put(xPipelineCursor, "sn", xBS.serverName);
	    	IDataUtil.put(xPipelineCursor, "sbt", xSDF.format(xBS.sampleBeginTime));
	    	IDataUtil.put(xPipelineCursor, "set", xSDF.format(xBS.sampleEndTime));
		}finally{
			xPipelineCursor.destroy();
		}
			
		// --- <<IS-END>> ---

                
	}



	/**
	 * Bad or missing id input is reported in the "message" output, while a missing session or
	 * stored state throws a ServiceException.
	 */
	public static final void getServiceDetails (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getServiceDetails)>> ---
		IDataCursor xPipelineCursor = pipeline.getCursor();
		String xIdStr = IDataUtil.getString(xPipelineCursor, "id");
		try
		{	
			String xErrMsg=null;
			int xId=0;
			// Three input cases: absent id, blank id after trimming, and non-numeric id; each sets
			// an error and skips the lookup.
			if (null!=xIdStr){
				xIdStr = xIdStr.trim();
				if (xIdStr.length()>0){
					try{
						xId=Integer.parseInt(xIdStr);
					}catch (NumberFormatException nfe){
						xErrMsg="Invalid 'id' value: '" + xIdStr + "'.";
					}
				}else{
					xErrMsg="Invalid 'id' value: '" + xIdStr + "'.";
				}
			}else{
				xErrMsg="Missing mandatory parameter: 'id'.";
			}
			if (null==xErrMsg){
				Session xSession = Service.getSession();
				if (null==xSession){
					throw new ServiceException("Paging requires a active Session.");
				}
				BrowsingState xBS = (BrowsingState) xSession.get(KEY_BROWSINGSTATE);
				if (null==xBS){
					throw new ServiceException("BrowsingState object is missing from Session.");
				}
				// Ids run from 1 to the number of service nodes; id 0 is the server node and has
				// no entry here.
				if (xId>=1 && xId<=xBS.serviceNodes.length)
				{
					// Service nodes were stored in numbering order starting at id 1, so id 5 is at
					// index 4.
					ServiceDetail xSD = xBS.serviceNodes[xId-1]; 
					IDataUtil.put(xPipelineCursor, "pn", xSD.packageName);
					IDataUtil.put(xPipelineCursor, "cc", ""+xSD.callCount);
					IDataUtil.put(xPipelineCursor, "ec", ""+xSD.exceptionCount);
					IDataUtil.put(xPipelineCursor, "ac", ""+xSD.aggregatedCount);	
					IDataUtil.put(xPipelineCursor, "oce", ValueHelper.getTrimmedTime(new Time(xSD.ownElapsedTime)));
					// CPU times are in nanoseconds and are rounded to milliseconds before display,
					// for example 2,500,000 ns becomes 2.5 and rounds to 3 ms.
					IDataUtil.put(xPipelineCursor, "ocs", ValueHelper.getTrimmedTime(new Time(Math.round((double)xSD.ownSpentTime/1000000))));
					IDataUtil.put(xPipelineCursor, "wce", ValueHelper.getTrimmedTime(new Time(xSD.withChildrenElapsedTime)));
					IDataUtil.put(xPipelineCursor, "wcs", ValueHelper.getTrimmedTime(new Time(Math.round((double)xSD.withChildrenSpentTime/1000000))));
					// The min/max outputs are set only when the snapshot carried them for this
					// node.
					if (xSD.hasWithChildrenMinMax)
					{	
						IDataUtil.put(xPipelineCursor, "wcemn", ValueHelper.getTrimmedTime(new Time(xSD.withChildrenElapsedTimeMin)));
						IDataUtil.put(xPipelineCursor, "wcemx", ValueHelper.getTrimmedTime(new Time(xSD.withChildrenElapsedTimeMax)));
						IDataUtil.put(xPipelineCursor, "wcsmn", ValueHelper.getTrimmedTime(new Time(Math.round((double)xSD.withChildrenSpentTimeMin/1000000))));
						IDataUtil.put(xPipelineCursor, "wcsmx", ValueHelper.getTrimmedTime(new Time(Math.round((double)xSD.withChildrenSpentTimeMax/1000000))));
					}
					// csn is omitted rather than set to null when no calling service name was
					// recorded.
					if (xSD.callingServiceName!=null){	
						IDataUtil.put(xPipelineCursor, "csn", xSD.callingServiceName);
					}
				}
				else
				{
					xErrMsg = "'id' out of range: '" + xId + "'.";
				}
			}
			if (null!=xErrMsg){
				IDataUtil.put(xPipelineCursor, "message", xErrMsg);
			}
		}finally{
			xPipelineCursor.destroy();
		}

			
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	// ---( internal utility methods )---
	
	private static void setPaging(
		IDataCursor pipeline, 
		BrowsingState state, 
		int pageNumber)
	{
		// Example: pageCount 3 on page 3 gives isPaging true, hasPreviousPage true and hasNextPage
		// false.
		IDataUtil.put(pipeline, "pageCount", ""+state.pageCount);
    	IDataUtil.put(pipeline, "pageNumber", "" + pageNumber);
    	IDataUtil.put(pipeline, "isPaging", new Boolean(state.pageCount>1));
    	IDataUtil.put(pipeline, "hasPreviousPage", new Boolean(pageNumber>1));
    	IDataUtil.put(pipeline, "hasNextPage", new Boolean(pageNumber<state.pageCount));    	
	}
	
	/**
	 * Builds one page as heading, then the rows of that page's nodes, then trailing; pageNumber
	 * must lie between 1 and pageCount.
	 */
	private static StringBuffer renderPageScript(
		BrowsingState state, 
		int pageNumber)
	{
		StringBuffer xTargetScript = new StringBuffer();
		if (null!=state.pageTopNodeIds && state.pageTopNodeIds.length>0){
			// Page tops are node ids, so subtracting one gives array indices; with tops [1, 900],
			// page 1 covers indices 0 to 898 and page 2 runs from index 899 to the end.
			int xStartingIndex = state.pageTopNodeIds[pageNumber-1].intValue()-1;
			int xBreakIndex = state.serviceNodes.length;
			if (pageNumber<state.pageCount){
				xBreakIndex = state.pageTopNodeIds[pageNumber].intValue()-1;
			}
			xTargetScript.append(state.scriptHeading);
			for (int xIdx=xStartingIndex;xIdx<xBreakIndex;xIdx++){
				xTargetScript.append(state.serviceNodes[xIdx].scriptRow);
			}
			xTargetScript.append(state.scriptTrailing);
		}
		return xTargetScript;
	}
	
	/**
	 * Numbers and renders each non-null invocation in order and returns the last id used; null
	 * entries are skipped without consuming an id.
	 */
	private static int generateInvocationListScript(
		ServiceDetail parentNode, 
		IData[] source, 
		ScriptBuildingState buildingState,
		boolean canBreakPage,
		boolean isAverageTimes)
	{
		// Starting from the parent's id works because the parent is always the node numbered most
		// recently when its child list is generated.
		int xRunningId = parentNode.nodeId;
		for (int xIdx=0;xIdx<source.length;xIdx++){
			if (source[xIdx]!=null){
				xRunningId = generateInvocationScript(parentNode, xRunningId, source[xIdx], buildingState, canBreakPage, isAverageTimes);
			}
		}
		return xRunningId;
	}
	
	/**
	 * Renders one invocation and its whole subtree, returning the highest id assigned within that
	 * subtree.
	 */
	private static int generateInvocationScript(
		ServiceDetail parentNode, 
		int runningId,
		IData source, 
		ScriptBuildingState buildingState,
		boolean canBreakPage,
		boolean isAverageTimes)
	{		
		int xRunningId = runningId;
		ServiceDetail xServiceNode = newServiceDetail(++xRunningId);
		IDataCursor xInvocation_CUR = source.getCursor();
		// Fill in object data
		xServiceNode.packageName = IDataUtil.getString(xInvocation_CUR, "PackageName");
		xServiceNode.serviceName = IDataUtil.getString(xInvocation_CUR, "ServiceName");
		xServiceNode.serviceType = IDataUtil.getString(xInvocation_CUR, "ServiceType");				
		// These counters are read as Long values, so each key must be present in the invocation
		// data.
		xServiceNode.callCount = ((Long) IDataUtil.get(xInvocation_CUR, "CallCount")).longValue();
		xServiceNode.exceptionCount = ((Long) IDataUtil.get(xInvocation_CUR, "ExceptionCount")).longValue();
		xServiceNode.ownElapsedTime = ((Long) IDataUtil.get(xInvocation_CUR, "OwnElapsedMillis")).longValue();
		xServiceNode.ownSpentTime = ((Long) IDataUtil.get(xInvocation_CUR, "OwnCPUNanos")).longValue();
		xServiceNode.withChildrenElapsedTime = ((Long) IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillis")).longValue();
		xServiceNode.withChildrenSpentTime = ((Long) IDataUtil.get(xInvocation_CUR, "WithChildrenCPUNanos")).longValue();
		xServiceNode.isUnlicensed = IDataUtil.getBoolean(xInvocation_CUR, "IsUnlicensed");
		// Only the presence of WithChildrenElapsedMillisMin decides whether all four min/max
		// values are read.
		xServiceNode.hasWithChildrenMinMax = (null!=IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillisMin"));
		if (xServiceNode.hasWithChildrenMinMax)
		{
			xServiceNode.withChildrenElapsedTimeMin = ((Long) IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillisMin")).longValue();
			xServiceNode.withChildrenElapsedTimeMax = ((Long) IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillisMax")).longValue();
			xServiceNode.withChildrenSpentTimeMin = ((Long) IDataUtil.get(xInvocation_CUR, "WithChildrenCPUNanosMin")).longValue();
			xServiceNode.withChildrenSpentTimeMax = ((Long) IDataUtil.get(xInvocation_CUR, "WithChildrenCPUNanosMax")).longValue();
		}
		// AggregatedCount is read only for unlicensed entries and stays 0 otherwise.
		if (xServiceNode.isUnlicensed){
			xServiceNode.aggregatedCount = ((Long) IDataUtil.get(xInvocation_CUR, "AggregatedCount")).longValue();
		}
		xServiceNode.callingServiceName = IDataUtil.getString(xInvocation_CUR, "CallingServiceName");
		//	Draw the script row.
		IData[] xChildInvocations = IDataUtil.getIDataArray(xInvocation_CUR, "ChildInvocations");	
		xInvocation_CUR.destroy();
		String xNodeIconVar = null;
		// A known service type picks the icon; otherwise the icon comes from the service name and
		// the unlicensed flag.
		if(null != xServiceNode.serviceType){
			xNodeIconVar = buildingState.scriptHelper.getIconVariableName(xServiceNode.serviceType);
		}else{
			xNodeIconVar = buildingState.scriptHelper.getIconVariableName(xServiceNode.serviceName, xServiceNode.isUnlicensed);
		}
		String xElapsedTime4Display = ValueHelper.getTrimmedTime(new Time(xServiceNode.withChildrenElapsedTime));
		StringBuffer xTooltip = new StringBuffer("'Called ").append(xServiceNode.callCount).append(" time");
		// Example: a count of 1 gives "1 time", while 0 or 2 gives "times".
		if (xServiceNode.callCount!=1){
			xTooltip.append('s');
		}
		xTooltip.append(", taking ");
		if (isAverageTimes){
			xTooltip.append("an average of ");
		}	
		xTooltip.append(xElapsedTime4Display).append('\'');	
		BSScriptHelper.OverlayState xOS = buildingState.scriptHelper.getOverlayState();
		String xCallingServiceName = null;
		// Only top-level nodes, whose parent is the server node, can show the false-root overlay
		// from their calling service name.
		if (parentNode.nodeId==SERVERNODE_ID)
		{
			xCallingServiceName = xServiceNode.callingServiceName;
		}
		xOS.setFalseRoot(xCallingServiceName!=null);
		xOS.setWithExceptions(xServiceNode.exceptionCount>0);
		// The row is built completely before the children are visited; the same icon variable
		// fills both icon slots, and the tooltip is already a quoted literal.
		xServiceNode.scriptRow.append(buildingState.treeObjectName).append(".add(").append(xRunningId).append(",")
				.append(parentNode.nodeId).append(",'").append(escapeScriptString(escapeMarkup(xServiceNode.serviceName))) 
				.append("',u1+").append(xRunningId).append(',')
				.append(xTooltip).append(",f1,").append(xNodeIconVar).append(',')
				.append(xNodeIconVar).append(", ")
				.append(buildingState.scriptHelper.getOverlayArrayVariableName(xOS.getOverlayState()))
				.append(");").append(buildingState.EOL);
		// Adding the node before its children keeps the list in numbering order, so id n sits at
		// index n-1.
		buildingState.serviceNodes.add(xServiceNode);
		parentNode.addChildId(xRunningId);
		// Add child nodes.
		if (null!=xChildInvocations && xChildInvocations.length>0)
		{
			// Children are rendered with page breaks disabled, so a subtree never splits across
			// pages.
			xRunningId = generateInvocationListScript(xServiceNode, xChildInvocations, buildingState, false, isAverageTimes);
		}
		if (canBreakPage){
			// Breaks are checked after every top-level node. A single subtree may exceed pageSize.
			buildingState.evalPageBreak(xRunningId, xServiceNode.nodeId);
		}
		// Callers continue numbering from this value, so the next sibling gets the id after the
		// subtree's last node.
		return xRunningId;
	}
	
	private static ServiceDetail newServiceDetail(int id){
   		// ServiceDetail is an inner class, so it needs the shared enclosing instance in order to
   		// be created from static code.
   		return _instance.new ServiceDetail(id);
   }
	
	/**
	 * Replaces the five markup-special characters with entities; null passes through as null.
	 */
	private static String escapeMarkup(String value){
		if (null==value){
			return null;
		}
		StringBuffer xOut = new StringBuffer(value.length());
		for (int i=0;i<value.length();i++){
			char c = value.charAt(i);
			switch (c){
				case '&': xOut.append("&amp;"); break;
				case '<': xOut.append("&lt;"); break;
				case '>': xOut.append("&gt;"); break;
				case '"': xOut.append("&quot;"); break;
				case '\'': xOut.append("&#39;"); break;
				default: xOut.append(c);
			}
		}
		return xOut.toString();
	}
	
	/**
	 * Escapes a value for a single-quoted script literal; null becomes the text null. Callers run
	 * escapeMarkup first, so the literal's value is the markup-escaped text.
	 */
	private static String escapeScriptString(String value){
		if (null==value){
			return "null";
		}
		StringBuffer xOut = new StringBuffer(value.length());
		for (int i=0;i<value.length();i++){
			char c = value.charAt(i);
			switch (c){
				case '\\': xOut.append("\\\\"); break;
				case '\'': xOut.append("\\'"); break;
				case '"': xOut.append("\\\""); break;
				case '\n': xOut.append("\\n"); break;
				case '\r': xOut.append("\\r"); break;
				default:
					if (c<0x20 || c=='<' || c=='>' || c=='&' || c=='\u2028' || c=='\u2029'){
						String xHex = Integer.toHexString(c);
						xOut.append("\\u");
						for (int p=xHex.length();p<4;p++){
							xOut.append('0');
						}
						xOut.append(xHex);
					}else{
						xOut.append(c);
					}
			}
		}
		return xOut.toString();
	}
	
	// ---( onclass: ScriptBuildingState )---	

   private class ScriptBuildingState
   {
   	public int topNodeId=0;
   	/**
   	 * Replaced by the constructor argument.
   	 */
   	public int pageSize=1000;
   	public StringBuffer scriptHeading=new StringBuffer();
   	public StringBuffer scriptTrailing=new StringBuffer();
   	public Vector serviceNodes=new Vector();
   	public Vector pageTopNodeIds=new Vector();
   	public String sampleKey=null;
	public String serverName=null;
	public java.util.Date sampleBeginTime=null;
	public java.util.Date sampleEndTime=null;
	public String treeObjectName=null;
	public BSScriptHelper scriptHelper=null;
	public String EOL = BSScriptHelper.EOL; 
   	
   	// ---( runtime working variables )---	
   	private int mCurrentPageNodeId=-1;
   	
   	public ScriptBuildingState(int pageSize){
   		this.pageSize = pageSize;
   	}
   	
   	/**
   	 * Pre-increments its argument, so it records the id after the one passed in, and makes that id
   	 * the current page start that evalPageBreak measures from.
   	 */
   	public int addPage(int runningId)
   	{
   		pageTopNodeIds.add(new Integer(++runningId));
   		mCurrentPageNodeId = runningId;		
   		return runningId;
   	}
   	
   	/**
   	 * One entry per recorded page, so this is 0 until the first addPage call.
   	 */
   	public int getPageCount(){
   		return pageTopNodeIds.size();
   	}
   	
   	/**
   	 * runningId is the last id in the subtree just finished, and newPageNodeId is that subtree's
   	 * top-level node.
   	 */
   	public boolean evalPageBreak(int runningId, int newPageNodeId){
   		boolean xResult = false;
   		// Example: with pageSize 1000, a page starting at node 1 and a top-level node 900 whose
   		// subtree ends at 1200, 1200-1 >= 1000 causes a break.
   		// A node that already starts the current page stays there, however large its subtree.
   		xResult = runningId-mCurrentPageNodeId >= pageSize && newPageNodeId > mCurrentPageNodeId;
   		if (xResult){
   			// Undoes addPage's pre-increment, so the new page starts at the top-level node itself,
   			// and that whole subtree moves to the next page.
   			newPageNodeId--;
   			addPage(newPageNodeId);
   		}
   		return xResult;
   	} 	
   
   }
		
	// ---( class: BrowsingState )---

   private class BrowsingState
   {
   		public int pageSize=1000;
   		/**
   		 * Overwritten with the builder's page count, which can be 0.
   		 */
   		public int pageCount=1;
   		public StringBuffer scriptHeading=new StringBuffer();
   		public StringBuffer scriptTrailing=new StringBuffer();
        public String sampleKey=null;
		public String serverName=null;
		public java.util.Date sampleBeginTime=null;
		public java.util.Date sampleEndTime=null;
   		/**
   		 * Indexed by node id minus one; it excludes the server node.
   		 */
   		public ServiceDetail[] serviceNodes=null;
   		/**
   		 * Ascending id of the first node on each page; entry p-1 belongs to page p.
   		 */
   		public Integer[] pageTopNodeIds=null;
   }
   

	// ---( onclass: ServiceDetail )---	
		
private class ServiceDetail
{
	/**
	 * Depth-first number of this node; 0 is used only for the server node.
	 */
	public int nodeId=0;
	public String packageName=null;
	public String callingServiceName=null;
	public String serviceName=null;
	public String serviceType=null;
	public long callCount=0;
	public long exceptionCount=0;
	/**
	 * Taken from OwnElapsedMillis, so it is in milliseconds like the other elapsed times.
	 */
	public long ownElapsedTime=0;  
	public long ownSpentTime=0; //expressed in nanosecond	
	public long withChildrenElapsedTimeMin=0; //expressed in millisecond	
	public long withChildrenElapsedTimeMax=0; //expressed in millisecond	
	public long withChildrenSpentTimeMin=0; //expressed in nanosecond	
	public long withChildrenSpentTimeMax=0; //expressed in nanosecond	
	public long withChildrenElapsedTime=0; //expressed in millisecond	
	public long withChildrenSpentTime=0; //expressed in nanosecond	
	/**
	 * Set only for unlicensed entries.
	 */
	public long aggregatedCount=0;
	public boolean hasWithChildrenMinMax=false;
	public boolean isUnlicensed=false;
	public Vector childrenIdList=null;
	/**
	 * Holds this node's single tree-add call; renderPageScript concatenates these rows page by
	 * page.
	 */
	public StringBuffer scriptRow=new StringBuffer();
	
	public ServiceDetail(int id){
		this.nodeId = id;
	}
	
	/**
	 * Creates the list on the first child, so nodes without children keep a null list.
	 */
	public void addChildId(int id){
		if (null==childrenIdList){
			childrenIdList=new Vector();
		}
		childrenIdList.add(new Integer(id));
	}

}
	
	// --- <<IS-END-SHARED>> ---
}
