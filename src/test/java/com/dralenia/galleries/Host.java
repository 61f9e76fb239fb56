/*
 * Gives every test the device around the app under Robolectric: a ContentServer on the proxy port,
 * a media provider, mounted external storage, and an emptied files folder with cleared favorite
 * lists before each test. Screens open as the system would open them: the next started activity
 * intent is built, then queued service starts are replayed so UploadFileService receives
 * broadcasts. waitFor lets background threads finish while the main looper runs. The dialog, key
 * and result helpers act for the user and for the camera, gallery and crop apps.
 */
package com.dralenia.galleries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import contentserver.ContentServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * What the device does around the app here: the stand-in server, storage, folders, and the apps
 * that answer the app's intents. Tests and the start extend it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	/**
	 * The app's internal files folder under Robolectric; prepareDevice empties it, so saved
	 * favorites never carry over between tests.
	 */
	static final File APP_FILES = new File("/data/data/com.dralenia.galleries/files/");
	/**
	 * The folder the ContentServer serves its replies from.
	 */
	static final File DATA = new File("stubs/data");
	/**
	 * A green photo colour that tests later look for inside the made picture.
	 */
	static final int PHOTO_COLOR = Color.rgb(0, 160, 0);

	/**
	 * One server per test class, started before its first test and stopped after its last.
	 */
	static ContentServer server;
	// The app's running services: a service started again only gets the new start command.
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	/** The stand-in server on the port that the proxy setting names. */
	static ContentServer startServer(File data) throws IOException {
		return new ContentServer(Integer.getInteger("http.proxyPort"), data);
	}

	@BeforeClass
	public static void startServer() throws IOException {
		server = startServer(DATA);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The device's media provider: each file that it scans gets a media Uri. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Every call gets the same content Uri with id 1, so any scanned file appears to
			// receive a media Uri.
			out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", 1));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/** External storage mounted and the app's files folder made and emptied, as on a new device. */
	@Before
	public void prepareDevice() {
		// Registered again before each test, because Robolectric rebuilds the application for
		// every test.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// Controllers from a previous test belong to its application, so they are dropped and
		// rebuilt on the first start.
		services.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		APP_FILES.mkdirs();
		// Only direct entries are deleted; a non-empty subfolder would stay.
		for (File file : APP_FILES.listFiles()) {
			file.delete();
		}
		// These static lists outlive a test's activities, so they are emptied here.
		MainActivity.favo_list.clear();
		MainActivity.favo_listName.clear();
		MainActivity.favo_listHttp.clear();
	}

	/** Lets the main looper run while the app's threads work, until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives the app's threads up to 20 s; each 20 ms pass runs queued main-thread work, such
		// as broadcast answers, before checking the condition again.
		long end = System.currentTimeMillis() + 20000;
		// Idling first lets a condition that queued work already satisfies end the wait without
		// sleeping.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts the activity that the app asked for, and the services it started, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Class<T> type) throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Fails the test when the app started a different screen from the one expected.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume with the started intent, so extras such as NUM
		// arrive.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			// A service is created only once; later starts only deliver a start command, as on a
			// device.
			if (!services.containsKey(name)) {
				services.put(name, Robolectric.buildService(
						(Class<? extends Service>) Class.forName(name), intent).create());
			}
			// startCommand(0, 1) means no flags and start id 1.
			services.get(name).withIntent(intent).startCommand(0, 1);
		}
		return activity;
	}

	/** The launcher activity started and its launch work done. */
	static void startApp() throws Exception {
		welcomeActivity welcome = Robolectric.buildActivity(welcomeActivity.class).setup().get();
		// welcomeActivity finishes itself when its work is done, so the wait ends there.
		waitFor(welcome::isFinishing);
	}

	/** The launcher activity started; returns the gallery that it opens. */
	static MainActivity launch() throws Exception {
		startApp();
		return open(MainActivity.class);
	}

	/** Taps a row of a list and starts the screen that it opens. */
	static <T extends Activity> T tap(ListView list, int row, Class<T> type) throws Exception {
		// performItemClick runs the list's click listener, which queues the startActivity intent
		// that open then reads.
		shadowOf(list).performItemClick(row);
		return open(type);
	}

	/** Picks a row of PicActivity's source dialog. */
	static void choose(int row) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The row indexes the dialog's items; the tests use 0 for the camera, 1 for the album and
		// 2 for the last used picture.
		shadowOf(dialog).clickOnItem(row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the latest question with YES. */
	static AlertDialog yes() {
		// Only the most recent alert dialog is answered, so call this right after the question
		// shows.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ask;
	}

	/** OK pressed, and the main looper run just until the upload spinner shows; returns it. */
	static View startUpload(PicActivity pic) {
		View spinner = pic.findViewById(R.id.imageview1);
		pic.btnOKorShare.performClick();
		// Running single tasks stops the loop as soon as the spinner shows, before the upload's
		// answer can hide it again.
		while (spinner.getVisibility() != View.VISIBLE) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return spinner;
	}

	/** The back key pressed; true when the activity took it. */
	static boolean back(Activity activity) {
		// onKeyDown is called directly, so its return value tells whether the activity handled
		// back.
		return activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Back pressed on top, and the activity below it brought to the front again. */
	static void backTo(Activity below, Activity top) {
		back(top);
		// Pausing and then resuming the lower activity mimics it coming back to the front, which
		// runs its onResume.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(below);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(below);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Installs com.google.android.gsf, which push registration needs. */
	static void installGsf() {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		// A bare PackageInfo is enough for a getPackageInfo lookup by that name to succeed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gsf);
	}

	/** The camera, gallery or crop app that the activity started writes temp.jpg and answers OK. */
	static Intent answer(Activity activity, byte[] photo) throws IOException {
		writeTemp(photo);
		Intent request = shadowOf(activity).getNextStartedActivity();
		// RESULT_OK goes back with no data intent, so the photo reaches the app only through
		// temp.jpg.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		return request;
	}

	static void writeTemp(byte[] photo) throws IOException {
		try (FileOutputStream out = new FileOutputStream(
				new File(Environment.getExternalStorageDirectory(), "temp.jpg"))) {
			out.write(photo);
		}
	}

	/** A photo in one colour, as a JPEG. */
	static byte[] photo(int color) {
		// 120 by 120 pixels; tests sample (60, 60), its middle.
		Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// JPEG at quality 95 shifts the colour slightly, which is why tests compare colours with a
		// tolerance.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		return jpeg.toByteArray();
	}
}
