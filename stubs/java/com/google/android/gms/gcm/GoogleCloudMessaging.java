// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services: only the
// members that the app's gcm package and GetContentActivity call. The push service is not
// rebuilt: the registration id is made locally, and messages arrive as ordinary broadcasts of
// com.google.android.c2dm.intent.RECEIVE.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;

	private String registrationId;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging();
		return instance;
	}

	/**
	 * Returns this process's registration id, made on the first call.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (registrationId == null)
			registrationId = UUID.randomUUID().toString();
		return registrationId;
	}

	/**
	 * The type a message carries in its "message_type" extra; a plain message has none.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
