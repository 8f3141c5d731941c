/*
 * A text box annotation that takes its first style from the settings and draws itself scaled to
 * the page. Its position is stored relative to the page and multiplied by the page width and
 * height. Text size and border thickness are multiplied by the screen density. draw and getBounds
 * build the same paint, so the drawn box always matches the reported bounds.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A text box on a page: text size 8..48, text, background and border colours, border thickness
 * 1..15; x, y is its top left corner.
 */
public class TextAnnotation extends GraphicAnnotation {
    private int textSize;
    private int textColor;
    private int backgroundColor;
    private int borderColor;
    private int borderThickness;
    private String text;
    /**
     * Fractions of the page size: getBounds multiplies x by the width and y by the height.
     */
    private float x;
    private float y;

    /**
     * Copies the style values from the settings, so later changes to the settings do not restyle
     * this annotation.
     */
    TextAnnotation(String text, float x, float y, GraphicAnnotationSettings settings) {
        this.text = text;
        this.x = x;
        this.y = y;
        textSize = settings.getTextSize();
        textColor = settings.getTextColor();
        backgroundColor = settings.getBackgroundColor();
        borderColor = settings.getBorderColor();
        borderThickness = settings.getBorderThickness();
    }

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

    public String getText() {
        return text;
    }

    void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    void setBorderThickness(int borderThickness) {
        this.borderThickness = borderThickness;
    }

    @Override
    void draw(Canvas canvas, int width, int height, float density) {
        Paint paint = textPaint(density);
        RectF box = getBounds(width, height, density);
        paint.setColor(backgroundColor);
        canvas.drawRect(box, paint);
        // One paint draws the fill, the border and the text, so the style must return to FILL
        // before the text; otherwise the glyphs would be drawn as outlines.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderThickness * density);
        paint.setColor(borderColor);
        canvas.drawRect(box, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        // The baseline sits one margin plus the descent above the bottom, so descenders end one
        // margin above the box edge. With size 16 and density 2, that margin is 8 pixels.
        canvas.drawText(text, box.left + textSize * density / 4, box.bottom - textSize * density / 4 - paint.descent(), paint);
    }

    /** The text with a margin of a quarter of its size. */
    @Override
    RectF getBounds(int width, int height, float density) {
        Paint paint = textPaint(density);
        // With size 16 and density 2 the paint size is 32 and the margin 8, so the box is the text
        // width plus 16 wide and the line height plus 16 tall.
        float margin = textSize * density / 4;
        return new RectF(x * width, y * height, x * width + paint.measureText(text) + 2 * margin,
                y * height + paint.descent() - paint.ascent() + 2 * margin);
    }

    private Paint textPaint(float density) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize * density);
        return paint;
    }
}
