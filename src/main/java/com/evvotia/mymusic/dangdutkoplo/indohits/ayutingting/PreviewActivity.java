/*
 * Shows the name of the track at the SELECT index of the service's static song list and the LYRICS
 * text from its own intent, then binds to PlayerService so its one button can toggle playback. The
 * button is also kept in a static field so the service can change its icon. It is set in onCreate
 * and cleared in onDestroy, so it is null whenever no preview exists.
 */
package com.evvotia.mymusic.dangdutkoplo.indohits.ayutingting;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The screen that the notification opens: the selected track's name and lyrics, and a button that
 * pauses and resumes playback through the bound PlayerService.
 */
public class PreviewActivity extends Activity {

    /**
     * PlayerService.pauseTrack() sets this button's icon to the playback state.
     */
    public static ImageButton playPauseButton;
    /**
     * Null until the bind connects and after a disconnect, so clicks in that window do nothing.
     */
    PlayerService playerService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        // Defaults to 0 when the extra is absent, and the index is not checked against the size of
        // the song list.
        int select = getIntent().getIntExtra("SELECT", 0);
        ((TextView) findViewById(R.id.track_name)).setText(PlayerService.songArray.get(select).getTrackName());
        ((TextView) findViewById(R.id.track_lyrics)).setText(getIntent().getStringExtra("LYRICS"));

        playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null) {
                    playerService.pauseTrack();
                }
            }
        });
        bindService(new Intent(this, PlayerService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        playPauseButton = null;
        super.onDestroy();
    }
}
