package com.oblano.wm.is.profiler.intercept;

import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.profiler.intercept.AbstractProfilerMethodFilter;
import com.oblano.tracy.aspects.MethodMetadata;
import com.oblano.tracy.common.AsmTool;

/**
 * Selects the IS service invocation methods of ServiceManager and
 * InvokeManager for profiling.
 */
public class IssprofMethodFilter601
extends
	AbstractProfilerMethodFilter
{
	/**
	 * Parallel to PROFILED_METHODS_ARGTYPES and PROFILED_METHODS_METADATA: index i of each
	 * describes the same class.
	 */
	private static final String[] PROFILED_CLASSNAMES;

	/**
	 * Argument types of the profiled invoke() method, one entry per class name.
	 */
	private static final Type[][] PROFILED_METHODS_ARGTYPES;

	private static final MethodMetadata[] PROFILED_METHODS_METADATA;

	static {
		PROFILED_CLASSNAMES = new String[] {
			"com.wm.app.b2b.server.ServiceManager"
		,	"com.wm.app.b2b.server.invoke.InvokeManager"
		};

		// ServiceManager's invoke takes three arguments and InvokeManager's takes four. Rows must
		// follow the order of PROFILED_CLASSNAMES.
		PROFILED_METHODS_ARGTYPES = new Type[][] {
			new Type[] {
				AsmTool.typeFromAnyClassName("com.wm.app.b2b.server.BaseService")
			,	AsmTool.typeFromAnyClassName("com.wm.data.IData")
			,	Type.getType(boolean.class)
			}
		,	new Type[] {
				AsmTool.typeFromAnyClassName("com.wm.app.b2b.server.BaseService")
			,	AsmTool.typeFromAnyClassName("com.wm.data.IData")
			,	Type.getType(boolean.class)
			,	AsmTool.typeFromAnyClassName("com.wm.app.b2b.server.AuditRuntimeInfo")
			}
		};

		// Sized from the class names, so the argument-type table needs at least as many rows.
		PROFILED_METHODS_METADATA = new MethodMetadata[PROFILED_CLASSNAMES.length];

		// public void invoke(...) for each profiled class
		for(int i = 0; i < PROFILED_METHODS_METADATA.length; ++i) {
			// The empty array declares no exceptions.
			PROFILED_METHODS_METADATA[i] = new MethodMetadata(
			PROFILED_CLASSNAMES[i], Opcodes.ACC_PUBLIC, "invoke", Type.getMethodDescriptor(
			Type.getType(Void.TYPE), PROFILED_METHODS_ARGTYPES[i]), new String[0]);
		}

	}

	protected boolean isProfiledClass( Type klass )
	{
		boolean ret = false;
		// Type.getClassName() is dotted, matching the names above.
		for( int i = 0; i < PROFILED_CLASSNAMES.length; i++ )
		{
			if( PROFILED_CLASSNAMES[i].equals( klass.getClassName() ) )
			{
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * @return true if the method has the declaration signature of one of the profiled methods.
	 */
	protected boolean isProfiledMethod( MethodMetadata mde )
	{
		boolean ret = false;
		// Stops at the first entry whose declaration signature matches; either class's invoke
		// qualifies.
		for( int i = 0; i < PROFILED_CLASSNAMES.length; i++ )
		{
			if( PROFILED_METHODS_METADATA[i].equalDeclarationSignature( mde ) )
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
}
