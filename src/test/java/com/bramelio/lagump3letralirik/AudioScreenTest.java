/*
 * Abstract Robolectric base that each screen's subclass runs against one real AudioService, the
 * screen's own playlist-manager IntentService and SetRingtoneService, all driven synchronously on
 * the main looper. setUp makes every track one second long, tags the first tone asset, creates and
 * binds the service, then opens the screen through the launcher's options menu. Robolectric only
 * queues the intents the app starts, and they reach their services when runServices drains the
 * queue, so the action helpers call it after each click or menu pick. recreate replaces the
 * controller and activity fields that the view helpers read, so later assertions target the new
 * screen instance.
 */
package com.bramelio.lagump3letralirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Every job of an audio screen, driven as a user would: from the launcher's menu, through the
 * screen's list, buttons, menus and dialogs, and through the intents its manager answers.
 * Each screen's test names the screen and its title.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest {
	/**
	 * Prefix of the manager's extra keys; FILENAME is appended for requests and STATUS for the
	 * error broadcasts.
	 */
	private static final String E = "com.bramelio.lagump3letralirik.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The activity class under test, built fresh by open and recreate.
	 */
	private final Class<? extends Activity> screen;
	/**
	 * The screen's companion manager, resolved by name in the constructor.
	 */
	private final Class<? extends IntentService> manager;
	/**
	 * The launcher menu entry that opens the screen, and the activity title the tests expect.
	 */
	private final String title;
	/**
	 * Simple class name of the screen, used in the manager's action strings and in the playlist
	 * file name, e.g. a screen Foo reads and writes Foo_playlist.json.
	 */
	private final String name;
	/**
	 * Created once per test; the binding in setUp and runServices both reach this same instance,
	 * so assertions on it see what the screen did.
	 */
	private AudioService service;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	@SuppressWarnings("unchecked")
	protected AudioScreenTest(Class<? extends Activity> screen, String title) {
		this.screen = screen;
		this.title = title;
		name = screen.getSimpleName();
		try {
			// The manager is the screen's full class name plus "_PlaylistManager"; a screen
			// without one fails at construction, before any test runs.
			manager = (Class<? extends IntentService>) Class.forName(screen.getName() + "_PlaylistManager");
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Screens with track-info classes show an asset's tags and toast a fetch that has no track. */
	protected boolean hasTrackInfoClasses() {
		// A subclass returning false makes the track-info tests expect a hidden artist field,
		// empty tags after recreation and no failure toast.
		return true;
	}

	/** The screen as the launcher's menu opens it, bound to a running AudioService. */
	@Before
	public void setUp() throws Exception {
		AudioServiceTest.registerMediaInfo();
		// The first tone carries tags; an asset is told apart by its place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// The transform keys a data source by its offset alone, so the key built here matches the
		// one the screen's retriever builds when it opens the same asset with another descriptor.
		try (AssetFileDescriptor tone = app.getAssets().openFd("audio/tone_440.wav")) {
			DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		}
		// Created outside any screen, so it survives the screen being destroyed and reopened
		// within one test.
		service = Robolectric.buildService(AudioService.class).create().get();
		// Any bind to the AudioService component gets this service's binder, so the screen talks
		// to the instance the tests inspect.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		open();
	}

	/** The local broadcast manager outlives a test: the screen's receivers go with it. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private void open() throws Exception {
		// The launcher's selected menu item must report it was handled, and its started intent
		// becomes the screen's intent, so the screen sees the same extras as when the launcher
		// opens it.
		Html111218 launcher = (Html111218) Html111218Test.launch();
		assertTrue(launcher.onOptionsItemSelected(Html111218Test.menuItem(launcher, title)));
		// setup runs create, start and resume before services are drained, so work the screen
		// starts while resuming is handled here.
		controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
		activity = controller.get();
		runServices();
	}

	/** Hands the intents the app started to their services, as the system would. */
	void runServices() {
		// Drains until the queue is empty; services started while one is handled are queued behind
		// it and taken in later rounds, and intents for any other component are dropped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else if (name.equals(manager.getName())) {
				// A new manager instance per request, as each start would deliver it.
				handle(Robolectric.buildIntentService(manager, intent).create().get(), intent);
			} else if (name.equals(SetRingtoneService.class.getName())) {
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
			}
			// Idling after each intent lets the broadcasts a service posted reach the screen
			// before the next intent runs.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs one request on a manager as its worker thread would. */
	private static void handle(IntentService service, Intent intent) {
		try {
			// The parameter's static type is android.app.IntentService, whose onHandleIntent is
			// protected, so it is called reflectively; getDeclaredMethod finds it only when the
			// manager class itself declares it. An exception from the handler arrives wrapped in
			// InvocationTargetException and so surfaces as an AssertionError.
			java.lang.reflect.Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service, intent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Intent managerRequest(String action, String file) {
		// For a screen Foo and action LOAD this gives
		// "com.bramelio.lagump3letralirik.Foo.PlaylistManager.action.LOAD", sent explicitly to the
		// manager; the file may be null, as for CANCEL.
		return new Intent("com.bramelio.lagump3letralirik." + name + ".PlaylistManager.action." + action, null, app, manager).putExtra(E + "FILENAME", file);
	}

	private View row(int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The list makes no view holders until it is measured and laid out; a position outside the
		// 480 by 800 area gets no holder and fails at the next call.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		// A click may start AudioService or the manager, so the queue is drained before the caller
		// asserts.
		activity.findViewById(id).performClick();
		runServices();
	}

	/** Long-presses a row and picks the context menu entry with that title. */
	private void contextMenu(int position, String title) {
		// The menu is filled through the row's context-menu listeners rather than a touch event,
		// and the first entry with a matching title is chosen.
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
		assertEquals(title, activity.getTitle().toString());
		assertEquals("A4 tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("One second at 660 Hz", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
		assertEquals("No track", text(R.id.track_title));

		// A row tap reaches AudioService through a started intent, so nothing plays until
		// runServices.
		row(1).performClick();
		runServices();
		assertTrue(service.isPlaying());
		assertEquals("E5 tone", text(R.id.track_title));
		assertEquals("0:01", text(R.id.time_total));
		assertTrue(row(1).isActivated());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// The maximum of 1000 matches the one-second length that registerMediaInfo gives every
		// track.
		assertEquals(1000, seekBar.getMax());
		// Calling the listener with fromUser true acts as a user drag to the middle; the position
		// may run past 500 once the looper idles.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.getCurrentPosition() >= 500);

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		// From the second of two tracks, prev reaches the first and next comes back, and playback
		// carries on.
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
		// Repeat cycles from off: the first click repeats one track and the second all tracks, as
		// the toasts show.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		MenuItem off = Html111218Test.menuItem(activity, "Repeat").getSubMenu().findItem(R.id.repeat_mode_off);
		activity.onOptionsItemSelected(off);
		MenuItem shuffleOff = Html111218Test.menuItem(activity, "Shuffle").getSubMenu().findItem(R.id.shuffle_mode_off);
		activity.onOptionsItemSelected(shuffleOff);
		// onPrepareOptionsMenu refreshes the checked entries from the modes just chosen.
		activity.onPrepareOptionsMenu(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu());
		assertTrue(off.isChecked());
		assertTrue(shuffleOff.isChecked());
		// From off, one more click turns repeat to one track, the mode the reopened screen must
		// show.
		click(R.id.indicator_repeat);

		// The next start reads the modes back.
		controller.pause().stop().destroy();
		// open builds a new launcher and screen but keeps the same AudioService field.
		open();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		assertTrue(Html111218Test.menuItem(activity, "Repeat").getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		// Sharing from a row names that row's track even though nothing is playing yet.
		contextMenu(1, "Share");
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to E5 tone", shared.getStringExtra(Intent.EXTRA_TEXT));

		row(0).performClick();
		runServices();
		// The options menu's Share names the playing track, here the first row just tapped.
		activity.onOptionsItemSelected(Html111218Test.menuItem(activity, "Share"));
		assertEquals("Listening to A4 tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheAssetsTagsAndOutlivesRecreation() {
		contextMenu(0, "Track info");
		// A progress dialog shows first; the result arrives later, so awaitDialogShowing polls for
		// the filled dialog.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof android.app.ProgressDialog));
		awaitDialogShowing();
		assertEquals("A4 tone", dialogText(R.id.title_text));
		assertEquals("One second at 440 Hz", dialogText(R.id.description_text));
		// The stream-server field is hidden for a track that is not a live stream.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
		if (hasTrackInfoClasses()) {
			assertEquals("Tone Maker", dialogText(R.id.artist_text));
			assertEquals("Test Tones", dialogText(R.id.album_text));
			assertEquals("2026", dialogText(R.id.year_text));
		} else {
			assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
		}

		// Recreation keeps the title and the dialog's texts. Robolectric's showDialog keeps no
		// managed dialogs: the test brings the dialog back as the system would.
		recreate(saveState());
		assertEquals(title, activity.getTitle().toString());
		// Dialog id 2 rebuilds the track info dialog from what the recreated screen restored.
		activity.showDialog(2);
		assertEquals("A4 tone", dialogText(R.id.title_text));
		assertEquals(hasTrackInfoClasses() ? "Tone Maker" : "", dialogText(R.id.artist_text));
	}

	/** A screen recreated while it fetched track info, whose fetch ended before its state was kept. */
	@Test
	public void aFetchRestoredWithoutItsTrackEndsWithTheFailureToast() {
		contextMenu(0, "Track info");
		// Saved while the fetch is still running; the fetch then ends, and its flag is removed
		// from the state before restoring.
		Bundle state = saveState();
		awaitDialogShowing();
		state.remove("GettingTrackInfo");
		// Clears earlier toasts so only one raised after recreation counts.
		ShadowToast.reset();
		recreate(state);
		// Dialog 3 is brought back as the system would restore a managed dialog; idling lets its
		// result run.
		activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(hasTrackInfoClasses() ? "Unable to get track info" : null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsRingtoneAfterTheSettingsAndStoragePermissions() throws Exception {
		// With write-settings access denied, the screen first shows its explanation dialog.
		writeSettings(android.app.AppOpsManager.MODE_ERRORED);
		contextMenu(0, "Set as ringtone");
		// No write-settings access yet: the screen explains, then opens the system screen.
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		org.robolectric.shadows.ShadowActivity.IntentForResult settings;
		// Skips earlier started-for-result activities until the request code 50 the screen uses
		// for the settings screen.
		do {
			settings = shadowOf(activity).getNextStartedActivityForResult();
		} while (settings.requestCode != 50);
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		writeSettings(android.app.AppOpsManager.MODE_ALLOWED);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// The result code passed is 0, RESULT_CANCELED, so going on depends on the access granted
		// just above, not on the result.
		shadowOf(activity).callOnActivityResult(50, 0, null);
		// Storage is asked for next; once granted the service sets the sound.
		int storageRequest = shadowOf(activity).getLastRequestedPermission().requestCode;
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Grant result 0 is PERMISSION_GRANTED; runServices then hands the ringtone request to
		// SetRingtoneService.
		activity.onRequestPermissionsResult(storageRequest, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
		runServices();
		assertNotNull(android.media.RingtoneManager.getActualDefaultRingtoneUri(activity, android.media.RingtoneManager.TYPE_RINGTONE));
		assertEquals("The track is now your ringtone", ShadowToast.getTextOfLatestToast());

		contextMenu(1, "Set as alarm sound");
		android.net.Uri alarm = android.media.RingtoneManager.getActualDefaultRingtoneUri(activity, android.media.RingtoneManager.TYPE_ALARM);
		try (java.io.InputStream copied = activity.getContentResolver().openInputStream(alarm)) {
			// The alarm entry must point at a full copy of the track; a copy of a different length
			// fails this.
			assertEquals(8044, copied.readAllBytes().length);
		}

		// Permissions are already granted here, so only the removed storage decides the failure
		// toast.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
		contextMenu(1, "Set as notification sound");
		assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshRebuildsAnExpandableListThroughTheManager() {
		// No Refresh entry by default; it appears once the restored state sets NeedRefreshAction.
		assertNull(Html111218Test.menuItem(activity, "Refresh"));
		Bundle state = new Bundle();
		state.putBoolean("NeedRefreshAction", true);
		recreate(state);
		runServices();
		MenuItem refresh = Html111218Test.menuItem(activity, "Refresh");
		assertTrue(activity.onOptionsItemSelected(refresh));
		// The entry's action view stays expanded while the manager works and collapses when its
		// result comes back.
		assertTrue(refresh.isActionViewExpanded());
		runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("E5 tone", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		// The manager's EXPAND leaves the rebuilt list in the screen's playlist file.
		assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());
	}

	@Test
	public void aCancelledManagerReportsItsLoadAndItsExpandCancelledOnce() throws Exception {
		loadLiveStreams("http://127.0.0.1/stream");
		List<Intent> errors = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent);
			}
		};
		// An IntentFilter matches only if each category of the broadcast is in the filter, so the
		// default category is added to match the manager's broadcasts.
		IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik." + name + ".PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		try {
			// One manager instance serves all three requests, so the cancel set by CANCEL through
			// onStartCommand is seen by the LOAD and EXPAND handled after it.
			IntentService running = Robolectric.buildIntentService(manager).create().get();
			running.onStartCommand(managerRequest("CANCEL", null), 0, 1);
			handle(running, managerRequest("LOAD", name + "_playlist.json"));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(E + "STATUS"));
			handle(running, managerRequest("EXPAND", name + "_playlist.json"));
			shadowOf(Looper.getMainLooper()).idle();
			// Exactly two errors: EXPAND added one, and LOAD sent no second.
			assertEquals(2, errors.size());
			assertEquals("CANCELLED_EXPANDING", errors.get(1).getStringExtra(E + "STATUS"));
		} finally {
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		}
	}

	@Test
	public void aScreenWhoseServiceConnectionWasLostStillUnbindsWhenItStops() {
		List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
		assertEquals(1, bound.size());
		// Acts as if the connection dropped; stopping must still unbind, and resuming binds once
		// again.
		bound.get(0).onServiceDisconnected(new ComponentName(app, AudioService.class));
		controller.pause().stop();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		controller.start().resume();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	/** Saves a list of live streams and has the manager's LOAD hand it to the screen. */
	private void loadLiveStreams(String... uris) throws Exception {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < uris.length; i++) {
			// Each URI becomes an item titled by its place, e.g. two URIs give "Radio 1" and
			// "Radio 2" joined by a comma.
			items.append(i > 0 ? "," : "").append("{\"uri\":\"").append(uris[i]).append("\",\"title\":\"Radio ").append(i + 1).append("\",\"type\":\"LIVE_STREAM\"}");
		}
		String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"id\":\"" + name + "/live\",\"name\":\"" + name + "/live\","
				+ "\"source\":\"AUTOMATIC\",\"folder\":\"audio\",\"index\":-1,\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\",\"items\":[" + items + "]}}";
		// Mode 0 is MODE_PRIVATE, which replaces any earlier file of that name.
		try (java.io.OutputStream out = app.openFileOutput(name + "_playlist.json", 0)) {
			out.write(json.getBytes("UTF-8"));
		}
		// The manager's LOAD broadcast reaches the screen only after runServices and its idling.
		app.startService(managerRequest("LOAD", name + "_playlist.json"));
		runServices();
		assertEquals("Radio 1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void liveStreamInfoFromItsServerAndRefusalAsRingtone() throws Exception {
		try (LocalHttpServer radio = new LocalHttpServer()) {
			// The status page sits on the same server as the stream; from "12,1,40,100,9,128,Night
			// Song" the first field gives listeners 12, the fifth 9 unique, the sixth bitrate 128
			// and the last the song title.
			radio.serve("/7.html", 200, "text/html", "<html><body>12,1,40,100,9,128,Night Song</body></html>".getBytes());
			loadLiveStreams(radio.url("/stream"));
			contextMenu(0, "Track info");
			awaitDialogShowing();
			// The stream title and the song are joined by two line separators.
			assertEquals("Radio 1" + System.lineSeparator() + System.lineSeparator() + "Night Song", dialogText(R.id.title_text));
			assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
			assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));

			org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
			shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Storage and permission are ready, so the refusal comes from the track being a live
			// stream.
			contextMenu(0, "Set as ringtone");
			assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aStreamServerWithoutUsableStatusIsNotAskedAgain() throws Exception {
		// An array so the handler lambda can count calls.
		final int[] requests = {0};
		try (LocalHttpServer bad = new LocalHttpServer()) {
			bad.handle("/7.html", exchange -> {
				requests[0]++;
				// A two-byte body "no" has none of the comma-separated fields.
				exchange.sendResponseHeaders(200, 2);
				exchange.getResponseBody().write("no".getBytes());
				exchange.close();
			});
			loadLiveStreams(bad.url("/stream"));
			for (int i = 0; i < 2; i++) {
				contextMenu(0, "Track info");
				awaitDialogShowing();
				assertEquals("Radio 1", dialogText(R.id.title_text));
			}
			// Two fetches made only one request: the unusable server is not asked the second time.
			assertEquals(1, requests[0]);
		}
	}

	private String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private Bundle saveState() {
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		return state;
	}

	private void recreate(Bundle state) {
		controller.pause().stop().destroy();
		// setup(state) hands the bundle to the new screen's create and restore; services are not
		// drained here, so callers run runServices when needed.
		controller = Robolectric.buildActivity(screen, activity.getIntent()).setup(state);
		activity = controller.get();
	}

	private void writeSettings(int mode) {
		// Sets the write-settings app op for this app's uid and package, which the screen checks
		// before asking.
		shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
	}

	private void awaitDialogShowing() {
		// Up to 200 rounds of 10 ms, about two seconds; a dialog counts only when showing with a
		// title field, so the progress dialog does not end the wait.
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
			// Idling each round runs results the fetch posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
		throw new AssertionError("no track info dialog");
	}
}
