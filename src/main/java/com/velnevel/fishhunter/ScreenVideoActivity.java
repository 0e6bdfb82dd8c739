/*
 * Plays a raw video resource and ignores back presses while it plays. When the video completes, it
 * returns RESULT_OK with a SCREEN_VIDEO_COMPLETE flag. It finishes at once when no
 * RAW_RESOURCE_INT extra is given.
 */
package com.velnevel.fishhunter;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

public class ScreenVideoActivity extends Activity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_video);

        // The views must be bound first because decodeExtras starts playback on videoView.
        createControlReferences();
        decodeExtras();
    }

    @Override
    public void onBackPressed() {
        // back is ignored while the video plays
    }

    private void createControlReferences() {
        videoView = findViewById(R.id.screenVideoView);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                sendBackToPriorActivity();
            }
        });
    }

    private void decodeExtras() {
        Bundle bundle = getIntent().getExtras();
        if ((bundle != null) && bundle.containsKey("RAW_RESOURCE_INT")) {

            int videoResource = bundle.getInt("RAW_RESOURCE_INT");

            String videoPath = "android.resource://" + getPackageName() + "/" + videoResource;

            videoView.setVideoURI(Uri.parse(videoPath));
            videoView.start();

        } else {
            finish();
        }
    }

    private void sendBackToPriorActivity() {
        // Reuses the launching intent as the result data, so the caller gets its own extras back
        // along with the completion flag.
        Intent intent = getIntent();
        intent.putExtra("SCREEN_VIDEO_COMPLETE", true);
        setResult(RESULT_OK, intent);
        finish();
    }
}
