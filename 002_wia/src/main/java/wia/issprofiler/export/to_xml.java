/*
 * Writes the xmldata string from the pipeline to targetFileName, placed under dir when dir is
 * given. dir is created when missing, and resolveTargetPath rejects names that resolve outside it.
 * Without targetFileName or xmldata nothing is written. Any failure reaches the caller as a
 * ServiceException holding the original message.
 */
package wia.issprofiler.export;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class to_xml {


	// ---( internal utility methods )---

	final static to_xml _instance = new to_xml();

	static to_xml _newInstance() { return new to_xml(); }

	static to_xml _cast(Object o) { return (to_xml)o; }

	// ---( server methods )---




	public static final void writeToFile (com.wm.data.IData pipeline)
        throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(writeToFile)>> ---
		// [i] field:0:required targetFileName
		// [i] field:0:optional dir
		// [i] field:0:required xmldata

		// pipeline
		IDataCursor xPipelineCursor = pipeline.getCursor();
		try { // For Exception: FileNotFound
			String xTargetFileName = IDataUtil.getString(xPipelineCursor, "targetFileName");
			String xDir = IDataUtil.getString(xPipelineCursor, "dir");
			String xXmldata = IDataUtil.getString(xPipelineCursor, "xmldata");
			// pipeline

			FileOutputStream xOutput = null;
			
			if (xTargetFileName != null && xXmldata != null) {
				// [File System] - target path
				if (xDir != null) {
					File xFolder = new File(xDir);

					if (xFolder.exists()) {
					}
					else {
						xFolder.mkdirs();
					}
					// Without dir, targetFileName is opened as given and gets no folder check.
					xTargetFileName = resolveTargetPath(xDir, xTargetFileName);
				}

				// The stream is closed in finally even if the write fails. FileOutputStream opens
				// without append, so an existing file is overwritten.
				try {
					xOutput = new FileOutputStream(xTargetFileName);

					xOutput.write(xXmldata.getBytes());
				}
				finally {
					if (xOutput != null)
						xOutput.close();
				}
			}
		}
		catch (Exception e) {
			throw new ServiceException(e.getMessage());
		}
		xPipelineCursor.destroy();
		// --- <<IS-END>> ---



	
                
	}

	/**
	 * The joined path must canonicalize under the folder. For example, dir out with ../a.xml fails
	 * with an IOException. The joined path is returned without canonicalization.
	 */
	private static String resolveTargetPath(String folderName, String fileName) throws IOException {
		String xBase = new File(folderName + File.separator).getCanonicalPath();
		String xTarget = folderName + File.separator + fileName;
		String xPath = new File(xTarget).getCanonicalPath();
		String xPrefix = xBase.endsWith(File.separator) ? xBase : xBase + File.separator;

		if (!xPath.startsWith(xPrefix))
			throw new IOException("Target file is outside of folder " + folderName + ": " + fileName);

		return xTarget;
	}
}
