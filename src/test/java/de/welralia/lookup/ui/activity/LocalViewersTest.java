/*
 * Opens the PDF viewer and the local HTML viewer from a running library and checks their titles,
 * loaded content and back buttons. Each viewer's static start launches an intent from the library;
 * started() takes that intent from the library's shadow and builds the viewer from it. For HTML
 * pages, shownUrl returns the URL the WebView last loaded, which tells whether a page came from
 * the assets or from a file in the app's files directory.
 */
package de.welralia.lookup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;
import com.radaee.view.PDFViewPager;

import backend.BackendServer;
import de.welralia.lookup.AppTestCase;
import unnamed.LocaleUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The local viewers: a PDF file through the PDF view, and the search help and About pages as
 * HTML, each with its title and a back button that closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalViewersTest extends AppTestCase {

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each call must follow
     * exactly one start.
     */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /**
     * The id must name a TextView; any other view type makes the cast throw ClassCastException.
     */
    private static String title(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pdfViewOpensALocalPdfWithItsTitleAndBackCloses() throws Exception {
        LibraryActivity library = startLibrary();
        // The temporary file holds a copy of the server's version 2001 PDF, so the viewer opens a
        // real local file.
        File pdf = File.createTempFile("view", ".pdf");
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/files/version-2001.pdf")) {
            Files.copy(in, pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        PdfViewActivity.start(library, pdf.getPath(), "Handbook");
        PdfViewActivity view = started(library, PdfViewActivity.class);
        assertEquals("Handbook", title(view, R.id.actionbar_pdfview_title));
        // Opened: the pager has the document's pages (Robolectric's PdfRenderer draws none).
        assertNotNull(((PDFViewPager) view.findViewById(R.id.pdf_viewpager)).getAdapter());
        view.findViewById(R.id.actionbar_pdfview_back).performClick();
        // isFinishing is true once the back button has finished the viewer.
        assertTrue(view.isFinishing());

        // A file that is no PDF is not opened; the title still shows.
        Files.writeString(pdf.toPath(), "not a pdf");
        // The same path now holds plain text, and a new intent carries a new title.
        PdfViewActivity.start(library, pdf.getPath(), "Broken");
        view = started(library, PdfViewActivity.class);
        assertEquals("Broken", title(view, R.id.actionbar_pdfview_title));
        // A null adapter shows the pager got no pages when the file failed to open.
        assertNull(((PDFViewPager) view.findViewById(R.id.pdf_viewpager)).getAdapter());
    }

    @Test
    public void localHtmlShowsSearchHelpAndAboutFromTheAssetOrTheDownloadedFile() throws Exception {
        LibraryActivity library = startLibrary();
        // Search help is always loaded from the assets.
        assertEquals("file:///android_asset/search_help.html",
                shownUrl(library, LocalHtmlActivity.TYPE_SEARCH_HELP, "Search help"));
        // Opening about.html and closing it at once fails the test early if the asset is missing.
        library.getAssets().open("about.html").close();
        assertEquals("file:///android_asset/about.html", shownUrl(library, LocalHtmlActivity.TYPE_ABOUT, "About"));

        // The downloaded About page is named after the current language inside files/content, e.g.
        // about_en.html for English.
        String language = LocaleUtils.getLocale(library.getResources()).getLanguage();
        File about = new File(new File(library.getFilesDir(), "content"), "about_" + language + ".html");
        about.getParentFile().mkdirs();
        Files.writeString(about.toPath(), "<p>About</p>");
        assertEquals("file:///" + about.getAbsolutePath(), shownUrl(library, LocalHtmlActivity.TYPE_ABOUT, "About"));
    }

    /** Opens the page of the given type, checks its title and back, and returns the loaded URL. */
    private static String shownUrl(Activity library, int type, String title) {
        LocalHtmlActivity.start(library, type);
        LocalHtmlActivity html = started(library, LocalHtmlActivity.class);
        assertEquals(title, title(html, R.id.actionbar_html_title));
        // The shadow WebView records the last URL it was asked to load, so no page has to be
        // drawn.
        String url = shadowOf((WebView) html.findViewById(R.id.activity_html_webview)).getLastLoadedUrl();
        html.findViewById(R.id.actionbar_html_back).performClick();
        assertTrue(html.isFinishing());
        return url;
    }
}
