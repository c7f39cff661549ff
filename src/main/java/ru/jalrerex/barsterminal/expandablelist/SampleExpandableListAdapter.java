/*
 * Keeps group names and one child list per group in two parallel lists with the same indices, and
 * feeds them to an ExpandableListView. Each mutator changes the lists and then posts a refresh to
 * the UI thread through the given activity. That refresh also expands every group that has at
 * least one child. Ids are plain positions and are declared unstable, so the view rebinds rows by
 * position after each change.
 */
package ru.jalrerex.barsterminal.expandablelist;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.jalrerex.barsterminal.R;

/**
 * Groups of names. Every change is shown at once, with the groups that have children opened.
 */
public class SampleExpandableListAdapter extends BaseExpandableListAdapter {
	/**
	 * Used only to inflate the row layouts.
	 */
	private Context context;
	private Activity activity;
	private ExpandableListView listView;
	/**
	 * groups.get(i) and children.get(i) belong together; addGroup grows both lists at once to keep
	 * their sizes equal.
	 */
	private ArrayList<String> groups = new ArrayList<String>();
	private ArrayList<ArrayList<String>> children = new ArrayList<ArrayList<String>>();

	public SampleExpandableListAdapter(Context context, Activity activity,
			ExpandableListView listView) {
		this.context = context;
		this.activity = activity;
		this.listView = listView;
	}

	public void addGroup(String name) {
		groups.add(name);
		children.add(new ArrayList<String>());
		changed();
	}

	/**
	 * group must be an existing index, or the list throws before changed() runs.
	 */
	public void addChild(int group, String name) {
		children.get(group).add(name);
		changed();
	}

	/**
	 * The group stays. An emptied group is no longer expanded by later refreshes, but it is not
	 * collapsed either.
	 */
	public void removeChildren(int group) {
		children.get(group).clear();
		changed();
	}

	/**
	 * Mutators may be called off the UI thread, so the refresh is posted to it. The lists are read
	 * when the Runnable runs, not when it is posted, so each queued refresh sees the latest state.
	 */
	private void changed() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				notifyDataSetChanged();
				// Skips expanding until the view has an adapter; expanding before that has nothing
				// to act on.
				if (listView.getExpandableListAdapter() == null)
					return;
				for (int i = 0; i < groups.size(); i++) {
					if (children.get(i).size() > 0)
						listView.expandGroup(i);
				}
			}
		});
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group 2 gets id 2. Child 0 of every group gets id 0, so child ids repeat across groups;
		// hasStableIds returning false matches this.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// Reuses a recycled row when one is given. The group layout's root is itself the TextView.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.group_item, parent, false);
		((TextView) convertView).setText(getGroup(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		// In the child layout the text sits in text1 inside the root, unlike the group layout.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.child_item, parent, false);
		((TextView) convertView.findViewById(R.id.text1)).setText(getChild(groupPosition,
				childPosition));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
