package com.oblano.wm.is.util;

import com.wm.app.b2b.server.ACLManager;

/**
 * Administers the host server's ACLs.
 */
public class ACLAdmin
{
	/**
	 * Creates the ACL (replacing one of that name) allowing and denying those user groups; a null
	 * list is empty.
	 */
	public static void createACL( String name, String[] allowedGroups, String[] deniedGroups )
	{
		ACLManager.addGroup(
			name,
			allowedGroups == null ? new String[0] : allowedGroups,
			deniedGroups == null ? new String[0] : deniedGroups
		);
	}
}
