/*
 * Holds one discovered printer's MAC, IP and type; two instances count as equal when their mac
 * strings are equal.
 */
package com.dorvinix.printerlib;

public class DeviceInfo {
	public String mac;
	public String ip;
	public String type;
	
	@Override
	public boolean equals(Object o) {
		if (this.mac.equals(((DeviceInfo)o).mac))
			return true;
		else
			return false;
	}

	@Override
	public int hashCode() {
		// Matches equals, which compares mac alone.
		return mac.hashCode();
	}
}
