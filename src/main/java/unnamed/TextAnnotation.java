package unnamed;

/**
 * A text box on a page: text size 8..48, text, background and border colours, border thickness
 * 1..15.
 */
public class TextAnnotation extends GraphicAnnotation {
    private int textSize;
    private int textColor;
    private int backgroundColor;
    private int borderColor;
    private int borderThickness;

    @Override
    public Type getType() {
        return Type.TEXT;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderThickness() {
        return borderThickness;
    }
}
