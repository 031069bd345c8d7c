/*
 * Keeps a foreground media notification and a MediaSession in step with playback state that the
 * app pushes in through ACTION_UPDATE intents. Each update is stored in the current* fields,
 * written to the session's metadata and playback state, and then used to rebuild the notification
 * and re-promote the service to the foreground. Taps on notification buttons come back to this
 * service as start intents, and session callbacks fire directly; both paths end in
 * MainActivity.postMediaAction or postMediaActionSeek rather than controlling audio here. A blank
 * title, ACTION_STOP, swiping the notification away or removing the task tears the session down
 * and stops the service.
 */
package com.melleren.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground bridge for lock-screen/notification controls.
 *
 * Owns the system media card, lock-screen buttons, and the media-session
 * callbacks, which are routed back to the app through MainActivity.
 */
public class MediaPlaybackService extends Service {

    /**
     * ACTION_UPDATE carries the EXTRA_* values below; the other actions are the targets of the
     * notification's button and delete PendingIntents.
     */
    public static final String ACTION_UPDATE = "com.melleren.app.ACTION_UPDATE_NOW_PLAYING";
    public static final String ACTION_PLAY = "com.melleren.app.ACTION_MEDIA_PLAY";
    public static final String ACTION_PAUSE = "com.melleren.app.ACTION_MEDIA_PAUSE";
    public static final String ACTION_NEXT = "com.melleren.app.ACTION_MEDIA_NEXT";
    public static final String ACTION_PREVIOUS = "com.melleren.app.ACTION_MEDIA_PREVIOUS";
    public static final String ACTION_STOP = "com.melleren.app.ACTION_MEDIA_STOP";

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_RECITER = "reciter";
    public static final String EXTRA_IS_PLAYING = "isPlaying";
    public static final String EXTRA_POSITION_MS = "positionMs";
    public static final String EXTRA_DURATION_MS = "durationMs";

    /**
     * NOTIFICATION_ID is used both for startForeground and for the cancel in onDestroy, so the two
     * must stay the same value.
     */
    private static final String CHANNEL_ID = "sawt_media_playback";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Set in onCreate and cleared in onDestroy; volatile so a read from another thread sees the
     * latest lifecycle change.
     */
    private static volatile boolean sRunning = false;

    /**
     * Lets other code ask whether an instance exists without binding, since onBind returns null.
     */
    public static boolean isRunning() {
        return sRunning;
    }

