package wia.issprofiler.data;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.StringOfItems;
import com.oblano.wm.is.util.ServiceInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Snapshot-specific operations, e.g., snapshot data transformation or enrichment
 *
 */
public final class snapshot
{
	/**
	 * Fallback type names returned by getServiceType when the ServiceInfo lookup throws; they
	 * enter the metadata table like any other name.
	 */
	public static final String SERVICE_TYPE_UNKNOWN = "warning";
	public static final String SERVICE_TYPE_UNLICENSED = "unlicensed";
	
	/**
	 * Used as the enclosing instance that the static methods need to create the non-static inner
	 * class MetaServiceTypes.
	 */
	static final snapshot _instance = new snapshot();

	static snapshot _newInstance()
	{
		return new snapshot();
	}

	static snapshot _cast(Object o)
	{
		return (snapshot)o;
	}

	/**
	 * Add metadata about logical ServiceTypes seen in the snapshot.
	 * 
	 * The metadata is represented as a set of ServiceType names and their integer IDs
	 * that appear one or more times in the sample.  These can be cross-referenced
	 * with the integer id that appears on each actual service invocation within the
	 * sample.
	 * 
	 * @param pipeline Must contain pipeline.snapshot to work.
	 */
	public static final void enrichment (IData pipeline)
		throws ServiceException
	{
        IDataCursor pipelineCursor = pipeline.getCursor();

        try
        {
			// The snapshot is modified in place; enrichment adds no new key to the pipeline
			// itself.
			IData snapshotData = IDataUtil.getIData( pipelineCursor, "snapshot" );
			if ( null != snapshotData )
			{
				IDataCursor snapshotCursor = snapshotData.getCursor();
				IData serviceCounters = IDataUtil.getIData( snapshotCursor, "service-counters" );
				if ( null != serviceCounters )
				{
					IDataCursor serviceCountersCursor = serviceCounters.getCursor();
					// The table starts empty, so ids are numbered 1, 2, 3 in the order types are
					// first met during the depth-first walk.
					MetaServiceTypes metaST = _instance.new MetaServiceTypes();
					processInvocations( IDataUtil.getIDataArray(serviceCountersCursor, "invocation"), metaST );
					// Written even when there were no invocations, as an IData that has no
					// service-type array.
					IDataUtil.put( serviceCountersCursor, "metadata", metaST.getAsIData() );
				    serviceCountersCursor.destroy();
			    }
				snapshotCursor.destroy();
			}
        }
        catch ( Exception e )
        {
        // Any failure, including a ClassCastException from a malformed node, is rethrown as a
        // ServiceException carrying only the message; the pipeline cursor is still destroyed in
        // finally.
        throw new ServiceException(e.getMessage());
        }
        finally
        {
	        pipelineCursor.destroy();
        }
	}

