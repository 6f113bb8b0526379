/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.lang.ns;

/** A service name: folder (interface) and node, written "folder.sub:service". */
public class NSName {

	private final String mInterfaceName;
	private final String mNodeName;

	private NSName(String interfaceName, String nodeName) {
		mInterfaceName = interfaceName;
		mNodeName = nodeName;
	}

	/** A name without ':' is a folder name. */
	public static NSName create(String fullName) {
		int xColon = fullName.lastIndexOf(':');
		return xColon < 0 ? new NSName(fullName, null) : new NSName(fullName.substring(0, xColon), fullName.substring(xColon + 1));
	}

	public String getInterfaceName() {
		return mInterfaceName;
	}

	public String getNodeName() {
		return mNodeName;
	}

	public String getFullName() {
		return mNodeName == null ? mInterfaceName : mInterfaceName + ":" + mNodeName;
	}

	public String toString() {
		return getFullName();
	}

	public boolean equals(Object other) {
		return other instanceof NSName && getFullName().equals(((NSName) other).getFullName());
	}

	public int hashCode() {
		return getFullName().hashCode();
	}
}
