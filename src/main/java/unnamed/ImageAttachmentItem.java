package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.AnnotationContent;

import de.welralia.lookup.ui.activity.GalleryActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageAttachmentItem extends AttachmentBase {
    /**
     * Set by bindView; stays null until an image with a file has been bound.
     */
    private String currentImagePath;

    protected ImageAttachmentItem(AttachmentHost host, AttachmentCallback callback, AttachmentList.AttachmentItem attachmentItem) {
        super(host, callback, attachmentItem);
    }

    @Override
    public int getTitleResId() {
        return R.string.attachment_image_title;
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        ImageView imageView = (ImageView) ViewFinder.find(view, R.id.iv_image_attachment);
        ProgressBar progressBar = (ProgressBar) ViewFinder.find(view, R.id.progress);
        if (getFile() == null) {
            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            currentImagePath = toFileUri(getFile());
            ImageLoader.load(currentImagePath, imageView);
            // The click listener is attached only once the image is shown, so a row still loading
            // cannot open the gallery.
            imageView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.iv_image_attachment) {
            openGallery();
        }
    }

    private static String toFileUri(File file) {
        return "file://" + file.getAbsolutePath();
    }

    private void openGallery() {
        List<AttachmentList.AttachmentItem> attachments = getAttachments(AnnotationContent.ContentType.Image);
        List<String> imagePaths = new ArrayList<>();
        int position = 0;
        for (int i = 0; i < attachments.size(); i++) {
            File file = attachments.get(i).getFile();
            // Images still being downloaded have no file yet and are left out.
            if (file == null) {
                continue;
            }
            String uri = toFileUri(file);
            imagePaths.add(uri);
            String current = currentImagePath;
            if (current != null && current.equals(uri)) {
                // Position counts only images with files: for attachments [pending, B, C] with C
                // current, the list is [B, C] and position is 1. If the current URI never matches,
                // the gallery starts at 0; if it matches more than once, the last match wins.
                position = imagePaths.size() - 1;
            }
        }
        GalleryActivity.start(getContext(), imagePaths, position);
    }
}
