/*
 * Resolves each track's URL from downloadIP and its device path, prepares it asynchronously, and
 * starts it once ready. When the track ends, position moves on and the following track plays. One
 * MediaPlayer exists at a time: play releases the old one before making the next, and onDestroy
 * releases the last.
 */
package com.lorsara.player;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.lorsara.Utilities.Utilities;
import com.lorsara.cloud.R;

/**
 * Plays the track at extra position of music_list, streamed from downloadIP, then the next one
 * in the list.
 */
public class Player_music extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private MediaPlayer player;
    private String[] tracks;
    private String downloadIP;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_music);
        Bundle extras = getIntent().getExtras();
        tracks = extras.getStringArray("music_list");
        downloadIP = extras.getString("downloadIP");
        position = extras.getInt("position", 0);
        play();
    }

    private void play() {
        String path = tracks[position];
        ((TextView) findViewById(R.id.music_title)).setText(path.substring(path.lastIndexOf('/') + 1));
        // Releasing first frees the previous track's player and its stream before the next one is
        // opened.
        if (player != null) player.release();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            // The path's leading slash is dropped before it is encoded and appended to downloadIP,
            // which ends with a slash.
            player.setDataSource(downloadIP + Utilities.UrlEnCode(path.substring(1)));
            player.prepareAsync();
        } catch (Exception e) {
            // A source that can't be set is logged; nothing is prepared, so this track doesn't
            // play.
            Log.e("Player_music", "cannot play " + path + ": " + e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After the last track, nothing more is played.
        if (position + 1 < tracks.length) {
            position++;
            play();
        }
    }

    @Override
    protected void onDestroy() {
        // Releasing the player stops playback when the screen goes away.
        if (player != null) player.release();
        player = null;
        super.onDestroy();
    }
}
