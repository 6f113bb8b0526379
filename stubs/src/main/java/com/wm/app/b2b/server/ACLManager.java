/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.app.b2b.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The server's ACLs and the ACL assigned to each namespace node. */
public class ACLManager {

	private static final Map<String, ACLGroup> ACLS = new HashMap<String, ACLGroup>();
	private static final Map<String, String> NODE_ACLS = new HashMap<String, String>();

	public static synchronized ACLGroup getGroup(String aclName) {
		return ACLS.get(aclName);
	}

	/** Creates the ACL, replacing one of the same name. */
	public static synchronized ACLGroup addGroup(String aclName, String[] allowedGroups, String[] deniedGroups) {
		ACLGroup xGroup = new ACLGroup(allowedGroups, deniedGroups);
		ACLS.put(aclName, xGroup);
		return xGroup;
	}

	public static synchronized void setAclGroup(String nodeName, String aclName) {
		NODE_ACLS.put(nodeName, aclName);
	}

	/** The ACL assigned to the node, or null. */
	public static synchronized String getAclGroup(String nodeName) {
		return NODE_ACLS.get(nodeName);
	}

	/** True when the user is in a group the ACL allows and in none it denies. */
	public static synchronized boolean allow(String aclName, User user) {
		ACLGroup xGroup = ACLS.get(aclName);
		if (xGroup == null || user == null) {
			return false;
		}
		List<String> xUserGroups = Arrays.asList(user.getGroups());
		for (String xDenied : xGroup.getDenied()) {
			if (xUserGroups.contains(xDenied)) {
				return false;
			}
		}
		for (String xAllowed : xGroup.getAllowed()) {
			if (xUserGroups.contains(xAllowed)) {
				return true;
			}
		}
		return false;
	}
}
