/*
 * Plays a raw video resource full screen and returns to the caller when it ends. The resource id
 * comes from RAW_RESOURCE_INT; without it the activity finishes at once. On completion the
 * original intent comes back with FULL_SCREEN_VIDEO_COMPLETE set and RESULT_OK. Back is ignored,
 * so the video can't be left early that way.
 */
package com.velnevel.fishhunter;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.velnevel.fishhunter.utils.NewCommonFunctions;

public class FullScreenVideoActivity extends Activity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_screen_video);
        // Must run first, because decodeExtras uses videoView and starts playback.
        createControlReferences();
        decodeExtras();
    }

    private void createControlReferences() {
        videoView = (VideoView) findViewById(R.id.fullScreenVideoView);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            public void onCompletion(MediaPlayer m) {
                sendBackToPriorActivity();
            }
        });
    }

    private void decodeExtras() {
        Bundle extras = getIntent().getExtras();
        if ((extras != null) && extras.containsKey("RAW_RESOURCE_INT")) {
            int rawResourceInteger = extras.getInt("RAW_RESOURCE_INT");
            String fileName = "android.resource://" + getPackageName() + "/" + rawResourceInteger;
            videoView.setVideoURI(Uri.parse(fileName));
            videoView.start();
        } else {
            finish();
        }
    }

    private void sendBackToPriorActivity() {
        Intent intent = getIntent();
        intent.putExtra("FULL_SCREEN_VIDEO_COMPLETE", true);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public void onStart() {
        super.onStart();
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Full Screen Video Screen");
    }
}
