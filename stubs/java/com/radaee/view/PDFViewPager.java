// Stand-in for the radaee PDF library's PDFViewPager, which is not served here: a ViewPager with
// one page of the opened Document per item, drawn by android.graphics.pdf's PdfRenderer. A page
// the platform cannot render stays blank.
package com.radaee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.radaee.pdf.Document;

import java.io.IOException;

public class PDFViewPager extends ViewPager {

    private PdfRenderer renderer;

    public PDFViewPager(Context context) {
        super(context);
    }

    public PDFViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the document's pages, pageGap pixels apart. */
    public void PDFOpen(Document document, int pageGap) {
        PDFClose();
        try {
            renderer = document.openRenderer();
        } catch (IOException | RuntimeException e) {
            renderer = null;
        }
        setPageMargin(pageGap);
        setAdapter(new PagesAdapter());
    }

    public void PDFClose() {
        setAdapter(null);
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }

    private Bitmap render(int index) {
        int width = Math.max(getWidth(), 1);
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            int height = Math.max(width * page.getHeight() / Math.max(page.getWidth(), 1), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private class PagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return renderer == null ? 0 : renderer.getPageCount();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView image = new ImageView(container.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(render(position));
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