    private MediaSession mediaSession;
    /**
     * Last accepted update, kept so the null-intent restart branch of onStartCommand can redraw
     * the card; currentTitle being null or empty means there is nothing to restore.
     */
    private String currentTitle;
    private String currentReciter;
    private boolean currentIsPlaying;
    private long currentPositionMs;
    private long currentDurationMs;
    private boolean foregroundStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        sRunning = true;
        createChannel();
        // The session is created once per instance and reused by every update; buildNotification
        // reads its token for MediaStyle.
        mediaSession = new MediaSession(this, "SawtAlQuran");
        // Both flags ask the system to deliver hardware media buttons and transport controls to
        // the callback below.
        mediaSession.setFlags(
            MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
        );
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { MainActivity.postMediaAction("play"); }
            @Override public void onPause() { MainActivity.postMediaAction("pause"); }
            @Override public void onSkipToNext() { MainActivity.postMediaAction("next"); }
            @Override public void onSkipToPrevious() { MainActivity.postMediaAction("previous"); }
            // Negative seek targets are clamped to 0 before being handed on.
            @Override public void onSeekTo(long pos) { MainActivity.postMediaActionSeek(Math.max(0, pos)); }
            // A session stop is forwarded as "pause", so the app is never sent a separate stop
            // command from here.
            @Override public void onStop() { MainActivity.postMediaAction("pause"); }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // Restarted by the OS. Rebuild the last known customized state when
            // possible, but never assume an old reciter/playlist.
            if (currentTitle != null && !currentTitle.isEmpty()) {
                updateSessionAndNotification(currentTitle, currentReciter, currentIsPlaying, currentPositionMs, currentDurationMs);
            } else {
                stopSelf();
            }
            return START_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_UPDATE.equals(action)) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            String reciter = intent.getStringExtra(EXTRA_RECITER);
            boolean isPlaying = intent.getBooleanExtra(EXTRA_IS_PLAYING, false);
            // Negative extras are clamped, e.g. a position of -500 becomes 0.
            long positionMs = Math.max(0L, intent.getLongExtra(EXTRA_POSITION_MS, 0L));
            long durationMs = Math.max(0L, intent.getLongExtra(EXTRA_DURATION_MS, 0L));
            // A missing or whitespace-only title is treated as "nothing is playing" and ends the
            // service instead of showing an empty card.
            if (title == null || title.trim().isEmpty()) {
                dismissAndStop();
                return START_NOT_STICKY;
            }
            currentTitle = title.trim();
            // A null reciter becomes "" so the metadata and notification text are never null.
            currentReciter = reciter == null ? "" : reciter.trim();
            currentIsPlaying = isPlaying;
            currentPositionMs = positionMs;
            currentDurationMs = durationMs;
            updateSessionAndNotification(currentTitle, currentReciter, currentIsPlaying, currentPositionMs, currentDurationMs);
            return START_STICKY;
        }
        // These four branches only forward the tap; the notification is redrawn only when the app
        // sends the next ACTION_UPDATE.
        if (ACTION_PLAY.equals(action)) {
            MainActivity.postMediaAction("play");
            return START_STICKY;
        }
        if (ACTION_PAUSE.equals(action)) {
            MainActivity.postMediaAction("pause");
            return START_STICKY;
        }
        if (ACTION_NEXT.equals(action)) {
            MainActivity.postMediaAction("next");
            return START_STICKY;
        }
        if (ACTION_PREVIOUS.equals(action)) {
            MainActivity.postMediaAction("previous");
            return START_STICKY;
        }
        if (ACTION_STOP.equals(action)) {
            // Notification dismissal ends the media session too.
            dismissAndStop();
            return START_NOT_STICKY;
        }
        // Unknown actions are ignored but keep the sticky restart policy.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: clients cannot bind to it.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Do not survive as an empty/stale player if the user swipes the app
        // away.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Each teardown step has its own try so a failure in one does not skip the ones after it.
        try {
            if (mediaSession != null) {
                mediaSession.setActive(false);
                mediaSession.release();
                mediaSession = null;
            }
        } catch (Exception ignored) {}
        if (foregroundStarted) {
            try { stopForeground(true); } catch (Exception ignored) {}
            foregroundStarted = false;
        }
        // Cancelling by id also clears the card if the foreground notification outlived
        // stopForeground.
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(NOTIFICATION_ID);
        } catch (Exception ignored) {}
        sRunning = false;
        super.onDestroy();
    }

    /**
     * Deactivates the session and drops the foreground notification, but leaves the session
     * unreleased; onDestroy releases it after stopSelf.
     */
    private void dismissAndStop() {
        try {
            if (mediaSession != null) mediaSession.setActive(false);
        } catch (Exception ignored) {}
        try {
            if (foregroundStarted) {
                stopForeground(true);
                foregroundStarted = false;
            }
        } catch (Exception ignored) {}
        // Clearing the title means the null-intent branch of onStartCommand stops instead of
        // redrawing this card.
        currentTitle = null;
        stopSelf();
    }

    private void updateSessionAndNotification(String title, String reciter, boolean isPlaying, long positionMs, long durationMs) {
        try {
            if (mediaSession != null) {
                MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, reciter)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, "صوت القرآن")
                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, reciter);
                // Duration is only published when known; 0 leaves it out so no progress bar is
                // shown against a zero length.
                if (durationMs > 0) metadata.putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs);
                mediaSession.setMetadata(metadata.build());

                int state = isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
                long safePosition = Math.max(0L, positionMs);
                // Position is kept inside [0, duration] when a duration exists, e.g. 75000 ms
                // against 60000 ms becomes 60000; with duration 0 only the lower bound applies.
                if (durationMs > 0 && safePosition > durationMs) safePosition = durationMs;
                PlaybackState playbackState = new PlaybackState.Builder()
                    .setActions(
                        PlaybackState.ACTION_STOP
                            | PlaybackState.ACTION_PLAY
                            | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY_PAUSE
                            | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackState.ACTION_SEEK_TO
                    )
                    .setState(state, safePosition, 1.0f)
                    .build();
                mediaSession.setPlaybackState(playbackState);
                // Activating after the state is set means controllers first see complete metadata
                // and state.
                mediaSession.setActive(true);
            }

            // Always promote to foreground on every update.
            startForeground(NOTIFICATION_ID, buildNotification(title, reciter, isPlaying));
            // Only reached if startForeground did not throw; on failure the flag keeps its
            // previous value, so teardown only calls stopForeground when promotion actually
            // happened.
            foregroundStarted = true;
        } catch (Exception ignored) {
            // Never crash the app because of media UI updates.
        }
    }

    /**
     * Builds the card from scratch on every update; the play/pause button's icon, label and target
     * action flip with isPlaying.
     */
    private Notification buildNotification(String title, String reciter, boolean isPlaying) {
        // Each button gets its own request code (11 to 14, with 10 for opening the app), so their
        // PendingIntents do not replace one another.
        PendingIntent previousIntent = actionPendingIntent(ACTION_PREVIOUS, 11);
        PendingIntent playPauseIntent = actionPendingIntent(isPlaying ? ACTION_PAUSE : ACTION_PLAY, 12);
        PendingIntent nextIntent = actionPendingIntent(ACTION_NEXT, 13);
        PendingIntent stopIntent = actionPendingIntent(ACTION_STOP, 14);
        PendingIntent openAppIntent = openAppPendingIntent();

        Notification.Action prev = new Notification.Action.Builder(
            android.R.drawable.ic_media_previous, "السابق", previousIntent
        ).build();
        Notification.Action playPause = new Notification.Action.Builder(
            isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
            isPlaying ? "إيقاف مؤقت" : "تشغيل",
            playPauseIntent
        ).build();
        Notification.Action next = new Notification.Action.Builder(
            android.R.drawable.ic_media_next, "التالي", nextIntent
        ).build();

        // If the bitmap cannot be decoded, the card is built with a null large icon instead of
        // failing.
        Bitmap largeIcon = null;
        try {
            largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_emerald_day);
        } catch (Exception ignored) {}

        Notification.Builder builder;
        // From Android O a channel id is required; createChannel in onCreate makes sure it exists
        // before the first update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder
            .setContentTitle(title)
            .setContentText(reciter)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(largeIcon)
            .setContentIntent(openAppIntent)
            .setDeleteIntent(stopIntent)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(isPlaying)
            .setOnlyAlertOnce(true)
            .setStyle(new Notification.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2))
            .addAction(prev)
            .addAction(playPause)
            .addAction(next);

        return builder.build();
    }

    private PendingIntent actionPendingIntent(String action, int requestCode) {
        Intent intent = new Intent(this, MediaPlaybackService.class);
        intent.setAction(action);
        // FLAG_IMMUTABLE keeps the system from filling in the intent; FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing PendingIntent with the same identity.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getService(this, requestCode, intent, flags);
    }

    private PendingIntent openAppPendingIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, 10, intent, flags);
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Returns early if the channel already exists, so repeated onCreate calls keep any
                // settings the user changed.
                if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
                NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "تشغيل التلاوة",
                    NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("إشعار التلاوة الجارية وأزرار التحكم على شاشة القفل");
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            } catch (Exception ignored) {}
        }
    }
}
