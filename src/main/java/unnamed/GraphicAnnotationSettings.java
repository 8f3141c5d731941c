package unnamed;

/**
 * The values new graphic annotations start with.
 */
public class GraphicAnnotationSettings {
    private static final GraphicAnnotationSettings INSTANCE = new GraphicAnnotationSettings();
    // TODO(annotations): keep the values last picked in the editing bar.

    public static GraphicAnnotationSettings getInstance() {
        return INSTANCE;
    }

    public int getGraphicColor() {
        return 0xFFFF0000;
    }

    /** 1..15. */
    public int getGraphicThickness() {
        return 5;
    }

    /** 10..100 percent. */
    public int getGraphicOpacity() {
        return 100;
    }

    public int getTextColor() {
        return 0xFF000000;
    }

    public int getBackgroundColor() {
        return 0x00000000;
    }

    public int getBorderColor() {
        return 0xFF000000;
    }

    /** 1..15. */
    public int getBorderThickness() {
        return 1;
    }

    /** 8..48. */
    public int getTextSize() {
        return 12;
    }
}
