package unnamed;

/**
 * A drawn annotation on a page: a path or a text box. Its content is the stored drawing, null while
 * nothing has been drawn.
 */
public abstract class GraphicAnnotation {

    public enum Type {
        PATH,
        TEXT
    }

    private String content;

    public String getContent() {
        return content;
    }

    public abstract Type getType();
}
