/*
 * Stand-in for Google Play services' Cast host and a Cast device, which can't run here: the
 * served CastDevice is only ever built by the Cast host from a discovered device, so the
 * stand-in's receiver (CastReceiver) names itself with this one.
 */
package com.google.android.gms.cast;

/** The device a Cast session is connected to. */
public class CastDevice {
	/**
	 * Only the name is kept, unlike the library's CastDevice, which also carries an id and a
	 * model.
	 */
	private final String friendlyName;

	CastDevice(String friendlyName) { this.friendlyName = friendlyName; }

	public String getFriendlyName() { return friendlyName; }
}
