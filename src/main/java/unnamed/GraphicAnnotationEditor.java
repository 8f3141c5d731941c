/*
 * A View laid over one page. It loads the page's graphic annotations from the AnnotationStore and
 * draws them, with a frame round the selected one. While editing, it turns touches into pen
 * strokes, erasures, selections or text boxes, according to the current tool. The editing bar
 * reports tool and style changes through the AnnotationListener methods; these change the selected
 * annotation or, when none of the matching kind is selected, the defaults in
 * GraphicAnnotationSettings for new ones. startEditing begins a session and onActionModeDestroyed
 * ends it, and every change is written to the store at once through store and delete.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.lifecycle.MutableLiveData;

import com.feuertrutz.brandschutzatlas.R;
import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationContent;
import com.softproduct.mylbw.model.AnnotationPlace;

import de.welralia.lookup.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Draws the graphic annotations of a page over it, while they are shown, and edits them with the
 * tool picked in the editing bar (GraphicAnnotationsController), which reports to it. Every change
 * goes to the AnnotationStore at once.
 */
public class GraphicAnnotationEditor extends View implements GraphicAnnotationsController.AnnotationListener {
    private final long versionId;
    private final int page;
    private final MutableLiveData<Boolean> inputLock;
    /**
     * Kept in drawing order, so later ones lie on top; find relies on this by searching from the
     * end.
     */
    private final List<GraphicAnnotation> annotations = new ArrayList<>();
    private final Paint selectionPaint = new Paint();
    private GraphicAnnotationsController controller;
    private Runnable endListener;
    private boolean editing;
    private Tool tool;
    /**
     * Outlined by onDraw and the target of the bar's style changes; null when nothing is selected.
     */
    private GraphicAnnotation selected;
    /**
     * The stroke being drawn between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; null otherwise.
     */
    private PathAnnotation drawn;

    /** page is the 0-based document page; inputLock is the page's, set while editing. */
    public GraphicAnnotationEditor(Context context, long versionId, int page, MutableLiveData<Boolean> inputLock) {
        super(context);
        this.versionId = versionId;
        this.page = page;
        this.inputLock = inputLock;
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setColor(0xFF808080);
        // Each stored graphic annotation of the page is rebuilt with fromItem and keeps its stored
        // item, so later changes update that item.
        for (AnnotationItem item : AnnotationStore.load(versionId, page, Annotation.AnnotationType.Graphic)) {
            annotations.add(GraphicAnnotation.fromItem(item));
        }
    }

    /**
     * Takes the editing bar's changes, with the annotation selected (or none), until the bar
     * closes; then runs onEnd.
     */
    public void startEditing(GraphicAnnotationsController controller, GraphicAnnotation annotation, Runnable onEnd) {
        this.controller = controller;
        endListener = onEnd;
        // The given annotation, possibly null, is outlined and is what style changes apply to.
        selected = annotation;
        controller.setListener(this);
        controller.setAnnotation(annotation);
        setEditing(true);
    }

