package wia.pub.issprofiler;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.TimeFormat;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.regexp.RE;

/**
 * Holds static Integration Server services that each read a "source" document from the pipeline
 * and write a reshaped "targetView" to it. When source is absent, nothing is written.
 */
public final class analyze {
	// ---( internal utility methods )---

	final static analyze _instance = new analyze();

	static analyze _newInstance() {
		return new analyze();
	}

	static analyze _cast(Object o) {
		return (analyze) o;
	}

	// ---( server methods )---

	public static final void browseRunningServices(IData pipeline) throws ServiceException
	// --- <<IS-START(browseRunningServices)>> ---
	{
		IDataCursor pipeline_cur = pipeline.getCursor();
		IData source = IDataUtil.getIData(pipeline_cur, "source");
		try {
			if (source != null) {
				/**
				 * Transform input data as required by Browse ThreadDumps view
				 */
				// Get source cursor
				IDataCursor source_cur = source.getCursor();

				// Create target IData
				IData target = IDataFactory.create();

				// Get target cursor
				IDataCursor target_cur = target.getCursor();

				// Get actual values required for calculations
				Date sampleEndTime = (Date) IDataUtil.get(source_cur, "SampleEndTime");

				// Clone required document fields
				IDataUtil.put(target_cur, "SampleKey", IDataUtil.getString(source_cur, "SampleKey"));
				IDataUtil.put(target_cur, "ServerName", IDataUtil.getString(source_cur, "ServerName"));
				IDataUtil.put(target_cur, "SampleBeginTime", IDataUtil.get(source_cur, "SampleBeginTime"));
				IDataUtil.put(target_cur, "SampleEndTime", sampleEndTime);

				// Get all required runing services ...
				// ... compute their running times and also create new documents
				// ...  for targetView - which is a "simplified structure" with all ...
				// ... required flattened fields
				IData[] originalRunningThreads = IDataUtil.getIDataArray(source_cur, "RunningThreads");

				if ((originalRunningThreads != null) && (originalRunningThreads.length > 0)) {
					// Init accumulators list
					IData[] targetAccumulators = new IData[originalRunningThreads.length];

					// ---[ Retrieve parameter for filtering browse view by package name patterns ]---
					// By default there is no package name filter
					RE[] my_RE_PackageName = NO_FILTER_PackageName;

					// Retrieve filter parameter
					IData[] my_patternList = IDataUtil.getIDataArray(pipeline_cur, "patternList");

					// Setup filter parameter
					if ((my_patternList != NO_FILTER_PackageName) && (my_patternList.length > 0)) {
						// Reached only with a non-null, non-empty list, since
						// NO_FILTER_PackageName is null. Each entry's "pattern" is compiled into
						// one RE, and a bad pattern throws out of the service.
						my_RE_PackageName = new RE[my_patternList.length];
						for (int patternIdx = 0; patternIdx < my_patternList.length; patternIdx++) {
							IDataCursor accPattern_cur = my_patternList[patternIdx].getCursor();
							my_RE_PackageName[patternIdx] = new RE(IDataUtil.getString(accPattern_cur, "pattern"));
							accPattern_cur.destroy();
						}
					}

					// Matching counter
					int matchingCount = 0;

					// Loop for each running thread
					for (int srcIdx = 0; srcIdx < originalRunningThreads.length; srcIdx++) {
						// SampleEndTime must be present whenever threads exist, since its
						// millisecond value is read here.
						targetAccumulators[srcIdx] = getBrowseThreadDumpAccumulators(originalRunningThreads[srcIdx], my_RE_PackageName, sampleEndTime.getTime());
						if (targetAccumulators[srcIdx] != null) {
							matchingCount++;
						}
					}

					// If there are unmatching threads then recreate accumulators array
					if (matchingCount < targetAccumulators.length) {
						// Filtered-out entries came back null; compaction keeps the matches in
						// their original order.
						IData[] tmp_targetAccumulators = new IData[matchingCount];
						int tmpIdx = 0;
						for (int i = 0; i < targetAccumulators.length; i++) {
							if (targetAccumulators[i] != null) {
								tmp_targetAccumulators[tmpIdx++] = targetAccumulators[i];
							}
						}
						targetAccumulators = tmp_targetAccumulators;
					}

					// Set target's accumulators array as target field
					IDataUtil.put(target_cur, "RunningThreads", targetAccumulators);
				}

				// Destroy cursors
				target_cur.destroy();
				source_cur.destroy();

				// Put target view
				IDataUtil.put(pipeline_cur, "targetView", target);
			} // if source not null
		} // end try
		catch (Exception e) {
			// Any failure, including a bad pattern or a missing numeric field, is wrapped in a
			// ServiceException. The pipeline cursor is released in finally either way.
			throw new ServiceException(e);
		} finally {
			pipeline_cur.destroy();
		} // end finally
	}
	// --- <<IS-END>> ---

