// Stand-in for com.facebook.Session of the Facebook Android SDK 3.x: only the members that
// LoginFacebookActivity calls. Sign-in is not rebuilt: opening a session makes up an access
// token locally.
package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

	/**
	 * Told of every state change of the active session.
	 */
	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	/**
	 * The callbacks of the resumed UiLifecycleHelpers. They follow the active session, as the
	 * SDK's helpers do.
	 */
	private static final List<StatusCallback> activeCallbacks = new ArrayList<StatusCallback>();

	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public SessionState getState() {
		return state;
	}

	/**
	 * Null until the session is opened and again after it is closed.
	 */
	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		setState(SessionState.CLOSED);
	}

	/**
	 * The sign-in that LoginButton starts: a new access token for each sign-in.
	 */
	public void open() {
		accessToken = UUID.randomUUID().toString();
		setState(SessionState.OPENED);
	}

	static void addActiveCallback(StatusCallback callback) {
		if (!activeCallbacks.contains(callback))
			activeCallbacks.add(callback);
	}

	static void removeActiveCallback(StatusCallback callback) {
		activeCallbacks.remove(callback);
	}

	private void setState(SessionState newState) {
		state = newState;
		if (this != activeSession)
			return;
		// A callback may pause its activity and so change the list.
		for (StatusCallback callback : new ArrayList<StatusCallback>(activeCallbacks))
			callback.call(this, state, null);
	}
}
