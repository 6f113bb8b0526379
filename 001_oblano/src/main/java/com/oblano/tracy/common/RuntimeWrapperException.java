package com.oblano.tracy.common;

import java.lang.reflect.InvocationTargetException;

/**
 * Carries a checked exception out of code that may throw only unchecked ones.
 */
public class RuntimeWrapperException extends RuntimeException {

	/**
	 * @param cause the wrapped exception; an InvocationTargetException's message names its target
	 * exception.
	 */
	public RuntimeWrapperException( Throwable cause )
	{
		super( String.valueOf( cause instanceof InvocationTargetException
			? ((InvocationTargetException)cause).getTargetException() : cause ), cause );
	}
}
