/*
 * Feeds a list view with an account's gadgets, one built-in simple_list_item_1 row per gadget,
 * showing its name. setGadgets swaps the list, and the view reads it through getCount, getItem and
 * getView; every row gets the same click listener.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.softproduct.mylbw.api.impl.dto.GadgetNameAndMac;

import java.util.ArrayList;
import java.util.List;

/**
 * The gadgets of an account, one row each with the gadget's name. A tap on a row goes to the
 * click listener with the row's view.
 */
public class GadgetAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Starts empty, so the adapter can be shown before setGadgets is called.
     */
    private List<GadgetNameAndMac> gadgets = new ArrayList<>();
    private View.OnClickListener onGadgetClickListener;

    public GadgetAdapter(Context context) {
        this.context = context;
    }

    public void setOnGadgetClickListener(View.OnClickListener listener) {
        this.onGadgetClickListener = listener;
    }

    public void setGadgets(List<GadgetNameAndMac> gadgets) {
        this.gadgets = gadgets;
    }

    @Override
    public int getCount() {
        return gadgets.size();
    }

    @Override
    public Object getItem(int position) {
        return gadgets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so its text and listener are set again each time.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(gadgets.get(position).getName());
        // The listener receives only the row view, not the position.
        view.setOnClickListener(onGadgetClickListener);
        return view;
    }
}
