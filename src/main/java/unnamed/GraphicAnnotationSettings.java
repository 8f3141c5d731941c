/*
 * Keeps annotation defaults in a private SharedPreferences file, read and written through one
 * shared instance. Graphic values are stored under keys that start with the current pen's string
 * form, so each pen keeps its own colour, thickness and opacity. The text, background, border and
 * size values are shared by all pens. Callers set the pen first, then read or write its values;
 * every getter falls back to a fixed default until a value has been stored.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import de.welralia.lookup.App;

/**
 * The values new graphic annotations start with: the values last picked in the editing bar, kept
 * in the app's preferences. Each pen (DRAWING_1, DRAWING_2) keeps its own colour, thickness and
 * opacity; the graphic values are those of the pen last chosen.
 */
public class GraphicAnnotationSettings {
    private static final GraphicAnnotationSettings INSTANCE = new GraphicAnnotationSettings();
    private static final String PREFERENCES = "graphic_annotation_settings";
    /**
     * The pen is held only in memory, so each process starts with DRAWING_1 until setPen is
     * called.
     */
    private GraphicAnnotationEditor.Tool pen = GraphicAnnotationEditor.Tool.DRAWING_1;

    public static GraphicAnnotationSettings getInstance() {
        return INSTANCE;
    }

    /** Chooses the pen whose graphic values the getters and setters use. */
    public void setPen(GraphicAnnotationEditor.Tool pen) {
        this.pen = pen;
    }

    /** Pen 2 starts as a wide half-transparent yellow marker. */
    private boolean isMarker() {
        return pen == GraphicAnnotationEditor.Tool.DRAWING_2;
    }

    public int getGraphicColor() {
        // With DRAWING_2 and nothing stored, the key is DRAWING_2's string form plus _color and
        // the default is the marker colour; any other pen defaults to red.
        return get(pen + "_color", isMarker() ? 0xFFFFE020 : Color.RED);
    }

    /** 1..15. */
    public int getGraphicThickness() {
        return get(pen + "_thickness", isMarker() ? 15 : 5);
    }

    /** 10..100 percent. */
    public int getGraphicOpacity() {
        return get(pen + "_opacity", isMarker() ? 50 : 100);
    }

    public int getTextColor() {
        return get("text_color", Color.BLACK);
    }

    public int getBackgroundColor() {
        return get("background_color", Color.TRANSPARENT);
    }

    public int getBorderColor() {
        return get("border_color", Color.BLACK);
    }

    /** 1..15. */
    public int getBorderThickness() {
        return get("border_thickness", 1);
    }

    /** 8..48. */
    public int getTextSize() {
        return get("text_size", 12);
    }

    public void setGraphicColor(int color) {
        set(pen + "_color", color);
    }

    public void setGraphicThickness(int thickness) {
        set(pen + "_thickness", thickness);
    }

    public void setGraphicOpacity(int opacity) {
        set(pen + "_opacity", opacity);
    }

    public void setTextColor(int color) {
        set("text_color", color);
    }

    public void setBackgroundColor(int color) {
        set("background_color", color);
    }

    public void setBorderColor(int color) {
        set("border_color", color);
    }

    public void setBorderThickness(int thickness) {
        set("border_thickness", thickness);
    }

    public void setTextSize(int size) {
        set("text_size", size);
    }

    private static int get(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    private static void set(String key, int value) {
        // apply writes to disk in the background, but the new value is visible to the next getInt
        // at once.
        preferences().edit().putInt(key, value).apply();
    }

    private static SharedPreferences preferences() {
        // The preferences are looked up on every call through the application context, so the
        // class holds no Context of its own.
        return App.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
