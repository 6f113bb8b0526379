/*
 * Exports a profiler snapshot as CSV rows, one row per invocation node, either to a file or to an
 * in-memory buffer whose text is returned as downloadableContent. writeToFile reads the snapshot's
 * service-counters and optionally writes a header row. It then passes the top-level invocation
 * array to writeInvocations, which with writeInvocationRecord walks the tree depth-first and
 * writes each node before its children. A NodeIdGenerator created for each export supplies node
 * ids, and every row repeats the same sample-level fields. Column order comes from K_REC_HEADER,
 * K_REC_COMMON_NAMES and K_REC_DETAIL_NAMES, which must stay aligned.
 */
package wia.issprofiler.export;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.StringOfItems;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class to_csv {


	// ---( internal utility methods )---

	final static to_csv _instance = new to_csv();

	static to_csv _newInstance() { return new to_csv(); }

	static to_csv _cast(Object o) { return (to_csv)o; }

	// ---( server methods )---




	public static final void writeToFile (com.wm.data.IData pipeline)
        throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(writeToFile)>> ---

		// pipeline
		IDataCursor xPipelineCursor = pipeline.getCursor();
		try { // For Exception: OutputStream
			boolean xWithHeaders = IDataUtil.getBoolean(xPipelineCursor, "withHeaders");
			IData xSnapshot = IDataUtil.getIData(xPipelineCursor, "snapshot");
			// pipeline

			if (xSnapshot != null) {
				OutputStream xOutput = null;

				try {
					// Null when targetFileName is absent, in which case nothing is written and
					// downloadableContent is not set.
					xOutput = getNewOutputStream(pipeline);

					if (null != xOutput) {
						IDataCursor xSnapshot_CUR = xSnapshot.getCursor();

						IData xServiceCounters = IDataUtil.getIData(xSnapshot_CUR, "service-counters");

						if (xServiceCounters != null) {
							IDataCursor xServiceCounters_CUR = xServiceCounters.getCursor();

							// The header row must be written before the tree walk so that it
							// precedes every data row.
							if (xWithHeaders)
								writeColumnHeaders(xOutput);

							// NodeIdGenerator is an inner class, so it is created through
							// _instance. A new one for each call makes ids restart at 0 for every
							// export. The first id, 0, is spent on the root passed below with no
							// parent name, so top-level invocations get ids from 1 and parent id
							// 0, and they keep their own @calling-service.
							NodeIdGenerator xNodeIdGenerator = _instance.new NodeIdGenerator();

							// 모든 레코드에 반복되는 service-counters 공통 속성
							String[] xCommonFields = new String[K_REC_COMMON_NAMES.length];
							// The sample-level values are read once here and copied into every
							// row.
							for (int xIdx = 0; xIdx < xCommonFields.length; xIdx++) {
								xCommonFields[xIdx] = IDataUtil.getString(xServiceCounters_CUR, K_REC_COMMON_NAMES[xIdx]);
							}

							// 최상위 노드 ID 를 부모로 하여 invocation 트리를 재귀적으로 기록
							writeInvocations(
								xNodeIdGenerator.getNextId(), 
								null, 
								xNodeIdGenerator, 
								xCommonFields, 
								IDataUtil.getIDataArray(xServiceCounters_CUR, K_ELEM_INVOCATION), 
								xOutput
							);

							xServiceCounters_CUR.destroy();
						}

						xSnapshot_CUR.destroy();
					}
				}
				finally {
					// Runs even when the walk throws. Buffered text is stored in
					// downloadableContent before the stream is closed.
					if (xOutput != null) {
						// 다운로드 모드이면 내용을 파이프라인으로 돌려줌
						if (xOutput instanceof ByteArrayOutputStream)
							IDataUtil.put(xPipelineCursor, "downloadableContent", xOutput.toString());

						xOutput.close();
					}
				}
			}
		}
		catch (Exception e) {
			// Any failure, including the folder check in resolveTargetPath, reaches the caller as
			// a ServiceException that carries only the original message.
			throw new ServiceException(e.getMessage());
		}
		xPipelineCursor.destroy();
		// --- <<IS-END>> ---
	}



		/**
		 * Not synchronized. Each writeToFile call creates and uses its own instance.
		 */
		public class NodeIdGenerator {
			private int xId = 0;

			public int getNextId() {
				return xId++;
			}
		};

		/**
		 * The platform line separator, so rows end with CRLF on Windows and LF elsewhere.
		 */
		private static final String K_EOL = System.getProperty("line.separator");

		
		private static final String K_ATTR_SERVICENAME = "@service";
		private static final String K_ATTR_CALLING_SERVICENAME = "@calling-service";

		private static final String K_ELEM_INVOCATION = "invocation";
		private static final String K_ELEM_CHILD_INVOCATIONS = "child-invocations";

		/**
		 * 17 columns: the two node ids, then the five K_REC_COMMON_NAMES values, then the ten
		 * K_REC_DETAIL_NAMES values, in that order.
		 */
		private static final String[] K_REC_HEADER = new String[] {
			"Node Id", "Parent Node Id", 
			"Sample Key",
			"Server Name", "Sample Begin Time", "Sample End Time", 
			"Max Thread Count", 
			"Service Name", "Calling Service Name", "Call Count", "Exception Count", 
			"Elapsed milliseconds", "CPU nanoseconds", 
			"Min Elapsed milliseconds", "Max Elapsed milliseconds", 
			"Min CPU nanoseconds", "Max CPU nanoseconds",
		};
		
		private static final String[] K_REC_COMMON_NAMES = new String[] { // service-counters -> 공통 항목
			"@sample-key",
			"@server-name", "@sample-begin-time", "@sample-end-time", 
			"@sample-max-thread-count", 
		};
		
		private static final String[] K_REC_DETAIL_NAMES = new String[] { // invocation->record
			"@service", "@calling-service", "@call-count", "@exception-count", 
			"@elapsed-ms", "@cpu-ns", 
			"@min-elapsed-ms", "@max-elapsed-ms", 
			"@min-cpu-ns", "@max-cpu-ns",
		};


		/**
		 * Picks the target from pipeline values. No targetFileName gives null. isDownload true
		 * gives an in-memory buffer. Otherwise it gives a file inside dir, which is created if
		 * absent, or, without dir, a file at targetFileName taken as a path of its own.
		 */
		private static OutputStream getNewOutputStream(IData pipeline) throws IOException {
			IDataCursor xPipeline_CUR = pipeline.getCursor();

			String xTargetFileName = IDataUtil.getString(xPipeline_CUR, "targetFileName");

			OutputStream xResult = null;

			if (xTargetFileName != null) {
				// 1. Download
				boolean xIsDownload = IDataUtil.getBoolean(xPipeline_CUR, "isDownload");

				if (xIsDownload) {
					xResult = new ByteArrayOutputStream();
				}
				else {
					// 2. [File System] - target path
					String xFolderName = IDataUtil.getString(xPipeline_CUR, "dir");
					
					if (xFolderName != null) {
						File xFolder = new File(xFolderName);

						if (xFolder.exists()) {
						}
						else {
							xFolder.mkdirs();
						}
						xTargetFileName = resolveTargetPath(xFolderName, xTargetFileName);
					}

					xResult = new FileOutputStream(xTargetFileName);
				}
			}

			xPipeline_CUR.destroy();

			return xResult;
		}

		/**
		 * Joins folder and file name, then rejects a result whose canonical path leaves the
		 * folder. For example, folder /exp with file ../x.csv resolves to /x.csv, which lacks the
		 * prefix /exp/, so an IOException is thrown. The trailing separator on the prefix stops
		 * /exp2/x.csv from matching /exp. The joined path is returned without canonicalization.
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
		
		/**
		 * A fresh formatter for each line, set with a comma item separator and double-quote start
		 * and end delimiters.
		 */
		private static StringOfItems getNewLineFormatter() {
			StringOfItems xResult = new StringOfItems();

			xResult.setDropLastSeparator(true);
			xResult.setItemSeparator(",");
			xResult.setStartDelimiter("\"");
			xResult.setEndDelimiter("\"");
			
			return xResult;
		}

		private static void writeColumnHeaders(OutputStream output) throws IOException {
			StringOfItems xHeader = getNewLineFormatter();
			
			xHeader.set(K_REC_HEADER);
			
			output.write((xHeader.toString() + K_EOL).getBytes());
		}

		private static void writeInvocations(
			int parentNodeId, 
			String parentNodeName, 
			NodeIdGenerator nodeIdGenerator, 
			String[] commonFields, 
			IData[] invocations, 
			OutputStream output
		) throws IOException {
			// A null array writes nothing and ends that branch, as when service-counters or
			// child-invocations has no invocation entry.
			if (invocations != null) {
				for (int xIdx = 0; xIdx < invocations.length; xIdx++) {
					writeInvocationRecord(parentNodeId, parentNodeName, nodeIdGenerator, commonFields, invocations[xIdx], output);
				}
			}
		}
		
		private static void writeInvocationRecord(
			int parentNodeId, 
			String parentNodeName, 
			NodeIdGenerator nodeIdGenerator, 
			String[] commonFields, 
			IData invocation, 
			OutputStream output
		) throws IOException {
			if (invocation == null)
				return;

			// The id is taken before the children are visited, so ids follow pre-order. For A with
			// child B, then sibling C, the rows are A=1 with parent 0, B=2 with parent 1, and C=3
			// with parent 0.
			int xCurrentNodeId = nodeIdGenerator.getNextId();
			
			StringOfItems xRecord = getNewLineFormatter();
			
			IDataCursor xInvocation_CUR = invocation.getCursor();
			
			// A child gets its parent's @service written into its own @calling-service, replacing
			// any value already there. This changes the snapshot data that was passed in.
			if (null != parentNodeName)
				IDataUtil.put(xInvocation_CUR, K_ATTR_CALLING_SERVICENAME, parentNodeName);
			
			xRecord.set(xCurrentNodeId + "");
			xRecord.set(parentNodeId + "");
			// The shared sample fields follow the two ids, matching header columns three to seven.
			xRecord.set(commonFields);
			
			for (int xIdx = 0; xIdx < K_REC_DETAIL_NAMES.length; xIdx++) {
				xRecord.set(IDataUtil.getString(xInvocation_CUR, K_REC_DETAIL_NAMES[xIdx]));
			}
			
			// The row is written before recursing, so a parent always appears ahead of its
			// children in the output.
			output.write((xRecord.toString() + K_EOL).getBytes());
			
			xRecord = null;
			
			IData xChildInvocations = IDataUtil.getIData(xInvocation_CUR, K_ELEM_CHILD_INVOCATIONS);
			
			if (xChildInvocations != null) {
				IDataCursor xChildInvocations_CUR = xChildInvocations.getCursor();
				
				// Recursion depth equals the depth of the invocation tree.
				writeInvocations(
					xCurrentNodeId, 
					IDataUtil.getString(xInvocation_CUR, K_ATTR_SERVICENAME), 
					nodeIdGenerator, 
					commonFields, 
					IDataUtil.getIDataArray(xChildInvocations_CUR, K_ELEM_INVOCATION), // 자식 계층 순환적으로 추출
					output
				);
				
				xChildInvocations_CUR.destroy();
			}
			
			xInvocation_CUR.destroy();
		}	
}
