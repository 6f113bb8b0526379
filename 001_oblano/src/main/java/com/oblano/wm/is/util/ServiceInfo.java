package com.oblano.wm.is.util;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceException;
import com.wm.lang.ns.NSName;

/**
 * What the host server knows of a service.
 */
public class ServiceInfo
{
	/**
	 * @param serviceName "folder.sub:service"
	 * @return the type the host reports for the service, e.g. "java".
	 * @throws ServiceException naming the service when the host has none of that name.
	 */
	public static String getServiceType( String serviceName ) throws ServiceException
	{
		BaseService service = null;
		if( serviceName != null ) {
			service = ServerAPI.getService( NSName.create( serviceName ) );
		}
		if( service == null ) {
			throw new ServiceException( "Unknown service: " + serviceName );
		}
		return service.getServiceType();
	}
}
