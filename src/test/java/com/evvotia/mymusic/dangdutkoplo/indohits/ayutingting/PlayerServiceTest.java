/*
 * Checks PlayerService under Robolectric by driving it the way Android would. start builds the
 * service once and sends it a start intent with a three-song playlist. Notification buttons are
 * clicked on a freshly inflated copy of the foreground notification, and the broadcasts, the
 * static media player and the preview screen are inspected afterwards. Every track is registered
 * as 60 seconds long under both its raw url and its %20 form, so the fake player can prepare
 * whichever form the service opens. Helpers idle the main looper after acting, because queued
 * callbacks run only when it is idled.
 */
package com.evvotia.mymusic.dangdutkoplo.indohits.ayutingting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Length in ms of every test track, which is also the value maxDurations is expected to
     * report.
     */
    static final int LENGTH = 60000;
    final Application app = RuntimeEnvironment.getApplication();
    final ArrayList<ItemListTrack> songs = new ArrayList<>();
    ServiceController<PlayerService> controller;
    PlayerService service;

    @Before
    public void setUp() {
        for (int i = 0; i < 3; i++) {
            songs.add(new ItemListTrack("id" + i, "Song " + i, "http://music/song " + i + ".mp3", "lyrics " + i));
            // The spaces in these urls make the encoded and raw forms differ, which
            // offlineKeepsSpacesInTheUrl relies on.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://music/song%20" + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://music/song " + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
    }

    @After
    public void tearDown() {
        // A test that destroys the service itself sets service to null, so it is not destroyed a
        // second time here.
        if (service != null) {
            controller.destroy();
        }
    }

    void start(String activity, int selected) {
        Intent intent = new Intent(app, PlayerService.class);
        intent.putExtra("SONGS", songs);
        intent.putExtra("SELECTED", selected);
        intent.putExtra("ACTIVITY", activity);
        // The controller is created only once per test, so a second start delivers another start
        // command to the same service, as aSecondStartReleasesThePlayingTrack needs.
        if (controller == null) {
            controller = Robolectric.buildService(PlayerService.class, intent).create();
        }
        // Every call uses flags 0 and start id 1, and withIntent replaces the intent the service
        // receives.
        service = controller.withIntent(intent).startCommand(0, 1).get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Rebuilt on every call from the latest foreground notification, so the views show the state
     * after the last update rather than a stale inflation.
     */
    View notificationView() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    String notificationSong() {
        return ((TextView) notificationView().findViewById(R.id.player_song_name)).getText().toString();
    }

    /**
     * Clicking a button of the inflated remote views fires that button's pending intent, and
     * idling then lets the service handle it.
     */
    void press(int button) {
        notificationView().findViewById(button).performClick();
        idle();
    }

    Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Reads the service's static player rather than one kept by the test, so it always sees the
     * current track's player.
     */
    static ShadowMediaPlayer player() {
        return shadowOf(PlayerService.mediaPlayer);
    }

    @Test
    public void startPlaysTheSelectedTrackInAForegroundNotification() {
        start("online", 1);
        assertEquals(PlayerService.ACTION_PLAY_START, lastBroadcast().getAction());
        assertEquals(1, lastBroadcast().getIntExtra("SELECT", -1));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The service is expected to post its notification under id 5, with the app title as the
        // title and the track name as the text.
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Dangdut Koplo", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Song 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Song 1", notificationSong());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(LENGTH, service.maxDurations());
    }

    @Test
    public void boundClientSeeksAndPausesTheRunningService() {
        start("online", 0);
        // onBind's binder hands back the very same service instance, and clients such as
        // PreviewActivity rely on that.
        PlayerService bound = ((PlayerService.PlayerBinder) service.onBind(new Intent(app, PlayerService.class))).getService();
        assertSame(service, bound);
        bound.seekPosition(30000);
        idle();
        assertEquals(30000, bound.currentPositions());
        assertEquals(LENGTH, bound.maxDurations());
        // Expected contract: mPausePlay(0) returns false, while a nonzero position returns true
        // and moves playback there, as the position check below shows.
        assertFalse(bound.mPausePlay(0));
        assertTrue(bound.mPausePlay(1000));
        idle();
        assertEquals(1000, bound.currentPositions());
    }

    @Test
    public void pauseTrackTogglesAndShowsItOnThePreviewButtonKeepingThePosition() {
        start("online", 2);
        // Without this, the bindService call in PreviewActivity would never connect, and its
        // button would do nothing.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
        Robolectric.buildActivity(PreviewActivity.class, new Intent(app, PreviewActivity.class)).setup();
        service.seekPosition(30000);
        idle();
        // Two calls toggle pause and then resume, and each one updates the preview button's icon.
        // Resuming must keep the 30000 ms position rather than restart the track.
        service.pauseTrack();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
        service.pauseTrack();
        idle();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(30000, service.currentPositions());
        assertEquals(R.mipmap.pausse, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void changeTrackReleasesTheOldPlayerAndPlaysTheNewTrack() {
        start("online", 0);
        MediaPlayer old = PlayerService.mediaPlayer;
        service.changeTrack(2);
        idle();
        Intent change = lastBroadcast();
        assertEquals(PlayerService.ACTION_PLAY_CHANGE, change.getAction());
        assertEquals(2, change.getIntExtra("SELECT", -1));
        assertEquals("id2", change.getStringExtra("TRACKID"));
        assertEquals("lyrics 2", change.getStringExtra("LYRICS"));
        // State END means the old player was released, not merely stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        // Online mode is expected to open the url with its space encoded as %20.
        assertEquals(DataSource.toDataSource("http://music/song%202.mp3"), player().getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals("Song 2", notificationSong());
    }

    @Test
    public void trackEndPlaysTheNextTrackWrappingToTheFirst() {
        start("online", 2);
        MediaPlayer old = PlayerService.mediaPlayer;
        // One millisecond past the 60000 ms length lets the completion fire; from the last index,
        // 2, the next track wraps to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 1));
        Intent completed = lastBroadcast();
        assertEquals(PlayerService.ACTION_PLAY_COMPLETED, completed.getAction());
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        assertEquals(DataSource.toDataSource("http://music/song%200.mp3"), player().getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void notificationButtonsPauseResumeAndWrapBothWays() {
        start("online", 2);
        press(R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.GONE, notificationView().findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.player_play).getVisibility());
        press(R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.GONE, notificationView().findViewById(R.id.player_play).getVisibility());
        // Next from index 2 wraps to 0, and previous from 0 wraps back to 2.
        press(R.id.player_next);
        assertEquals(0, PlayerService.currentSelected);
        assertEquals("Song 0", notificationSong());
        press(R.id.player_previous);
        assertEquals(2, PlayerService.currentSelected);
        assertEquals("Song 2", notificationSong());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    @SuppressWarnings("removal")
    public void closeButtonEndsTheProcess() {
        start("online", 0);
        SecurityManager before = System.getSecurityManager();
        final int[] status = {-1};
        // This manager allows every permission but turns exit into a recorded status and an
        // exception. That way the close button's exit returns control here instead of ending the
        // test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            press(R.id.player_close);
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally, so later tests run with the original manager even if the click
            // fails some other way.
            System.setSecurityManager(before);
        }
        assertEquals(0, status[0]);
    }

    @Test
    public void tappingTheNotificationOpensThePreviewWhoseButtonPauses() throws Exception {
        start("online", 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
        press(R.id.player_next);
        // The content intent is sent and then captured as the next started activity, instead of
        // launching anything.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("notification", opened.getStringExtra("NOTI"));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, opened).setup().get();
        idle();
        // After next from track 1, the preview is expected to show track 2's name and the lyrics
        // its intent carried.
        assertEquals("Song 2", ((TextView) preview.findViewById(R.id.track_name)).getText().toString());
        assertEquals("lyrics 2", ((TextView) preview.findViewById(R.id.track_lyrics)).getText().toString());
        PreviewActivity.playPauseButton.performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void destroyReleasesThePlayerAndUnregistersTheButtons() {
        start("online", 0);
        MediaPlayer old = PlayerService.mediaPlayer;
        // Nulling service keeps tearDown from destroying a second time. destroy must release the
        // player, null the static field and unregister every receiver.
        controller.destroy();
        service = null;
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        assertEquals(null, PlayerService.mediaPlayer);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void offlineKeepsSpacesInTheUrl() {
        // Offline mode is expected to use the url unchanged, spaces included, both at start and on
        // changeTrack.
        start("offline", 0);
        assertEquals(DataSource.toDataSource("http://music/song 0.mp3"), player().getDataSource());
        service.changeTrack(1);
        assertEquals(DataSource.toDataSource("http://music/song 1.mp3"), player().getDataSource());
    }

    @Test
    public void mainModePlaysTheRandomIndexItReports() {
        start("main", 0);
        // In main mode the index passed to changeTrack is not what plays. Ten tries check that
        // whatever index is picked stays in range and matches both the broadcast id and the url
        // that was opened.
        for (int i = 0; i < 10; i++) {
            service.changeTrack(0);
            int chosen = PlayerService.currentSelected;
            assertTrue(chosen >= 0 && chosen < songs.size());
            assertEquals("id" + chosen, lastBroadcast().getStringExtra("TRACKID"));
            assertEquals(DataSource.toDataSource("http://music/song%20" + chosen + ".mp3"), player().getDataSource());
        }
    }

    @Test
    public void aSecondStartReleasesThePlayingTrack() {
        start("online", 0);
        MediaPlayer old = PlayerService.mediaPlayer;
        // The same service gets a second start: the first player must be released, and next must
        // continue from the newly selected index.
        start("online", 1);
        assertNotSame(old, PlayerService.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        assertEquals(DataSource.toDataSource("http://music/song%201.mp3"), player().getDataSource());
        press(R.id.player_next);
        assertEquals(2, PlayerService.currentSelected);
    }

    @Test
    public void aTrackThatCannotBeOpenedLeavesNoPlayerForLaterCalls() {
        // Makes opening track 1 throw, so the service ends up with no player.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://music/song%201.mp3"), new IOException("cannot open"));
        start("online", 1);
        assertEquals(null, PlayerService.mediaPlayer);
        // With no player, pause, seek and the position query must not throw. Track 0 then plays,
        // but its end moves on to the failing track 1 and leaves no player again. After that the
        // pause button is harmless, and next reaches track 2 with a new player.
        service.pauseTrack();
        service.seekPosition(1000);
        assertEquals(0, service.currentPositions());
        service.changeTrack(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 1));
        assertEquals(null, PlayerService.mediaPlayer);
        press(R.id.player_pause);
        press(R.id.player_next);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        // Changing back to the failing track removes the player again, and the play button must
        // then do nothing.
        service.changeTrack(1);
        assertEquals(null, PlayerService.mediaPlayer);
        press(R.id.player_play);
    }
}
