package com.oblano.profiler.intercept;

import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.profiler.tracer.AbstractInvocationProfiler;
import com.oblano.tracy.aspects.AspectDefinition;
import com.oblano.tracy.aspects.IAspectLocator;
import com.oblano.tracy.aspects.MethodMetadata;

/**
 * Aspect locator that puts the profiler's around aspect,
 * <code>AbstractInvocationProfiler.aroundInvocation</code>, on the methods a subclass selects.
 */
public abstract class AbstractProfilerMethodFilter
implements
	IAspectLocator
{
	/** Name of the profiler's public static around method. */
	private static final String PROFILER_ASPECT_METHODNAME = "aroundInvocation";

	/**
	 * @param klass the declaring class of a method the weaver meets.
	 */
	protected abstract boolean isProfiledClass( Type klass );

	protected abstract boolean isProfiledMethod( MethodMetadata mde );

	/**
	 * @return the profiler's around aspect when both the class and the method are profiled, null
	 * otherwise. The profiler class is only reached once a method is selected.
	 */
	public AspectDefinition locateArroundMethodAspect( MethodMetadata mde )
	{
		if( isProfiledClass( mde.getDeclaringType() ) && isProfiledMethod( mde ) )
		{
			return new AspectDefinition( AbstractInvocationProfiler.class, PROFILER_ASPECT_METHODNAME );
		}
		return null;
	}
}
