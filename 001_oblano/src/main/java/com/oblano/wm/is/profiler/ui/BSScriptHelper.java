package com.oblano.wm.is.profiler.ui;

import com.oblano.profiler.tracer.AbstractInvocationProfiler;
import com.oblano.wm.is.util.ServiceInfo;

/**
 * Names the script variables of the snapshot tree: the node icons and the overlay arrays.
 * renderVariableNameDeclarations() declares every variable the getters can return.
 */
public class BSScriptHelper
{
	public static final String EOL = "\n";

	/** Icon of a service type the host does not report, or whose lookup failed. */
	private static final String ICON_WARNING = "icWarning";
	private static final String ICON_UNLICENSED = "icUnlicensed";

	/** Service type, icon variable and image URL. */
	private static final String[][] SERVICE_ICONS =
	{
		{ "java", "icJava", "images/tree_service_java.gif" }
	,	{ "warning", ICON_WARNING, "images/tree_service_warning.gif" }
	,	{ "unlicensed", ICON_UNLICENSED, "images/tree_service_unlicensed.gif" }
	};

	/** Overlay array variables are this prefix and the overlay state code. */
	private static final String OVERLAY_ARRAY_PREFIX = "ovl";

	/** Overlay image of each flag of the state code, lowest bit first. */
	private static final String[] OVERLAY_IMAGES =
	{
		"images/overlay_false_root.gif"
	,	"images/overlay_exceptions.gif"
	,	"images/overlay_on_stack.gif"
	,	"images/overlay_top_of_stack.gif"
	};

	/** Any combination of the flags is below this. */
	private static final int OVERLAY_STATE_LIMIT = 1 << OVERLAY_IMAGES.length;

	/**
	 * Writes a JavaScript "var" for each icon and each overlay array (one per combination of the
	 * overlay flags, the one without flags empty).
	 */
	public void renderVariableNameDeclarations( StringBuffer script )
	{
		for( int idx = 0; idx < SERVICE_ICONS.length; idx++ ) {
			declareVariable( script, SERVICE_ICONS[idx][1], "'" + SERVICE_ICONS[idx][2] + "'" );
		}
		for( int code = 0; code < OVERLAY_STATE_LIMIT; code++ ) {
			StringBuffer images = new StringBuffer( "[" );
			for( int flag = 0; flag < OVERLAY_IMAGES.length; flag++ ) {
				if( ( code & ( 1 << flag ) ) != 0 ) {
					images.append( images.length() > 1 ? "," : "" ).append( '\'' ).append( OVERLAY_IMAGES[flag] ).append( '\'' );
				}
			}
			declareVariable( script, OVERLAY_ARRAY_PREFIX + code, images.append( ']' ).toString() );
		}
	}

	/** Appends "var name=value;" and EOL. */
	protected static void declareVariable( StringBuffer script, String name, String value )
	{
		script.append( "var " ).append( name ).append( '=' ).append( value ).append( ';' ).append( EOL );
	}

	/** @return the icon of the service type; the warning icon for a type not known here. */
	public String getIconVariableName( String serviceType )
	{
		return getTypeIconVariableName( serviceType );
	}

	/**
	 * @return the unlicensed icon, else the icon of the type the host reports for the service;
	 * when that lookup fails, the unlicensed icon for "[unlicensed]", else the warning icon.
	 */
	public String getIconVariableName( String serviceName, boolean isUnlicensed )
	{
		if( isUnlicensed ) {
			return ICON_UNLICENSED;
		}
		try {
			return getTypeIconVariableName( ServiceInfo.getServiceType( serviceName ) );
		} catch( Exception e ) {
			return AbstractInvocationProfiler.UNLICENSED_NODE_NAME.equals( serviceName ) ? ICON_UNLICENSED : ICON_WARNING;
		}
	}

	private static String getTypeIconVariableName( String serviceType )
	{
		for( int idx = 0; idx < SERVICE_ICONS.length; idx++ ) {
			if( SERVICE_ICONS[idx][0].equals( serviceType ) ) {
				return SERVICE_ICONS[idx][1];
			}
		}
		return ICON_WARNING;
	}

	/** @return a new OverlayState with no flag set. */
	public OverlayState getOverlayState()
	{
		return new OverlayState();
	}

	/**
	 * @param overlayState the code of an OverlayState
	 * @return the variable of the overlay array for that combination of flags.
	 */
	public String getOverlayArrayVariableName( int overlayState )
	{
		return OVERLAY_ARRAY_PREFIX + ( overlayState & ( OVERLAY_STATE_LIMIT - 1 ) );
	}

	/**
	 * The overlay flags of a tree node.
	 */
	public static class OverlayState
	{
		private static final int FALSE_ROOT = 1;
		private static final int WITH_EXCEPTIONS = 2;
		private static final int ON_STACK = 4;
		private static final int AT_TOP_OF_STACK = 8;

		private int m_state = 0;

		/** A root node whose service was called by a service not shown as its parent. */
		public void setFalseRoot( boolean isSet )
		{
			set( FALSE_ROOT, isSet );
		}

		public void setWithExceptions( boolean isSet )
		{
			set( WITH_EXCEPTIONS, isSet );
		}

		public void setOnStack( boolean isSet )
		{
			set( ON_STACK, isSet );
		}

		public void setAtTopOfStack( boolean isSet )
		{
			set( AT_TOP_OF_STACK, isSet );
		}

		/** @return the code of the flags set. */
		public int getOverlayState()
		{
			return m_state;
		}

		private void set( int flag, boolean isSet )
		{
			m_state = isSet ? m_state | flag : m_state & ~flag;
		}
	}
}