	/**
	 * Creates a trimmed document from the parsed XML document
	 *
	 * @param input pipeline
	 *    required fields
	 *    source		document
	 * @param output pipeline
	 *    required fields
	 *    target        document
	 */
	public static final void toDocument(
		IData pipeline)
		throws ServiceException
	{
	    // pipeline
        IDataCursor pipelineCursor = pipeline.getCursor();
	    IData source = IDataUtil.getIData(pipelineCursor, "source");
	    IData target = null;

		try
		{
			// With no source or no service-counters, no target is written to the pipeline.
			if (source != null)
			{

	            IDataCursor sourceCursor = source.getCursor();
	            IData serviceCounters = IDataUtil.getIData(sourceCursor, "service-counters");
	            if (serviceCounters != null)
	            {
		            target = IDataFactory.create();
		            IDataCursor targetCursor = target.getCursor();

		            IDataCursor serviceCountersCursor = serviceCounters.getCursor();

		            // XML attributes appear as @-prefixed keys; these header fields are copied
		            // under new names.
		            IDataUtil.put(targetCursor, "SampleKey", IDataUtil.getString(serviceCountersCursor, "@sample-key"));
		            IDataUtil.put(targetCursor, "ServerName", IDataUtil.getString(serviceCountersCursor, "@server-name"));
		            // A missing or badly formatted time makes toDate throw, which the catch turns
		            // into a ServiceException.
		            IDataUtil.put(targetCursor, "SampleBeginTime", toDate(IDataUtil.getString(serviceCountersCursor, "@sample-begin-time")));
		        	IDataUtil.put(targetCursor, "SampleEndTime", toDate(IDataUtil.getString(serviceCountersCursor, "@sample-end-time")));
		        	// A missing or non-numeric thread count becomes 0 rather than failing.
		        	IDataUtil.put(targetCursor, "MaxThreadCount", toInteger(IDataUtil.getString(serviceCountersCursor, "@sample-max-thread-count")));

		        	MetaServiceTypes metaST = null;
		        	if ( serviceCountersCursor.first("metadata") )
		        	{
		        		metaST = _instance.new MetaServiceTypes( (IData)serviceCountersCursor.getValue() );
		        		// An empty table is treated as absent, so getInvocation skips ServiceType
		        		// mapping altogether.
		        		if ( metaST.size() == 0 )
		        		{
		        			metaST = null;
		        		}
		        	}
		            // RootInvocations is null when the invocation array is missing or empty, as
		            // getInvocations returns.
		            IDataUtil.put(targetCursor, "RootInvocations", getInvocations(IDataUtil.getIDataArray(serviceCountersCursor, "invocation"), metaST));

					targetCursor.destroy();
					serviceCountersCursor.destroy();

		            IDataUtil.put(pipelineCursor, "target", target);
	            }
				sourceCursor.destroy();
			}

		}
		catch ( Exception e )
		{
		throw new ServiceException(e.getMessage());
		}
		finally
        {
	        pipelineCursor.destroy();
        }

		return;
	}

    /**
     * Look up the ServiceType string for a service name.
     * Falls back to unlicensed or unknown when the lookup fails.
     */
    private static String getServiceType( String serviceName )
    {
    	String result;

    	try
    	{
    		result = ServiceInfo.getServiceType( serviceName );
    	}
    	catch ( Exception se )
    	{
    		// Only the placeholder name "[unlicensed]" gets SERVICE_TYPE_UNLICENSED on failure;
    		// every other name, null included, gets SERVICE_TYPE_UNKNOWN.
    		if ( "[unlicensed]".equals(serviceName) )
    		{
    			result = SERVICE_TYPE_UNLICENSED;
    		}
    		else
    		{
        		result = SERVICE_TYPE_UNKNOWN;
    		}
    	}
    	return( result );
    }

    /**
     * Trims the package name from the service fully qualified name.
     */
    private static String getServiceName ( String fullServiceName )
    {
    	String result = null;
        // Both null and the literal text "null" mean no caller and yield null. Only the first
        // slash splits: "PkgA/folder:svc" gives "folder:svc", and a name without a slash is
        // returned whole.
        if ( fullServiceName != null && ! fullServiceName.equals("null") )
        {
	        int separatorPosition = fullServiceName.indexOf("/");
	        if (separatorPosition == -1) result = fullServiceName;
	        else result = fullServiceName.substring(separatorPosition + 1);
        }
        return( result );
    }

    /**
     * Convert a numeric string value to an Integer.
     * Null or invalid values become 0.
     * @param value An integer string.
     */
    private static Integer toInteger( String value )
    {
    	Integer result = null;
    	// Example: "12" gives 12, while "x" and null both give 0.
    	if ( null != value )
    	{
    		try
    		{
    			result = new Integer(value);
    		}
    		catch ( NumberFormatException e )
    		{
    			result = new Integer(0);
    		}
    	}
    	else
    	{
			result = new Integer(0);
    	}
    	return ( result );
    }

    /**
     * Transform timestamp string to date.
     */
    private static Date toDate( String dateString )
        throws ParseException
    {
        Date result = null;
        // A new format object per call; the text must start with year-month-day
        // hours:minutes:seconds.millis, and the format is lenient, so out-of-range fields roll
        // over.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        result = dateFormat.parse( dateString );
    	return( result );
    }

    /**
     * Transform numeric string to long.
     */
    private static Long toLong( String numberString )
    	throws NumberFormatException
   {
		// Throws NumberFormatException for null or non-numeric text; unlike toInteger, there is no
		// default.
		return(new Long(numberString));
   }

