package com.sollavo.v2.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list in sections: each section's header row, then its item rows. Headers and items are two
 * view types, so each recycles only into its own kind.
 */
public abstract class SectionsListViewAdapter extends BaseAdapter {

    private static final int TYPE_SECTION = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Kept as given, not copied. Later changes to the lists show only after notifyDataSetChanged.
     */
    private List<? extends List<?>> mSections = new ArrayList<List<?>>();

    public void setSections(List<? extends List<?>> sections) {
        mSections = sections;
        notifyDataSetChanged();
    }

    /** The row of a section's header. */
    public abstract View getSectionView(int sectionIndex, View convertView, ViewGroup parent);

    /** The row of an item; index is its row position in the list. */
    public abstract View getItemView(Object item, View convertView, ViewGroup parent, int index);

    /** The section of the row and the row within it, 0 being the section's header. */
    private int[] locate(int position) {
        int section = 0;
        // Row 0 is the header and rows 1..size are items, so a position past size lies in a later
        // section. For sections of 2 and 3 items: position 3 gives {1, 0}, the second header, and
        // 6 gives {1, 3}, its last item. Positions from getCount on run past the last section and
        // throw.
        while (position > mSections.get(section).size()) {
            position -= 1 + mSections.get(section).size();
            section++;
        }
        return new int[]{section, position};
    }

    @Override
    public int getCount() {
        int count = 0;
        for (List<?> section : mSections) {
            // Every section adds its header, even an empty one.
            count += 1 + section.size();
        }
        return count;
    }

    /** The item of the row, or the section's list for a header row. */
    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        // Minus 1 because row 0 is the header.
        return at[1] == 0 ? mSections.get(at[0]) : mSections.get(at[0]).get(at[1] - 1);
    }

    @Override
    public long getItemId(int position) {
        // Positions as ids, so ids change whenever setSections shifts rows.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] == 0 ? TYPE_SECTION : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        if (at[1] == 0) {
            return getSectionView(at[0], convertView, parent);
        }
        // index is the position in the whole list, not within the section.
        return getItemView(getItem(position), convertView, parent, position);
    }
}
