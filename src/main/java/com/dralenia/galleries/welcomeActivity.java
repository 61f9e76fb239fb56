/*
 * Splash screen that starts loading an interstitial ad, makes sure a Temp folder exists on
 * external storage, and registers for GCM push when the Google services framework package is
 * installed. It also starts a background thread that refills MainActivity's static lists from four
 * JSON feeds. When that thread finishes it posts one message to the handler: 0 opens MainActivity
 * and shows the ad if it has loaded, and -1 shows a toast and closes. The lists list, listName and
 * listHttp are kept parallel, so index i in all three describes the same entry.
 */
package com.dralenia.galleries;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class welcomeActivity extends Activity {

	// 欢迎类，数据读取类

	private InterstitialAd interstitial;
	AsyncTask<Void, Void, Void> mRegisterTask;

	String url250 = "http://content.example/blue/iapp.php?cid=253123&is_pay=1";
	String url258 = "http://content.example/blue/iapp.php?cid=258007&is_pay=1";
	String url255 = "http://content.example/blue/special.php?clist=255012,255024&b=0&num=300";
	String url256 = "http://content.example/blue/special.php?clist=256008,256009&b=0&num=300";

	/**
	 * The handler is created during construction on the main thread, so handleMessage runs there;
	 * the worker thread posts here instead of touching the UI itself.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1: {
				Toast.makeText(getApplicationContext(),
						"There is no available network, please check !", Toast.LENGTH_SHORT)
						.show();
				welcomeActivity.this.finish();
			}
				break;
			case 0: {

				// 进入主界面，弹出广告
				Intent intent = new Intent(welcomeActivity.this,
						MainActivity.class);

				welcomeActivity.this.startActivity(intent);
				// The ad is shown only if it finished loading before the data thread ended;
				// otherwise this step is silently skipped.
				displayInterstitial();

				welcomeActivity.this.finish();

			}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so these calls stay ahead of
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		// Google ads生成
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("YOUR_AD_UNIT_ID"); // 你的AdUnitID
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {

			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);

		// 暂时文件夹
		File f = new File(Environment.getExternalStorageDirectory() + "/Temp/");
		// mkdir creates only the final directory level and its result is not checked.
		if (!f.exists()) {
			f.mkdir();
		}
		addGCM();
		new setdata().start();
	}

	// Invoke displayInterstitial() when you are ready to display an
	// interstitial
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	@Override
	protected void onDestroy() {
		// mRegisterTask is non-null only while server registration is still running, because
		// onPostExecute clears it.
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		try {
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	public void addGCM() {
		// 判断GMS框架
		CheckPackage checkGMS = new CheckPackage();
		if (checkGMS.isInstall("com.google.android.gsf", this)) {
			final String regId = GCMRegistrar.getRegistrationId(this);

			// An empty registration id means the device has no GCM registration yet, so it
			// registers instead of checking the app server.
			if (regId.equals("")) {
				// Automatically registers application on startup.
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			} else {
				// Device is already registered on GCM, check server.
				final welcomeActivity activity = this;
				mRegisterTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						boolean registered = ServerUtilities.register(
								activity, regId);
						// Registration with the app server failed, so
						// unregister the device from GCM.
						if (!registered) {
							GCMRegistrar.unregister(activity);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						mRegisterTask = null;
					}

				};
				mRegisterTask.execute(null, null, null);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs off the main thread because every MyHttp call here blocks on the network.
	 */
	private class setdata extends Thread {
		@Override
		public void run() {
			// Clearing first keeps a repeated launch from appending duplicates to the shared
			// lists.
			MainActivity.list.clear();
			MainActivity.listName.clear();
			MainActivity.listHttp.clear();

			try {
				String res = new MyHttp(
						"http://ads.example/new/kv.php?type=faner&k=gallery4").httpPost();
				// The reply must hold at least three '#'-separated fields. For "a#b", type becomes
				// "a" and key becomes "b", then parts[2] throws and the catch resets key to "1"
				// while type keeps "a".
				String[] parts = res.split("#");
				MainActivity.type = parts[0];
				MainActivity.key = parts[1];
				MainActivity.URL_MARKET = parts[2];
			} catch (Exception e) {
				MainActivity.key = "1";
			}

			// Feeds are fetched in the order 256, 255, 258, 250, and that order is the order of
			// entries in the lists.
			String des = new MyHttp(url256).httpPost();

			if (des != null) {
				try {
					// A parse failure stops this feed only; entries already added stay, and the
					// next feed is still tried.
					JSONObject jsonObject = new JSONObject(des);
					JSONArray array = jsonObject.getJSONArray("cont");
					int num = array.length();
					for (int j = 0; j < num; j++) {
						JSONObject jsonEvents = array.getJSONObject(j);
						String img = jsonEvents.getString("img");
						String name = jsonEvents.getString("name");
						// The feed tag is appended as a query part; for example, "x?id=5" becomes
						// "x?id=5&256".
						String url = jsonEvents.getString("url") + "&" + "256";
						// All three fields are read before any add, so an item missing a field
						// throws before the lists can fall out of step.
						MainActivity.list.add(img);
						MainActivity.listName.add(name);
						MainActivity.listHttp.add(url);
					}
				} catch (Exception e) {
				}
			}

			des = new MyHttp(url255).httpPost();

			if (des != null) {
				try {
					JSONObject jsonObject = new JSONObject(des);
					JSONArray array = jsonObject.getJSONArray("cont");
					int num = array.length();
					for (int j = 0; j < num; j++) {
						JSONObject jsonEvents = array.getJSONObject(j);
						String img = jsonEvents.getString("img");
						String name = jsonEvents.getString("name");
						String url = jsonEvents.getString("url") + "&" + "255";
						MainActivity.list.add(img);
						MainActivity.listName.add(name);
						MainActivity.listHttp.add(url);
					}
				} catch (Exception e) {
				}
			}

			des = new MyHttp(url258).httpPost();

			if (des != null) {
				try {
					JSONObject jsonObject = new JSONObject(des);
					JSONArray array = jsonObject.getJSONArray("cont");
					int num = array.length();
					for (int j = 0; j < num; j++) {
						JSONObject jsonEvents = array.getJSONObject(j);
						String img = jsonEvents.getString("img");
						String name = jsonEvents.getString("name");
						String url = jsonEvents.getString("url") + "&" + "258";
						MainActivity.list.add(img);
						MainActivity.listName.add(name);
						MainActivity.listHttp.add(url);
					}
				} catch (Exception e) {
				}
			}

			des = new MyHttp(url250).httpPost();

			if (des != null) {
				try {
					JSONObject jsonObject = new JSONObject(des);
					JSONArray array = jsonObject.getJSONArray("cont");
					int num = array.length();
					for (int j = 0; j < num; j++) {
						JSONObject jsonEvents = array.getJSONObject(j);
						String img = jsonEvents.getString("img");
						String name = jsonEvents.getString("name");
						String url = jsonEvents.getString("url") + "&" + "250";
						MainActivity.list.add(img);
						MainActivity.listName.add(name);
						MainActivity.listHttp.add(url);
					}
				} catch (Exception e) {
				}
			}
			// Any template from the four feeds opens the gallery; none closes the app.
			Message msg = new Message();
			// Only list is checked, which works because the three lists always grow together.
			msg.what = MainActivity.list.isEmpty() ? -1 : 0;
			handler.sendMessage(msg);
		}
	}
}