    /**
     * While editing, the editor takes every touch on the page: the pager does not swipe and links
     * are not followed.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
        inputLock.setValue(editing);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With annotations switched off nothing is drawn, not even the selection, but the
        // annotations stay in the list.
        if (!AnnotationSettings.getInstance().isAnnotationsEnabled()) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        for (GraphicAnnotation annotation : annotations) {
            annotation.draw(canvas, getWidth(), getHeight(), density);
        }
        if (selected != null) {
            // The frame is drawn last so it lies over every annotation.
            canvas.drawRect(selected.getBounds(getWidth(), getHeight(), density), selectionPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editing) {
            // Returning false when not editing lets the page below handle the touch.
            return false;
        }
        // Keeps the parent from taking the gesture over, as a pager would on a sideways stroke.
        getParent().requestDisallowInterceptTouchEvent(true);
        int action = event.getActionMasked();
        boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        // Points are kept as fractions of the view: a touch at 540, 960 on a 1080 by 1920 view
        // becomes 0.5, 0.5, so drawings scale with the page.
        float x = event.getX() / getWidth();
        float y = event.getY() / getHeight();
        // find takes pixels, unlike x and y.
        GraphicAnnotation touched = find(event.getX(), event.getY());
        if (tool == Tool.DRAWING_1 || tool == Tool.DRAWING_2) {
            // Each ACTION_DOWN starts a new stroke with the current pen settings and adds it to
            // the list at once, so it shows while it is drawn.
            if (action == MotionEvent.ACTION_DOWN) {
                GraphicAnnotationSettings settings = GraphicAnnotationSettings.getInstance();
                drawn = new PathAnnotation(settings.getGraphicColor(), settings.getGraphicThickness(), settings.getGraphicOpacity());
                annotations.add(drawn);
            }
            // Events that come before any ACTION_DOWN, while drawn is still null, are ignored.
            if (drawn != null) {
                drawn.addPoint(x, y);
                // The whole stroke is stored once, at the end; until then its points exist only in
                // memory.
                if (end) {
                    store(drawn);
                    drawn = null;
                }
            }
        } else if (tool == Tool.ERASER && touched != null) {
            // This runs on every event, so dragging the eraser deletes each annotation it passes
            // over.
            delete(touched);
        } else if (tool == Tool.MULTISELECT && end) {
            // Lifting off over an empty spot passes null, which drops the selection.
            select(touched);
        } else if (tool == Tool.TEXT && end) {
            // The text box is placed where the finger was lifted.
            askText(x, y);
        }
        // Redraws after every event, so a stroke grows on screen as the finger moves.
        invalidate();
        return true;
    }

    /** The topmost annotation at x, y (pixels), or null. */
    private GraphicAnnotation find(float x, float y) {
        for (int i = annotations.size() - 1; i >= 0; i--) {
            if (annotations.get(i).contains(x, y, getWidth(), getHeight(), getResources().getDisplayMetrics().density)) {
                return annotations.get(i);
            }
        }
        return null;
    }

