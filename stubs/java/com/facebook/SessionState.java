// Stand-in for com.facebook.SessionState of the Facebook Android SDK 3.x: only the members
// that LoginFacebookActivity calls.
package com.facebook;

/**
 * The states a stand-in Session goes through: created, opened by a sign-in, closed.
 */
public enum SessionState {
	CREATED,
	OPENED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
