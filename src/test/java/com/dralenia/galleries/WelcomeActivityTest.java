/*
 * Launches the app against the local content server and checks the static state MainActivity is
 * left with: config values, template names and links in feed order, and one shown interstitial.
 * Further cases cover a server without data, opening a template from the list, and GCM
 * registration with and without GSF. The server field and MainActivity's statics outlive each
 * test, so a test that stops the server restarts it from DATA in a finally block.
 */
package com.dralenia.galleries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;

import contentserver.ContentServer;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class WelcomeActivityTest extends Host {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void launchReadsTheConfigAndFeedsInOrderThenOpensTheGallery() throws Exception {
		// A stale name shows that launch replaces the list rather than appending to it, so only
		// the eight fetched names may remain.
		MainActivity.listName.add("left from an earlier launch");
		launch();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Temp").isDirectory());
		assertEquals("faner", MainActivity.type);
		assertEquals("g4-2016", MainActivity.key);
		assertEquals("market://details?id=com.dralenia.galleries", MainActivity.URL_MARKET);
		assertEquals(Arrays.asList("Night City", "Sunny Beach", "Birthday Cake", "Love Heart",
				"Snow Globe", "Old Film", "Blue Sky", "Gold Frame"), MainActivity.listName);
		assertEquals("http://content.example/blue/make.php?cid=256008&t=Night_City&256",
				MainActivity.listHttp.get(0));
		assertTrue(MainActivity.listHttp.get(3).endsWith("&255"));
		assertTrue(MainActivity.listHttp.get(5).endsWith("&258"));
		assertTrue(MainActivity.listHttp.get(7).endsWith("&250"));
		// Category 253123 here differs from the first link's 256008, so the list joins items from
		// more than one feed.
		assertEquals("http://content.example/blue/img/253123/Gold_Frame.png", MainActivity.list.get(7));
		// The InterstitialAd stub logs under this tag once for each show().
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
	}

	@Test
	public void withoutConfigTheKeyFallsBackAndAFailedLastFeedEndsInAToast() throws Exception {
		// An empty folder has no kv.properties and makes every feed answer 404. The finally block
		// restores the DATA server even if startApp throws.
		server.stop();
		ContentServer empty = startServer(folder.getRoot());
		try {
			// A different prior key shows that launch overwrote it with the fallback.
			MainActivity.key = "old";
			startApp();
		} finally {
			empty.stop();
			server = startServer(DATA);
		}
		assertEquals("1", MainActivity.key);
		assertEquals("There is no available network, please check !",
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void tappingATemplateOpensItWithItsFields() throws Exception {
		MainActivity main = launch();
		ListView list = main.findViewById(R.id.list);
		assertEquals("Love Heart", list.getAdapter().getItem(3));
		PicActivity pic = tap(list, 3, PicActivity.class);
		// The extra and the static differ: PicActivity gets 1, while MainActivity keeps the tapped
		// position 3.
		assertEquals(1, pic.getIntent().getIntExtra("NUM", 0));
		assertEquals(3, MainActivity.num);
		assertEquals("Love Heart", MainActivity.pic_title);
		assertEquals(MainActivity.listHttp.get(3), MainActivity.pic_http);
		assertEquals("g4-2016", MainActivity.pic_tag);
		assertEquals("faner", MainActivity.pic_type);
		assertEquals("Love Heart", pic.title.getText().toString());
	}

	@Test
	public void withGsfAFirstLaunchRegistersAndTheNextSendsTheId() throws Exception {
		installGsf();
		startApp();
		String regId = GCMRegistrar.getRegistrationId(app);
		assertNotEquals("", regId);
		// The first launch only stores the id. It reaches the server on the next launch,
		// asynchronously, so waitFor polls for it.
		assertTrue(server.regIds().isEmpty());
		startApp();
		waitFor(() -> server.regIds().contains(regId));
		assertEquals(regId, GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void withoutGsfNothingRegistersAndARefusedIdIsCleared() throws Exception {
		startApp();
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		installGsf();
		// The stub stores an id at once. With the server stopped the send fails, and the app
		// clears the id.
		GCMRegistrar.register(app);
		server.stop();
		try {
			startApp();
			waitFor(() -> GCMRegistrar.getRegistrationId(app).isEmpty());
		} finally {
			server = startServer(DATA);
		}
		assertTrue(server.regIds().isEmpty());
	}
}
