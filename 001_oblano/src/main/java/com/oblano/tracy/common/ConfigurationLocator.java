package com.oblano.tracy.common;

import com.oblano.tracy.aspects.TracyConfiguration;

/**
 * Holds the one Tracy configuration of this class loader.
 */
public class ConfigurationLocator {

	private static TracyConfiguration m_configuration = null;

	public static synchronized boolean isConfigurationInitialized()
	{
		return m_configuration != null;
	}

	public static synchronized void setConfiguration( TracyConfiguration configuration )
	{
		if( configuration == null ) throw new NullArgumentException( "configuration" );
		m_configuration = configuration;
	}

	/**
	 * @return the configuration, or null when none has been set.
	 */
	public static synchronized TracyConfiguration getConfiguration()
	{
		return m_configuration;
	}
}
