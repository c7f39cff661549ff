package ru.jalrerex.barsterminal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Row i shows entries[i] in the text colour colors[i]; the resource's root must be a TextView.
 */
public class ColoredAdapter extends ArrayAdapter<String> {
	private List<Integer> colors;

	public ColoredAdapter(Context context, int resource, List<String> entries,
			List<Integer> colors) {
		super(context, resource, entries);
		this.colors = colors;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setTextColor(colors.get(position));
		return view;
	}
}
