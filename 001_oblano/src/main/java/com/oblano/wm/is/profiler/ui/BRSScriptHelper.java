package com.oblano.wm.is.profiler.ui;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Locale;

/**
 * Names the script variables of the running services tree: those of the snapshot tree and
 * the thread icons.
 */
public class BRSScriptHelper
extends
	BSScriptHelper
{
	private static final String ICON_THREAD = "icThread";
	private static final String ICON_THREAD_DEADLOCKED = "icThreadDeadlocked";
	private static final String ICON_THREAD_BLOCKED = "icThreadBlocked";
	private static final String ICON_THREAD_WAITING = "icThreadWaiting";
	private static final String ICON_THREAD_RUNNING = "icThreadRunning";

	/** Icon variable and image URL. */
	private static final String[][] THREAD_ICONS =
	{
		{ ICON_THREAD, "images/tree_thread.gif" }
	,	{ ICON_THREAD_DEADLOCKED, "images/tree_thread_deadlocked.gif" }
	,	{ ICON_THREAD_BLOCKED, "images/tree_thread_blocked.gif" }
	,	{ ICON_THREAD_WAITING, "images/tree_thread_waiting.gif" }
	,	{ ICON_THREAD_RUNNING, "images/tree_thread_running.gif" }
	};

	/** Also declares the thread icons. */
	public void renderVariableNameDeclarations( StringBuffer script )
	{
		super.renderVariableNameDeclarations( script );
		for( int idx = 0; idx < THREAD_ICONS.length; idx++ ) {
			declareVariable( script, THREAD_ICONS[idx][0], "'" + THREAD_ICONS[idx][1] + "'" );
		}
	}

	/**
	 * Here the argument is a service name.
	 * @return the icon of the type the host reports for the service; when that lookup fails,
	 * the unlicensed icon for "[unlicensed]", else the warning icon.
	 */
	public String getIconVariableName( String serviceName )
	{
		return getIconVariableName( serviceName, false );
	}

	/**
	 * @param threadInfo the thread's "ThreadInfo" document, or null.
	 * @return the plain thread icon for null; else the deadlocked icon when "IsDeadlocked" is
	 * true, else by the "State" text: blocked (BLOCKED), waiting (WAITING, TIMED_WAITING) or
	 * running.
	 */
	public String getThreadIconVarName( IData threadInfo )
	{
		if( threadInfo == null ) {
			return ICON_THREAD;
		}
		IDataCursor threadInfoCursor = threadInfo.getCursor();
		boolean isDeadlocked = IDataUtil.getBoolean( threadInfoCursor, "IsDeadlocked" );
		String state = IDataUtil.getString( threadInfoCursor, "State" );
		threadInfoCursor.destroy();
		String stateName = state == null ? "" : state.trim().toUpperCase( Locale.ROOT );
		if( isDeadlocked ) {
			return ICON_THREAD_DEADLOCKED;
		}
		if( stateName.equals( "BLOCKED" ) ) {
			return ICON_THREAD_BLOCKED;
		}
		if( stateName.endsWith( "WAITING" ) ) {
			return ICON_THREAD_WAITING;
		}
		return ICON_THREAD_RUNNING;
	}
}
