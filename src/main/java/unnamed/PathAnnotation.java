/*
 * A freehand stroke stored as x, y pairs. addPoint grows the array by one pair. draw, getBounds
 * and contains scale each pair by the page width and height, and scale the thickness by density.
 * draw strokes a round-capped path, getBounds is the box around all points widened by half the
 * stroke, and contains tests a touch against the points.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Arrays;

/**
 * A drawn line: colour, thickness 1..15 (dp) and opacity 10..100 (percent), through its points.
 */
public class PathAnnotation extends GraphicAnnotation {
    private int color;
    private int thickness;
    private int opacity;
    /** x, y pairs. */
    private float[] points = new float[0];

    PathAnnotation(int color, int thickness, int opacity) {
        this.color = color;
        this.thickness = thickness;
        this.opacity = opacity;
    }

    @Override
    public Type getType() {
        return Type.PATH;
    }

    public int getColor() {
        return color;
    }

    public int getThickness() {
        return thickness;
    }

    public int getOpacity() {
        return opacity;
    }

    void setColor(int color) {
        this.color = color;
    }

    void setThickness(int thickness) {
        this.thickness = thickness;
    }

    void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    void addPoint(float x, float y) {
        // Grows by exactly one pair each time, so the length is always even and twice the point
        // count.
        points = Arrays.copyOf(points, points.length + 2);
        points[points.length - 2] = x;
        points[points.length - 1] = y;
    }

    @Override
    void draw(Canvas canvas, int width, int height, float density) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(thickness * density);
        paint.setColor(color);
        // Percent to 0..255: opacity 50 gives 50 * 255 / 100 = 127.
        paint.setAlpha(opacity * 255 / 100);
        Path path = new Path();
        // A line from the first point to itself, so that a single tap leaves a dot.
        path.moveTo(points[0] * width, points[1] * height);
        for (int i = 0; i < points.length; i += 2) {
            path.lineTo(points[i] * width, points[i + 1] * height);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    RectF getBounds(int width, int height, float density) {
        // Starts as a zero-size box at the first point, which union then grows.
        RectF bounds = new RectF(points[0] * width, points[1] * height, points[0] * width, points[1] * height);
        for (int i = 0; i < points.length; i += 2) {
            bounds.union(points[i] * width, points[i + 1] * height);
        }
        // Widened by half the stroke on each side: thickness 4 at density 2 adds 4 px per side.
        bounds.inset(-thickness * density / 2, -thickness * density / 2);
        return bounds;
    }

    /** A touch is on the line when it is near one of its points. */
    @Override
    boolean contains(float x, float y, int width, int height, float density) {
        for (int i = 0; i < points.length; i += 2) {
            // The touch radius is half the stroke plus 12 dp: thickness 4 at density 2 gives (2 +
            // 12) * 2 = 28 px.
            if (Math.hypot(points[i] * width - x, points[i + 1] * height - y) <= (thickness / 2f + 12) * density) {
                return true;
            }
        }
        return false;
    }
}
