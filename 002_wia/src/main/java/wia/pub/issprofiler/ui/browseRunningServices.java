/*
 * Turns a sample of running threads and their nested service invocations into JavaScript rows for
 * a dTree browser, split into pages, and answers later requests for one page or one node.
 * generateTreeScript walks the sample depth-first: the server node gets id 0 and every thread and
 * invocation an id from 1 in visit order, so the node with id n sits at index n-1 of the node
 * array. The finished rows, the page start ids and a threadId-sorted cross-reference are stored in
 * a BrowsingState in the caller's session. Paging calls to generateTreeScript, and calls to
 * getServerFormattedDetails, getServiceDetails and getThreadInfo, read only that stored state.
 * Without it, getSessionBrowsingState makes them throw.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.Time;
import com.oblano.wm.is.profiler.ui.BRSScriptHelper;
import com.oblano.wm.is.profiler.ui.ValueHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

/**
 * Holds the static service entry points and helpers. The inner classes are non-static, so each
 * instance of them is created through _instance.
 */
public final class browseRunningServices {
    /**
     * Enclosing instance used to construct every inner-class object. The class declares no
     * instance fields, so this object carries no state of its own.
     */
    static final browseRunningServices _instance = new browseRunningServices();

    static browseRunningServices _newInstance() {
        return new browseRunningServices();
    }

    static browseRunningServices _cast(Object o) {
        return (browseRunningServices) o;
    }

    /**
     * Parent id given to the server node, which makes that node the dTree root.
     */
    private static final int ROOT_ID = -1;
    /**
     * Id of the server node and parent of every thread row. It is never placed in serviceNodes, so
     * detail lookups for id 0 report out of range.
     */
    private static final int SERVERNODE_ID = 0;
    
    /**
     * Session key under which generateTreeScript stores its BrowsingState and from which every
     * later lookup reads it.
     */
    private static final String KEY_BROWSINGSTATE = "BrowsingState";
                
    /**
     * Escapes the five XML special characters and backslash, so a name cannot end or escape the
     * single-quoted JavaScript strings it is placed in. For example, a'b<c becomes a&apos;b&lt;c.
     * A null source comes back as null.
     */
    private static String getXMLEncoded(String source) {
        if (null == source) return null;
        char[] xSourceChars = source.toCharArray();
        StringBuffer xResult = new StringBuffer();
        for (int xIdx = 0; xIdx < xSourceChars.length; xIdx++) {
            char xChar = xSourceChars[xIdx];
            switch (xChar) {
                case '"': xResult.append("&quot;"); break;
                case '&': xResult.append("&amp;"); break;
                case '\'': xResult.append("&apos;"); break;
                case '<': xResult.append("&lt;"); break;
                case '>': xResult.append("&gt;"); break;
                case '\\': xResult.append("&#92;"); break;
                default: xResult.append(xChar);
            }            
        }
        return xResult.toString();
    }
    
    /**
     * Writes the page count and the requested page as decimal strings. The count always comes from
     * the stored state, not from the caller.
     */
    private static void setPaging(IDataCursor pipeline, BrowsingState state, int pageNumber) {
        IDataUtil.put(pipeline, "pageCount", new StringBuffer().append("").append(state.pageCount).toString());
        IDataUtil.put(pipeline, "pageNumber", new StringBuffer().append("").append(pageNumber).toString());
    }
    
    /**
     * Builds one page's script from the shared heading (variables, tree object, server node), the
     * rows of that page's nodes, then the shared trailing. Example: tops [1, 601] over 1200 nodes
     * give page 1 indices 0..599 (ids 1..600) and page 2 indices 600..1199. With no nodes an empty
     * buffer comes back, so not even the server node is written.
     */
    private static StringBuffer renderPageScript(BrowsingState state, int pageNumber) {
        StringBuffer xTargetScript = new StringBuffer();
        if (null != state.pageTopNodeIds && state.serviceNodes.length > 0) {
            // Node ids start at 1, so a node's index in serviceNodes is its id minus one.
            int xStartingIndex = state.pageTopNodeIds[pageNumber - 1].intValue() - 1;
            int xBreakIndex = state.serviceNodes.length;
            // The last page runs to the end of the array. Earlier pages stop just before the next
            // page's top node.
            if (pageNumber < state.pageCount)
                xBreakIndex = state.pageTopNodeIds[pageNumber].intValue() - 1;
            xTargetScript.append(state.scriptHeading);
            for (int xIdx = xStartingIndex; xIdx < xBreakIndex; xIdx++)
                xTargetScript.append(state.serviceNodes[xIdx].scriptRow);
            xTargetScript.append(state.scriptTrailing);
        }
        return xTargetScript;
    }
    
    /**
     * Numbers each non-null invocation in turn, continuing from the parent's id, and returns the
     * last id used. Each sibling therefore follows the whole subtree of the one before it. A null
     * entry is skipped and uses no id.
     */
    private static int generateInvocationListScript(ServiceDetail parentNode, IData[] source, ScriptBuildingState buildingState) {
        int xRunningId = parentNode.nodeId;
        for (int xIdx = 0; xIdx < source.length; xIdx++) {
            if(source[xIdx] != null)
                xRunningId = generateInvocationScript(parentNode, xRunningId, source[xIdx], buildingState);
        }
        return xRunningId;
    }
    
