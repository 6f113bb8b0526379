package com.oblano.tracy.common;

/**
 * Thrown when a required argument is null.
 */
public class NullArgumentException extends IllegalArgumentException {

	/**
	 * @param argumentName the name of the null argument.
	 */
	public NullArgumentException( String argumentName )
	{
		super( argumentName + " must not be null" );
	}
}
