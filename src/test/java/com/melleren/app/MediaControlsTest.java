/*
 * One test a job, through the joins the app itself makes: the page's AndroidMedia bridge, the
 * start intent it sends, MediaPlaybackService, and back through MainActivity to the page.
 */
package com.melleren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test gets a new instance of this class, so the activity and controller fields start null
 * and are built on first use; within one test every update then reaches the same activity and the
 * same service, letting state carry from one call to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaControlsTest {

    /**
     * Start intents sent by the bridge are recorded on this application's shadow rather than run,
     * so tests pick them up from there.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /**
     * Null until the first start; blankOrMissingTitleStopsWithoutCard resets it to get a fresh
     * service for each title.
     */
    private ServiceController<MediaPlaybackService> controller;

    /**
     * MainActivity passes its WebView straight to setContentView, so it is the only child of the
     * content frame.
     */
    private WebView page() {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page's call, as its JavaScript would make it, then the start intent that it sent. */
    private MediaPlaybackService update(String title, boolean isPlaying, long positionMs, long durationMs) {
        // setup() runs onCreate through onResume, which loads the page, registers the bridge and
        // sets the instance that dispatchToPage reads.
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is called directly, just as the page's JavaScript would call it.
        MainActivity.NowPlayingBridge bridge =
            (MainActivity.NowPlayingBridge) shadowOf(page()).getJavascriptInterface("AndroidMedia");
        bridge.updateNowPlaying(title, "العفاسي", isPlaying, positionMs, durationMs);
        // The bridge only asks to start the service, so the intent it sent is taken from the queue
        // and delivered by hand.
        return start(shadowOf(app).getNextStartedService());
    }

    private MediaPlaybackService start(Intent intent) {
        // Only the first intent builds and creates the service; later calls deliver their intent
        // to that same service, with flags 0 and start id 1.
        if (controller == null) controller = Robolectric.buildService(MediaPlaybackService.class, intent).create();
        return controller.withIntent(intent).startCommand(0, 1).get();
    }

    private MediaSession session(MediaPlaybackService service) {
        // The service keeps its session in a private field, read here by reflection.
        return ReflectionHelpers.getField(service, "mediaSession");
    }

    /**
     * A card button's pending intent still holds the intent it was made from; handing that to
     * start() stands in for a tap.
     */
    private static Intent target(Notification.Action action) {
        return shadowOf(action.actionIntent).getSavedIntent();
    }

    /**
     * dispatchToPage leaves the full dispatchEvent script here, so tests can compare it as a
     * string.
     */
    private String lastEvent() {
        return shadowOf(page()).getLastEvaluatedJavascript();
    }

    @Test
    public void launcherOpensMainActivityWithPageAndBridge() throws Exception {
        // The manifest's launcher entry is checked first, so the test fails if another activity
        // would open.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.melleren.app");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("file:///android_asset/index.html", shadowOf(page()).getLastLoadedUrl());
        assertNotNull(shadowOf(page()).getJavascriptInterface("AndroidMedia"));
    }

    @Test
    public void updatePutsUpCardAndSession() {
        // " X " is expected trimmed to "X", and the position of 75000 past the 60000 duration is
        // expected to be clamped to 60000.
        MediaPlaybackService service = update(" X ", true, 75000, 60000);
        Notification card = shadowOf(service).getLastForegroundNotification();
        assertEquals("X", card.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("العفاسي", card.extras.getString(Notification.EXTRA_TEXT));
        // Buttons are previous, then play or pause, then next; while playing, the middle one
        // pauses.
        assertEquals(MediaPlaybackService.ACTION_PREVIOUS, target(card.actions[0]).getAction());
        assertEquals(MediaPlaybackService.ACTION_PAUSE, target(card.actions[1]).getAction());
        assertEquals(MediaPlaybackService.ACTION_NEXT, target(card.actions[2]).getAction());
        assertTrue((card.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(card.getLargeIcon());
        PlaybackState state = ReflectionHelpers.getField(session(service), "mPlaybackState");
        assertTrue(session(service).isActive());
        assertEquals(PlaybackState.STATE_PLAYING, state.getState());
        assertEquals(60000, state.getPosition());

        // Here a negative position must come out as 0, and a paused card must no longer be
        // ongoing.
        update("X", false, -500, 0);
        card = shadowOf(service).getLastForegroundNotification();
        assertEquals(MediaPlaybackService.ACTION_PLAY, target(card.actions[1]).getAction());
        assertEquals(0, card.flags & Notification.FLAG_ONGOING_EVENT);
        state = ReflectionHelpers.getField(session(service), "mPlaybackState");
        assertEquals(PlaybackState.STATE_PAUSED, state.getState());
        assertEquals(0, state.getPosition());
    }

    @Test
    public void blankOrMissingTitleStopsWithoutCard() {
        for (String title : new String[] {"  ", null}) {
            // Without this reset the service stopped by the first title would be reused for the
            // second.
            controller = null;
            MediaPlaybackService service = update(title, true, 0, 0);
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertNull(shadowOf(service).getLastForegroundNotification());
        }
    }

    @Test
    public void cardButtonsReachPage() {
        Notification playing = shadowOf(update("X", true, 0, 0)).getLastForegroundNotification();
        Notification paused = shadowOf(update("X", false, 0, 0)).getLastForegroundNotification();
        // The play button only exists on the paused card, so it is taken from there while the
        // others come from the playing card.
        Notification.Action[] buttons = {playing.actions[0], playing.actions[1], paused.actions[1], playing.actions[2]};
        String[] actions = {"previous", "pause", "play", "next"};
        for (int i = 0; i < buttons.length; i++) {
            // The service turns each button's intent into postMediaAction, and the page receives
            // exactly the detail for that button.
            start(target(buttons[i]));
            assertEquals("window.dispatchEvent(new CustomEvent('mediaaction', {detail: {action: '"
                + actions[i] + "'}}));", lastEvent());
        }
    }

    @Test
    public void sessionCallbacksReachPage() {
        // The outer field holds an object whose own mCallback field is the callback the service
        // registered.
        MediaSession.Callback callback = ReflectionHelpers.getField(
            ReflectionHelpers.getField(session(update("X", true, 0, 0)), "mCallback"), "mCallback");
        callback.onPlay();
        assertTrue(lastEvent().contains("{action: 'play'}"));
        callback.onSkipToNext();
        assertTrue(lastEvent().contains("{action: 'next'}"));
        callback.onSkipToPrevious();
        assertTrue(lastEvent().contains("{action: 'previous'}"));
        // -5 must reach the page as 0.
        callback.onSeekTo(-5);
        assertTrue(lastEvent().contains("{action: 'seek', positionMs: 0}"));
        // The play event comes first, so the pause seen afterwards can only have come from onStop.
        callback.onPlay();
        callback.onStop();
        assertTrue(lastEvent().contains("{action: 'pause'}"));
    }

    @Test
    public void dismissingCardEndsSessionAndService() {
        MediaPlaybackService service = update("X", true, 0, 0);
        MediaSession session = session(service);
        // The card's delete intent is what a swipe-away of the card sends.
        start(shadowOf(shadowOf(service).getLastForegroundNotification().deleteIntent).getSavedIntent());
        assertFalse(session.isActive());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Destroying the service must also remove the card and clear the running flag.
        controller.destroy();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(1001));
        assertFalse(MediaPlaybackService.isRunning());
    }

    @Test
    public void systemRestartRedrawsLastCardOrStops() {
        MediaPlaybackService service = update("X", true, 0, 0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling the card and passing a null intent, as the system does when it restarts a
        // service, checks that the last state is redrawn.
        manager.cancel(1001);
        // The controller fills in an intent of its own, so the system's null is passed directly.
        service.onStartCommand(null, 0, 2);
        assertEquals("X", shadowOf(manager).getNotification(1001).extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // A service that has had no update has nothing to redraw, so the same null start must stop
        // it.
        MediaPlaybackService fresh = Robolectric.buildService(MediaPlaybackService.class).create().get();
        fresh.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(fresh).isStoppedBySelf());
    }

    @Test
    public void swipingAppAwayStopsService() {
        MediaPlaybackService service = update("X", true, 0, 0);
        // Removing the task is expected to stop the service even while it is playing.
        service.onTaskRemoved(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void tappingCardOpensMainActivity() {
        Notification card = shadowOf(update("X", true, 0, 0)).getLastForegroundNotification();
        // Tapping the card must open an activity, MainActivity, rather than send to the service.
        assertTrue(shadowOf(card.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(),
            shadowOf(card.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
