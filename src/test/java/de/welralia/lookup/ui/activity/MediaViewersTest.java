/*
 * Robolectric tests that start each media viewer from a running LibraryActivity and build the next
 * activity from the Intent the library fired. Image attachments are bound into a real inflated row
 * through an anonymous AttachmentHost. Images come from a PNG written to a temp file or sent over
 * a bare local socket. The video viewer is driven by firing the listeners that ShadowVideoView
 * captured. Each viewer is checked in its loaded state and on the error alert that must finish it.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.feuertrutz.brandschutzatlas.R;
import com.google.android.material.tabs.TabLayout;
import com.softproduct.mylbw.model.AnnotationContent;

import de.welralia.lookup.AppTestCase;
import unnamed.AttachmentCallback;
import unnamed.AttachmentHost;
import unnamed.AttachmentList.AttachmentItem;
import unnamed.ImageAttachmentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The media viewers: an annotation's image attachment, the gallery it opens, the single image
 * viewer and the video viewer, each with its error path.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaViewersTest extends AppTestCase {

    /**
     * Takes the Intent most recently started by from and builds that activity through create,
     * start and resume. Robolectric's getNextStartedActivity removes the Intent from its queue, so
     * each start is paired with exactly one call.
     */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /**
     * Encodes a 4 by 4 ARGB bitmap as PNG; the quality of 100 has no effect on the lossless PNG
     * format. The result is a tiny image that can still be decoded, used for both the file path
     * and the HTTP path.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Writes the PNG to a new file in the default temp directory. The try-with-resources closes
     * the stream before the File is returned, so a reader sees every byte.
     */
    private static File image() throws Exception {
        File file = File.createTempFile("image", ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        return file;
    }

    /** An attachment row bound as the attachment list binds it. */
    private static View bind(Context context, List<AttachmentItem> attachments, int index) {
        // The host returns the same list for every content type. Whatever type the item asks for,
        // it sees all three attachments, and the index of its own attachment in that list decides
        // the gallery position.
        AttachmentHost host = new AttachmentHost() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public List<AttachmentItem> getAttachments(AnnotationContent.ContentType type) {
                return attachments;
            }
        };
        // Inflated with a null parent, so the row takes no layout params and is only inspected,
        // never attached.
        View row = LayoutInflater.from(context).inflate(R.layout.item_attachment_image, null);
        // Neither the callback nor the item overrides anything, so the gallery start checked later
        // comes from the item's own click handling.
        new ImageAttachmentItem(host, new AttachmentCallback() { }, attachments.get(index)) { }.bindView(row);
        return row;
    }

    @Test
    public void imageAttachmentShowsProgressUntilItsFileIsThereAndATapOpensTheGalleryAtIt() throws Exception {
        LibraryActivity library = startLibrary();
        // The middle image is still downloading: it has no file yet.
        List<AttachmentItem> attachments = List.of(new AttachmentItem(image()), new AttachmentItem(null),
                new AttachmentItem(image()));
        // Index 1 has a null file, so its row shows the progress view and keeps the thumbnail
        // gone.
        View missing = bind(library, attachments, 1);
        assertEquals(View.VISIBLE, missing.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, missing.findViewById(R.id.iv_image_attachment).getVisibility());

        View row = bind(library, attachments, 2);
        ImageView thumbnail = row.findViewById(R.id.iv_image_attachment);
        assertEquals(View.GONE, row.findViewById(R.id.progress).getVisibility());
        // The thumbnail is filled asynchronously, so the tap waits until a drawable is set.
        waitFor(() -> thumbnail.getDrawable() != null);
        thumbnail.performClick();
        GalleryActivity gallery = started(library, GalleryActivity.class);
        ViewPager pager = gallery.findViewById(R.id.activity_gallery_viewpager);
        // Of three attachments one has no file, so the gallery has 2 pages, and the tapped third
        // attachment opens at page index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void galleryPagesThroughTheImagesWithDotsHiddenForASingleImage() throws Exception {
        LibraryActivity library = startLibrary();
        String image = "file://" + image();
        GalleryActivity.start(library, List.of(image, image, image), 0);
        GalleryActivity gallery = started(library, GalleryActivity.class);
        ViewPager pager = gallery.findViewById(R.id.activity_gallery_viewpager);
        TabLayout dots = gallery.findViewById(R.id.activity_gallery_dot_indicator);
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(3, dots.getTabCount());
        // Selecting the third dot moves the pager, and moving the pager selects the dot, so the
        // two stay linked in both directions.
        dots.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, dots.getSelectedTabPosition());

        GalleryActivity.start(library, List.of(image), 0);
        gallery = started(library, GalleryActivity.class);
        assertEquals(View.GONE, gallery.findViewById(R.id.activity_gallery_dot_indicator).getVisibility());
    }

    @Test
    public void imageViewerShowsProgressUntilLoadedAndAFailureAlertClosesItByOkOrCancel() throws Exception {
        LibraryActivity library = startLibrary();
        // Port 0 lets the system pick a free port. Nothing is accepted until the viewer has
        // started, which keeps the load pending while the overlay is checked.
        try (ServerSocket images = new ServerSocket(0)) {
            ImageOverviewActivity.start(library, "http://127.0.0.1:" + images.getLocalPort() + "/image.png");
            ImageOverviewActivity viewer = started(library, ImageOverviewActivity.class);
            View progress = viewer.findViewById(R.id.view_progress_overlay);
            // The image arrives only now.
            try (Socket client = images.accept()) {
                // Checked after the connection is accepted but before any response is written, so
                // the viewer cannot have the image yet.
                assertEquals(View.VISIBLE, progress.getVisibility());
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                // Reads request lines up to the blank line that ends the HTTP headers before
                // answering.
                while (!request.readLine().isEmpty()) { }
                byte[] png = png();
                // A minimal HTTP/1.0 header with Content-Length tells the client to read exactly
                // the PNG's bytes. Leaving the try block closes the socket after the body.
                client.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + png.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                client.getOutputStream().write(png);
            }
            // Loading ends off the main thread, so the overlay is polled until it is no longer
            // visible.
            waitFor(() -> progress.getVisibility() != View.VISIBLE);
            assertNotNull(((ImageView) viewer.findViewById(R.id.image)).getDrawable());
        }

        // A file that isn't there: the alert, and OK closes the viewer; so does cancelling.
        for (boolean ok : new boolean[] {true, false}) {
            // The path points at no file, so loading fails and the viewer raises the alert
            // asynchronously, which is why the dialog is awaited.
            ImageOverviewActivity.start(library, "file:///missing/image.png");
            ImageOverviewActivity viewer = started(library, ImageOverviewActivity.class);
            waitFor(() -> shownDialog() != null);
            assertNotNull(findText(shownDialog().getWindow().getDecorView(), "The file could not be loaded."));
            // The first round closes the alert through its positive button and the second by
            // cancelling; both rounds must leave the viewer finishing.
            if (ok) shownDialog().findViewById(R.id.dialog_alert_positive).performClick();
            else shownDialog().cancel();
            idle();
            assertTrue(viewer.isFinishing());
        }
    }

    @Test
    public void videoViewerPlaysTheUriAndKeepsItsPlaceOverPauseAndRecreationAndAnErrorCloses() throws Exception {
        LibraryActivity library = startLibrary();
        VideoViewerActivity.start(library, "file:///sdcard/clip.mp4");
        // The Intent is kept so the viewer can be rebuilt from it after being destroyed.
        Intent intent = shadowOf(library).getNextStartedActivity();
        ActivityController<VideoViewerActivity> viewer = Robolectric.buildActivity(VideoViewerActivity.class, intent).setup();
        VideoView video = viewer.get().findViewById(R.id.videoview);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("file:///sdcard/clip.mp4", shadow.getVideoURIString());
        assertEquals(View.VISIBLE, viewer.get().findViewById(R.id.view_progress_overlay).getVisibility());
        // The shadowed VideoView never prepares media on its own, so the test fires the captured
        // prepared listener by hand to mark the video ready.
        shadow.getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        assertEquals(View.INVISIBLE, viewer.get().findViewById(R.id.view_progress_overlay).getVisibility());

        // A position of 5000 ms is set before pausing so the resume can be checked to keep it.
        video.seekTo(5000);
        viewer.pause();
        assertFalse(video.isPlaying());
        viewer.resume();
        assertTrue(video.isPlaying());
        assertEquals(5000, video.getCurrentPosition());

        Bundle state = new Bundle();
        // The viewer goes through a full teardown, saving its state on the way. A fresh controller
        // is then built from the same Intent with that Bundle, and after preparation it must again
        // be playing at 5000 ms.
        viewer.pause().saveInstanceState(state).stop().destroy();
        viewer = Robolectric.buildActivity(VideoViewerActivity.class, intent).setup(state);
        video = viewer.get().findViewById(R.id.videoview);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        assertEquals(5000, video.getCurrentPosition());

        // MediaPlayer.OnErrorListener returns true when it has handled the error itself. The
        // handling here shows the load-failure alert.
        assertTrue(shadowOf(video).getOnErrorListener().onError(null, 1, 0));
        assertNotNull(findText(shownDialog().getWindow().getDecorView(), "The file could not be loaded."));
        // A plain dismiss, neither OK nor cancel, also finishes the viewer.
        shownDialog().dismiss();
        idle();
        assertTrue(viewer.get().isFinishing());
    }
}
