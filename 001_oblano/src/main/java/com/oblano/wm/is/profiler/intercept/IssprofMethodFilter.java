package com.oblano.wm.is.profiler.intercept;

import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.profiler.intercept.AbstractProfilerMethodFilter;
import com.oblano.tracy.aspects.MethodMetadata;
import com.oblano.tracy.common.AsmTool;

/**
 * Selects the IS service invocation method
 * <code>invoke(com.wm.app.b2b.server.BaseService bs, com.wm.data.IData in, boolean bool, com.wm.app.b2b.server.AuditRuntimeInfo ari)</code>
 * of <code>com.wm.app.b2b.server.invoke.InvokeManager</code> for profiling.
 */
public class IssprofMethodFilter
extends
	AbstractProfilerMethodFilter
{
	/**
	 * Compared with Type.getClassName(), which uses dots, not slashes.
	 */
	private static final String PROFILED_CLASSNAME =
	"com.wm.app.b2b.server.invoke.InvokeManager";

	/**
	 * The order forms the method descriptor: boolean maps to Z and the void return to V.
	 * Reordering would match a different overload.
	 */
	private static final Type[] PROFILED_METHOD_ARGTYPES = new Type[]
	{
		AsmTool.typeFromAnyClassName( "com.wm.app.b2b.server.BaseService" )
	,	AsmTool.typeFromAnyClassName( "com.wm.data.IData" )
	,	Type.getType( boolean.class )

	,	AsmTool.typeFromAnyClassName( "com.wm.app.b2b.server.AuditRuntimeInfo" )
	};

	/**
	 * public void invoke(...) declared by the profiled class.
	 */
	private static final MethodMetadata PROFILED_METHOD_METADATA =
	new MethodMetadata
	(	PROFILED_CLASSNAME,
		Opcodes.ACC_PUBLIC,
		"invoke",
		Type.getMethodDescriptor
		(	Type.getType( void.class )
		,	PROFILED_METHOD_ARGTYPES
		)
	,	new String[0]
	);

	/**
	 * @return true if the class is the profiled class.
	 */
	protected boolean isProfiledClass( Type klass )
	{
		return PROFILED_CLASSNAME.equals( klass.getClassName() );
	}

	/**
	 * @return true if the method has the declaration signature of the profiled method.
	 */
	protected boolean isProfiledMethod( MethodMetadata mde )
	{
		// Matches only the public void invoke with these four arguments and no declared
		// exceptions.
		return PROFILED_METHOD_METADATA.equalDeclarationSignature( mde );
	}
}
