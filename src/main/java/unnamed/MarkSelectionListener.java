package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.softproduct.mylbw.model.Annotation;

/**
 * Marks the annotation's text with the mark picked in the spinner. Positions: 1 yellow, 2 green,
 * 3 red, 4 blue, 5 underline, 6 crossed; 0 picks nothing.
 */
public class MarkSelectionListener implements AdapterView.OnItemSelectedListener {
    private final ReaderCallbacks host;
    private final Annotation2 annotation;
    private final ReaderActionModeCallback callback;

    public MarkSelectionListener(ReaderCallbacks host, Annotation2 annotation, ReaderActionModeCallback callback) {
        this.host = host;
        this.annotation = annotation;
        this.callback = callback;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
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
                host.addMark(annotation, Annotation.AnnotationType.Underline, null);
                break;
            case 6:
                host.addMark(annotation, Annotation.AnnotationType.Crossed, null);
                break;
            default:
                return;
        }
        callback.onItemSelected(parent, view, position, id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
