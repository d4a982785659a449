/*
 * Builds the stream URL from downloadIP and the chosen device path and plays it with standard
 * media controls.
 */
package com.lorsara.cloud;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lorsara.Utilities.Utilities;

/**
 * Plays a video of the device: the one at extra position of video_list, streamed from
 * downloadIP.
 */
public class SenaoVideoPlayer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        Bundle extras = getIntent().getExtras();
        String[] videos = extras.getStringArray("video_list");
        String path = videos[extras.getInt("position", 0)];
        VideoView video = (VideoView) findViewById(R.id.video_view);
        video.setMediaController(new MediaController(this));
        // The leading slash is dropped before encoding, since downloadIP already ends with one:
        // "/usb1/clip.mp4" is asked for as downloadIP plus the encoded "usb1/clip.mp4".
        video.setVideoURI(Uri.parse(extras.getString("downloadIP") + Utilities.UrlEnCode(path.substring(1))));
        video.start();
    }
}
