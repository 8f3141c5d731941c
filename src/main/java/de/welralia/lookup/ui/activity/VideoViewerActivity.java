/*
 * Plays one video whose URI string arrives as an intent extra, and keeps a progress overlay
 * visible until the player is prepared or fails. onPause captures the playback position and
 * whether the video was playing. onResume and onVideoPrepared restore them, and the saved-instance
 * bundle carries them across recreation. A load error replaces playback with a dialog, and
 * dismissing that dialog closes the activity.
 */
package de.welralia.lookup.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.feuertrutz.brandschutzatlas.R;

import unnamed.AlertDialogBuilder;

/**
* ViewActivity die das Betrachten eines Videos zulaesst 
*/
public class VideoViewerActivity extends Activity {

    /**
     * Elemente zum Anzeigen von Videos
     */
    private VideoView            videoView;
    private View               progressOverlay;
    /**
     * Defaults to true so a fresh open starts playing as soon as the video is prepared.
     */
    private boolean              wasPlaying = true;
    /**
     * Position in milliseconds, as returned by VideoView.getCurrentPosition.
     */
    private int                progressTime;

    public VideoViewerActivity() {
    }

    private void onErrorDismissed(DialogInterface dialog) {
        finish();
    }

    private boolean onVideoError(MediaPlayer mp, int what, int extra) {
        progressOverlay.setVisibility(View.INVISIBLE);
        new AlertDialogBuilder(this)
                .setTitle(R.string.mediaviewer_alert_error_load_header)
                .setMessage(R.string.mediaviewer_alert_error_load_message)
                .setPositiveButton(R.string.ok, R.drawable.ic_done_white, null)
                .setOnDismissListener((DialogInterface dialog) -> onErrorDismissed(dialog))
                .create()
                .show();
        // Returning true tells the player the error is handled, so VideoView does not show its own
        // error dialog next to this one.
        return true;
    }

    private void onVideoPrepared(MediaPlayer mp) {
        progressOverlay.setVisibility(View.INVISIBLE);
        // Zero means no saved position, so a fresh open starts from the beginning without a seek.
        if (progressTime > 0) {
            videoView.seekTo(progressTime);
        }
        if (wasPlaying) {
            videoView.start();
        }
    }

    /**
     * Callers pass the URI as a string, and onCreate parses it with Uri.parse; a missing extra
     * leaves the view without a source.
     */
    public static void start(Context context, String videoUri) {
        Intent intent = new Intent(context, VideoViewerActivity.class);
        intent.putExtra("EXTRA_VIDEO_URI", videoUri);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        videoView = (VideoView) findViewById(R.id.videoview);
        videoView.setMediaController(new MediaController(this));
        progressOverlay = findViewById(R.id.view_progress_overlay);
        videoView.setOnErrorListener((mp, what, extra) -> onVideoError(mp, what, extra));
        videoView.setOnPreparedListener((MediaPlayer mp) -> onVideoPrepared(mp));
        progressOverlay.setVisibility(View.VISIBLE);
        String path = getIntent().getStringExtra("EXTRA_VIDEO_URI");
        if (path != null) {
            Uri uri = Uri.parse(path);
            videoView.setVideoURI(uri);
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("STATE_PROGRESS")) {
                progressTime = savedInstanceState.getInt("STATE_PROGRESS");
            }
            if (savedInstanceState.containsKey("STATE_IS_PLAYING")) {
                wasPlaying = savedInstanceState.getBoolean("STATE_IS_PLAYING");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read before pausing so onResume can seek back: pausing at 42000 ms resumes at 42000 ms,
        // and playback restarts only if it was running.
        progressTime = videoView.getCurrentPosition();
        if (videoView.isPlaying()) {
            wasPlaying = true;
            videoView.pause();
        } else {
            wasPlaying = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.seekTo(progressTime);
        if (wasPlaying) {
            videoView.start();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A zero position is not stored, so onCreate keeps progressTime at 0 and onVideoPrepared
        // skips the seek.
        if (videoView.getCurrentPosition() > 0) {
            savedInstanceState.putInt("STATE_PROGRESS", videoView.getCurrentPosition());
        }
        savedInstanceState.putBoolean("STATE_IS_PLAYING", wasPlaying);
    }
}
