/*
 * Filters a navigation menu description for the current session user. Sections and submenus whose
 * allowedACL the user fails are dropped, and submenus that need a loaded profiler get their url
 * replaced when isLoaded is false. filterMetadata checks each section and then each of its
 * submenus through ACLManager, and writes a new Metadata that holds only Sections. The kept
 * records are the input records themselves, edited in place, so the input Metadata changes too.
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Vector;

public final class main
{
  // ---( internal utility methods )---

  final static main _instance = new main();

  static main _newInstance() { return new main(); }

  static main _cast(Object o) { return (main)o; }

  // ---( server methods )---




	public static final void filterMetadata (IData pipeline)
        throws ServiceException
	{
    // --- <<IS-START(filterMetadata)>> ---
    // @sigtype java 3.0
    // [i] object:0:required Metadata
    // [i] field:0:required isLoaded
    // [o] object:0:required Metadata
    IDataCursor xPipeline_CUR = pipeline.getCursor();

    IData xIN_Metadata  = IDataUtil.getIData( xPipeline_CUR, "Metadata"); 
    
    if( xIN_Metadata != null)
    {
      // This default applies to every submenu without allowNotLoaded, so such submenus get the
      // substitute url while the profiler is not loaded.
      Boolean xDefaultAllowNotLoaded = new Boolean(false);
      boolean xIsProfilerLoaded = false;
      
      // get isLoaded and initiate internals //
      // isLoaded is a Boolean, as admin:getStatus gives it, or its text, as the signature declares.
      // A missing isLoaded counts as not loaded, so every submenu without allowNotLoaded gets its
      // url replaced.
      xIsProfilerLoaded = IDataUtil.getBoolean( xPipeline_CUR, "isLoaded" );

       // The new Metadata receives only Sections, so any other key of the input is dropped; if
       // Sections is missing, an empty Metadata replaces the input.
       IData xOUT_Metadata = IDataFactory.create();

      // start specific code //
      IDataCursor xIN_Metadata_CUR = xIN_Metadata.getCursor();
      IData[] xSections = IDataUtil.getIDataArray( xIN_Metadata_CUR, "Sections");
      if( xSections != null )
      {
        // The user is taken from the current service session and used for every ACL check below.
        User    xCurrentUser = Service.getSession().getUser();
        boolean xIsAllowed = true;

        Vector xAllowedSections = new Vector(xSections.length);

        for( int xIdxSection = 0; xIdxSection < xSections.length; xIdxSection++)
        {
          IDataCursor xSection_CUR = xSections[xIdxSection].getCursor();

          // filter sections //
          String xAllowedSectionACL = IDataUtil.getString( xSection_CUR, "allowedACL");
          // A section without allowedACL is shown to every user.
          if (xAllowedSectionACL == null)
            xIsAllowed = true;
          else
            xIsAllowed  = ACLManager.allow(xAllowedSectionACL, xCurrentUser);

          if (xIsAllowed)
          {          
            // iterate submenus //
            IData[] xSubmenus = IDataUtil.getIDataArray( xSection_CUR, "Submenus");
            if (xSubmenus != null)
            {
              // Kept submenus stay in their original order.
              Vector xAllowedSubMenus = new Vector(xSubmenus.length);
              for( int xIdxSubMenu = 0; xIdxSubMenu < xSubmenus.length; xIdxSubMenu++)
              {
            	IDataCursor xSubmenu_CUR = xSubmenus[xIdxSubMenu].getCursor();
            	
            	// filter submenus //
            	String xAllowedSubmenuACL = IDataUtil.getString( xSubmenu_CUR, "allowedACL");
            	// The cast requires allowNotLoaded to be stored as a Boolean object; a text value
            	// would throw ClassCastException.
            	Boolean xAllowNotLoaded = (Boolean)IDataUtil.get( xSubmenu_CUR, "allowNotLoaded" );
            	              
            	if (xAllowNotLoaded == null)
            	  xAllowNotLoaded = xDefaultAllowNotLoaded;
            	  
            	if (xAllowedSubmenuACL == null)
            	  xIsAllowed = true;
            	else
            	  xIsAllowed  = ACLManager.allow(xAllowedSubmenuACL, xCurrentUser);

            	  
                // Only submenus the user may see get the url check, so hidden submenus are never
                // changed.
                if (xIsAllowed)
                {
                  // modify url if not loaded and not-loaded access is not allowed //
                  if( !xIsProfilerLoaded && !xAllowNotLoaded.booleanValue() )
                    IDataUtil.put( xSubmenu_CUR, "url", "nonedsp");
                  
                  xAllowedSubMenus.add(xSubmenus[xIdxSubMenu]);
                }
                
                xSubmenu_CUR.destroy();
              }

              xSubmenus = (IData[])xAllowedSubMenus.toArray(new IData[0]);
              // The filtered array replaces Submenus inside the original section record, so the
              // input document changes as well.
              IDataUtil.put( xSection_CUR, "Submenus", xSubmenus);
            }

            // A permitted section is kept even when all its submenus were filtered out; it then
            // holds an empty Submenus array.
            xAllowedSections.add( xSections[xIdxSection] );
          }
          xSection_CUR.destroy();
        }

        // For example, three sections where the second fails its ACL check give an output of two
        // sections, the first and the third.
        xSections = (IData[])xAllowedSections.toArray(new IData[0]);

        IDataCursor xOUT_Metadata_CUR = xOUT_Metadata.getCursor();  
        IDataUtil.put( xOUT_Metadata_CUR, "Sections", xSections);
        xOUT_Metadata_CUR.destroy();
      }
      xIN_Metadata_CUR.destroy();
      // end specific code //
      IDataUtil.put( xPipeline_CUR, "Metadata", xOUT_Metadata );
    }

    xPipeline_CUR.destroy();
      // --- <<IS-END>> ---

                
	}
}
