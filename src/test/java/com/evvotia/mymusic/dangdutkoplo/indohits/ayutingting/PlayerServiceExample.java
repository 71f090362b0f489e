/*
 * Runs a scripted player session from the command line under Robolectric. main hands the arguments
 * to a single JUnit test. That test loads the song file, registers each track's length with the
 * fake media player, starts the service with the playlist and selection, and then applies each
 * action in order. After the start and after every action, report drains the main looper and
 * prints one line: the current track, play state and position, the notification text, broadcasts
 * not yet printed and, after a tap, what the preview shows.
 */
package com.evvotia.mymusic.dangdutkoplo.indohits.ayutingting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start: Robolectric is its Android host, and this does the host's part on the user's
 * input. Arguments: songs file (id, name, url, lyrics, length in ms; tab-separated), ACTIVITY,
 * SELECTED, then actions: play pause next previous close end seek:MS tap click stop.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceExample {

    public static void main(String[] args) {
        // JUnit creates the test class itself, so the arguments travel through a system property.
        // They are joined by newlines here and split again in run, so an argument containing a
        // newline would be split apart.
        System.setProperty("example.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(PlayerServiceExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<PlayerService> controller;
    int broadcastsShown;

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("example.args").split("\n");
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        // Every line needs at least five tab-separated fields, with the fifth an integer in
        // milliseconds, or parsing throws and the run fails.
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            String[] f = line.split("\t");
            songs.add(new ItemListTrack(f[0], f[1], f[2], f[3]));
            ShadowMediaPlayer.MediaInfo length = new ShadowMediaPlayer.MediaInfo(Integer.parseInt(f[4]), 0);
            // The length is registered under the url as written and also with spaces turned into
            // %20. The tests show the service opens the encoded form in online mode and the raw
            // form in offline mode.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f[2]), length);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f[2].replaceAll(" ", "%20")), length);
        }
        Intent start = new Intent(app, PlayerService.class);
        start.putExtra("SONGS", songs);
        start.putExtra("SELECTED", Integer.parseInt(args[2]));
        start.putExtra("ACTIVITY", args[1]);
        controller = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
        PlayerService service = controller.get();
        // Routes bindService calls for PlayerService, such as the one PreviewActivity makes, to
        // this same service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(start));
        report("start");

        for (int i = 3; i < args.length; i++) {
            String action = args[i];
            if (action.equals("end")) {
                // Advances the fake clock just past the end of the current track so its completion
                // runs; for a 60000 ms track at 20000 ms that is 40001 ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.maxDurations() - service.currentPositions() + 1));
            } else if (action.startsWith("seek:")) {
                ((PlayerService.PlayerBinder) service.onBind(start)).getService().seekPosition(Integer.parseInt(action.substring(5)));
            } else if (action.equals("tap")) {
                shadowOf(service).getLastForegroundNotification().contentIntent.send();
                // Sending the content intent records a started activity, which is then built as a
                // real PreviewActivity and brought through create, start and resume.
                Robolectric.buildActivity(PreviewActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            } else if (action.equals("click")) {
                // Works only after a tap has created a preview, because the static button is null
                // otherwise.
                PreviewActivity.playPauseButton.performClick();
            } else if (action.equals("stop")) {
                controller.destroy();
            } else {
                // Any other action names a notification button by resource id, so "next" clicks
                // player_next; clicking the inflated view fires that button's pending intent.
                int id = app.getResources().getIdentifier("player_" + action, "id", app.getPackageName());
                notification().findViewById(id).performClick();
            }
            report(action);
        }
    }

    View notification() {
        // Inflates the latest foreground notification's remote views into a throwaway layout on
        // every call, so the result always reflects the newest notification.
        return shadowOf(controller.get()).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    void report(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder line = new StringBuilder(action + ": track " + PlayerService.currentSelected + " "
                + PlayerService.songArray.get(PlayerService.currentSelected).getTrackName());
        if (PlayerService.mediaPlayer == null) {
            line.append(", stopped");
        } else {
            line.append(PlayerService.mediaPlayer.isPlaying() ? ", playing " : ", paused ")
                    .append(PlayerService.mediaPlayer.getCurrentPosition()).append('/').append(controller.get().maxDurations()).append(" ms");
        }
        if (shadowOf(controller.get()).getLastForegroundNotification() != null) {
            line.append(", notification \"").append(((TextView) notification().findViewById(R.id.player_song_name)).getText()).append('"');
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // broadcastsShown persists between reports, so each sent broadcast is printed once,
        // together with every extra as key=value.
        for (; broadcastsShown < sent.size(); broadcastsShown++) {
            Bundle extras = sent.get(broadcastsShown).getExtras();
            line.append(", sent ").append(sent.get(broadcastsShown).getAction());
            if (extras != null) {
                for (String key : extras.keySet()) {
                    line.append(' ').append(key).append('=').append(extras.get(key));
                }
            }
        }
        if (action.equals("tap") && PreviewActivity.playPauseButton != null) {
            View screen = PreviewActivity.playPauseButton.getRootView();
            line.append("; PreviewActivity shows \"").append(((TextView) screen.findViewById(R.id.track_name)).getText())
                    .append("\", lyrics \"").append(((TextView) screen.findViewById(R.id.track_lyrics)).getText()).append('"');
        }
        System.out.println(line);
    }
}