    /**
     * Transform an array of parsed invocations and their subtrees.
     */
    private static IData[] getInvocations( IData[] invocations, MetaServiceTypes meta )
    	throws NumberFormatException
    {
        IData[] result = null;

        // Process with array
        if (invocations != null)
        {
        	// An empty array yields null, the same result as a missing one.
        	if ( invocations.length > 0 )
        	{
		        result = new IData[invocations.length];
				for ( int idx = 0 ; idx < invocations.length ; idx++ )
				{
					// Each element goes through getInvocation, which calls back here for its
					// children, so the whole subtree is copied depth first.
					result[idx] = getInvocation( invocations[idx], meta );
				}
        	}
        }

        return(result);
    }

    /**
     * Get a single invocation.
     */
    private static IData getInvocation( IData invocation, MetaServiceTypes meta )
    	throws NumberFormatException
    {
    	IData result = null;

    	if ( invocation != null )
    	{
            result = IDataFactory.create();
            IDataCursor resultCursor = result.getCursor();

        	IDataCursor invocationCursor = invocation.getCursor();
            String fullServiceName = IDataUtil.getString(invocationCursor, "@service");
            if ( fullServiceName != null )
            {
		        // Splits at the first slash: "a/b/c" gives PackageName "a" and ServiceName "b/c";
		        // with no slash, PackageName is put as null.
		        int separatorPosition = fullServiceName.indexOf("/");
		        String serviceName = null;
		        String packageName = null;
		        if (separatorPosition == -1)
		        	serviceName = fullServiceName;
		        else
		        {
		        	packageName = fullServiceName.substring(0, separatorPosition);
		        	serviceName = fullServiceName.substring(separatorPosition + 1);
		        }
		        IDataUtil.put(resultCursor, "PackageName", packageName);
		        IDataUtil.put(resultCursor, "ServiceName", serviceName);
            }

            /*
             * If metadata exists for mapping ServiceTypeIds to their
             * String values, then do the mapping and output ServiceType.
             *
             * See also processInvocation().
             */
            if ( null != meta )
            {
	        	// Ids that are non-numeric or not in the table are skipped silently, leaving no
	        	// ServiceType key on that invocation.
	        	String serviceTypeId = IDataUtil.getString( invocationCursor, "@service-type-id" );
        		if ( null != serviceTypeId )
        		{
        			try
        			{
        				String serviceType = meta.getTypeName ( Integer.parseInt(serviceTypeId) );
        				if ( null != serviceType )
        				{
			            	IDataUtil.put(resultCursor, "ServiceType", serviceType );
        				}
        			}
        			catch ( NumberFormatException e )
        			{
        			}
        		}
            }

            // Keeps only the part after the package, so "PkgA/folder:caller" is stored as
            // "folder:caller".
            String callingServiceName = getServiceName ( IDataUtil.getString(invocationCursor, "@calling-service") );
            if ( callingServiceName != null )
            {
            	IDataUtil.put(resultCursor, "CallingServiceName", callingServiceName);
            }

            IDataUtil.put(resultCursor, "ElapsedMillis", toLong(IDataUtil.getString(invocationCursor, "@elapsed-ms")));
            IDataUtil.put(resultCursor, "CPUNanos", toLong(IDataUtil.getString(invocationCursor, "@cpu-ns")));
            IDataUtil.put(resultCursor, "CallCount", toLong(IDataUtil.getString(invocationCursor, "@call-count")));
            IDataUtil.put(resultCursor, "ExceptionCount", toLong(IDataUtil.getString(invocationCursor, "@exception-count")));
            IDataUtil.put(resultCursor, "MinElapsedMillis", toLong(IDataUtil.getString(invocationCursor, "@min-elapsed-ms")));
            IDataUtil.put(resultCursor, "MaxElapsedMillis", toLong(IDataUtil.getString(invocationCursor, "@max-elapsed-ms")));
            IDataUtil.put(resultCursor, "MinCPUNanos", toLong(IDataUtil.getString(invocationCursor, "@min-cpu-ns")));
            IDataUtil.put(resultCursor, "MaxCPUNanos", toLong(IDataUtil.getString(invocationCursor, "@max-cpu-ns")));

            // Only output the unlicensed details when set to true
            String isUnlicensedStr = IDataUtil.getString(invocationCursor, "@unlicensed");
            if ( null != isUnlicensedStr)
            {
            	// new Boolean(String) is true only for "true", ignoring case, so any other text
            	// leaves both unlicensed keys out.
            	Boolean isUnlicensed = new Boolean(isUnlicensedStr);
	            if (isUnlicensed)
	            {
            		IDataUtil.put(resultCursor, "IsUnlicensed", isUnlicensed);
            		// With @unlicensed true, a missing @aggregated-count also fails through
            		// toLong.
            		IDataUtil.put(resultCursor, "AggregatedCount", toLong(IDataUtil.getString(invocationCursor, "@aggregated-count")));
	            }
            }

            IData childInvocations = IDataUtil.getIData(invocationCursor, "child-invocations");
            if (childInvocations != null)
            {
                IDataCursor childInvocationsCursor = childInvocations.getCursor();
	            // Recurses with the same table, so child ids resolve against the metadata of the
	            // whole snapshot.
	            IDataUtil.put(resultCursor, "ChildInvocations", getInvocations(IDataUtil.getIDataArray(childInvocationsCursor, "invocation"), meta));
	            childInvocationsCursor.destroy();
            }

			invocationCursor.destroy();
			resultCursor.destroy();
    	}

    	return(result);
    }

