package com.bramelio.lagump3letralirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio447107Test {
	static final String P = "com.bramelio.lagump3letralirik.";

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private ActivityController<Audio447107> controller;
	private Audio447107 activity;

	/** The screen as the launcher's menu opens it, bound to a running AudioService. */
	@Before
	public void setUp() throws Exception {
		AudioServiceTest.registerMediaInfo();
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		open();
	}

	/** The local broadcast manager outlives a test: the screen's receivers go with it. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private void open() throws Exception {
		Html111218 launcher = (Html111218) Html111218Test.launch();
		assertTrue(launcher.onOptionsItemSelected(Html111218Test.menuItem(launcher, "Tones")));
		controller = Robolectric.buildActivity(Audio447107.class, shadowOf(launcher).getNextStartedActivity()).setup();
		activity = controller.get();
		runServices();
	}

	/** Hands the intents the app started to their services, as the system would. */
	void runServices() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else if (name.equals(Audio447107_PlaylistManager.class.getName())) {
				Robolectric.buildIntentService(Audio447107_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			} else if (name.equals(SetRingtoneService.class.getName())) {
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private View row(int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		runServices();
	}

	/** Long-presses a row and picks the context menu entry with that title. */
	private void contextMenu(int position, String title) {
		ContextMenu menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				assertTrue(activity.onContextItemSelected(item));
				runServices();
				return;
			}
		}
		throw new AssertionError("no context menu entry " + title);
	}

	@Test
	public void listPlaysTheTappedTrackWithItsControls() {
		assertEquals("Tones", activity.getTitle().toString());
		assertEquals("A4 tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("One second at 660 Hz", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
		assertEquals("No track", text(R.id.track_title));

		row(1).performClick();
		runServices();
		assertTrue(service.isPlaying());
		assertEquals("E5 tone", text(R.id.track_title));
		assertEquals("0:01", text(R.id.time_total));
		assertTrue(row(1).isActivated());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(1000, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.getCurrentPosition() >= 500);

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.prev);
		assertEquals("A4 tone", text(R.id.track_title));
		click(R.id.next);
		assertEquals("E5 tone", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		MenuItem off = Html111218Test.menuItem(activity, "Repeat").getSubMenu().findItem(R.id.repeat_mode_off);
		activity.onOptionsItemSelected(off);
		MenuItem shuffleOff = Html111218Test.menuItem(activity, "Shuffle").getSubMenu().findItem(R.id.shuffle_mode_off);
		activity.onOptionsItemSelected(shuffleOff);
		activity.onPrepareOptionsMenu(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu());
		assertTrue(off.isChecked());
		assertTrue(shuffleOff.isChecked());
		click(R.id.indicator_repeat);

		// The next start reads the modes back.
		controller.pause().stop().destroy();
		open();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		assertTrue(Html111218Test.menuItem(activity, "Repeat").getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		contextMenu(1, "Share");
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to E5 tone", shared.getStringExtra(Intent.EXTRA_TEXT));

		row(0).performClick();
		runServices();
		activity.onOptionsItemSelected(Html111218Test.menuItem(activity, "Share"));
		assertEquals("Listening to A4 tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTitleAndDescription() {
		contextMenu(0, "Track info");
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof android.app.ProgressDialog));
		awaitDialogShowing();
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
		assertEquals("A4 tone", ((TextView) info).getText().toString());
		assertEquals("One second at 440 Hz", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

		// Recreation keeps the title, the open dialog and its texts.
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Audio447107.class, activity.getIntent()).setup(state);
		activity = controller.get();
		assertEquals("Tones", activity.getTitle().toString());
		assertTrue(activity.showingTrackInfo);
		assertEquals("A4 tone", activity.trackInfoTitle);
	}

	@Test
	public void setAsRingtoneAfterTheSettingsAndStoragePermissions() throws Exception {
		writeSettings(android.app.AppOpsManager.MODE_ERRORED);
		contextMenu(0, "Set as ringtone");
		// No write-settings access yet: the screen explains, then opens the system screen.
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		org.robolectric.shadows.ShadowActivity.IntentForResult settings;
		do {
			settings = shadowOf(activity).getNextStartedActivityForResult();
		} while (settings.requestCode != 50);
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		writeSettings(android.app.AppOpsManager.MODE_ALLOWED);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		shadowOf(activity).callOnActivityResult(50, 0, null);
		// Storage is asked for next; once granted the service sets the sound.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
		runServices();
		assertNotNull(android.media.RingtoneManager.getActualDefaultRingtoneUri(activity, android.media.RingtoneManager.TYPE_RINGTONE));
		assertEquals("The track is now your ringtone", ShadowToast.getTextOfLatestToast());

		contextMenu(1, "Set as alarm sound");
		android.net.Uri alarm = android.media.RingtoneManager.getActualDefaultRingtoneUri(activity, android.media.RingtoneManager.TYPE_ALARM);
		try (java.io.InputStream copied = activity.getContentResolver().openInputStream(alarm)) {
			assertEquals(8044, copied.readAllBytes().length);
		}

		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
		contextMenu(1, "Set as notification sound");
		assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshRebuildsAnExpandableListThroughTheManager() {
		assertNull(Html111218Test.menuItem(activity, "Refresh"));
		Bundle state = new Bundle();
		state.putBoolean("NeedRefreshAction", true);
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Audio447107.class, activity.getIntent()).setup(state);
		activity = controller.get();
		runServices();
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem refresh = Html111218Test.menuItem(activity, "Refresh");
		assertTrue(activity.onOptionsItemSelected(refresh));
		assertTrue(refresh.isActionViewExpanded());
		runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio447107_PlaylistManager.getStatus(activity));
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		assertEquals(2, adapter.getItemCount());
		assertSame(Audio447107_PlaylistManager.getSharedPlaylist().getItem(0), adapter.getItem(0));
		assertTrue(app.getFileStreamPath("Audio447107_playlist.json").exists());
	}

	/** A saved list with a live stream, as the manager's LOAD hands it to the screen. */
	@Test
	public void liveStreamInfoFromItsServerAndRefusalAsRingtone() throws Exception {
		final int[] badRequests = {0};
		try (LocalHttpServer radio = new LocalHttpServer(); LocalHttpServer bad = new LocalHttpServer()) {
			radio.serve("/7.html", 200, "text/html", "<html><body>12,1,40,100,9,128,Night Song</body></html>".getBytes());
			bad.handle("/7.html", exchange -> {
				badRequests[0]++;
				exchange.sendResponseHeaders(200, 2);
				exchange.getResponseBody().write("no".getBytes());
				exchange.close();
			});
			String stream = radio.url("/stream");
			String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"id\":\"Audio447107/playlist_5\",\"name\":\"Audio447107/playlist_5\","
					+ "\"source\":\"AUTOMATIC\",\"folder\":\"audio\",\"index\":-1,\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\",\"items\":["
					+ "{\"uri\":\"" + stream + "\",\"title\":\"Radio\",\"description\":\"On air\",\"type\":\"LIVE_STREAM\"},"
					+ "{\"uri\":\"" + bad.url("/stream") + "\",\"title\":\"Noise\",\"type\":\"LIVE_STREAM\"}]}}";
			try (java.io.OutputStream out = app.openFileOutput("Audio447107_playlist.json", 0)) {
				out.write(json.getBytes("UTF-8"));
			}
			app.startService(Audio447107_PlaylistManager.createLoadIntent(app, "Audio447107_playlist.json"));
			runServices();
			assertEquals("Radio", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());

			contextMenu(0, "Track info");
			awaitDialogShowing();
			assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Night Song", activity.trackInfoTitle);
			assertTrue(activity.trackInfoShoutcast.contains("Listeners: 12 (9 unique)"));
			assertTrue(activity.trackInfoShoutcast.contains("Bitrate: 128 kbps"));

			// A server without a usable status is remembered and not asked again.
			for (int i = 0; i < 2; i++) {
				contextMenu(1, "Track info");
				awaitDialogShowing();
			}
			assertEquals(bad.url("/stream"), activity.lastBadHtml);
			assertEquals("Noise", activity.trackInfoTitle);
			assertEquals(1, badRequests[0]);

			org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
			shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			contextMenu(0, "Set as ringtone");
			assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
		}
	}

	private void writeSettings(int mode) {
		shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
	}

	private void awaitDialogShowing() {
		for (int i = 0; i < 200; i++) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		throw new AssertionError("no track info dialog");
	}
}
