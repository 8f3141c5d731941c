/*
 * Opens a PDF from a path given in the intent with a Radaee Document and shows it in a
 * PDFViewPager. The intent also carries a title for the action bar, whose back button calls
 * onBackPressed. onDestroy closes the pager and then the document, each only if it was set up.
 */
package de.welralia.lookup.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.feuertrutz.brandschutzatlas.R;
import com.radaee.pdf.Document;
import com.radaee.view.PDFViewPager;

import de.welralia.lookup.ui.activity.base.BaseActivity;
import de.welralia.lookup.ui.view.TextView;

public class PdfViewActivity extends BaseActivity implements View.OnClickListener {

    private PDFViewPager pdfViewPager;
    /**
     * Created with the activity; only onCreate opens it, with the path from the intent.
     */
    private Document pdfDocument = new Document();

    public static void start(Context context, String pdfPath, String title) {
        Intent intent = new Intent(context, PdfViewActivity.class);
        intent.putExtra("EXTRA_PDF_URI", pdfPath);
        intent.putExtra("EXTRA_PDF_TITLE", title);
        context.startActivity(intent);
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        requireActionBar().setCustomView(R.layout.view_actionbar_pdfview);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_pdfview_back:
                this.onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);

        // Open the pdf file.
        if (getIntent().hasExtra("EXTRA_PDF_URI")) {
            String uri = getIntent().getStringExtra("EXTRA_PDF_URI");
            // Opens with a null second argument; success is checked with IsOpened right after.
            pdfDocument.Open(uri, null);
            // The pager is set up only when the document opened, so pdfViewPager stays null
            // otherwise and onDestroy skips closing it.
            if (pdfDocument.IsOpened()) {
                // Init pdf view pager so the pdf document content can be shown.
                pdfViewPager = (PDFViewPager) findViewById(R.id.pdf_viewpager);
                pdfViewPager.PDFOpen(pdfDocument, 1);
            }
        }

        if (getIntent().hasExtra("EXTRA_PDF_TITLE")) {
            String title = getIntent().getStringExtra("EXTRA_PDF_TITLE");
            // Found through the activity's findViewById, which reaches into the action bar custom
            // view set up in setupActionBar.
            TextView titleTextView = (TextView)this.findViewById(R.id.actionbar_pdfview_title);
            titleTextView.setText(title);
        }

        findViewById(R.id.actionbar_pdfview_back).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pager is closed before the document it displays.
        if(pdfViewPager != null) {
            pdfViewPager.PDFClose();
        }
        if(pdfDocument != null && pdfDocument.IsOpened()) {
            pdfDocument.Close();
        }
    }
}
