/*
 * Stand-in for Google Play services' Cast host and a Cast device, which can't run here: the served
 * Session binds to the Cast host's dynamite module. This one only carries the connection state
 * SessionManager sets, for the one kind of session the app uses (CastSession).
 */
package com.google.android.gms.cast.framework;

/** A session with a receiver, started and ended by SessionManager. */
public abstract class Session {
	boolean connected;

	Session() {}

	public boolean isConnected() { return connected; }
}
