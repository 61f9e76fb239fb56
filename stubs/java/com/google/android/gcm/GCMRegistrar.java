// Stand-in for the GCM client library (a push service, not rebuilt): the registration id lives
// in the app's shared preferences; register makes a new one, unregister clears it.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
		// Stores a random id at once, whereas the real call registers asynchronously through
		// Google's service.
		prefs(context).edit().putString(REG_ID, "APA91" + UUID.randomUUID()).commit();
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(REG_ID, "");
	}

	public static void unregister(Context context) {
		prefs(context).edit().remove(REG_ID).commit();
	}

	public static void onDestroy(Context context) {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