    /**
     * Gives the invocation the next id, reads its statistics, appends its dTree row, then recurses
     * into its children and returns the highest id used. Example: with runningId 1, a root whose
     * children are A (with one child) and B is numbered root 2, A 3, A's child 4, B 5, and 5 is
     * returned.
     */
    private static int generateInvocationScript(ServiceDetail parentNode, int runningId, IData source, ScriptBuildingState buildingState) {
        int xRunningId = runningId;
        xRunningId++;
        ServiceDetail xServiceNode = newServiceDetail(xRunningId);
        IDataCursor xInvocation_CUR = source.getCursor();
        xServiceNode.packageName = IDataUtil.getString(xInvocation_CUR, "PackageName");
        xServiceNode.serviceName = IDataUtil.getString(xInvocation_CUR, "ServiceName");
        // Each counter is cast straight to Long, so these keys must be present with Long values or
        // the call fails.
        xServiceNode.callCount = ((Long)IDataUtil.get(xInvocation_CUR, "CallCount")).longValue();
        xServiceNode.exceptionCount = ((Long)IDataUtil.get(xInvocation_CUR, "ExceptionCount")).longValue();
        xServiceNode.ownElapsedTime = ((Long)IDataUtil.get(xInvocation_CUR, "OwnElapsedMillis")).longValue();
        xServiceNode.ownSpentTime = ((Long)IDataUtil.get(xInvocation_CUR, "OwnCPUNanos")).longValue();
        xServiceNode.withChildrenElapsedTime = ((Long)IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillis")).longValue();
        xServiceNode.withChildrenSpentTime = ((Long)IDataUtil.get(xInvocation_CUR, "WithChildrenCPUNanos")).longValue();
        xServiceNode.isUnlicensed = IDataUtil.getBoolean(xInvocation_CUR, "IsUnlicensed");
        xServiceNode.isOnStack = IDataUtil.getBoolean(xInvocation_CUR, "IsOnStack");
        xServiceNode.isAtTopOfStack = IDataUtil.getBoolean(xInvocation_CUR, "IsAtTopOfStack");
        // Presence of the elapsed min key alone decides whether all four min/max values are read
        // below.
        xServiceNode.hasWithChildrenMinMax = (IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillisMin")) != null;
        // RunningElapsedMillis is read for every invocation on the stack, as getServiceDetails
        // shows it for each; elsewhere the field stays 0.
        if (xServiceNode.isOnStack)
            xServiceNode.runningInstanceElapsedTime = ((Long)IDataUtil.get(xInvocation_CUR, "RunningElapsedMillis")).longValue();
        if (xServiceNode.hasWithChildrenMinMax) {
            xServiceNode.withChildrenElapsedTimeMin = ((Long)IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillisMin")).longValue();
            xServiceNode.withChildrenElapsedTimeMax = ((Long)IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillisMax")).longValue();
            xServiceNode.withChildrenSpentTimeMin = ((Long)IDataUtil.get(xInvocation_CUR, "WithChildrenCPUNanosMin")).longValue();
            xServiceNode.withChildrenSpentTimeMax = ((Long)IDataUtil.get(xInvocation_CUR, "WithChildrenCPUNanosMax")).longValue();            
        }
        // AggregatedCount is read only for unlicensed invocations. Otherwise it stays 0, and
        // getServiceDetails still reports that 0.
        if (xServiceNode.isUnlicensed)
            xServiceNode.aggregatedCount = ((Long)IDataUtil.get(xInvocation_CUR, "AggregatedCount")).longValue();
        xServiceNode.callingServiceName = IDataUtil.getString(xInvocation_CUR, "CallingServiceName");
        IData[] xChildInvocations = IDataUtil.getIDataArray(xInvocation_CUR, "ChildInvocations");
        xInvocation_CUR.destroy();
        String xNodeIconVar = buildingState.scriptHelper.getIconVariableName(xServiceNode.serviceName);
        // The tooltip shows the with-children elapsed time, which is held in milliseconds.
        String xElapsedTime4Display = ValueHelper.getTrimmedTime(new Time(xServiceNode.withChildrenElapsedTime));
        // The tooltip is a quoted JavaScript literal such as 'Called 3 times, taking ...'. Only a
        // count of exactly 1 drops the plural s.
        StringBuffer xTooltip = new StringBuffer("'Called ").append(xServiceNode.callCount).append(" time");
        if (xServiceNode.callCount != 1)
            xTooltip.append('s');
        xTooltip.append(", taking ").append(xElapsedTime4Display).append('\'');
        //Render overlay array
        BRSScriptHelper.OverlayState xOS = buildingState.scriptHelper.getOverlayState();
        String xCallingServiceName = null;
        // Only a direct child of the current thread node can get the false-root flag, and only if
        // it carries a CallingServiceName. Deeper invocations never do, since their parent is not
        // the thread node.
        if(parentNode.nodeId == buildingState.mCurrentThreadNodeId)
            xCallingServiceName = xServiceNode.callingServiceName;
        xOS.setFalseRoot(((xCallingServiceName != null)));
        xOS.setWithExceptions(xServiceNode.exceptionCount > 0);
        xOS.setOnStack(xServiceNode.isOnStack);
        if (xServiceNode.isOnStack)
            xOS.setAtTopOfStack(xServiceNode.isAtTopOfStack);
        // Row shape: tree.add(id, parentId, 'escaped name', u1+id, tooltip, f1, icon, icon,
        // overlay). u1 ends in ?id=, so the link is the service page URL plus this node's id, and
        // f1 names the frame the link opens in.
        xServiceNode.scriptRow.append(buildingState.treeObjectName).append(".add(").append(xServiceNode.nodeId).append(',').append(parentNode.nodeId).append(',');
        xServiceNode.scriptRow.append("'").append(getXMLEncoded(xServiceNode.serviceName)).append("',u1+").append(xRunningId).append(',').append(xTooltip).append(",f1,").append(xNodeIconVar).append(',').append(xNodeIconVar).append(", ").append(buildingState.scriptHelper.getOverlayArrayVariableName(xOS.getOverlayState())).append(");").append(buildingState.EOL);
        // The node is added before its children are visited, which keeps serviceNodes in id order
        // so that index id-1 holds this node.
        buildingState.serviceNodes.add(xServiceNode);
        parentNode.addChildId(xRunningId);
        if (xChildInvocations != null && xChildInvocations.length > 0)
            xRunningId = generateInvocationListScript(xServiceNode, xChildInvocations, buildingState);
        return xRunningId;
    }

    private static IData getThreadAsReport(IData threadInfo) {
        IData xResult = IDataFactory.create();
        IDataCursor xResult_CUR = xResult.getCursor();
        
        IDataCursor xThreadInfo_CUR = threadInfo.getCursor();
        
        String [] xFieldNames = { "ThreadId", "State", "IsSuspended", "LockOwnerId", "LockName", "LockOwnerName", "IsDeadlocked" };
        // insertAfter keeps the fields in the listed order. Absent fields are simply left out.
        for (int xIdx=0; xIdx<xFieldNames.length; xIdx++)
            if (xThreadInfo_CUR.first(xFieldNames[xIdx]))
                xResult_CUR.insertAfter(xFieldNames[xIdx], xThreadInfo_CUR.getValue());

        if (xThreadInfo_CUR.first("JavaStackTrace")){        
            IData[] xTraceElements = (IData[])xThreadInfo_CUR.getValue();
            IData[] xReportElements = new IData[xTraceElements.length];
            for (int xIdx=0; xIdx<xReportElements.length; xIdx++) {
                xReportElements[xIdx] = IDataFactory.create();
                IDataCursor xTarget_CUR = xReportElements[xIdx].getCursor();
                IDataCursor xSource_CUR = xTraceElements[xIdx].getCursor();
                // Class and method names are escaped here because getAsHtml inserts its value as
                // given.
                String xClassName = getXMLEncoded(IDataUtil.getString(xSource_CUR, "ClassName"));
                String xMethodName = getXMLEncoded(IDataUtil.getString(xSource_CUR, "MethodName"));
                StringBuffer xTextAppender = new StringBuffer();
                String xCSS_FILENAME = "sourceFileName";
                String xCSS_SEPARATOR = "separator";
                String xUNKNOWN_SOURCE = "Unknown Source";
                String xNATIVE_SOURCE = "Native Method";
                            
                xTextAppender.append(getAsHtml(xClassName, "className"))
                             .append("<span class=").append('"').append("methodInfo").append('"').append('>')
                             .append(getAsHtml(".", "separator"))
                             .append(getAsHtml(xMethodName, "methodName"))
                             .append(getAsHtml("(", "separator"));

                // A line number is shown only together with a file name.
                if (xSource_CUR.first("FileName")) {
                    xTextAppender.append(getAsHtml((String)xSource_CUR.getValue(), "sourceFileName"));
                    if (xSource_CUR.first("LineNumber")) {
                        xTextAppender.append(getAsHtml(":", "separator"))
                                     .append(getAsHtml(((Integer)xSource_CUR.getValue()).toString(), "lineNumber"));
                    }
                } else {
                    // Without a file name, the frame shows Native Method when IsNativeMethod is
                    // true. Otherwise, including when that flag is absent, it shows Unknown
                    // Source.
                    if (xSource_CUR.first("IsNativeMethod")) {
                        boolean xIsNativeMethod  = ((Boolean)xSource_CUR.getValue()).booleanValue();
                        if (xIsNativeMethod) {
                            xTextAppender.append(getAsHtml(xNATIVE_SOURCE, xCSS_FILENAME));
                        } else {
                            xTextAppender.append(getAsHtml(xUNKNOWN_SOURCE, xCSS_FILENAME));
                        }
                    } else {
                        xTextAppender.append(getAsHtml(xUNKNOWN_SOURCE, xCSS_FILENAME));
                    }
                }
                xTextAppender.append(getAsHtml(")", "separator")).append("</span>");
                xTarget_CUR.insertAfter("text", xTextAppender.toString());

                xSource_CUR.destroy();
                xSource_CUR = null;
                xTarget_CUR.destroy();
                xTarget_CUR = null;                
            }
            xResult_CUR.insertAfter("JavaStackTrace", xReportElements);
        }
        xThreadInfo_CUR.destroy();
        xThreadInfo_CUR = null;
        xResult_CUR.destroy();
        xResult_CUR = null;        
        return xResult;
    }


    /**
     * Returns the stored state or throws a ServiceException. A missing session throws, and so does
     * a session value of another type. Because instanceof is false for null, an absent key also
     * lands in the invalid/expired branch.
     */
    private static BrowsingState getSessionBrowsingState() throws ServiceException {
        BrowsingState xResult = null;
        Session xSession = Service.getSession();
        if (null != xSession) {
            Object xStoredState = xSession.get(KEY_BROWSINGSTATE);
            if (xStoredState instanceof BrowsingState) {
                xResult = (BrowsingState)xStoredState;
                if (null == xResult) {
                    throw new ServiceException("Browsing State is missing from Session.");
                }
            } else {
                throw new ServiceException("Browsing State is invalid/expired.");
            }
        } else {
            throw new ServiceException("Paging requires an active Session.");
        }
        return xResult;
    }
    
    /**
     * Wraps value in a span of the given CSS class, inserting value without escaping.
     */
    private static String getAsHtml(String value, String cssClassName) {
        return new StringBuffer().append("<span class=\"").append(cssClassName).append("\">").append(value).append("</span>").toString();
    }
    
    /**
     * ServiceDetail is an inner class and needs an enclosing instance, so the shared _instance
     * serves for all nodes.
     */
    private static ServiceDetail newServiceDetail(int id){
        return _instance.new ServiceDetail(id);
    }

/**
 * Runs in one of two modes, chosen by whether pageNumber is present. With it, a stored page is
 * re-rendered. Without it, the whole tree is built from source and config, stored in the session,
 * and page 1 is rendered. If neither pageNumber nor both source and config are given, nothing is
 * written. Every exception, including its own ServiceExceptions, is rewrapped in a new
 * ServiceException.
 */
public static final void generateTreeScript (IData pipeline)
        throws ServiceException
{
        IDataCursor xPipelineCursor = pipeline.getCursor();
        // pageNumber must be an Integer object in the pipeline. A string value fails this cast and
        // comes back as a wrapped exception.
        Integer xPageNumber = (Integer)IDataUtil.get(xPipelineCursor, "pageNumber");
        try{
            if(null != xPageNumber){
                BrowsingState xBS = getSessionBrowsingState();
                int xTargetPage = xPageNumber.intValue();
                // Page numbers are 1-based: valid values run from 1 to the stored pageCount.
                if (xTargetPage < 1 || xTargetPage > xBS.pageCount)
                    throw new ServiceException(new StringBuffer().append("Invalid page number: ").append(xTargetPage).toString());
                // Written as the string true or false.
                IDataUtil.put(xPipelineCursor, "includeJavaStackTrace", new Boolean(xBS.includeJavaStackTrace).toString());
                IDataUtil.put(xPipelineCursor, "script", renderPageScript(xBS, xTargetPage).toString());
                setPaging(xPipelineCursor, xBS, xTargetPage);
            } else {
                IData source = IDataUtil.getIData(xPipelineCursor, "source");
                IData config = IDataUtil.getIData(xPipelineCursor, "config");
                if(source != null && config != null){
                    IDataCursor xConfig_CUR = config.getCursor();
                    // The object name, URLs and image folder go into the script as given. Only the
                    // names taken from the sample are escaped.
                    String xObjectName = IDataUtil.getString(xConfig_CUR, "objectName");
                    String xServerPageURL = IDataUtil.getString(xConfig_CUR, "serverPageURL");
                    String xThreadPageURL = IDataUtil.getString(xConfig_CUR, "threadPageURL");
                    String xServicePageURL = IDataUtil.getString(xConfig_CUR, "servicePageURL");
                    String xImagesFolder = IDataUtil.getString(xConfig_CUR, "imagesFolder");
                    // pageSize falls back to 1000 when absent.
                    int xPageSize = IDataUtil.getInt(xConfig_CUR, "pageSize", 1000);
                    xConfig_CUR.destroy();
                    xConfig_CUR = null;

                    IDataCursor xSourceCursor = source.getCursor();
                    // A new build state is made per request, so concurrent builds share no
                    // counters or buffers.
                    ScriptBuildingState xBuildState = _instance.new ScriptBuildingState(xPageSize);
                    xBuildState.scriptHelper = new BRSScriptHelper();
                    xBuildState.treeObjectName = xObjectName;

                    // Initialize the variables that store details about what we are now rendering
                    boolean xIncludeJavaStackTrace = false;
                    int xRootNodeId = ROOT_ID, parentId; 

                    // This heading buffer becomes the stored heading and is prepended to every
                    // page. Everything written here, including the server node, therefore repeats
                    // on each page.
                    StringBuffer xScriptAppender = xBuildState.scriptHeading;
                    xBuildState.scriptHelper.renderVariableNameDeclarations(xScriptAppender);
                    // u1 and t1 end in ?id= so that rows can append a node id. f1 is the target
                    // frame name.
                    xScriptAppender.append("var u1='").append(xServicePageURL).append("?id='").append(';').append(xBuildState.EOL);
                    xScriptAppender.append("var t1='").append(xThreadPageURL).append("?id='").append(';').append(xBuildState.EOL);
                    xScriptAppender.append("var f1='bs_detail';").append(xBuildState.EOL);
                    xScriptAppender.append(xObjectName).append("=new dTree('").append(xObjectName).append("');").append(xBuildState.EOL);
                    xScriptAppender.append(xObjectName).append(".setImagesFolder('").append(xImagesFolder).append("');").append(xBuildState.EOL);
                    // parentId becomes -1 and the server node gets id 0.
                    parentId = xRootNodeId;
                    xRootNodeId++ ;
                    int xNodeId = xRootNodeId;
                    xBuildState.sampleKey = IDataUtil.getString(xSourceCursor, "SampleKey");
                    xBuildState.serverName = IDataUtil.getString(xSourceCursor, "ServerName");
                    // The sample times must be Date objects. getServerFormattedDetails formats
                    // them later.
                    xBuildState.sampleBeginTime = (Date)IDataUtil.get(xSourceCursor, "SampleBeginTime");
                    xBuildState.sampleEndTime = (Date)IDataUtil.get(xSourceCursor, "SampleEndTime");
                    // Server row: tree.add(0, -1, 'server name', serverPageURL?id=0, 'sample key',
                    // f1). The sample key goes in dTree's title slot.
                    xScriptAppender.append(xObjectName).append(".add(").append(xNodeId).append(',').append(parentId);
                    xScriptAppender.append(',').append("'").append(getXMLEncoded(xBuildState.serverName)).append("','").append(xServerPageURL).append("?id=").append(xNodeId).append("','").append(getXMLEncoded(xBuildState.sampleKey)).append("',f1);").append(xBuildState.EOL);

                    IData[] xRunningThreads = IDataUtil.getIDataArray(xSourceCursor, "RunningThreads");
                    if(xRunningThreads != null && xRunningThreads.length > 0){
                        newServiceDetail(xRootNodeId);
                        // addPage(0) records 1 as the first page's top id, so the first thread
                        // always opens page 1.
                        xBuildState.addPage(xRootNodeId);
                        int xRunningId = xRootNodeId;
                        for(int xIdx = 0; xIdx < xRunningThreads.length; xIdx++){
                            if(xRunningThreads[xIdx] != null){
                                IDataCursor xRunningThread_CUR = xRunningThreads[xIdx].getCursor();
                                String xThreadName = IDataUtil.getString(xRunningThread_CUR, "Name");
                                // The single root invocation is wrapped in an array so that the
                                // list walker skips it when it is null.
                                IData[] xRootInvocations = { IDataUtil.getIData(xRunningThread_CUR, "RootInvocation") };
                                // A thread node takes the id after the last id of the previous
                                // thread's subtree.
                                xRunningId = xRunningId + 1;
                                ServiceDetail xThreadNode = newServiceDetail(xRunningId);
                                // A thread without ThreadInfo keeps an empty link and does not set
                                // includeJavaStackTrace.
                                String xThreadInfoURL = "";
                                IData xThreadInfo = null;
                                if(xRunningThread_CUR.first("ThreadInfo")){
                                    xIncludeJavaStackTrace = true;
                                    xThreadInfo = (IData)xRunningThread_CUR.getValue();
                                    xThreadNode.threadInfo = getThreadAsReport(xThreadInfo);
                                    xThreadInfoURL = new StringBuffer().append(xThreadPageURL).append("?id=").append(xThreadNode.nodeId).toString();
                                    ThreadXRef xThreadXRef = _instance.new ThreadXRef();
                                    IDataCursor xThreadInfo_CUR = xThreadNode.threadInfo.getCursor();
                                    // The ThreadId is read back from the report copy. This
                                    // cross-reference lets getThreadInfo find which node and page
                                    // show a lock owner.
                                    xThreadXRef.threadId = (Long)IDataUtil.get(xThreadInfo_CUR, "ThreadId");
                                    xThreadInfo_CUR.destroy();
                                    xThreadInfo_CUR = null;
                                    xThreadXRef.nodeId = xThreadNode.nodeId;
                                    // Recorded as the current last page. The page-break step below
                                    // moves it if this thread opens a new page.
                                    xThreadXRef.pageNumber = xBuildState.getPageCount();
                                    xBuildState.threadNodesXref.add(xThreadXRef);
                                }
                                String xThreadIconVarName = xBuildState.scriptHelper.getThreadIconVarName(xThreadInfo);
                                // Thread rows hang off the server node with an empty title:
                                // tree.add(id, 0, 'name', url, '', f1, icon, icon).
                                xThreadNode.scriptRow.append(xBuildState.treeObjectName).append(".add(").append(xThreadNode.nodeId).append(",").append(SERVERNODE_ID).append(",'");
                                xThreadNode.scriptRow.append(getXMLEncoded(xThreadName)).append("','").append(xThreadInfoURL);
                                xThreadNode.scriptRow.append("','',f1,").append(xThreadIconVarName).append(",").append(xThreadIconVarName).append(");").append(xBuildState.EOL);
                                xBuildState.serviceNodes.add(xThreadNode);
                                //Set the current thread node id in case the current thread has called out a method that does not have any parent in that thread.
                                xBuildState.mCurrentThreadNodeId = xThreadNode.nodeId;
                                xRunningId = generateInvocationListScript(xThreadNode, xRootInvocations, xBuildState);
                                xRunningThread_CUR.destroy();
                                // Breaks are checked only after a thread's whole call tree is
                                // numbered, so a thread and its calls are never split across
                                // pages. A break opens the new page at this thread: its
                                // cross-reference moves there too.
                                if (xBuildState.evalPageBreak(xRunningId, xThreadNode.nodeId) && null != xThreadInfo)
                                    ((ThreadXRef)xBuildState.threadNodesXref.lastElement()).pageNumber = xBuildState.getPageCount();
                            }
                        }
                    }

                    // The trailing sets the root icon and writes the tree into the document. It
                    // closes every page.
                    StringBuffer xTrailingAppender = xBuildState.scriptTrailing;
                    xTrailingAppender.append(xObjectName).append(".icon.root='images/tree_server.gif';").append(xBuildState.EOL);
                    xTrailingAppender.append("document.write(").append(xObjectName).append(");").append(xBuildState.EOL);
                    xSourceCursor.destroy();
                    xSourceCursor = null;

                    // The snapshot copies the build results into arrays. The heading and trailing
                    // buffers are the same objects, not copies.
                    BrowsingState xBS = _instance.new BrowsingState();
                    xBS.pageSize = xBuildState.pageSize;
                    xBS.pageCount = xBuildState.getPageCount();
                    xBS.scriptHeading = xBuildState.scriptHeading;
                    xBS.scriptTrailing = xBuildState.scriptTrailing;
                    xBS.pageTopNodeIds = (Integer[])xBuildState.pageTopNodeIds.toArray(new Integer[0]);
                    xBS.serviceNodes = (ServiceDetail[])xBuildState.serviceNodes.toArray(new ServiceDetail[0]);
                    xBS.threadXrefs = (ThreadXRef[])xBuildState.threadNodesXref.toArray(new ThreadXRef[0]);
                    xBS.sampleKey = xBuildState.sampleKey;
                    xBS.serverName = xBuildState.serverName;
                    xBS.sampleBeginTime = xBuildState.sampleBeginTime;
                    xBS.sampleEndTime = xBuildState.sampleEndTime;
                    xBS.includeJavaStackTrace = xIncludeJavaStackTrace;

                    // Sorted by threadId so that getThreadInfo can binary-search the array with
                    // the same comparator.
                    Arrays.sort(xBS.threadXrefs, _instance.new ThreadXRefComparator());
                    //Now render the first page.
                    IDataUtil.put(xPipelineCursor, "script", renderPageScript(xBS, 1).toString());
                    setPaging(xPipelineCursor, xBS, 1);

                    //Before finishing, send it back to the session.
                    Session xSession = Service.getSession();
                    // Without a session the state is not kept. Page 1 is still returned, but later
                    // paging and detail calls throw.
                    if (null != xSession)
                        xSession.put(KEY_BROWSINGSTATE, xBS);
                }
            } // end of main IF
            
        } catch (Exception exn) {
            // Wraps everything, so a caller sees one ServiceException type whether the cause is a
            // bad page, a missing session or malformed input.
            throw new ServiceException(exn);
        } finally {
            xPipelineCursor.destroy();
        }
}



/**
 * Formats the stored sample's key, server name, and begin and end times using the caller's
 * SimpleDateFormat pattern. A missing session state throws instead of returning a message.
 */
public static final void getServerFormattedDetails (IData pipeline)
        throws ServiceException
{
	// [i] field:0:required dateFormatMask
	// [o] field:0:required sk
	// [o] field:0:required sn
	// [o] field:0:required sbt
	// [o] field:0:required set
        IDataCursor xPipelineCursor = pipeline.getCursor();
        try {
            BrowsingState xBS = getSessionBrowsingState();
            String xDateFormatMask = IDataUtil.getString(xPipelineCursor, "dateFormatMask");
            SimpleDateFormat xSDF = new SimpleDateFormat(xDateFormatMask);
            IDataUtil.put(xPipelineCursor, "sk", xBS.sampleKey);
            IDataUtil.put(xPipelineCursor, "sn", xBS.serverName);
            IDataUtil.put(xPipelineCursor, "sbt", xSDF.format(xBS.sampleBeginTime));
            IDataUtil.put(xPipelineCursor, "set", xSDF.format(xBS.sampleEndTime));
        } finally {
            xPipelineCursor.destroy();
        }
}



/**
 * Returns one node's statistics by id from the stored state. Bad id input is reported in message
 * instead of thrown; a missing session state still throws.
 */
public static final void getServiceDetails (IData pipeline)
        throws ServiceException
{
	// [i] field:0:required id
	// [o] field:0:required pn
	// [o] field:0:required cc
	// [o] field:0:required ec
	// [o] field:0:optional ac
	// [o] field:0:required oce
	// [o] field:0:required ocs
	// [o] field:0:required wce
	// [o] field:0:required wcs
	// [o] field:0:optional wcemn
	// [o] field:0:optional wcemx
	// [o] field:0:optional wcsmn
	// [o] field:0:optional wcsmx
	// [o] field:0:optional csn
	// [o] field:0:optional re
	// [o] field:0:optional message
        IDataCursor xPipelineCursor = pipeline.getCursor();
        String xIdStr = IDataUtil.getString(xPipelineCursor, "id");
        try {
            String xErrMsg = null;
            //Parse the id parameter
            int xId = 0;
            // An absent id gives the missing-parameter message, and a blank or non-numeric id
            // gives the invalid-value message. Only a parsed id reaches the session lookup.
            if (null != xIdStr) {
                xIdStr = xIdStr.trim();
                if (xIdStr.length() > 0) {
                    try {
                        xId = Integer.parseInt(xIdStr);
                    } catch(NumberFormatException nfe) {
                        xErrMsg = new StringBuffer().append("Invalid 'id' value: '").append(xIdStr).append("'.").toString();
                    }
                } else {
                    xErrMsg = new StringBuffer().append("Invalid 'id' value: '").append(xIdStr).append("'.").toString();
                }
            } else {
                xErrMsg = "Missing mandatory parameter: 'id'.";
            }
            if (null == xErrMsg) {
                //Start actual rendering
                BrowsingState xBS = getSessionBrowsingState();
                // Valid ids run from 1 to the node count. Id 0, the server node, is reported as
                // out of range.
                if (xId >= 1 && xId <= xBS.serviceNodes.length) {
                    // Node id n is stored at index n-1. Elapsed fields are milliseconds. CPU
                    // fields are nanoseconds, divided by 1,000,000 and rounded, so 2,500,000 ns
                    // gives 3. ac is always written and is 0 unless the invocation was unlicensed.
                    ServiceDetail xSD = xBS.serviceNodes[xId-1];
                    //PackageName:
                    IDataUtil.put(xPipelineCursor, "pn", xSD.packageName);
                    //CallCount:
                    IDataUtil.put(xPipelineCursor, "cc", new StringBuffer().append("").append(xSD.callCount).toString());
                    //ExceptionCount:
                    IDataUtil.put(xPipelineCursor, "ec", new StringBuffer().append("").append(xSD.exceptionCount).toString());
                    //AggregatedCount:
                    IDataUtil.put(xPipelineCursor, "ac", new StringBuffer().append("").append(xSD.aggregatedCount).toString());
                    //OwnElapsedTime:
                    IDataUtil.put(xPipelineCursor, "oce", ValueHelper.getTrimmedTime(new Time(xSD.ownElapsedTime)));
                    //OwnSpentTime:
                    IDataUtil.put(xPipelineCursor, "ocs", ValueHelper.getTrimmedTime(new Time(Math.round(xSD.ownSpentTime/1000000.0))));
                    //WithChildrenElapsedTime:
                    IDataUtil.put(xPipelineCursor, "wce", ValueHelper.getTrimmedTime(new Time(xSD.withChildrenElapsedTime)));
                    //WithChildrenSpentTime:
                    IDataUtil.put(xPipelineCursor, "wcs", ValueHelper.getTrimmedTime(new Time(Math.round(xSD.withChildrenSpentTime/1000000.0))));
                    //WithChildrenElapsedMin/Max:
                    if (xSD.hasWithChildrenMinMax) {
                        // These four are written only when the sample carried min/max values for
                        // this invocation.
                        IDataUtil.put(xPipelineCursor, "wcemn", ValueHelper.getTrimmedTime(new Time(xSD.withChildrenElapsedTimeMin)));
                        IDataUtil.put(xPipelineCursor, "wcemx", ValueHelper.getTrimmedTime(new Time(xSD.withChildrenElapsedTimeMax)));
                        //WithChildrenSpentMin/Max:
                        IDataUtil.put(xPipelineCursor, "wcsmn", ValueHelper.getTrimmedTime(new Time(Math.round(xSD.withChildrenSpentTimeMin/1000000.0))));
                        IDataUtil.put(xPipelineCursor, "wcsmx", ValueHelper.getTrimmedTime(new Time(Math.round(xSD.withChildrenSpentTimeMax/1000000.0))));
                    }
                    //CallingServiceName:
                    if (null != xSD.callingServiceName)
                        IDataUtil.put(xPipelineCursor, "csn", xSD.callingServiceName);
                    //RunningElapsedTime:
                    if (xSD.isOnStack)
                        IDataUtil.put(xPipelineCursor, "re", ValueHelper.getTrimmedTime(new Time(xSD.runningInstanceElapsedTime)));
                } else {
                    // Reached only for a parsed id outside 1..node count.
                    xErrMsg = new StringBuffer().append("'id' out of range: '").append(xId).append("'.").toString();
                }
            }
            // The message carries any parse or range error. When it is set, no statistics were
            // written.
            if (null != xErrMsg)
                IDataUtil.put(xPipelineCursor, "message", xErrMsg);
        } finally {
            xPipelineCursor.destroy();
        }
}



/**
 * Returns a thread node's report. When the lock-owning thread is also in the sample, LockOwnerXRef
 * (its node id and page) is added. Invocation nodes and out-of-range ids yield neither ThreadInfo
 * nor a message; parse errors do yield a message.
 */
public static final void getThreadInfo (IData pipeline)
        throws ServiceException
{
	// [i] field:0:required id
	// [o] record:0:optional ThreadInfo
	// [o] field:0:optional message
        IDataCursor xPipelineCursor = pipeline.getCursor();
        String xIdStr = IDataUtil.getString(xPipelineCursor, "id");
        try {
            String xErrMsg = null;
            //Parse the id parameter
            int xId = 0;
            if (null != xIdStr) {
                xIdStr = xIdStr.trim();
                if (xIdStr.length() > 0) {
                    try {
                        xId = Integer.parseInt(xIdStr);
                    } catch(NumberFormatException nfe) {
                        xErrMsg = new StringBuffer().append("Invalid 'id' value: '").append(xIdStr).append("'.").toString();
                    }
                } else {
                    xErrMsg = new StringBuffer().append("Invalid 'id' value: '").append(xIdStr).append("'.").toString();
                }
            } else {
                xErrMsg = "Missing mandatory parameter: 'id'.";
            }
            if (null == xErrMsg) {
                //Start actual rendering
                BrowsingState xBS = getSessionBrowsingState();
                if (xId >= 1 && xId <= xBS.serviceNodes.length) {
                    ServiceDetail xSD = xBS.serviceNodes[xId-1];
                    if (null != xSD.threadInfo) {
                        IDataCursor xThreadInfo_CUR = xSD.threadInfo.getCursor();
                        // LockOwnerId is matched against the ThreadIds of the sampled threads.
                        Long xThreadId = (Long)IDataUtil.get(xThreadInfo_CUR, "LockOwnerId");
                        if (null != xThreadId) {
                            // Relies on threadXrefs being sorted with this same comparator, which
                            // generateTreeScript does. A non-negative index means a match.
                            int xIndex = Arrays.binarySearch(xBS.threadXrefs, _instance.new ThreadXRef(xThreadId), _instance.new ThreadXRefComparator());
                            if (xIndex > -1) {
                                IData xLockOwnerXRef = IDataFactory.create();
                                IDataCursor xLockOwnerXRef_CUR = xLockOwnerXRef.getCursor();
                                IDataUtil.put(xLockOwnerXRef_CUR, "nodeId", new Integer(xBS.threadXrefs[xIndex].nodeId));
                                IDataUtil.put(xLockOwnerXRef_CUR, "pageNumber", new Integer(xBS.threadXrefs[xIndex].pageNumber));
                                xLockOwnerXRef_CUR.destroy();
                                xLockOwnerXRef_CUR = null;
                                // Written into the report held in the session, so a repeat call
                                // finds the key already there and replaces it.
                                IDataUtil.put(xThreadInfo_CUR, "LockOwnerXRef", xLockOwnerXRef);
                            }
                        }
                        xThreadInfo_CUR.destroy();
                        xThreadInfo_CUR = null;
                        //Send out the thread info.
                        IDataUtil.put(xPipelineCursor, "ThreadInfo", xSD.threadInfo);
                    }
                }
            }
            if (null != xErrMsg)
                IDataUtil.put(xPipelineCursor, "message", xErrMsg);
        } finally {
            xPipelineCursor.destroy();
        }
}



/**
 * Maps a thread id to its node id and to the number of the page that node is on. Equality compares
 * threadId only.
 */
private class ThreadXRef {
	/**
	 * Boxed so that it compares through Long. It is null until set from the report.
	 */
	public Long threadId = null;
	/**
	 * Both values stay -1 until generateTreeScript fills them in.
	 */
	public int nodeId = -1;
	public int pageNumber = -1;
	
	public ThreadXRef(){
	}
	public ThreadXRef(Long threadId){
		this.threadId = threadId;
	}
	/**
	 * Requires the exact ThreadXRef class, so no subclass instance ever compares equal.
	 */
	public boolean equals(Object another){
		boolean xResult = false;
		if(null != another){
			if(another.getClass() == ThreadXRef.class){
				ThreadXRef xAnother = (ThreadXRef)another;
				xResult = xAnother.threadId.equals(this.threadId);
			}
		}
		return xResult;
	}
}
//Comparator for ThreadXRef elements.
//Is used for sorting and searching ThreadXRef arrays based on threadId.

private class ThreadXRefComparator implements Comparator {
    
    /**
     * Falls back to -1 when either side is null or not exactly a ThreadXRef. Otherwise the order
     * follows Long.compareTo on threadId.
     */
    public int compare(Object left, Object right) {
        int xResult = -1;
        if (null != left && null != right) {
            if (left.getClass() == ThreadXRef.class && right.getClass() == ThreadXRef.class) {
                ThreadXRef xLeft = (ThreadXRef)left;
                ThreadXRef xRight = (ThreadXRef)right;
                xResult = xLeft.threadId.compareTo(xRight.threadId);
            }
        }
        return xResult;
    }
}
/**
 * Everything later requests need from one build, kept in the session. serviceNodes is indexed by
 * id-1, pageTopNodeIds holds one ascending entry per page, and threadXrefs is sorted by threadId.
 */
private class BrowsingState {
    public int pageSize = 1000;
    public int pageCount = 1;
    public StringBuffer scriptHeading = new StringBuffer();
    public StringBuffer scriptTrailing = new StringBuffer();
        
    public String sampleKey = null;
    public String serverName = null;
    public Date sampleBeginTime = null;
    public Date sampleEndTime = null;
    public ServiceDetail[] serviceNodes = null;
    public Integer[] pageTopNodeIds = null;
    public ThreadXRef[] threadXrefs = null;
    public boolean includeJavaStackTrace = false;
}
/**
 * One tree row, either a thread or an invocation. Thread nodes fill only nodeId, threadInfo and
 * scriptRow; invocation nodes carry the statistics read from the sample.
 */
private class ServiceDetail {

    public int nodeId = 0;
    public String packageName = null;
    public String callingServiceName = null;
    public String serviceName = null;
    public long callCount = 0;
    public long exceptionCount = 0;
    public long ownElapsedTime = 0;
    /**
     * SpentTime fields hold CPU nanoseconds and ElapsedTime fields hold milliseconds, as read from
     * the *CPUNanos and *ElapsedMillis keys.
     */
    public long ownSpentTime = 0;
    public long withChildrenElapsedTimeMin = 0;
    public long withChildrenElapsedTimeMax = 0;
    public long withChildrenSpentTimeMin = 0;
    public long withChildrenSpentTimeMax = 0;
    public long withChildrenElapsedTime = 0;
    public long withChildrenSpentTime = 0;
    public long aggregatedCount = 0;
    public long runningInstanceElapsedTime = 0; //applicable only if isOnStack
    public boolean hasWithChildrenMinMax = false;
    public boolean isUnlicensed = false;
    public boolean isOnStack = false;
    public boolean isAtTopOfStack = false;
    /**
     * Created on the first addChildId, so null means no child was added.
     */
    public Vector childrenIdList = null;
    public IData threadInfo = null;
    /**
     * The node's finished dTree add(...) call, copied into the page that contains the node.
     */
    public StringBuffer scriptRow = new StringBuffer();
    
    public ServiceDetail(int id) {
        nodeId = id;
    }
    
    public void addChildId(int id) {
        if (null == this.childrenIdList)
            this.childrenIdList = new Vector();
        this.childrenIdList.add(new Integer(id));
    }
    
}
/**
 * Accumulates one build's output while generateTreeScript walks the sample. The results are then
 * copied into a BrowsingState.
 */
private class ScriptBuildingState
{
	public int topNodeId = 0;
	public int pageSize = 1000;
	public StringBuffer scriptHeading = new StringBuffer();
	public StringBuffer scriptTrailing = new StringBuffer();
	public Vector serviceNodes = new Vector();
	public Vector pageTopNodeIds = new Vector();
	public Vector threadNodesXref = new Vector();
	public String sampleKey = null;
	public String serverName = null;
	public Date sampleBeginTime = null;
	public Date sampleEndTime = null;
	public String treeObjectName = null;
	public BRSScriptHelper scriptHelper = null;
	public String EOL = BRSScriptHelper.EOL;
	/**
	 * Top id of the page currently being filled. It stays -1 until addPage runs.
	 */
	private int mCurrentPageNodeId = -1;
	// Held per build, so builds in concurrent sessions don't share it.
	private int mCurrentThreadNodeId = 0;

	public ScriptBuildingState(int pageSize){
		this.pageSize = pageSize;
	}
    
	/**
	 * Pre-increments, so the recorded top id is runningId+1. For example, addPage(0) records 1.
	 */
	public int addPage(int runningId){
		pageTopNodeIds.add(new Integer(++runningId));
		mCurrentPageNodeId = runningId;
		return runningId;
	}

	/**
	 * One pageTopNodeIds entry per page, so this is the number of the page being filled.
	 */
	public int getPageCount(){
		return pageTopNodeIds.size();
	}

	/**
	 * Opens a new page at newPageNodeId once the ids used since the current page start reach
	 * pageSize. Example: pageSize 1000, the page starts at 1, and thread 601 ends at id 1200. Then
	 * 1200 - 1 = 1199 >= 1000, so a page starting at 601 is added. A thread that already starts
	 * the current page stays there, however large its tree.
	 */
	public boolean evalPageBreak(int runningId, int newPageNodeId){
		boolean xResult = false;
		// Both conditions must hold: enough ids since the page top, and a thread that starts after
		// that top.
		xResult = (runningId - mCurrentPageNodeId) >= pageSize && newPageNodeId > mCurrentPageNodeId;
		if(xResult){
			// addPage increments the id, so the new page starts at newPageNodeId.
			newPageNodeId--;
			addPage(newPageNodeId);
		}
		return xResult;
	}	
}
}
