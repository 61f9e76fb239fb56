/*
 * Listens for NEW_FILE broadcasts for as long as the service exists, and gives each request its
 * own upload thread, so requests can overlap. The thread builds the URL from the request's extras,
 * posts the photo file, fetches the picture from the first returned link, and publishes the bitmap
 * and the other two links through static fields. Only then does it broadcast the result, limited
 * to this package.
 */
package com.dralenia.galleries;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Takes each NEW_FILE request from PicActivity, posts the photo to the template link on a worker
 * thread and answers with UPLOAD_FINISH: RESULT "YES" once the made picture is in image, else
 * "NO"; NUMBER is the request's WHO.
 */
public class UploadFileService extends Service {

	private static final String ACTION = "com.dralenia.galleries.action.NEW_FILE";
	private static final String ACTION_FINISH = "com.dralenia.galleries.action.UPLOAD_FINISH";

	/**
	 * Read by the screen after UPLOAD_FINISH; a later successful upload overwrites them, while a
	 * failed one leaves the previous values.
	 */
	public static Bitmap image;
	public static String pic_save_http;
	public static String pic_more_http;

	private final BroadcastReceiver newFile = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new upload(intent).start();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered here and removed in onDestroy, so requests arrive only while the service
		// exists.
		registerReceiver(newFile, new IntentFilter(ACTION));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(newFile);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class upload extends Thread {
		private final Intent request;

		upload(Intent request) {
			this.request = request;
		}

		@Override
		public void run() {
			// Starts as NO so that any exception below, such as a null reply or fewer than three
			// links, still ends in a NO answer.
			String result = "NO";
			try {
				// Each parameter begins with '&', so the URL extra already carries its query; e.g.
				// URL u, TITLE "Snow Globe", no TAG and TYPE "t" give u&TITLE=Snow+Globe&TYPE=t.
				String url = request.getStringExtra("URL") + param("TITLE") + param("TAG")
						+ param("TYPE");
				byte[] photo = MyHttp.readAll(new FileInputStream(request.getStringExtra("ADDFILEPATH")));
				// The reply is the picture link, the share link and the more link, '#'-separated.
				String[] links = new MyHttp(url).httpPost(photo).split("#");
				byte[] picture = MyHttp.readAll(new URL(links[0]).openStream());
				Bitmap made = BitmapFactory.decodeByteArray(picture, 0, picture.length);
				// decodeByteArray returns null when the bytes are not an image, which keeps the
				// result NO and leaves the shared fields untouched.
				if (made != null) {
					image = made;
					pic_save_http = links[1];
					pic_more_http = links[2];
					result = "YES";
				}
			} catch (Exception e) {
			}
			Intent finish = new Intent(ACTION_FINISH);
			finish.putExtra("RESULT", result);
			// WHO travels as a string in the request and comes back as the int NUMBER, so the
			// asking screen can tell which caller the answer is for.
			finish.putExtra("NUMBER", Integer.parseInt(request.getStringExtra("WHO")));
			// setPackage limits delivery to receivers in this app.
			finish.setPackage(getPackageName());
			sendBroadcast(finish);
		}

		/** "&NAME=value" for the request's extra, or "" when it has none. */
		private String param(String name) throws UnsupportedEncodingException {
			String value = request.getStringExtra(name);
			// An absent extra is left out entirely rather than sent as an empty value.
			return value == null ? "" : "&" + name + "=" + URLEncoder.encode(value, "UTF-8");
		}
	}
}