    /**
 	 * Recursively pre-walk the invocation tree to add metadata per each
 	 * invocation about its ServiceType (categorization).
     */
    private static void processInvocations( IData[] invocations, MetaServiceTypes meta )
    {
        // Process with array
        if (invocations != null)
        {
        	if ( invocations.length > 0 )
        	{
				for ( int idx = 0 ; idx < invocations.length ; idx++ )
				{
					processInvocation( invocations[idx], meta );
				}
        	}
        }
    }

    /**
     * Process a single invocation
     */
    private static void processInvocation( IData invocation, MetaServiceTypes meta )
    {
    	if ( invocation != null )
    	{
        	IDataCursor invocationCursor = invocation.getCursor();

        	// If /@service exists, take its service name without the package
            String fullServiceName = IDataUtil.getString(invocationCursor, "@service");
            String serviceName = null;
            if ( fullServiceName != null )
            {
		        int separatorPosition = fullServiceName.indexOf("/");
		        if (separatorPosition == -1)
		        	serviceName = fullServiceName;
		        else
		        	serviceName = fullServiceName.substring(separatorPosition + 1);
            }
        	// Add the service-type-id attribute next to "@service" if present, otherwise put it into the invocation
        	if ( invocationCursor.first("@service") )
        	{
        		// Example: the first invocation of type X gets id 1, a later one of type Y gets 2,
        		// and another X reuses 1.
        		invocationCursor.insertAfter( "@service-type-id", String.valueOf( meta.getId(getServiceType( serviceName ) ) ) );
        	}
        	else
        	{
                IDataUtil.put( invocationCursor, "@service-type-id", String.valueOf( meta.getId( getServiceType( serviceName ) ) ) );
        	}

            IData childInvocations = IDataUtil.getIData(invocationCursor, "child-invocations");
            if (childInvocations != null)
            {
                IDataCursor childInvocationsCursor = childInvocations.getCursor();
            	// Children are tagged after their parent, giving a pre-order walk that fixes the
            	// id numbering.
            	processInvocations ( IDataUtil.getIDataArray(childInvocationsCursor, "invocation"), meta );
	            childInvocationsCursor.destroy();
            }
            invocationCursor.destroy();

    	}
    }

    /**
     * Maintain a pair of maps for String ServiceType names and their integer IDs.
     * Handle dynamic ID assignment and lookup of name by id.
     */
    private class MetaServiceTypes
    {
		public static final String ELEM_SERVICE_TYPE = "service-type";
		public static final String ATTR_TYPE_ID = "@type-id";
		public static final String ATTR_NAME = "@name";

    	// Keep the Service Type names and their corresponding ids
    	private StringOfItems mServiceTypes;
    	/**
    	 * mServiceTypes maps name to id and mById maps id to name, both as strings; set(name, id)
    	 * writes both so they stay in step.
    	 */
    	private StringOfItems mById;

