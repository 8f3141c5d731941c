/*
 * ImageLoader.display calls onLoadingStarted on the caller's thread, then either onLoadingComplete
 * with the bitmap or onLoadingFailed on the main thread.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Told how an ImageLoader.display call ends: started, then complete, failed or cancelled.
 */
public interface ImageLoadingListener {
    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, FailReason failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void onLoadingCancelled(String imageUri, View view);
}
