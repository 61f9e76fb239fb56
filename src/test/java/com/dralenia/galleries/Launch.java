/*
 * Runs the app like a user from its launcher intent, printing each screen's visible texts and
 * saving a PNG of it; system properties choose how far it goes. It stops after welcome when a
 * toast appeared, and after the gallery unless template is set. Otherwise it walks through photo,
 * upload, save and share, and optionally the favorites add and delete. With gsf set, it checks
 * that the registration id from the first launch reaches the server during the second.
 */
package com.dralenia.galleries;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: runs the app from its launcher activity, doing only the device's part
 * (Host), and prints the texts of each screen with a PNG of it under target/screens/. Given
 * -Dtemplate=ROW -Dphoto=FILE, it opens that template, gives FILE as the camera's photo, presses
 * OK, then Save and Share; -Dfavorite=true then adds the template to the favorites, opens it there
 * and deletes it. -Dgsf=true installs com.google.android.gsf and launches twice (push registration).
 */
public class Launch extends Host {
	/**
	 * Counts screenshots so that file names sort in the order they were taken.
	 */
	private int screens;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (Boolean.getBoolean("gsf")) {
			installGsf();
		}
		// The launcher intent comes from the package manager, so the activity the manifest names
		// is the one started.
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity welcome = Robolectric.buildActivity(Class.forName(start.getComponent().getClassName())
				.asSubclass(Activity.class), start).setup().get();
		show("welcome", welcome.getWindow());
		waitFor(welcome::isFinishing);
		// A toast at this point ends the run before the gallery is opened.
		if (printToast()) {
			return;
		}
		MainActivity main = open(MainActivity.class);
		show("gallery", main.getWindow());
		printAds();
		if (Boolean.getBoolean("gsf")) {
			// Read after the first launch; the second launch must deliver this same id to the
			// server.
			String regId = GCMRegistrar.getRegistrationId(app);
			System.out.println("Push id after the first launch: " + regId);
			startApp();
			// regIds holds the ids the server received, so this wait proves that the second launch
			// registered.
			waitFor(() -> server.regIds().contains(regId));
			System.out.println("The second launch sent it; the app server holds it.");
			// The second launch opened its own MainActivity, which replaces the first for the rest
			// of the run.
			main = open(MainActivity.class);
		}
		if (System.getProperty("template") == null) {
			return;
		}
		PicActivity pic = tap((ListView) main.findViewById(R.id.list),
				Integer.getInteger("template"), PicActivity.class);
		show("source", ShadowDialog.getLatestDialog().getWindow());
		// Row 0 of the source dialog is the camera.
		choose(0);
		byte[] photo = Files.readAllBytes(Paths.get(System.getProperty("photo")));
		// Answered twice: once for the camera and once for the crop app that follows it.
		answer(pic, photo);
		answer(pic, photo);
		show("photo", pic.getWindow());
		startUpload(pic);
		// Back is pressed while the spinner shows, to record whether the screen ignores it.
		back(pic);
		System.out.println("Back pressed while the spinner shows; the screen closes: " + pic.isFinishing());
		// The button shows again once the upload has answered, whether it succeeded or not.
		waitFor(() -> pic.btnOKorShare.getVisibility() == View.VISIBLE);
		show("made", pic.getWindow());
		printToast();
		printAds();
		// Save and share run only when the button reads Share, that is, after a successful upload.
		if ("Share".equals(pic.btnOKorShare.getText().toString())) {
			pic.btnCancelorSave.performClick();
			pic.btnOKorShare.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			printToast();
			// Share starts a chooser, whose wrapped ACTION_SEND intent holds the text.
			Intent chooser = shadowOf(app).getNextStartedActivity();
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println("Share: " + send.getStringExtra(Intent.EXTRA_TEXT));
		}
		if (Boolean.getBoolean("favorite")) {
			pic.add.performClick();
			show("add", ShadowAlertDialog.getLatestAlertDialog().getWindow());
			yes();
			// The add button hides once the favorite is stored.
			waitFor(() -> pic.add.getVisibility() != View.VISIBLE);
			main.findViewById(R.id.favorites).performClick();
			FavoActivity favo = open(FavoActivity.class);
			show("favorites", favo.getWindow());
			PicActivity kept = tap((ListView) favo.findViewById(R.id.list), 0, PicActivity.class);
			show("favorite", kept.getWindow());
			kept.add.performClick();
			show("delete", ShadowAlertDialog.getLatestAlertDialog().getWindow());
			yes();
			// backTo resumes the favorites list so the deleted entry is gone before the
			// screenshot.
			backTo(favo, kept);
			show("favorites", favo.getWindow());
		}
	}

	private static void printAds() {
		// Each log line under an ad tag counts as one ad shown.
		System.out.println("Ads shown so far: interstitial " + ShadowLog.getLogsForTag("InterstitialAd").size()
				+ ", StartApp " + ShadowLog.getLogsForTag("StartAppAd").size());
	}

	private static boolean printToast() {
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null) {
			System.out.println("Toast: " + toast);
		}
		return toast != null;
	}

	private void show(String name, Window window) throws IOException {
		shadowOf(Looper.getMainLooper()).idle();
		View root = window.getDecorView();
		System.out.println("== " + name);
		print(root);
		// The bitmap takes the decor view's laid-out size, and the view draws itself into it.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The running number keeps two screens of the same name, such as favorites, from
		// overwriting each other.
		File file = new File("target/screens/" + (++screens) + "-" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   (" + file + ")");
	}

	private static void print(View view) {
		// A hidden view skips its whole subtree, so only what a user sees is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Text views with empty text are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
