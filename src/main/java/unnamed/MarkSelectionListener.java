/*
 * Handles a pick in the mark spinner. It maps the position to a mark type and colour, asks the
 * host to add that mark, then passes the same event on to the action-mode callback.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.softproduct.mylbw.model.Annotation;

/**
 * Marks the text that the selection bar shows with the mark picked in the spinner. Positions:
 * 1 yellow, 2 green, 3 red, 4 blue, 5 underline, 6 crossed; 0 picks nothing. The bar keeps its
 * spinner while its annotation changes, so the one marked is the host's selected one at the pick,
 * not the one the bar was created for.
 */
public class MarkSelectionListener implements AdapterView.OnItemSelectedListener {
    private final ReaderCallbacks host;
    private final ReaderActionModeCallback callback;

    public MarkSelectionListener(ReaderCallbacks host, AnnotationItem annotation, ReaderActionModeCallback callback) {
        this.host = host;
        this.callback = callback;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Read on each pick rather than kept in a field, so the mark always goes to the host's
        // current selection.
        AnnotationItem annotation = host.getSelectedAnnotation();
        switch (position) {
            case 1:
                host.addMark(annotation, Annotation.AnnotationType.Mark, Annotation.AnnotationColor.Yellow);
                break;
            case 2:
                host.addMark(annotation, Annotation.AnnotationType.Mark, Annotation.AnnotationColor.Green);
                break;
            case 3:
                host.addMark(annotation, Annotation.AnnotationType.Mark, Annotation.AnnotationColor.Red);
                break;
            case 4:
                host.addMark(annotation, Annotation.AnnotationType.Mark, Annotation.AnnotationColor.Blue);
                break;
            case 5:
                // Underline and crossed marks have no colour, so null is passed.
                host.addMark(annotation, Annotation.AnnotationType.Underline, null);
                break;
            case 6:
                host.addMark(annotation, Annotation.AnnotationType.Crossed, null);
                break;
            // Position 0, or any position above 6, returns before the callback, so the callback
            // hears only about picks that added a mark.
            default:
                return;
        }
        // Reached only after addMark has run.
        callback.onItemSelected(parent, view, position, id);
    }

    /**
     * Clearing the selection changes nothing.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