	public static final void browseSnapshot(IData pipeline) throws ServiceException
	// --- <<IS-START(browseSnapshot)>> ---
	{
		IDataCursor pipeline_cur = pipeline.getCursor();
		IData source = IDataUtil.getIData(pipeline_cur, "source");
		try {
			if (source != null) {
				/**
				 * Retrieve service parameters
				 */
				String minElapsedTime = IDataUtil.getString(pipeline_cur, "minElapsedTime");
				// Appending a null value yields the text "null", which Boolean parses as false. A
				// missing isAverageTimes therefore means totals, not averages.
				String tmp_isAverageTimes = new StringBuffer().append(IDataUtil.getString(pipeline_cur, "isAverageTimes")).append("").toString();
				boolean isAverageTimes = (new Boolean(tmp_isAverageTimes)).booleanValue(); 

				/**
				 * Transform input data as required by Browse view
				 */
				// Get source cursor
				IDataCursor source_cur = source.getCursor();

				// Create target IData
				IData target = IDataFactory.create();

				// Get target cursor
				IDataCursor target_cur = target.getCursor();

				// Get actual values required for calculations
				Date sampleEndTime = (Date) IDataUtil.get(source_cur, "SampleEndTime");

				// Clone required document fields
				IDataUtil.put(target_cur, "SampleKey", IDataUtil.getString(source_cur, "SampleKey"));
				IDataUtil.put(target_cur, "ServerName", IDataUtil.getString(source_cur, "ServerName"));
				IDataUtil.put(target_cur, "SampleBeginTime", IDataUtil.get(source_cur, "SampleBeginTime"));
				IDataUtil.put(target_cur, "SampleEndTime", sampleEndTime);

				// Get all required "ROOT" invocations for RootInvocations field ...
				// ... compute their running times and also create new documents
				// ...  for targetView - which is a "simplified structure" with all ...
				// ... required flattened fields
				IData[] originalRootInvocations = IDataUtil.getIDataArray(source_cur, "RootInvocations");

				if ((originalRootInvocations != null) && (originalRootInvocations.length > 0)) {
					// Init accumulators list
					IData[] targetAccumulators = new IData[originalRootInvocations.length];

					TimeFormat timeFormat = new TimeFormat();

					// ---[ Retrieve parameter for filtering browse view by elapsed time ]---
					// By default select all invocations from filter ...
					//...perspective
					long my_minElapsedTime = NO_FILTER_ElapsedTime;

					// Set filter parameter
					if (minElapsedTime != null) {
						try {
							// On a bad format the threshold stays at NO_FILTER_ElapsedTime, so
							// every root is listed and only validationMessage tells the caller.
							my_minElapsedTime = timeFormat.parse(minElapsedTime).getAsMilliseconds();
						} catch (Exception ex) {
							IDataUtil.put(pipeline_cur, "validationMessage", "Invalid duration format on value '" + minElapsedTime + "'.\n Valid format is 'D HH:MM:SS.m'.");
						}
					}

					// ---[ Retrieve parameter for filtering browse view by package name patterns ]---
					// By default there is no package name filter
					RE[] my_RE_PackageName = NO_FILTER_PackageName;

					// Retrieve filter parameter
					IData[] my_patternList = IDataUtil.getIDataArray(pipeline_cur, "patternList");

					// Setup filter parameter
					if ((my_patternList != NO_FILTER_PackageName) && (my_patternList.length > 0)) {
						my_RE_PackageName = new RE[my_patternList.length];
						for (int patternIdx = 0; patternIdx < my_patternList.length; patternIdx++) {
							IDataCursor accPattern_cur = my_patternList[patternIdx].getCursor();
							my_RE_PackageName[patternIdx] = new RE(IDataUtil.getString(accPattern_cur, "pattern"));
							accPattern_cur.destroy();
						}
					}

					// Matching counter
					int matchingCount = 0;

					// Loop for each root invocation
					for (int srcIdx = 0; srcIdx < originalRootInvocations.length; srcIdx++) {
						// Root invocations in a snapshot carry no call stack, so a null stack and
						// index -1 are passed and no stack marking happens. Only roots are
						// filtered; their subtrees are kept whole.
						targetAccumulators[srcIdx] = getBrowseSnapshotAccumulators(originalRootInvocations[srcIdx], my_RE_PackageName, my_minElapsedTime, null, -1, sampleEndTime.getTime(), isAverageTimes);
						if (targetAccumulators[srcIdx] != null) {
							matchingCount++;
						}
					}

					// If there are unmatching invocations then recreate accumulators array
					if (matchingCount < targetAccumulators.length) {
						IData[] tmp_targetAccumulators = new IData[matchingCount];
						int tmpIdx = 0;
						for (int i = 0; i < targetAccumulators.length; i++) {
							if (targetAccumulators[i] != null) {
								tmp_targetAccumulators[tmpIdx++] = targetAccumulators[i];
							}
						}
						targetAccumulators = tmp_targetAccumulators;
					}

					// Set target's accumulators array as target field
					IDataUtil.put(target_cur, "RootInvocations", targetAccumulators);
				}

				// Destroy cursors
				target_cur.destroy();
				source_cur.destroy();

				// Put target view
				IDataUtil.put(pipeline_cur, "targetView", target);
			} // if source not null
		} // end try
		catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			pipeline_cur.destroy();
		} // end finally
	}
	// --- <<IS-END>> ---

	public static final void codeCoverage(IData pipeline) throws ServiceException
	// --- <<IS-START(codeCoverage)>> ---
	{
		IDataCursor pipeline_cur = pipeline.getCursor();
		IData source = IDataUtil.getIData(pipeline_cur, "source");
		String[] packageNames = IDataUtil.getStringArray(pipeline_cur, "packageNames");
		// A missing alsoWithoutServices parses as false, so by default only packages that list at
		// least one service are reported.
		String tmp_alsoWithoutServices = new StringBuffer().append(IDataUtil.getString(pipeline_cur, "alsoWithoutServices")).append("").toString();
		boolean onlyIfWithServices = !((new Boolean(tmp_alsoWithoutServices)).booleanValue()); 
		try {
			if (source != null) {
				/**
				 * Transform input data as required by Code Coverage view
				 */
				// Get source cursor
				IDataCursor source_cur = source.getCursor();

				// Create target IData
				IData target = IDataFactory.create();

				// Get target cursor
				IDataCursor target_cur = target.getCursor();

				// Clone required document fields
				IDataUtil.put(target_cur, "SampleKey", IDataUtil.getString(source_cur, "SampleKey"));
				IDataUtil.put(target_cur, "ServerName", IDataUtil.getString(source_cur, "ServerName"));
				IDataUtil.put(target_cur, "SampleBeginTime", IDataUtil.get(source_cur, "SampleBeginTime"));
				IDataUtil.put(target_cur, "SampleEndTime", IDataUtil.get(source_cur, "SampleEndTime"));
				IDataUtil.put(target_cur, "MaxThreadCount", IDataUtil.get(source_cur, "MaxThreadCount"));

				// Get all required package names from IS to populate them with service data from samples
				if ((packageNames != null) && (packageNames.length > 0)) {
					// Init accumulators table
					Hashtable packageServicesTable = new Hashtable(packageNames.length);

					// Templates
					Vector templateList = null;
					IData tempPackageData = null;
					IDataCursor tempPackageData_cur = null;
					boolean hasServices = false;

					// Init table, i.e. for each package name request required data for Code Coverage view
					for (int pckIdx = 0; pckIdx < packageNames.length; pckIdx++) {
						templateList = getPackageServiceNames(packageNames[pckIdx]);
						// HasServices is fixed from the service listing before any invocations are
						// counted, and it later decides whether percentages are computed.
						hasServices = (templateList.size() > 0);

						tempPackageData = IDataFactory.create();
						tempPackageData_cur = tempPackageData.getCursor();

						IDataUtil.put(tempPackageData_cur, "Name", packageNames[pckIdx]);
						// Each package gets its own Vectors, which populateCodeCoverage then edits
						// in place.
						IDataUtil.put(tempPackageData_cur, "UsedServicesList", new Vector());
						IDataUtil.put(tempPackageData_cur, "UnusedServicesList", templateList);
						IDataUtil.put(tempPackageData_cur, "HasServices", new Boolean(hasServices));

						tempPackageData_cur.destroy();

						// Packages left out here are also ignored when the invocation trees are
						// walked.
						if ((hasServices) || (!(onlyIfWithServices))) {
							packageServicesTable.put(packageNames[pckIdx], tempPackageData);
						}
					}

					// Get all required root invocations for populating package services
					IData[] originalRootInvocations = IDataUtil.getIDataArray(source_cur, "RootInvocations");

					// If no root invocations just exit (no profiling data received)
					if ((originalRootInvocations != null) && (originalRootInvocations.length > 0)) {
						// Loop for each root invocation (and each relative tree node)
						for (int rootIdx = 0; rootIdx < originalRootInvocations.length; rootIdx++) {
							populateCodeCoverage(packageServicesTable, originalRootInvocations[rootIdx]);
						}

						// Convert hashtable into array, ...
						// ... count invoked services and also compute services usage percentage
						IData[] packagesCoverage = new IData[packageServicesTable.size()];
						int servicesAccumsIdx = 0;
						// Each entry is removed from the table as it is read, leaving it empty
						// afterwards. The array was sized before removal, so it is filled exactly.
						Enumeration hashtableKeys = packageServicesTable.keys();

						// Enumerate & remove hitted keys from hashtable ...
						// ... do appropriate math and add results to root nodes
						while (hashtableKeys.hasMoreElements()) {
							// Retrieve packageData, i.e. the appropriate value for
							// each hashtable entry (key is package name)
							tempPackageData = (IData) packageServicesTable.remove(hashtableKeys.nextElement());
							tempPackageData_cur = tempPackageData.getCursor();

							hasServices = IDataUtil.getBoolean(tempPackageData_cur, "HasServices");

							if (hasServices) {
								// Do required convertions (Vector2StringArray) for service references kept into sources Vectors
								String[] usedServices = (String[]) ((Vector) IDataUtil.get(tempPackageData_cur, "UsedServicesList")).toArray(new String[0]);
								String[] unusedServices = (String[]) ((Vector) IDataUtil.get(tempPackageData_cur, "UnusedServicesList")).toArray(new String[0]);

								IDataUtil.put(tempPackageData_cur, "UsedServicesList", usedServices);
								IDataUtil.put(tempPackageData_cur, "UnusedServicesList", unusedServices);

								int templateCount = 0;

								// Count template services (if both Services refferences not nulll)
								if ((null != usedServices)) {
									templateCount = templateCount + usedServices.length;
								}
								if ((null != unusedServices)) {
									templateCount = templateCount + unusedServices.length;
								}

								// Update template services count
								IDataUtil.put(tempPackageData_cur, "ServiceCount", new Integer(templateCount));

								// Compute percentages
								float ratio = (float) usedServices.length / (usedServices.length + unusedServices.length);

								// Every removal from the unused list is paired with an add to the
								// used list. When HasServices is true, the sum never drops below
								// the listing size and cannot be zero. For example, 3 used and 7
								// unused give 30.0 and 70.0.
								IDataUtil.put(tempPackageData_cur, "UsedPercentage", new Float(ratio * 100));
								IDataUtil.put(tempPackageData_cur, "UnusedPercentage", new Float((1.0f - ratio) * 100));
							} else {
								// No template services, set percentages to -1
								IDataUtil.put(tempPackageData_cur, "ServiceCount", new Integer(0));
								// Packages with no listed services report -1 percentages, and any
								// invoked services collected for them are replaced by empty lists.
								IDataUtil.put(tempPackageData_cur, "UsedServicesList", new String[0]);
								IDataUtil.put(tempPackageData_cur, "UnusedServicesList", new String[0]);
								IDataUtil.put(tempPackageData_cur, "UsedPercentage", new Float(-1));
								IDataUtil.put(tempPackageData_cur, "UnusedPercentage", new Float(-1));
							}

							tempPackageData_cur.destroy();

							packagesCoverage[servicesAccumsIdx++] = tempPackageData;
						}

						// Set target's accumulators array as target field
						IDataUtil.put(target_cur, "PackagesCoverage", packagesCoverage);
					}
				}

				// Destroy cursors
				target_cur.destroy();
				source_cur.destroy();

				// Put target view
				IDataUtil.put(pipeline_cur, "targetView", target);
			} // if source not null
		} // end try
		catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			pipeline_cur.destroy();
		} // end finally
	}
	// --- <<IS-END>> ---

	public static final void viewPerService(IData pipeline) throws ServiceException
	// --- <<IS-START(viewPerService)>> ---
	{
		IDataCursor pipeline_cur = pipeline.getCursor();
		IData source = IDataUtil.getIData(pipeline_cur, "source");
		try {
			if (source != null) {
				TimeFormat timeFormat = new TimeFormat();
				/**
				 * Retrieve service parameters
				 */
				String minElapsedTime = IDataUtil.getString(pipeline_cur, "minElapsedTime");
				String tmp_isAverageTimes = new StringBuffer().append(IDataUtil.getString(pipeline_cur, "isAverageTimes")).append("").toString();
				boolean isAverageTimes = (new Boolean(tmp_isAverageTimes)).booleanValue(); 

				/**
				 * Transform input data as required by Per Service view
				 */
				// Get source cursor
				IDataCursor source_cur = source.getCursor();

				// Create target IData
				IData target = IDataFactory.create();

				// Get target cursor
				IDataCursor target_cur = target.getCursor();

				// Clone required document fields
				IDataUtil.put(target_cur, "SampleKey", IDataUtil.getString(source_cur, "SampleKey"));
				IDataUtil.put(target_cur, "ServerName", IDataUtil.getString(source_cur, "ServerName"));
				IDataUtil.put(target_cur, "SampleBeginTime", IDataUtil.get(source_cur, "SampleBeginTime"));
				IDataUtil.put(target_cur, "SampleEndTime", IDataUtil.get(source_cur, "SampleEndTime"));
				IDataUtil.put(target_cur, "MaxThreadCount", IDataUtil.get(source_cur, "MaxThreadCount"));

				// Init accumulators table
				Hashtable serviceAcummTable = new Hashtable();

				// Get all required root invocations for populating service accumulators
				IData[] originalRootInvocations = IDataUtil.getIDataArray(source_cur, "RootInvocations");

				// If no root invocations just exit (no profiling data received)
				if ((originalRootInvocations != null) && (originalRootInvocations.length > 0)) {
					// Loop for each root invocation (and each relative tree node)
					for (int rootIdx = 0; rootIdx < originalRootInvocations.length; rootIdx++) {
						populateServiceAccumulators(serviceAcummTable, null, originalRootInvocations[rootIdx]);
					}

					// Convert hashtable into array
					IData[] targetAccumulators = new IData[serviceAcummTable.size()];
					// Hashtable key order is unspecified, so ServiceAccumulators does not follow
					// the order of the source trees.
					Enumeration hashtableKeys = serviceAcummTable.keys();
					long totalOwnElapsedMillis = 0;
					long totalOwnCPUNanos = 0;
					long totalWithChildrenElapsedMillis = 0;
					long totalWithChildrenCPUNanos = 0;
					long my_minElapsedMillis = 0;

					if (minElapsedTime != null) {
						try {
							// On a bad format the threshold stays 0 while minElapsedTime is
							// non-null, so any non-negative own time passes.
							my_minElapsedMillis = timeFormat.parse(minElapsedTime).getAsMilliseconds();
						} catch (Exception ex) {
							IDataUtil.put(pipeline_cur, "validationMessage", "Invalid duration format on value '" + minElapsedTime + "'.\n Valid format is 'D HH:MM:SS.m'.");
						}
					}

					// ---[ Retrieve parameter for filtering serviceData by package name patterns ]---
					// By default there is no package name filter
					// Set filter parameter
					RE[] my_RE_PackageName = null;

					// Retrieve filter parameter
					IData[] my_patternList = IDataUtil.getIDataArray(pipeline_cur, "patternList");

					// Setup filter parameter
					if ((my_patternList != null) && (my_patternList.length > 0)) {
						my_RE_PackageName = new RE[my_patternList.length];
						for (int patternIdx = 0; patternIdx < my_patternList.length; patternIdx++) {
							IDataCursor accPattern_cur = my_patternList[patternIdx].getCursor();
							my_RE_PackageName[patternIdx] = new RE(IDataUtil.getString(accPattern_cur, "pattern"));
							accPattern_cur.destroy();
						}
					}

					// Service data
					IData tempService = null;
					IDataCursor tempService_cur = null;
					boolean isReportable = true;
					int targetAccumsIdx = 0;

					while (hashtableKeys.hasMoreElements()) {
						tempService = (IData) serviceAcummTable.get(hashtableKeys.nextElement());

						tempService_cur = tempService.getCursor();
						long ownElapsedMillis = ((Long) IDataUtil.get(tempService_cur, "OwnElapsedMillis")).longValue();

						// The elapsed filter is applied here to the service's total own time; in
						// average mode it is applied again below to the per-call average.
						isReportable = (minElapsedTime == null) || (ownElapsedMillis >= my_minElapsedMillis);

						// Check 'PackageName' patterns (if any patterns specified)
						if ((isReportable) && (my_RE_PackageName != null)) {
							for (int patIdx = 0; patIdx < my_RE_PackageName.length; patIdx++) {
								if (IDataUtil.getString(tempService_cur, "PackageName") != null && my_RE_PackageName[patIdx].match(IDataUtil.getString(tempService_cur, "PackageName"))) {
									// As in the browse views, a matching pattern hides the
									// service.
									isReportable = false;
									break;
								}
							}
						}

						if (isReportable) {
							// Check if client requests "average times"
							if (isAverageTimes) {
								// Averages are written back into the table entry itself, so a
								// reported service carries per-call values in place of its totals.
								// CallCount must be non-zero for every service reaching this
								// point.
								IDataCursor average_cur = tempService.getCursor();
								long callCount = ((Long) IDataUtil.get(average_cur, "CallCount")).longValue();
								long avgOwnElapsedMillis = ownElapsedMillis / callCount;
								if ((minElapsedTime != null) && (avgOwnElapsedMillis < my_minElapsedMillis)) {
									isReportable = false;
								} else {
									// OwnElapsedMillis, OwnCPUNanos, WithChildrenElapsedMillis, WithChildrenCPUNanos
									long ownCPUNanos = ((Long) IDataUtil.get(average_cur, "OwnCPUNanos")).longValue();
									long withChildrenElapsedMillis = ((Long) IDataUtil.get(average_cur, "WithChildrenElapsedMillis")).longValue();
									long withChildrenCPUNanos = ((Long) IDataUtil.get(average_cur, "WithChildrenCPUNanos")).longValue();

									// Compute calculated averages
									IDataUtil.put(average_cur, "OwnElapsedMillis", new Long(avgOwnElapsedMillis));
									IDataUtil.put(average_cur, "OwnCPUNanos", new Long(ownCPUNanos / callCount));
									IDataUtil.put(average_cur, "WithChildrenElapsedMillis", new Long(withChildrenElapsedMillis / callCount));
									IDataUtil.put(average_cur, "WithChildrenCPUNanos", new Long(withChildrenCPUNanos / callCount));
								}
								average_cur.destroy();
							} else {
								// Grand totals are summed only when not averaging, so in average
								// mode GrandTotals stays all zeros.
								totalOwnElapsedMillis = totalOwnElapsedMillis + ownElapsedMillis;
								totalOwnCPUNanos = totalOwnCPUNanos + ((Long) IDataUtil.get(tempService_cur, "OwnCPUNanos")).longValue();
								totalWithChildrenElapsedMillis = totalWithChildrenElapsedMillis + ((Long) IDataUtil.get(tempService_cur, "WithChildrenElapsedMillis")).longValue();
								totalWithChildrenCPUNanos = totalWithChildrenCPUNanos + ((Long) IDataUtil.get(tempService_cur, "WithChildrenCPUNanos")).longValue();
							}

							// Report this service
							if (isReportable) {
								// Reported entries are packed from the front. The array was sized
								// to the whole table and is shortened below when some were
								// dropped.
								targetAccumulators[targetAccumsIdx++] = tempService;
							}
						}
						tempService_cur.destroy();
					}

					// Compact array if required
					if (targetAccumsIdx != targetAccumulators.length) {
						IData[] targetAccumulators_temp = new IData[targetAccumsIdx];
						for (int i = 0; i < targetAccumsIdx; i++) {
							targetAccumulators_temp[i] = targetAccumulators[i];
						}
						targetAccumulators = targetAccumulators_temp;
					}

					// Compute grand totals
					IData grandTotals = IDataFactory.create();
					IDataCursor grandTotals_cur = grandTotals.getCursor();

					IDataUtil.put(grandTotals_cur, "OwnElapsedMillis", new Long(totalOwnElapsedMillis));
					IDataUtil.put(grandTotals_cur, "OwnCPUNanos", new Long(totalOwnCPUNanos));
					IDataUtil.put(grandTotals_cur, "WithChildrenElapsedMillis", new Long(totalWithChildrenElapsedMillis));
					IDataUtil.put(grandTotals_cur, "WithChildrenCPUNanos", new Long(totalWithChildrenCPUNanos));

					grandTotals_cur.destroy();

					// Set target's accumulators array and computed grandTotals as target field
					IDataUtil.put(target_cur, "ServiceAccumulators", targetAccumulators);
					IDataUtil.put(target_cur, "GrandTotals", grandTotals);
				}

				// Destroy cursors
				target_cur.destroy();
				source_cur.destroy();

				// Put target view
				IDataUtil.put(pipeline_cur, "targetView", target);
			} // if source not null
		} // end try
		catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			pipeline_cur.destroy();
		} // end finally
	}
	// --- <<IS-END>> ---

	// --- <<IS-START-SHARED>> ---
	// ---[ Constants ]---
	private final static RE[] NO_FILTER_PackageName = null;
	/**
	 * -1 as the minimum elapsed time means no elapsed-time filter is applied.
	 */
	private final static long NO_FILTER_ElapsedTime = -1;

	// ---[ Helper methods ]---
	
	/**
	 * Put a certain field into target document if such a field is present
	 * into source document. This way it is possible to recreate a document
	 * with a clone of its original fields, with no regard for its structure.
	 * @param target
	 * @param toName
	 * @param source
	 * @param fromName
	 */
	private static void putNotNull(IDataCursor target, String toName, IDataCursor source, String fromName) {
		// An absent or null source field leaves the target key absent rather than set to null.
		Object sourceValue = IDataUtil.get(source, fromName);
		if (sourceValue != null) {
			IDataUtil.put(target, toName, sourceValue);
		}
	}
	
	/**
	 * Get service names belonging to a specific package
	 * @param packageName
	 * @return
	 * @throws Exception
	 */
	private static Vector getPackageServiceNames(String packageName) throws Exception {
		Vector result = new Vector();
		
		// Calls wia.util.list:packageServices with filter ALL. The names are returned in a new
		// mutable Vector, empty when none come back, because the caller uses it as the unused list
		// and removes from it.
		IData IN_Params = IDataFactory.create();
		IDataCursor IN_Cursor = IN_Params.getCursor();
		IDataUtil.put(IN_Cursor, "package", packageName);
		IDataUtil.put(IN_Cursor, "filter", "ALL");
		IN_Cursor.destroy();
		
		String[] serviceNames = null;
		IData OUT_Params = Service.doInvoke("wia.util.list", "packageServices", IN_Params);
		IDataCursor OUT_Cursor =  OUT_Params.getCursor();
		serviceNames = IDataUtil.getStringArray(OUT_Cursor, "services");
		OUT_Cursor.destroy();
		
		if ((serviceNames != null) && (serviceNames.length > 0)) {
			for (int srvIdx = 0; srvIdx < serviceNames.length; srvIdx++) {
				result.add(serviceNames[srvIdx]);
			}
		}
		
		return result;
	}

	/**
	 * Calculate OWN service statistics by traversing invocation tree nodes to maintain
	 * data like CallCount, ExceptionCount, OwnElapsedMillis, OwnCPUNanos.
	 * @param serviceAcummTable
	 * @param parentServiceName
	 * @param invocation
	 */
	private static void populateServiceAccumulators(Hashtable serviceAcummTable, String parentServiceName, IData invocation) {
		if (invocation != null) {
			IDataCursor invocation_cur = invocation.getCursor();
			IData[] invocationList = IDataUtil.getIDataArray(invocation_cur, "ChildInvocations");
			String serviceName = IDataUtil.getString(invocation_cur, "ServiceName");
			Long new_callCount = (Long) IDataUtil.get(invocation_cur, "CallCount"); 
			Long new_exceptionCount = (Long) IDataUtil.get(invocation_cur, "ExceptionCount");
			Long new_milis = (Long) IDataUtil.get(invocation_cur, "ElapsedMillis");
			Long new_nanos = (Long) IDataUtil.get(invocation_cur, "CPUNanos");
			Long new_chd_milis_min = (Long) IDataUtil.get(invocation_cur, "MinElapsedMillis");
			Long new_chd_milis_max = (Long) IDataUtil.get(invocation_cur, "MaxElapsedMillis");
			Long new_chd_nanos_min = (Long) IDataUtil.get(invocation_cur, "MinCPUNanos");
			Long new_chd_nanos_max = (Long) IDataUtil.get(invocation_cur, "MaxCPUNanos");

			// Entries are keyed by ServiceName alone. Every call of the same service, anywhere in
			// any tree, merges into one entry, and the parent subtraction below lands on that
			// merged entry.
			IData hashtableEntry = (IData) serviceAcummTable.get(serviceName);

			if (hashtableEntry != null) {
				IDataCursor hashtableEntry_cur = hashtableEntry.getCursor();

				// Update accumulators fields
				Long old_callCount = (Long) IDataUtil.get(hashtableEntry_cur, "CallCount");
				Long old_exceptionCount = (Long) IDataUtil.get(hashtableEntry_cur, "ExceptionCount");
				Long old_own_milis = (Long) IDataUtil.get(hashtableEntry_cur, "OwnElapsedMillis");
				Long old_own_nanos = (Long) IDataUtil.get(hashtableEntry_cur, "OwnCPUNanos");
				Long old_chd_milis = (Long) IDataUtil.get(hashtableEntry_cur, "WithChildrenElapsedMillis");
				Long old_chd_nanos = (Long) IDataUtil.get(hashtableEntry_cur, "WithChildrenCPUNanos");
				// The min and max fields are unboxed when compared below, so both the entry and
				// every later invocation of the same service must carry them.
				Long old_chd_milis_min = (Long) IDataUtil.get(hashtableEntry_cur, "WithChildrenElapsedMillisMin");
				Long old_chd_milis_max = (Long) IDataUtil.get(hashtableEntry_cur, "WithChildrenElapsedMillisMax");
				Long old_chd_nanos_min = (Long) IDataUtil.get(hashtableEntry_cur, "WithChildrenCPUNanosMin");
				Long old_chd_nanos_max = (Long) IDataUtil.get(hashtableEntry_cur, "WithChildrenCPUNanosMax");

				// CallCount, ExceptionCount, ElapsedMillis and CPUNanos must be present on every
				// invocation of a recurring service, since they are unboxed here.
				IDataUtil.put(hashtableEntry_cur, "CallCount", new Long(new_callCount.longValue() + old_callCount.longValue()));
				IDataUtil.put(hashtableEntry_cur, "ExceptionCount", new Long(new_exceptionCount.longValue() + old_exceptionCount.longValue()));
				
				// Update 'WithChildren' fields
				IDataUtil.put(hashtableEntry_cur, "WithChildrenElapsedMillis", new Long(new_milis.longValue() + old_chd_milis.longValue()));
				IDataUtil.put(hashtableEntry_cur, "OwnElapsedMillis", new Long(new_milis.longValue() + old_own_milis.longValue()));
				IDataUtil.put(hashtableEntry_cur, "WithChildrenCPUNanos", new Long(new_nanos.longValue() + old_chd_nanos.longValue()));
				IDataUtil.put(hashtableEntry_cur, "OwnCPUNanos", new Long(new_nanos.longValue() + old_own_nanos.longValue()));
				
				// Update MIN and MAX clocks (milis & nanos)
				if (new_chd_milis_min < old_chd_milis_min) {
					IDataUtil.put(hashtableEntry_cur, "WithChildrenElapsedMillisMin", new Long(new_chd_milis_min.longValue()));
				}
				if (new_chd_milis_max > old_chd_milis_max) {
					IDataUtil.put(hashtableEntry_cur, "WithChildrenElapsedMillisMax", new Long(new_chd_milis_max.longValue()));
				}
				if (new_chd_nanos_min < old_chd_nanos_min) {
					IDataUtil.put(hashtableEntry_cur, "WithChildrenCPUNanosMin", new Long(new_chd_nanos_min.longValue()));
				}
				if (new_chd_nanos_max > old_chd_nanos_max) {
					IDataUtil.put(hashtableEntry_cur, "WithChildrenCPUNanosMax", new Long(new_chd_nanos_max.longValue()));
				}
				
				hashtableEntry_cur.destroy();
			} else {
				// Create new entry in hashtable for this invocation
				hashtableEntry = IDataFactory.create();
				IDataCursor hashtableEntry_cur = hashtableEntry.getCursor();

				// Populate new data
				IDataUtil.put(hashtableEntry_cur, "PackageName", IDataUtil.get(invocation_cur, "PackageName"));
				IDataUtil.put(hashtableEntry_cur, "ServiceName", IDataUtil.get(invocation_cur, "ServiceName"));
				IDataUtil.put(hashtableEntry_cur, "CallCount", IDataUtil.get(invocation_cur, "CallCount"));
				IDataUtil.put(hashtableEntry_cur, "ExceptionCount", IDataUtil.get(invocation_cur, "ExceptionCount"));
				IDataUtil.put(hashtableEntry_cur, "OwnElapsedMillis", IDataUtil.get(invocation_cur, "ElapsedMillis"));
				IDataUtil.put(hashtableEntry_cur, "OwnCPUNanos", IDataUtil.get(invocation_cur, "CPUNanos"));
				IDataUtil.put(hashtableEntry_cur, "WithChildrenElapsedMillis", IDataUtil.get(invocation_cur, "ElapsedMillis"));
				IDataUtil.put(hashtableEntry_cur, "WithChildrenCPUNanos", IDataUtil.get(invocation_cur, "CPUNanos"));
				
				IDataUtil.put(hashtableEntry_cur, "WithChildrenElapsedMillisMin", IDataUtil.get(invocation_cur, "MinElapsedMillis"));
				IDataUtil.put(hashtableEntry_cur, "WithChildrenElapsedMillisMax", IDataUtil.get(invocation_cur, "MaxElapsedMillis"));
				IDataUtil.put(hashtableEntry_cur, "WithChildrenCPUNanosMin", IDataUtil.get(invocation_cur, "MinCPUNanos"));
				IDataUtil.put(hashtableEntry_cur, "WithChildrenCPUNanosMax", IDataUtil.get(invocation_cur, "MaxCPUNanos"));
				
				if (parentServiceName != null) {
					// CallingServiceName and ServiceType come only from the first invocation seen
					// for a service; later occurrences never change them.
					IDataUtil.put(hashtableEntry_cur, "CallingServiceName", parentServiceName);
				}
				if (invocation_cur.first("ServiceType")) {
					// ServiceType is copied only when the invocation has that key; key and value
					// are read from the cursor that first positioned.
					IDataUtil.put(hashtableEntry_cur, invocation_cur.getKey(), invocation_cur.getValue());
				}

				// Insert into hashtable
				serviceAcummTable.put(serviceName, hashtableEntry);
				hashtableEntry_cur.destroy();
			}

			// Update parent service "own" statistics (if this was not the top-level service) ...
			if (parentServiceName != null) {
				// ... as its OwnTime statistics need to be updated like:
				// parent.OwnTime = parent.OwnTime - this.WithChildrenTime
				// parent.CPUTime = parent.CPUTime - this.CPUTime
				hashtableEntry = (IData) serviceAcummTable.get(parentServiceName);
				IDataCursor hashtableEntry_cur = hashtableEntry.getCursor();
				
				Long x_parent_old_milis = (Long) IDataUtil.get(hashtableEntry_cur, "OwnElapsedMillis");
				Long x_parent_old_nanos = (Long) IDataUtil.get(hashtableEntry_cur, "OwnCPUNanos");
				// Each child's full elapsed and CPU time is taken out of the parent's own time.
				// For example, a parent with 100 ms and children of 30 and 20 ms ends with
				// OwnElapsedMillis 50. The parent entry always exists here because the tree is
				// walked parent first.
				IDataUtil.put(hashtableEntry_cur, "OwnElapsedMillis", new Long(x_parent_old_milis.longValue() - new_milis.longValue()));
				IDataUtil.put(hashtableEntry_cur, "OwnCPUNanos", new Long(x_parent_old_nanos.longValue() - new_nanos.longValue()));
				
				hashtableEntry_cur.destroy();
			}

			// Process sub invocations
			if (invocationList != null) {
				int loopIdx = 0;
				int invocationListLength = invocationList.length;
				for (loopIdx = 0; loopIdx < invocationListLength; loopIdx++) {
					populateServiceAccumulators(serviceAcummTable, serviceName, invocationList[loopIdx]);
				}
			}

			invocation_cur.destroy();
		}
	}

	/**
	 * Marks each invoked service of a tracked package as used, walking the whole invocation tree
	 * depth first.
	 */
	private static void populateCodeCoverage(Hashtable workPackageList, IData invocation) {
		if (invocation != null) {
			IDataCursor invocation_cur = invocation.getCursor();
			String packageName = IDataUtil.getString(invocation_cur, "PackageName");
			// An [unlicensed] node has no package, so it belongs to no tracked package.
			IData hashtableEntry = (packageName == null) ? null : (IData) workPackageList.get(packageName);
			if (hashtableEntry != null) {
				// Get all Vector references and check all distinct ...
				// ... invoked service against proper Vector member. If not found there so far, it must be there
				String serviceName = IDataUtil.getString(invocation_cur, "ServiceName");
				IDataCursor hashtableEntry_cur = hashtableEntry.getCursor();
				Vector usedServicesList = (Vector) IDataUtil.get(hashtableEntry_cur, "UsedServicesList");
				Vector unusedServicesList = (Vector) IDataUtil.get(hashtableEntry_cur, "UnusedServicesList");
				// The used list stays distinct, and a service leaves the unused list on its first
				// call. A service missing from the package listing is still added to used, so a
				// package's count can exceed its listing.
				if (!usedServicesList.contains(serviceName)) {
					// Add
					usedServicesList.add(serviceName);
					// Remove used from unused
					unusedServicesList.remove(serviceName);
				}
				hashtableEntry_cur.destroy();
			}
			// Check sub invocations
			IData[] invocationList = IDataUtil.getIDataArray(invocation_cur, "ChildInvocations");
			// Children are walked even when this invocation's package is untracked, because a
			// child may belong to a tracked package.
			if (invocationList != null) {
				int loopIdx = 0;
				for (loopIdx = 0; loopIdx < invocationList.length; loopIdx++) {
					populateCodeCoverage(workPackageList, invocationList[loopIdx]);
				}
			}
			invocation_cur.destroy();
		}
	}

	/**
	 * Extract accumulated and calculated data for each service invocation
	 * Setup 'WithChildren' clocks and subtract children clocks to get target service own elapsed time clocks
	 * @param invocation
	 * @return
	 */
	private static IData getBrowseSnapshotAccumulators(IData invocation, RE[] packagePatterns, long minElapsedMillis, IData[] callStack, int callStackIdx, long sampleEndTimeMillis, boolean isAverageTimes) {
		IData result = null;
		
		if (invocation != null) {
			IDataCursor invocation_cur = invocation.getCursor();
			boolean isReportable = false;
            String packageName = IDataUtil.getString(invocation_cur, "PackageName");
            
            // ---[ Check 'PackageName' patterns (if any patterns specified) - patterns represent "Package Names" ]---
            if (packagePatterns != NO_FILTER_PackageName) {
            	// A pattern that matches the package name excludes the invocation, so the patterns
            	// name packages to hide, not to show; a node without a package ([unlicensed]) is shown.
            	isReportable = true;
            	for (int patternIdx = 0; (patternIdx < packagePatterns.length) && (isReportable); patternIdx++) {
            		if (packageName != null && packagePatterns[patternIdx].match(packageName)) {
            			isReportable = false;
            		}
            	}
            } else {
            	isReportable = true;
            }
            
        	if (isReportable) {
        		Long withChildrenElapsedMillis = (Long) IDataUtil.get(invocation_cur, "ElapsedMillis");
        		// ---[ Report invocation if matches client request for "minElapsedMillis" ]---
        		if (isReportable) {
        			if (minElapsedMillis != NO_FILTER_ElapsedTime) {
        				// Only this invocation's WithChildren time is compared, and the threshold
        				// is inclusive. ElapsedMillis must be present, since it is unboxed.
        				isReportable = (withChildrenElapsedMillis >= minElapsedMillis);
        			}
        		}

        		if (isReportable) {
        			Long withChildrenCPUNanos = (Long) IDataUtil.get(invocation_cur, "CPUNanos");

        			// Check if client requests "average times"
        			if (isAverageTimes) {
						long callCount = ((Long) IDataUtil.get(invocation_cur, "CallCount")).longValue();
						// Integer division truncates, so 10 ms over 3 calls gives 3 ms. CallCount
						// must be non-zero here, or the division throws and surfaces as a
						// ServiceException.
						withChildrenElapsedMillis = new Long(withChildrenElapsedMillis.longValue() / callCount);
						withChildrenCPUNanos = new Long(withChildrenCPUNanos.longValue() / callCount);
					}
			
					// Traverse document tree
					long childrenElapsedMillis = 0;
					long childrenCPUNanos = 0;
					IData[] childInvocations = null;
					IData[] invocationList = IDataUtil.getIDataArray(invocation_cur, "ChildInvocations");
			
					// This invocation is on the call stack when it bears the name of the frame at its
					// depth. Only then are its children matched against the stack, so a side branch
					// is never marked by a name alone.
					boolean isOnStack = false;
					if ((callStack != null) && (callStack.length >= callStackIdx + 1) && (callStack[callStackIdx] != null)) {
						IDataCursor frame_cur = callStack[callStackIdx].getCursor();
						isOnStack = IDataUtil.getString(invocation_cur, "ServiceName").equals(IDataUtil.getString(frame_cur, "ServiceName"));
						frame_cur.destroy();
					}

					// Process sub invocations (no filters apply to children)
					if ((invocationList != null) && (invocationList.length > 0)) {
						childInvocations = new IData[invocationList.length];
						IDataCursor tempChildInstanceCursor;
						for (int loopIdx = 0; loopIdx < invocationList.length; loopIdx++) {
							// Children are built with no package or elapsed filter, so each call
							// returns a non-null document. The depth index advances by one so it
							// lines up with the call stack frame at the same depth.
							childInvocations[loopIdx] = getBrowseSnapshotAccumulators(invocationList[loopIdx], NO_FILTER_PackageName, NO_FILTER_ElapsedTime, isOnStack ? callStack : null, callStackIdx + 1, sampleEndTimeMillis, isAverageTimes);
							// The children's totals, not their averages, are summed.
							tempChildInstanceCursor = invocationList[loopIdx].getCursor();
							childrenElapsedMillis = childrenElapsedMillis + ((Long) IDataUtil.get(tempChildInstanceCursor, "ElapsedMillis")).longValue();
							childrenCPUNanos = childrenCPUNanos + ((Long) IDataUtil.get(tempChildInstanceCursor, "CPUNanos")).longValue();
							tempChildInstanceCursor.destroy();
						}
					}
			
					result = IDataFactory.create();
					IDataCursor result_cur = result.getCursor();
		
					// Populate data
					IDataUtil.put(result_cur, "PackageName", packageName);
					IDataUtil.put(result_cur, "ServiceName", IDataUtil.getString(invocation_cur, "ServiceName"));
					IDataUtil.put(result_cur, "ServiceType", IDataUtil.getString(invocation_cur, "ServiceType"));
					IDataUtil.put(result_cur, "CallCount", IDataUtil.get(invocation_cur, "CallCount"));
					IDataUtil.put(result_cur, "ExceptionCount", IDataUtil.get(invocation_cur, "ExceptionCount"));
					

					// ---[ Add fields if not null in original invocation ]---
					putNotNull(result_cur, "CallingServiceName", invocation_cur, "CallingServiceName");
					putNotNull(result_cur, "WithChildrenElapsedMillisMin", invocation_cur, "MinElapsedMillis");
					putNotNull(result_cur, "WithChildrenElapsedMillisMax", invocation_cur, "MaxElapsedMillis");
					putNotNull(result_cur, "WithChildrenCPUNanosMin", invocation_cur, "MinCPUNanos");
					putNotNull(result_cur, "WithChildrenCPUNanosMax", invocation_cur, "MaxCPUNanos");
					putNotNull(result_cur, "IsUnlicensed", invocation_cur, "IsUnlicensed");
					putNotNull(result_cur, "AggregatedCount", invocation_cur, "AggregatedCount");

					
		        	// Calculate all local and 'WithChildren' clocks: own time is this invocation's
					// total less its children's, in average mode over this invocation's calls.
					long ownDivisor = isAverageTimes ? ((Long) IDataUtil.get(invocation_cur, "CallCount")).longValue() : 1;
					IDataUtil.put(result_cur, "OwnElapsedMillis", new Long(Math.max(((Long) IDataUtil.get(invocation_cur, "ElapsedMillis")).longValue() - childrenElapsedMillis, 0) / ownDivisor));
					IDataUtil.put(result_cur, "OwnCPUNanos", new Long(Math.max(((Long) IDataUtil.get(invocation_cur, "CPUNanos")).longValue() - childrenCPUNanos, 0) / ownDivisor));
					IDataUtil.put(result_cur, "WithChildrenElapsedMillis", withChildrenElapsedMillis);
					IDataUtil.put(result_cur, "WithChildrenCPUNanos", withChildrenCPUNanos);

					// ---[ Check if we have specified a 'callStack' matching this ...
					// ... invocation tree ]---
					// Check if this invocation is included in method call stack array
					if ((callStack != null) && (callStack.length >= callStackIdx + 1) && (callStack[callStackIdx] != null)) {
						IDataCursor frame_cur = callStack[callStackIdx].getCursor();
						IDataUtil.put(result_cur, "IsOnStack", new Boolean(isOnStack));
						if (isOnStack) {
							// Check whether this is services is at top of stack
							boolean isAtTopOfStack = (callStackIdx == (callStack.length - 1));
							if (isAtTopOfStack) {
								IDataUtil.put(result_cur, "IsAtTopOfStack", new Boolean(true));
							}

							// Running elapsed time = sample end time - stack frame "BeginTime"
							Date instanceBeginTime = (Date) IDataUtil.get(frame_cur, "BeginTime");
							if (instanceBeginTime != null) {
								// For example, a sample end at 10,000 ms and a frame BeginTime at
								// 7,500 ms give RunningElapsedMillis 2,500.
								IDataUtil.put(result_cur, "RunningElapsedMillis", new Long(sampleEndTimeMillis - instanceBeginTime.getTime()));
							}
						}
						frame_cur.destroy();
					}

					// Insert traversed child invocations into target document
					if (childInvocations != null) {
						IDataUtil.put(result_cur, "ChildInvocations", childInvocations);
					}

					result_cur.destroy();
				}
			}
			
			invocation_cur.destroy();
		}

		return result;
	}

	/**
	 * Extract thread data together with its root invocation tree, unless the
	 * root invocation package matches one of the filter patterns
	 * @param thread
	 * @return
	 */
	private static IData getBrowseThreadDumpAccumulators(IData thread, RE[] packagePatterns, long sampleEndTimeMillis) {
		IData result = null;

		if (thread != null) {
			IDataCursor thread_cur = thread.getCursor();

			// Check if invocation matches filter and report
			boolean isReportable = false;
			// A thread without a RootInvocation yields null and is dropped from RunningThreads, as
			// is one whose root package matches a pattern.
			IData invocation = IDataUtil.getIData(thread_cur, "RootInvocation");
			if (invocation != null) {
				IDataCursor invocation_cur = invocation.getCursor();
				String packageName = IDataUtil.getString(invocation_cur, "PackageName");

				// ---[ Check 'PackageName' patterns (if any patterns specified) - patterns represent "Package Names" ]---
				if (packagePatterns != NO_FILTER_PackageName) {
					isReportable = true;
					for (int patternIdx = 0; (patternIdx < packagePatterns.length) && (isReportable); patternIdx++) {
						if (packageName != null && packagePatterns[patternIdx].match(packageName)) {
							isReportable = false;
						}
					}
				} else {
					isReportable = true;
				}

				invocation_cur.destroy();

				if (isReportable) {
					IData[] callStack = IDataUtil.getIDataArray(thread_cur, "CallStack");
					result = IDataFactory.create();
					IDataCursor result_cur = result.getCursor();

					// Populate data
					IDataUtil.put(result_cur, "Name", IDataUtil.get(thread_cur, "Name"));
					IDataUtil.put(result_cur, "LastEventBeginTime", IDataUtil.get(thread_cur, "LastEventBeginTime"));
					IDataUtil.put(result_cur, "LastEventBeginCPUNanos", IDataUtil.get(thread_cur, "LastEventBeginCPUNanos"));

					// The thread's tree is built unfiltered and with totals, and its CallStack is
					// matched from depth 0.
					IData invocationTree = getBrowseSnapshotAccumulators(invocation, NO_FILTER_PackageName, NO_FILTER_ElapsedTime, callStack, 0, sampleEndTimeMillis, false);
					if (invocationTree != null) {
						IDataUtil.put(result_cur, "RootInvocation", invocationTree);
					}

					// ---[ Add 'ThreadInfo' if present in original thread ]---
					if (thread_cur.first("ThreadInfo")) {
						// ThreadInfo is copied only when the key exists in the thread document.
						result_cur.insertAfter("ThreadInfo", thread_cur.getValue());
					}

					result_cur.destroy();
				}
			}
			thread_cur.destroy();
		}

		return result;
	}

	// --- <<IS-END-SHARED>> ---
}