		public MetaServiceTypes()
		{
			mServiceTypes = new StringOfItems();
			mById = new StringOfItems();
		}

		public MetaServiceTypes( IData[] serviceTypes )
		{
			this();
			set( serviceTypes );
		}


		public MetaServiceTypes( IData metadata )
		{
			this();
			set( metadata );
		}

		private void set( IData metadata )
		{
			if ( null != metadata )
			{
				IDataCursor metadataCursor = metadata.getCursor();
				set( IDataUtil.getIDataArray( metadataCursor, ELEM_SERVICE_TYPE ) );
				metadataCursor.destroy();
			}
		}

		private void set ( IData[] serviceTypes )
		{
			if ( null != serviceTypes  && serviceTypes.length > 0 )
			{
				for ( int idx = 0 ; idx < serviceTypes.length ; idx++ )
				{
					IDataCursor serviceTypeCursor = serviceTypes[idx].getCursor();
					// An entry needs both @name and @type-id, non-null, with a numeric id; any
					// other entry is skipped.
					if ( serviceTypeCursor.first( ATTR_NAME ) )
					{
						String typeName = (String)serviceTypeCursor.getValue();
						if ( serviceTypeCursor.first( ATTR_TYPE_ID ) )
						{
							String typeId = (String)serviceTypeCursor.getValue();
							if ( null != typeId && null != typeName )
							{
								try
								{
									// The parsed value is discarded; the call only checks that the
									// id text is numeric before storing it.
									Integer.parseInt(typeId);
									set( typeName, typeId );
								}
								catch ( NumberFormatException e)
								{
								}
							}
						}
					}
					serviceTypeCursor.destroy();
				}
			}
		}

		private void set ( String name, String id )
		{
			mServiceTypes.set( name, id );
			mById.set( id, name );
		}

		public int size()
		{
			// Counts the names in the table, which getId also uses to pick the next id.
			return(mServiceTypes.count());
		}

		public String getTypeName( int typeId )
		{
    		// Looks the name up by the id's decimal text, so 3 is searched as "3"; the caller
    		// treats a null result as no match.
    		return (mById.valueOf(typeId + ""));
		}

		/**
		 * For a given ServiceType name get its id, assigning a new one if unknown.
		 * Returns -1 if the stored id is not a valid integer.
		 */
		public int getId( String typeName )
		{
    		String id = mServiceTypes.valueOf( typeName );
    		int result = -1;

    		if ( null != id )
    		{
    			try
    			{
    				// A stored id that is not numeric yields -1.
    				result = Integer.parseInt(id);
    			}
    			catch ( NumberFormatException e )
    			{
    			}
    		}
    		else
    		{
    			// A new name gets count plus one: with two names stored, a third gets 3, and it is
    			// stored in both maps before returning.
    			result = mServiceTypes.count() + 1;
    			set( typeName, result + "" );
    		}

    		return ( result );
		}

    	/**
    	 * Produce an IData representation of the metadata
    	 */
		public IData getAsIData()
		{
			IData result = IDataFactory.create();

			IData[] serviceTypes = getAsIDataArray();

			// An empty table gives an IData with no service-type key at all.
			if ( null != serviceTypes && serviceTypes.length > 0 )
			{
				IDataCursor resultCursor = result.getCursor();
				IDataUtil.put( resultCursor, ELEM_SERVICE_TYPE, serviceTypes );
				resultCursor.destroy();
			}
			return( result );
		}

    	/**
    	 * Produce an array representation of the metadata
    	 */
		public IData[] getAsIDataArray()
		{
	    	// Each element pairs keyOf(idx) with valueOf(idx) from the same table, so name and id
	    	// always come from one position.
	    	IData[] result = new IData[mServiceTypes.count()];

	    	for ( int idx = 0 ; idx < result.length ; idx++ )
	    	{
	    		result[idx] = IDataFactory.create();
	    		IDataCursor resultCursor = result[idx].getCursor();

				IDataUtil.put( resultCursor, ATTR_NAME, mServiceTypes.keyOf(idx) );
				IDataUtil.put( resultCursor, ATTR_TYPE_ID, mServiceTypes.valueOf(idx) );

				resultCursor.destroy();
	    	}
	    	return ( result );
		}
	}
}
