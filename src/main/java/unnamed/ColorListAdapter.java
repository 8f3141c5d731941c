/*
 * Builds each row as a TextView with a colour swatch drawn to its left, sized from the screen
 * density; the options come from setItems and the highlighted row from setSelectedColor.
 */
package unnamed;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a colour picker: a swatch and the colour's name; the selected colour's row is
 * activated.
 */
public class ColorListAdapter extends BaseAdapter {
    /**
     * Starts empty, so getCount is 0 before setItems; the list passed in is kept as it is, not
     * copied.
     */
    private List<GraphicAnnotationsController.ColorOption> items = new ArrayList<>();
    private int selectedColor;

    public void setItems(List<GraphicAnnotationsController.ColorOption> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setSelectedColor(int color) {
        // Does not refresh the rows; the new selection shows once they are rebuilt, for example
        // after setItems.
        this.selectedColor = color;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only if it is a TextView.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        GraphicAnnotationsController.ColorOption option = items.get(position);
        int color = ContextCompat.getColor(parent.getContext(), option.colorRes);
        // 24 dp in pixels: at a density of 2.0 the swatch is 48 px and each padding is 16 px.
        int size = (int) (24 * parent.getResources().getDisplayMetrics().density);
        GradientDrawable swatch = new GradientDrawable();
        swatch.setColor(color);
        swatch.setStroke(1, 0xFF808080);
        swatch.setSize(size, size);
        view.setPadding(size / 3, size / 3, size / 3, size / 3);
        view.setCompoundDrawablePadding(size / 3);
        view.setCompoundDrawablesWithIntrinsicBounds(swatch, null, null, null);
        view.setText(option.labelRes);
        // Compares resolved colour ints, so setSelectedColor takes a colour value, not a resource
        // id.
        view.setActivated(color == selectedColor);
        return view;
    }
}