    private void askText(float x, float y) {
        EditText input = new EditText(getContext());
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.ga_template_text)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> addText(input.getText().toString(), x, y))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void addText(String text, float x, float y) {
        // Blank or whitespace-only text makes no annotation.
        if (text.trim().isEmpty()) {
            return;
        }
        // The new box takes its style from the current settings.
        TextAnnotation annotation = new TextAnnotation(text, x, y, GraphicAnnotationSettings.getInstance());
        annotations.add(annotation);
        store(annotation);
        invalidate();
    }

    private void select(GraphicAnnotation annotation) {
        selected = annotation;
        if (controller != null) {
            controller.setAnnotation(annotation);
            // The bar is given the new selection and told to refresh.
            controller.updateUi();
        }
    }

    /** Stores the annotation as drawn now: a new one with its place and drawing, or its new drawing. */
    private void store(GraphicAnnotation annotation) {
        // updateContent comes first, so a new item and an existing one both get the drawing as it
        // is now.
        String data = annotation.updateContent();
        if (annotation.getItem() == null) {
            AnnotationContent content = new AnnotationContent();
            content.setType(AnnotationContent.ContentType.Graphic);
            content.setData(data);
            // A new annotation starts and ends on this page and belongs to the groups selected in
            // the annotation service.
            Annotation drawing = new Annotation(versionId, Annotation.AnnotationType.Graphic, page, page);
            drawing.setGroupUuids(App.getAnnotationService().getSelectedGroupUuids());
            // The returned item is kept, so the next store of this annotation updates it instead
            // of adding a new one.
            annotation.setItem(AnnotationStore.add(drawing, new AnnotationPlace(page, page, null), content));
        } else {
            // The existing content object is changed in place, then written back.
            annotation.getItem().getContent().setData(data);
            AnnotationStore.updateContent(annotation.getItem().getContent());
        }
        if (controller != null) {
            controller.updateUi();
        }
    }

    private void delete(GraphicAnnotation annotation) {
        annotations.remove(annotation);
        // An annotation that was never stored has no item and is only removed from the list.
        if (annotation.getItem() != null) {
            AnnotationStore.delete(versionId, annotation.getItem().getAnnotation());
        }
        // Deleting the selected annotation also clears the selection and tells the bar, through
        // select.
        if (annotation == selected) {
            select(null);
        } else if (controller != null) {
            controller.updateUi();
        }
        invalidate();
    }

    /** A change to the selected annotation is stored and drawn. */
    private void changed() {
        // store needs selected to be non-null; the callers check its kind first, so it is.
        store(selected);
        invalidate();
    }

    @Override
    public void setBackgroundColor(Tool tool, int color) {
        // With a text box selected, the change applies to it and is stored; otherwise, even with a
        // path selected, it becomes the default for new text boxes.
        if (selected instanceof TextAnnotation) {
            ((TextAnnotation) selected).setBackgroundColor(color);
            changed();
        } else {
            GraphicAnnotationSettings.getInstance().setBackgroundColor(color);
        }
    }

    @Override
    public void setBorderColor(Tool tool, int color) {
        if (selected instanceof TextAnnotation) {
            ((TextAnnotation) selected).setBorderColor(color);
            changed();
        } else {
            GraphicAnnotationSettings.getInstance().setBorderColor(color);
        }
    }

    @Override
    public void setBorderThickness(Tool tool, int thickness) {
        if (selected instanceof TextAnnotation) {
            ((TextAnnotation) selected).setBorderThickness(thickness);
            changed();
        } else {
            GraphicAnnotationSettings.getInstance().setBorderThickness(thickness);
        }
    }

    @Override
    public void setGraphicColor(Tool tool, int color) {
        // The same holds for paths: a selected path takes the colour, and otherwise it becomes the
        // default for new strokes.
        if (selected instanceof PathAnnotation) {
            ((PathAnnotation) selected).setColor(color);
            changed();
        } else {
            GraphicAnnotationSettings.getInstance().setGraphicColor(color);
        }
    }

    @Override
    public void setGraphicThickness(Tool tool, int thickness) {
        if (selected instanceof PathAnnotation) {
            ((PathAnnotation) selected).setThickness(thickness);
            changed();
        } else {
            GraphicAnnotationSettings.getInstance().setGraphicThickness(thickness);
        }
    }

    @Override
    public void setGraphicOpacity(Tool tool, int opacity) {
        if (selected instanceof PathAnnotation) {
            ((PathAnnotation) selected).setOpacity(opacity);
            changed();
        } else {
            GraphicAnnotationSettings.getInstance().setGraphicOpacity(opacity);
        }
    }

    @Override
    public void setTextColor(Tool tool, int color) {
        if (selected instanceof TextAnnotation) {
            ((TextAnnotation) selected).setTextColor(color);
            changed();
        } else {
            GraphicAnnotationSettings.getInstance().setTextColor(color);
        }
    }

    @Override
    public void setTextSize(Tool tool, int size) {
        if (selected instanceof TextAnnotation) {
            ((TextAnnotation) selected).setTextSize(size);
            changed();
        } else {
            GraphicAnnotationSettings.getInstance().setTextSize(size);
        }
    }

    /** A new tool drops the selection; a pen brings its own colour, thickness and opacity. */
    @Override
    public void onToolChanged(Tool toolOld, Tool toolNew) {
        tool = toolNew;
        if (toolNew == Tool.DRAWING_1 || toolNew == Tool.DRAWING_2) {
            // setPen loads that pen's style into the settings, which the next ACTION_DOWN reads.
            GraphicAnnotationSettings.getInstance().setPen(toolNew);
        }
        selected = null;
        // The bar is told there is no selection, so its style changes go to the defaults again.
        controller.setAnnotation(null);
        invalidate();
    }

    /** Editing starts with pen 1; the bar takes this as its tool without telling onToolChanged. */
    @Override
    public Tool getDefaultTool() {
        tool = Tool.DRAWING_1;
        GraphicAnnotationSettings.getInstance().setPen(tool);
        return tool;
    }

    @Override
    public boolean isEmpty() {
        return annotations.isEmpty();
    }

    @Override
    public void onActionModeDestroyed() {
        // controller is dropped first, so the select and store calls that follow do not reach the
        // closed bar.
        controller = null;
        selected = null;
        tool = null;
        setEditing(false);
        invalidate();
        // The listener is cleared before it runs, so it runs only once, even if it starts a new
        // session.
        Runnable listener = endListener;
        endListener = null;
        if (listener != null) {
            listener.run();
        }
    }

    /** Deletes the given annotation, or all of the page's when it is null. */
    @Override
    public void deleteAnnotations(GraphicAnnotation annotation) {
        // When all are deleted, the loop runs over a copy, because delete removes from annotations
        // while it is walked.
        for (GraphicAnnotation deleted : annotation == null ? new ArrayList<>(annotations) : Collections.singletonList(annotation)) {
            delete(deleted);
        }
    }

    @Override
    public int getCount() {
        // Includes a stroke being drawn, since it joins the list at ACTION_DOWN.
        return annotations.size();
    }

    public enum Tool {
        DRAWING_1,
        DRAWING_2,
        TEXT,
        ERASER,
        MULTISELECT
    }
}
