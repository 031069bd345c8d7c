/*
 * The app's only screen: a WebView that shows the app's page, which plays the audio itself. The
 * page pushes its now-playing state out through the AndroidMedia interface, which hands it to
 * MediaPlaybackService as ACTION_UPDATE start intents; the service sends the card's and the
 * session's controls back through postMediaAction and postMediaActionSeek, which raise them in
 * the page as 'mediaaction' window events.
 */
package com.melleren.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MainActivity extends Activity {

    /**
     * The live activity, read by the static post methods from any thread; volatile so they see
     * the latest lifecycle change, and null when no page is there to receive a control.
     */
    private static volatile MainActivity sInstance;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no layout resource: the whole screen is the page.
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // A lock-screen "play" reaches the page as an event, not a tap, so playback must not
        // wait for a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.addJavascriptInterface(new NowPlayingBridge(), "AndroidMedia");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
        sInstance = this;
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have taken the field; only clear our own.
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }

    /** "play", "pause", "next" or "previous", from the card's buttons or the session callbacks. */
    public static void postMediaAction(String action) {
        dispatchToPage("{action: '" + action + "'}");
    }

    /** positionMs arrives already clamped to 0 or more by the service. */
    public static void postMediaActionSeek(long positionMs) {
        dispatchToPage("{action: 'seek', positionMs: " + positionMs + "}");
    }

    /**
     * Raises the action in the page on the UI thread, since callers may be on any thread. With no
     * activity alive the action is dropped: there is no page to play it.
     */
    private static void dispatchToPage(final String detail) {
        final MainActivity activity = sInstance;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                activity.webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('mediaaction', {detail: " + detail + "}));", null);
            }
        });
    }

    /** Given to the page as AndroidMedia. */
    final class NowPlayingBridge {
        /**
         * A blank title is passed on as it is: the service reads it as "nothing playing" and
         * stops.
         */
        @JavascriptInterface
        public void updateNowPlaying(String title, String reciter, boolean isPlaying, long positionMs, long durationMs) {
            Intent intent = new Intent(MainActivity.this, MediaPlaybackService.class)
                .setAction(MediaPlaybackService.ACTION_UPDATE)
                .putExtra(MediaPlaybackService.EXTRA_TITLE, title)
                .putExtra(MediaPlaybackService.EXTRA_RECITER, reciter)
                .putExtra(MediaPlaybackService.EXTRA_IS_PLAYING, isPlaying)
                .putExtra(MediaPlaybackService.EXTRA_POSITION_MS, positionMs)
                .putExtra(MediaPlaybackService.EXTRA_DURATION_MS, durationMs);
            // From Android O a started service must be declared foreground; the service promotes
            // itself on each update.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }
}
