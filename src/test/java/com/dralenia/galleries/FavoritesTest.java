/*
 * Checks the favorites flow on Robolectric: adding a gallery template from its picture screen,
 * opening it from FavoActivity and uploading from there, and deleting it. The helpers press the
 * picture screen's add button and answer its YES dialog. saved works out where a favorite's image
 * is expected: the MD5 of its template image link, in hex plus .png, under the app's files folder.
 * Each test launches afresh with empty favorites, which Host.prepareDevice ensures.
 */
package com.dralenia.galleries;

import static com.dralenia.galleries.PicActivityTest.assertColor;
import static com.dralenia.galleries.PicActivityTest.shownPixel;
import static com.dralenia.galleries.PicActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ListView;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FavoritesTest extends Host {

	/** Presses the add button and answers its question with YES. */
	private static void answerYes(PicActivity pic, String question) {
		pic.add.performClick();
		// The same button asks either to add or to delete, so checking the dialog text shows which
		// question was answered.
		assertEquals(question, shadowOf(yes()).getMessage().toString());
	}

	/** Adds gallery row to the favorites from its picture screen. */
	private static PicActivity add(MainActivity main, int row) throws Exception {
		PicActivity pic = tap((ListView) main.findViewById(R.id.list), row, PicActivity.class);
		answerYes(pic, "Add this template to favorite ?");
		// The button hides once the add has finished, so waiting on it keeps the test from reading
		// the favorite lists too early.
		waitFor(() -> !shows(pic.add));
		return pic;
	}

	private static FavoActivity favorites(MainActivity main) throws Exception {
		main.findViewById(R.id.favorites).performClick();
		return open(FavoActivity.class);
	}

	private static File saved(int row) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest(MainActivity.list.get(row).getBytes());
		// %032x pads the digest to 32 hex digits, so a digest with a leading zero byte still gives
		// a full-length name.
		return new File(APP_FILES, String.format("%032x", new BigInteger(1, md5)) + ".png");
	}

	@Test
	public void addingSavesTheTemplateImageAndHidesTheButton() throws Exception {
		MainActivity main = launch();
		assertFalse(shows(add(main, 4).add));
		assertNotNull(BitmapFactory.decodeFile(saved(4).getPath()));
		// favo_list holds the saved file's path, so it must match the file that saved(4) points
		// at.
		assertEquals(Arrays.asList(saved(4).getPath()), MainActivity.favo_list);
		assertEquals(Arrays.asList("Snow Globe"), MainActivity.favo_listName);
		assertEquals(Arrays.asList(MainActivity.listHttp.get(4)), MainActivity.favo_listHttp);
		// Opening the same gallery row again still hides the button, so the app recognises the
		// template as already a favorite.
		assertFalse(shows(tap((ListView) main.findViewById(R.id.list), 4, PicActivity.class).add));
	}

	@Test
	public void aFavoriteOpensWithItsTitleAndUploadsAsFavorite() throws Exception {
		MainActivity main = launch();
		add(main, 4);
		// temp.jpg is written before the favorite opens, so its source dialog can offer the last
		// used picture that choose(2) picks.
		writeTemp(photo(PHOTO_COLOR));
		ListView list = favorites(main).findViewById(R.id.list);
		assertEquals("Snow Globe", list.getAdapter().getItem(0));
		PicActivity pic = tap(list, 0, PicActivity.class);
		// 4 is the NUM that FavoActivity sends.
		assertEquals(4, pic.getIntent().getIntExtra("NUM", 0));
		assertEquals("Favorite>Snow Globe", pic.title.getText().toString());
		assertEquals(MainActivity.listHttp.get(4), FavoActivity.pic_http);
		// The tag is MainActivity.key at tap time, copied by FavoActivity.
		assertEquals("g4-2016", FavoActivity.pic_tag);
		choose(2);
		pic.btnOKorShare.performClick();
		waitFor(() -> "Share".equals(pic.btnOKorShare.getText().toString()));
		// The corner pixel comes from the made picture's template, not from the green photo.
		assertColor(Color.rgb(0xB3, 0xE5, 0xFC), shownPixel(pic, 5, 5));
		boolean asFavorite = false;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Any broadcast whose WHO is "4" counts: the upload request carries the favorites
			// screen's NUM as WHO.
			asFavorite |= "4".equals(sent.getStringExtra("WHO"));
		}
		assertTrue(asFavorite);
	}

	@Test
	public void deletingRemovesTheFileAndTheEntryFromTheScreen() throws Exception {
		MainActivity main = launch();
		add(main, 4);
		add(main, 5);
		FavoActivity favo = favorites(main);
		ListView list = favo.findViewById(R.id.list);
		// Row 1 is the second favorite, gallery row 5.
		PicActivity pic = tap(list, 1, PicActivity.class);
		// On a favorite, the add button shows and asks to delete.
		assertTrue(shows(pic.add));
		answerYes(pic, " Delete this template ?");
		assertFalse(saved(5).exists());
		assertTrue(saved(4).exists());
		assertEquals(Arrays.asList("Snow Globe"), MainActivity.favo_listName);
		assertEquals(Arrays.asList(saved(4).getPath()), MainActivity.favo_list);
		assertEquals(Arrays.asList(MainActivity.listHttp.get(4)), MainActivity.favo_listHttp);

		// backTo resumes FavoActivity, whose onResume tells the adapter about the removal; only
		// then does the count drop to 1.
		backTo(favo, pic);
		assertEquals(1, list.getCount());
	}
}
