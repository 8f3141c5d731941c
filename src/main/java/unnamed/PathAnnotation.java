package unnamed;

/**
 * A drawn line: colour, thickness 1..15 and opacity 10..100 (percent).
 */
public class PathAnnotation extends GraphicAnnotation {
    private int color;
    private int thickness;
    private int opacity;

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
}
