/*
 * Plays a list of tracks handed over in the start intent, keeping one static MediaPlayer, and
 * posts a foreground notification whose buttons send broadcasts back to this service.
 * onStartCommand loads songArray, currentSelected and currentActivity, posts the notification,
 * starts the track and only then registers playerReceiver. The receiver, changeTrack and
 * onCompletion all read that shared static state, so they depend on onStartCommand having run
 * first. Each track switch stops and releases the old player, builds a new one, prepares it
 * asynchronously and broadcasts the new index to activities. Bound clients reach these methods
 * through PlayerBinder.
 */
package com.evvotia.mymusic.dangdutkoplo.indohits.ayutingting;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * The single shared player, readable from other classes. Every track switch replaces it, and
     * it is null whenever no track is loaded, so callers check for null first.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Index into songArray of the track now loaded. The receiver moves it for next and previous,
     * and onCompletion advances it.
     */
    public static int currentSelected;
    public static String trackID;
    /**
     * Mode string from the start intent: "offline" uses the track URL unchanged, and "main"
     * replaces the next index with a random one on changeTrack and on completion.
     */
    public static String currentActivity;
    /**
     * Replaced entirely by the "SONGS" extra on each onStartCommand, so the indexes always refer
     * to the latest list.
     */
    public static ArrayList<ItemListTrack> songArray = new ArrayList<ItemListTrack>();
    /**
     * URL of the current track. Spaces become %20 except in "offline" mode, where the stored value
     * is used as is.
     */
    public static String track_url_start;
    /**
     * The three action strings are broadcast to activities: PLAY_START carries SELECT; PLAY_CHANGE
     * carries SELECT, TRACKID and LYRICS; COMPLETED carries SELECT and TRACKID.
     */
    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String ACTION_PLAY_COMPLETED = "com.evvotia.mymusic.dangdutkoplo.indohits.ayutingting.PlayerService.ACTION_PLAY_COMPLETED";
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public static final String INTENT_BASE_NAME = "com.evvotia.mymusic.dangdutkoplo.indohits.ayutingting.PlayerService";
    /**
     * Duration in milliseconds of the most recently prepared track, recorded by each prepared
     * listener. It stays 0 until the first preparation finishes.
     */
    public static int durt = 0;
    final IBinder mBinder = new PlayerBinder();
    NotificationCompat.Builder notificationBuilder;
    RemoteViews contentView;
    /**
     * Guards registerReceiver so that repeated onStartCommand calls register playerReceiver only
     * once.
     */
    boolean receiverRegistered;

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    /**
     * Reads the "SONGS", "SELECTED" (default 0) and "ACTIVITY" extras. START_NOT_STICKY keeps the
     * system from restarting the service with a null intent, which getExtras() here could not
     * handle.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");

        // Removes the previous foreground notification before noti posts the one for the new
        // selection.
        stopForeground(true);

        // Only spaces are encoded. For example, ".../my song.mp3" becomes ".../my%20song.mp3".
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }

        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);

        noti(songArray, currentSelected);
        // Stops and frees any earlier player so two tracks never play at once. The new player is
        // then built from scratch.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);

        // A newly built player is idle, so this check passes and the data source is always set.
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // prepareAsync returns at once; the listener below starts playback and stores durt
                // once buffering finishes. If setDataSource throws, release() frees the player and
                // leaves mediaPlayer null.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                release();
            }
        }


        // Lists the five notification actions that setListeners wires to the buttons, so every tap
        // reaches playerReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);
        if (!receiverRegistered) {
            // Registration happens after noti() has set notificationBuilder, which the receiver
            // dereferences.
            registerReceiver(playerReceiver, intentFilter);
            receiverRegistered = true;
        }

        return START_NOT_STICKY;
    }


    /**
     * Toggles playback at the current position, then updates the PreviewActivity button if it
     * exists. It shows the "pausse" icon when playback resumed and the "playys" icon when it
     * paused.
     */
    public void pauseTrack() {
        if (mediaPlayer != null) {
            if (mPausePlay(currentPositions())) {
                Drawable drawable;
                Resources res = getResources();
                // Uses the theme-aware getDrawable overload from Lollipop on and the older one
                // below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.pausse);
                }
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            } else {
                Drawable drawable;
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.playys);
                }
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * Switches to the given index and restarts playback. In "main" mode the argument is replaced
     * by a random index, which may repeat the current track. SELECT still carries the requested
     * position, while TRACKID and LYRICS come from the final index: with 10 tracks, position 3 and
     * a random 7, SELECT is 3 and the id is track 7's.
     */
    public void changeTrack(int position) {

        currentSelected = position;
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }

        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.putExtra("SELECT", position);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);

        // The old player is stopped and released before its replacement is built, so its
        // completion listener cannot fire for the stale track.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {

                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                release();
            }
        }

        // notificationBuilder is null until noti() has run once. After that, reusing id 5 replaces
        // the existing notification instead of adding a second one, and its tap opens the new track.
        if (notificationBuilder != null) {
            noti(songArray, currentSelected);
        }
    }

    /**
     * Toggles playback. Returns false when it paused or there is no player, and true when it
     * resumed. Before resuming it seeks to the given millisecond position.
     */
    public boolean mPausePlay(int position) {
        boolean did = true;
        if (mediaPlayer == null) {
            return false;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            did = false;

        } else {
            // pauseTrack passes the current position, so resuming continues in place. For example,
            // a track paused at 42000 ms seeks to 42000 and starts.
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            did = true;
        }
        return did;
    }

    //set position
    public void seekPosition(int timeInMillis) {
        // Starts the player after seeking, so seeking while paused also resumes playback.
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(timeInMillis);
            mediaPlayer.start();
        }
    }

    public int maxDurations() {
        // Returns the cached value from the last preparation rather than querying the player. It
        // is 0 before any track has prepared.
        return durt;
    }

    //get position
    public int currentPositions() {
        // Reports 0 when there is no player, so callers need no null check.
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public void onCompletion(MediaPlayer completedPlayer) {

        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            currentSelected++;
        }
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }


        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }


        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {

                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                release();
            }
        }
        noti(songArray, currentSelected);
    }


    /**
     * Calls stop only while the player is playing, then releases it and sets the field to null so
     * later null checks see no player.
     */
    private void release() {

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();

            mediaPlayer = null;
        }

    }


    /**
     * Frees the player and unregisters the notification receiver before the service goes away.
     */
    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
        }

        super.onDestroy();

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * These strings serve both as the PendingIntent actions in setListeners and as the receiver
     * filter entries. The two must stay identical, or taps are lost.
     */
    public static final String NOTIFY_CLOSE = "com.evvotia.mymusic.dangdutkoplo.indohits.ayutingting.PlayerServicemusicplayer.close";
    public static final String NOTIFY_NEXT = "com.evvotia.mymusic.dangdutkoplo.indohits.ayutingting.PlayerServicemusicplayer.next";
    public static final String NOTIFY_PAUSE = "com.evvotia.mymusic.dangdutkoplo.indohits.ayutingting.PlayerServicemusicplayer.pause";
    public static final String NOTIFY_PLAY = "com.evvotia.mymusic.dangdutkoplo.indohits.ayutingting.PlayerServicemusicplayer.play";
    public static final String NOTIFY_PREVIOUS = "com.evvotia.mymusic.dangdutkoplo.indohits.ayutingting.PlayerServicemusicplayer.previous";

    /**
     * Builds the notification for the given index. Tapping it opens PreviewActivity with SELECT,
     * LYRICS and NOTI="notification". Request code 0 with FLAG_UPDATE_CURRENT reuses one
     * PendingIntent and overwrites its extras, so the tap always opens the latest track.
     */
    public void noti(ArrayList<ItemListTrack> searchArray, int currentSelect) {

        Intent notificationIntent = new Intent(this, PreviewActivity.class);
        notificationIntent.putExtra("SELECT", currentSelect);
        notificationIntent.putExtra("LYRICS", searchArray.get(currentSelect).getTrackLyrics());
        notificationIntent.putExtra("NOTI", "notification");
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A new RemoteViews each call means play/pause visibility falls back to the layout
        // defaults on every track change.
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
        notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(searchArray.get(currentSelect).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(intent)
                .setCustomContentView(contentView);
        notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(currentSelect).getTrackName());
        setListeners(contentView);

        // Id 5 is shared with the receiver's updates, so each post replaces the same notification.
        startForeground(5, notificationBuilder.build());
    }

    /**
     * All five PendingIntents use request code 0, yet they stay distinct because their intent
     * actions differ.
     */
    public void setListeners(RemoteViews view) {
        try {
            Intent previous = new Intent(NOTIFY_PREVIOUS);
            PendingIntent pPrevious = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pPrevious);

            Intent close = new Intent(NOTIFY_CLOSE);
            PendingIntent pClose = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pClose);

            Intent pause = new Intent(NOTIFY_PAUSE);
            PendingIntent pPause = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pPause);

            Intent next = new Intent(NOTIFY_NEXT);
            PendingIntent pNext = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pNext);

            Intent play = new Intent(NOTIFY_PLAY);
            PendingIntent pPlay = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pPlay);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * PLAY and PAUSE both call pauseTrack, which toggles. They differ only in which button they
     * show before the notification is re-posted under id 5.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            } else if (intent.getAction().equals(NOTIFY_NEXT)) {
                // Same wrap-around as onCompletion. changeTrack() may still replace this index
                // with a random one in "main" mode, and its noti() call titles the final index.
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;
                } else {
                    currentSelected++;
                }
                changeTrack(currentSelected);
            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole app process immediately, so the normal service shutdown in
                // onDestroy does not run.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // wrap around from the first track to the last one
                if (currentSelected == 0) {
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected--;
                }
                changeTrack(currentSelected);
            }

        }
    };


    /**
     * Hands bound clients the running service instance, so they call its methods directly, in the
     * same process.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {

            return PlayerService.this;
        }
    }
}
