package unnamed;

/**
 * Draws and edits the graphic annotations of a page with the tool picked in the editing bar.
 */
public class GraphicAnnotationEditor {
    // TODO(annotations): the page's editor, which GraphicAnnotationsController reports to.

    public enum Tool {
        DRAWING_1,
        DRAWING_2,
        TEXT,
        ERASER,
        MULTISELECT
    }
}
