/*
 * Checks PicActivity's photo sources, upload, share, save and back handling under Host. The
 * helpers open a template as a gallery tap does, reopen it with NUM 1 without relaunching, and
 * produce a made picture from the last used photo. Colours are compared with a tolerance because
 * JPEG changes exact pixel values.
 */
package com.dralenia.galleries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PicActivityTest extends Host {

	/** Template row of the gallery, opened as a tap opens it. */
	static PicActivity template(int row) throws Exception {
		// Each call relaunches from welcomeActivity, so the gallery lists and config are fresh.
		return tap((ListView) launch().findViewById(R.id.list), row, PicActivity.class);
	}

	/** The same template opened again from the gallery. */
	static PicActivity again() {
		// Reopens PicActivity directly with NUM 1; MainActivity's static pic_ fields from the
		// earlier tap still name the same template.
		Intent intent = new Intent().putExtra("NUM", 1);
		return Robolectric.buildActivity(PicActivity.class, intent).setup().get();
	}

	/** The last used picture chosen for template row, OK pressed, and the made picture shown. */
	static PicActivity made(int row) throws Exception {
		// Writing temp.jpg first makes the source dialog offer a third item, the last used
		// picture, which choose(2) picks.
		writeTemp(photo(PHOTO_COLOR));
		PicActivity pic = template(row);
		choose(2);
		pic.btnOKorShare.performClick();
		// The button turns to Share only after the upload succeeded and the made picture is shown.
		waitFor(() -> "Share".equals(pic.btnOKorShare.getText().toString()));
		return pic;
	}

	static boolean shows(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	static int shownPixel(PicActivity pic, int x, int y) {
		// Reads from the bitmap shown in upload_image, so the check sees what is on screen.
		return ((BitmapDrawable) pic.upload_image.getDrawable()).getBitmap().getPixel(x, y);
	}

	static void assertColor(int expected, int actual) {
		// Each channel may differ by up to 23; e.g. an expected red of 255 and a decoded 240
		// differ by 15 and pass.
		assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) < 24
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 24
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
	}

	@Test
	public void lastUsedCameraAndAlbumEachShowThePhotoWithOkAndCancel() throws Exception {
		writeTemp(photo(Color.RED));
		PicActivity pic = template(0);
		assertFalse(shows(pic.btnOKorShare));
		// Three items, because temp.jpg exists; the test without it sees two.
		assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
		choose(2);
		assertTrue(shows(pic.btnOKorShare) && shows(pic.btnCancelorSave));
		assertEquals("OK", pic.btnOKorShare.getText().toString());
		assertColor(Color.RED, shownPixel(pic, 60, 60));

		pic = again();
		choose(0);
		// The camera answer is followed by a crop request, and both hand over the photo through
		// temp.jpg.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answer(pic, photo(Color.BLUE)).getAction());
		assertEquals("com.android.camera.action.CROP", answer(pic, photo(Color.BLUE)).getAction());
		assertTrue(shows(pic.btnOKorShare));
		assertColor(Color.BLUE, shownPixel(pic, 60, 60));

		pic = again();
		choose(1);
		Intent pick = answer(pic, photo(Color.YELLOW));
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		assertColor(Color.YELLOW, shownPixel(pic, 60, 60));
	}

	@Test
	public void withoutSdCardTheCameraToastsAndCancelCloses() throws Exception {
		PicActivity pic = template(0);
		// No temp.jpg was written, so only the camera and the album are offered.
		assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
		// Storage is removed after the dialog shows, so the camera choice finds no SD card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(0);
		assertEquals("There is no SDcard, please check !", ShadowToast.getTextOfLatestToast());
		// No camera activity is started when storage is missing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		pic = again();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE)
				.performClick();
		// Cancel on the source dialog closes the picture screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pic.isFinishing());
	}

	@Test
	public void okComposesThePhotoIntoTheTemplateAndOffersShareAndSave() throws Exception {
		PicActivity pic = made(2);
		assertEquals("Save", pic.btnCancelorSave.getText().toString());
		// The corner pixel comes from the template and the centre pixel from the photo.
		assertColor(Color.rgb(0xE9, 0x1E, 0x63), shownPixel(pic, 5, 5));
		assertColor(PHOTO_COLOR, shownPixel(pic, 100, 100));
		// pic_save_http is the link that share later sends.
		assertTrue(PicActivity.pic_save_http.startsWith("http://content.example/blue/share.php?id="));
	}

	@Test
	public void aRefusedPhotoToastsAndOkUploadsAgainWithTheAdCycle() throws Exception {
		PicActivity pic = template(0);
		choose(0);
		// Bytes that are no image pass through camera and crop, so the upload that follows is
		// expected to fail with the toast below.
		answer(pic, "no picture".getBytes());
		answer(pic, "no picture".getBytes());
		// Counted before the first upload, so only ads from these two uploads are compared.
		int interstitials = ShadowLog.getLogsForTag("InterstitialAd").size();
		pic.btnOKorShare.performClick();
		waitFor(() -> shows(pic.btnOKorShare));
		assertEquals("The photo can not recognized, please select another one!",
				ShadowToast.getTextOfLatestToast());
		// After a failure the button still reads OK, so pressing it uploads again.
		assertEquals("OK", pic.btnOKorShare.getText().toString());

		writeTemp(photo(PHOTO_COLOR));
		pic.btnOKorShare.performClick();
		waitFor(() -> "Share".equals(pic.btnOKorShare.getText().toString()));
		// Two uploads are two steps of the four-step cycle: one interstitial and one StartApp ad.
		assertEquals(interstitials + 1, ShadowLog.getLogsForTag("InterstitialAd").size());
		assertEquals(1, ShadowLog.getLogsForTag("StartAppAd").size());
	}

	@Test
	public void shareSendsTheLinkAndTheMarket() throws Exception {
		PicActivity pic = made(0);
		pic.btnOKorShare.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(pic).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The share text is the share link, three newlines, then this package's market link.
		assertEquals(PicActivity.pic_save_http + "\n\n\nmarket://details?id=com.dralenia.galleries",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void saveWritesTheShownPictureAsJpegAndScansIt() throws Exception {
		PicActivity pic = made(0);
		pic.btnCancelorSave.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Save Success", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures").listFiles();
		assertEquals(1, saved.length);
		// The file name is digits only, followed by .jpg.
		assertTrue(saved[0].getName().matches("\\d+\\.jpg"));
		assertNotNull(BitmapFactory.decodeFile(saved[0].getPath()));
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast must be the media scan for the saved file.
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved[0]), scan.getData());
	}

	@Test
	public void backIsIgnoredWhileTheSpinnerShows() throws Exception {
		writeTemp(photo(PHOTO_COLOR));
		PicActivity pic = template(0);
		choose(2);
		View spinner = startUpload(pic);
		// onKeyDown returns false during the upload, and the activity stays open.
		assertFalse(back(pic));
		assertFalse(pic.isFinishing());
		// Once the upload ends and the spinner hides, back closes the screen.
		waitFor(() -> !shows(spinner));
		assertTrue(back(pic));
		assertTrue(pic.isFinishing());
	}
}
