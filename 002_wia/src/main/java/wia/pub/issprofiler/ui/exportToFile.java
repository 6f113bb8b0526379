/*
 * Checks a requested export file type against metadata that lists the available types, then calls
 * the service configured for that type. dispatch searches the FileTypes records for
 * selectedFileType and records the first validation problem as a message. Only when no problem was
 * found does it pass withHeaders, encode and isDownload to the chosen service, then attach the
 * type's contentType to the returned target. A missing file type is reported through
 * validationMessage, while the other validation failures are thrown as a ServiceException from the
 * finally block after the cursor is released.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

public final class exportToFile
{
  // ---( internal utility methods )---

  final static exportToFile _instance = new exportToFile();

  static exportToFile _newInstance() { return new exportToFile(); }

  static exportToFile _cast(Object o) { return (exportToFile)o; }

  // ---( server methods )---




	public static final void dispatch (IData pipeline)
        throws ServiceException
	{
    // --- <<IS-START(dispatch)>> ---
    // @sigtype java 3.0
    // [i] field:0:optional selectedFileType
    // [i] object:0:optional ExportToFileMetadata
    // [o] field:0:optional validationMessage
    // [o] object:0:required target
    // [i] field:0:optional withHeaders
    // [i] field:0:optional encode
    // [i] field:0:optional isDownload
    IDataCursor xPipeline_CUR = pipeline.getCursor();

    // Holds the first validation failure. The finally block checks it, so it is thrown even though
    // the try block finishes normally.
    String xErrorMessage = null;
    
    try
    {
      String xSelectedFileType = IDataUtil.getString( xPipeline_CUR, "selectedFileType" );

      if (xSelectedFileType != null)
      {
    	String xServiceName = null;
    	String xContentType = null;

    	IData xExportToFileMetadata = IDataUtil.getIData( xPipeline_CUR, "ExportToFileMetadata" );
    	
        if ( xExportToFileMetadata != null )
        {
          boolean isEnabled = true;
          String xMessageOnDisabled = null;
          
   			  IDataCursor xExportToFileMetadataCursor = xExportToFileMetadata.getCursor();
    		  IData[] xFileTypes = IDataUtil.getIDataArray( xExportToFileMetadataCursor, "FileTypes" );

          if ( xFileTypes != null )
          {
          	boolean isFound = false;
          	
    		    // The search stops at the first record whose id matches, so a later record with
    		    // the same id is ignored.
    		    for( int xIdx = 0; xIdx < xFileTypes.length && !isFound; xIdx++ )
          	{
          		IDataCursor xFileTypesCursor = xFileTypes[xIdx].getCursor();
          		String xId = IDataUtil.getString( xFileTypesCursor, "id" );
          		if( xId != null )
          		{
          			if( xId.equals(xSelectedFileType) )
          			{
          				xServiceName = IDataUtil.getString( xFileTypesCursor, "serviceName" );
          				isEnabled = IDataUtil.getBoolean( xFileTypesCursor, "isEnabled" );
          				xMessageOnDisabled = IDataUtil.getString( xFileTypesCursor, "messageOnDisabled" );
          				xContentType = IDataUtil.getString( xFileTypesCursor, "contentType" );          				
          				isFound = true;
          			}
          		}
          		else
          		{
          			// A record without an id ends the search with this error, even if a matching
          			// record would have come later.
          			xErrorMessage = "File Export Metadata has errors: file type ID is null.";
          		}
          		xFileTypesCursor.destroy();
          		
          		if( xErrorMessage != null )
          		  break;
          	}
       		
          	// The disabled check comes first, so a disabled type reports its reason even when its
          	// serviceName is also missing.
          	if( isFound )
          	{
              if( isEnabled )
              {
            	if( xServiceName == null )
            	{
            	  xErrorMessage = "File Export Metadata has errors: service name is null";
            	}
          
              }
              else
              {
              	if(xMessageOnDisabled == null)
              		xMessageOnDisabled = "No reason was provided.";
          	    xErrorMessage = "File Type Export is disabled: '" + xMessageOnDisabled + "'";
              }
          	}
          	else if( xErrorMessage == null )
          	{
          	  xErrorMessage = "No File Export Metadata defined for file type '" + xSelectedFileType + "'.";
          	}
          }
          else
          {
            xErrorMessage = "No file types defined in File Export Metadata.";
          }
          
          xExportToFileMetadataCursor.destroy();
        }
        else
        {
          xErrorMessage = "File Export Metadata not defined or not provided.";
        }
          

        // only call service if all validations passed.
        if ( xErrorMessage == null )
        {
        	String xWithHeaders = IDataUtil.getString( xPipeline_CUR, "withHeaders" );
        	String xEncode = IDataUtil.getString( xPipeline_CUR, "encode" );
        	String xIsDownload = IDataUtil.getString( xPipeline_CUR, "isDownload" );
        	
          // Only these three values are passed on, so the called service sees none of the caller's
          // other pipeline entries.
          IData xIN_Params = IDataFactory.create();
          IDataCursor xIN_Cursor = xIN_Params.getCursor();

          IDataUtil.put( xIN_Cursor, "withHeaders", xWithHeaders );
          IDataUtil.put( xIN_Cursor, "encode", xEncode );
          IDataUtil.put( xIN_Cursor, "isDownload", xIsDownload );     	     	
          xIN_Cursor.destroy();

          IData xTarget = null;

          try
          {
        	  // The service name from metadata is used as a fully qualified service name.
        	  IData xOUT_Params = Service.doInvoke( NSName.create( xServiceName ), xIN_Params );
         	  IDataCursor xOUT_Cursor = xOUT_Params.getCursor();
        	  // If the called service returns no target, xTarget stays null and a null target is
        	  // written to the pipeline.
        	  xTarget = IDataUtil.getIData( xOUT_Cursor, "target" );
              xOUT_Cursor.destroy();
          }
          catch ( Exception e )
          {
            // The outer catch below catches this ServiceException and throws it again with only
            // its message.
            throw new ServiceException( e );
          }

          if ( null != xTarget )
          {
            IDataCursor xTarget_CUR = xTarget.getCursor();
        	  // The matched type's contentType is written into the document the service returned,
        	  // changing that document in place.
        	  IDataUtil.put( xTarget_CUR, "contentType", xContentType );
        	  xTarget_CUR.destroy();    	  
          }

          IDataUtil.put( xPipeline_CUR, "target", xTarget );
        }
      }
      else
      {
    	// A missing file type only sets validationMessage; xErrorMessage stays null, so the
    	// finally block throws nothing.
    	IDataUtil.put( xPipeline_CUR, "validationMessage", "The export file type is mandatory." );
      }
    }
    catch(Exception e)
    {
      throw new  ServiceException( e.getMessage() );
    }
    finally
    {
      xPipeline_CUR.destroy();
      // An exception thrown from finally replaces any exception that the catch block was already
      // throwing.
      if ( xErrorMessage != null )
        throw new ServiceException( xErrorMessage );
    }
      // --- <<IS-END>> ---

                
	}
}
