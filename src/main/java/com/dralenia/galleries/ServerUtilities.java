/*
 * Registers a GCM registration id with the app server by putting it in a URL-encoded regId query
 * parameter of an empty POST; any 200 reply counts as accepted.
 */
package com.dralenia.galleries;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class ServerUtilities {

	// The app server's register URL, on the host that serves kv.php.
	static final String SERVER_URL = "http://ads.example/new/register.php";

	private ServerUtilities() {
	}

	/** Posts the GCM registration id to the app server. True only when the server accepts it. */
	public static boolean register(Context context, String regId) {
		try {
			// Encoding keeps characters such as '+' or '&' in the id from breaking the query.
			String url = SERVER_URL + "?regId=" + URLEncoder.encode(regId, "UTF-8");
			return new MyHttp(url).httpPost() != null;
		} catch (UnsupportedEncodingException e) {
			return false;
		}
	}
}
