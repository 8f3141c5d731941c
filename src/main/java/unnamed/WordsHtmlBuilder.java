/*
 * Joins the words' texts, each HTML-escaped and followed by a space, into one paragraph of a UTF-8
 * HTML page. Words whose text is null are skipped.
 */
package unnamed;

import android.text.TextUtils;

import com.softproduct.mylbw.model.docinfo.Word;

import java.util.List;

/**
 * Builds a plain HTML page of a page's words, for reading without the page's layout.
 */
public class WordsHtmlBuilder {
    private final List<Word> words;

    public WordsHtmlBuilder(List<Word> words) {
        // The list reference is kept and read only when build runs.
        this.words = words;
    }

    public String build() {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><p>");
        for (Word word : words) {
            if (word.getText() != null) {
                // htmlEncode escapes markup characters, so a word a<b becomes a&lt;b. The last
                // word's space stays before </p>.
                html.append(TextUtils.htmlEncode(word.getText())).append(' ');
            }
        }
        return html.append("</p></body></html>").toString();
    }
}
