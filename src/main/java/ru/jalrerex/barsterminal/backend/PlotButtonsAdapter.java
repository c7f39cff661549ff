/*
 * Backs a list of plot toggle buttons with views that are inflated once and kept in a list, so
 * each row keeps its own view instead of being recycled. Each toggle's click listener carries the
 * index its view got when it was added. The listener uses that index as the plot index in
 * PlotsActivity.manager to show or hide the plot.
 */
package ru.jalrerex.barsterminal.backend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ToggleButton;

import java.util.ArrayList;

import ru.jalrerex.barsterminal.PlotsActivity;
import ru.jalrerex.barsterminal.R;

public class PlotButtonsAdapter extends BaseAdapter {
    private Context context = null;
    private ArrayList<View> data = null;

    public PlotButtonsAdapter(Context context) {
        super();
        this.context = context;
        data = new ArrayList<View>();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Inflates with no parent, so the returned view is not attached; pass it to addView.
     */
    public static View makeView(Context context)
    {
        return LayoutInflater.from(context).inflate(R.layout.plot_button_item, null);
    }

    public void notifyChange() {
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    /**
     * The listener gets the view's list position. That position must match the plot's index in the
     * manager for the toggle to act on the right plot.
     */
    public void addView (View view) {
        data.add(view);
        ToggleButton toggle = (ToggleButton) view.findViewById(R.id.plot_button);
        toggle.setOnClickListener(new ButtonListener(data.size()-1));
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the stored view whenever position is in range, ignoring convertView. Out of range,
     * it hands back convertView unchanged.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View retView = convertView;
        if (position < data.size()) {
            retView = data.get(position);
        }
        return retView;
    }

    class ButtonListener implements View.OnClickListener {
        int position = 0;
        ButtonListener(int position) {
            super();
            this.position = position;
        }

        /**
         * Does nothing when PlotsActivity.manager is null. Otherwise the toggle's checked state
         * becomes the plot's visibility.
         */
        public void onClick(View view) {
            if (PlotsActivity.manager != null) {
                PlotsTempData.PlotData data
                        = PlotsActivity.manager.getPlot(position);
                ToggleButton button = (ToggleButton) view;
                data.setVisibility(button.isChecked());
                notifyChange();

            }

        }
    };

}
