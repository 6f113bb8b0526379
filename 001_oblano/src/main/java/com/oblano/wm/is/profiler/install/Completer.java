package com.oblano.wm.is.profiler.install;

import java.io.File;
import java.io.IOException;

/**
 * Completes the profiler's installation on a server.
 */
public class Completer
{
	/**
	 * The profiler's tool folder, relative to the server's working directory; the license key is
	 * kept there.
	 */
	public static final String TOOL_FOLDER_NAME = "issprof";

	/**
	 * Creates the tool folder when it is missing.
	 *
	 * @throws IOException if the folder can't be created.
	 */
	public static void createToolFolder() throws IOException
	{
		File xFolder = new File( TOOL_FOLDER_NAME );
		if( ! xFolder.isDirectory() && ! xFolder.mkdirs() )
		{
			throw new IOException( "The tool folder " + xFolder.getAbsolutePath() + " could not be created." );
		}
	}
}
