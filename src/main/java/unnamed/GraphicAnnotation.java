/*
 * Base of drawn annotations. Gson turns a subclass's own drawing fields into the content string
 * and back, and content and item are transient so they stay out of that JSON. fromItem rebuilds
 * the right subclass from a stored item; draw, getBounds and contains take the page size in
 * pixels.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

/**
 * A drawn annotation on a page: a path or a text box. Its content is the stored drawing (this
 * object as JSON), null while nothing has been drawn. Places are fractions of the page's width and
 * height.
 */
public abstract class GraphicAnnotation {

    public enum Type {
        PATH,
        TEXT
    }

    private transient String content;
    /** The stored annotation; null until it is stored. */
    private transient AnnotationItem item;

    public String getContent() {
        return content;
    }

    public AnnotationItem getItem() {
        return item;
    }

    void setItem(AnnotationItem item) {
        this.item = item;
    }

    /** Takes the drawing as it is now as its content, and returns it. */
    String updateContent() {
        // Must run after every change, so the content matches the drawing before it is stored.
        content = new Gson().toJson(this);
        return content;
    }

    /** The annotation whose drawing the stored item holds. */
    static GraphicAnnotation fromItem(AnnotationItem item) {
        String data = item.getContent().getData();
        // A JSON object with a "text" member is read as a TextAnnotation; any other is read as a
        // PathAnnotation.
        boolean text = JsonParser.parseString(data).getAsJsonObject().has("text");
        GraphicAnnotation annotation = new Gson().fromJson(data, text ? TextAnnotation.class : PathAnnotation.class);
        // These are set after parsing because Gson does not fill transient fields.
        annotation.item = item;
        annotation.content = data;
        return annotation;
    }

    public abstract Type getType();

    /** Draws it on a page of the given size in pixels; density is the pixels of a dp. */
    abstract void draw(Canvas canvas, int width, int height, float density);

    /** Where it lies on a page of the given size. */
    abstract RectF getBounds(int width, int height, float density);

    /** Whether a touch at x, y (pixels) is on it. */
    boolean contains(float x, float y, int width, int height, float density) {
        // Hit testing uses the bounding rectangle, so a touch inside it but off a path's stroke
        // still counts.
        return getBounds(width, height, density).contains(x, y);
    }
}
