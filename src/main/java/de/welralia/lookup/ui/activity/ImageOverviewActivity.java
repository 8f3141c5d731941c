/*
 * Shows one image whose URI comes from the intent, with a progress overlay while ImageLoader
 * fetches it. The overlay is hidden by each of the completion, failure and cancellation callbacks.
 * A failure shows an error dialog and the activity finishes when that dialog is dismissed. A
 * cancellation finishes the activity at once.
 */
package de.welralia.lookup.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.feuertrutz.brandschutzatlas.R;

import unnamed.AlertDialogBuilder;
import unnamed.FailReason;
import unnamed.ImageLoader;
import unnamed.ImageLoadingListener;

/**
 * Shows a single image loaded from a URI.
 */
public class ImageOverviewActivity extends FragmentActivity {

    public static void start(Context context, String uri) {
        Intent intent = new Intent(context, ImageOverviewActivity.class);
        intent.putExtra("EXTRA_IMAGE_URI", uri);
        context.startActivity(intent);
    }

    private ImageView imageView;
    private View progressOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        imageView = (ImageView)findViewById(R.id.image);
        progressOverlay = findViewById(R.id.view_progress_overlay);
        // Kept in a local because inside the anonymous listener this refers to the listener, not
        // to the activity.
        final Activity activity = this;
        String imageUrl = getIntent().getStringExtra("EXTRA_IMAGE_URI");
        // Shown before the load starts so the overlay covers the whole wait until a callback hides
        // it.
        progressOverlay.setVisibility(View.VISIBLE);
        ImageLoader.display(imageUrl, imageView, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String uri, View view) { }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                progressOverlay.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {
                progressOverlay.setVisibility(View.INVISIBLE);
                // Closing the dialog in any way, by OK or by cancelling, finishes the activity.
                new AlertDialogBuilder(activity)
                        .setTitle(R.string.mediaviewer_alert_error_load_header)
                        .setMessage(R.string.mediaviewer_alert_error_load_message)
                        .setOkButton(R.string.ok, R.drawable.ic_done_white, null)
                        .setOnDismissListener((dialog) -> {
                            activity.finish();
                        })
                        .create()
                        .show();
            }

            @Override
            public void onLoadingCancelled(String uri, View view) {
                progressOverlay.setVisibility(View.INVISIBLE);
                // No dialog here; the screen closes right away.
                activity.finish();
            }

        });
    }

}
