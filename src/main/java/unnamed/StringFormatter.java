/*
 * Builds display texts for documents: a resource string with a file size filled in, and the
 * metadata views of the document screen. Every view goes through set, which hides it when its text
 * is null or empty, so fields the model lacks simply disappear.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Version;

/**
 * Texts built from a document's data.
 */
public class StringFormatter {

    /** The string with the size, e.g. "Load (1.2 MB)"; the string takes the size as %s. */
    public static String formatWithSize(Context context, int stringRes, long size) {
        // formatShortFileSize turns the byte count into a short localized size, for example about
        // 1.2 MB for 1,200,000 bytes.
        return context.getString(stringRes, Formatter.formatShortFileSize(context, size));
    }

    /**
     * Fills the metadata views of a document shown as a document or as one of its versions. A view
     * with nothing to show is hidden; the model has no authors, sign, series, ISBN or language.
     */
    public static void fillDocumentInfo(Context context, LibraryItem.Type type, Document document, Version version,
                                        TextView authors, TextView title, TextView sign, TextView editionJournal,
                                        TextView publisherName, TextView documentType, TextView edition, TextView pages,
                                        TextView series, TextView isbn, TextView language, TextView format) {
        // Document type 3 puts the version's edition in editionJournal and hides edition; other
        // types do the reverse, so at most one of the two shows.
        boolean hasVersion = version != null;
        // The version's own title is used only when the item is shown as a version and a version
        // is given; otherwise the document's title is used.
        String titleText = type == LibraryItem.Type.VERSION && hasVersion ? version.getTitle() : document.getTitle();
        set(authors, null);
        set(title, titleText);
        set(sign, null);
        set(editionJournal, hasVersion && document.getDocumentType() == 3 ? version.getEdition() : null);
        set(publisherName, hasVersion ? version.getPublisherName() : null);
        set(documentType, context.getString(typeName(document.getDocumentType())));
        set(edition, hasVersion && document.getDocumentType() != 3 ? version.getEdition() : null);
        set(pages, hasVersion ? context.getString(R.string.document_info_pages_pattern, version.getPageCount()) : null);
        set(series, null);
        set(isbn, null);
        set(language, null);
        set(format, document.getFormat() != null ? document.getFormat().name() : null);
    }

    private static int typeName(int documentType) {
        // Example: type 3 gives the journal name and 1 gives document_type_lbw; any other value,
        // such as 2, falls back to book.
        switch (documentType) {
            case 1:
                return R.string.document_type_lbw;
            case 3:
                return R.string.document_type_journal;
            default:
                return R.string.document_type_book;
        }
    }

    private static void set(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
