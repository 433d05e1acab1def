package com.zalsano.betonvereniging.studiedag.adapters.sectionadapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.widgets.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list adapter and puts a section header row before each run of items that the
 * sectionizer gives the same title. Headers are inflated from the given layout, their title set in
 * the title view and coloured, and their divider painted, with the given colour. With dividerOnly
 * the header shows no title, only the divider between two sections. Header rows are the pinned
 * view type of PinnedSectionListView.
 */
public class SimpleSectionAdapter<T> extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    private static final int VIEW_TYPE_SECTION_HEADER = 0;

    private final LayoutInflater inflater;
    private final BaseAdapter listAdapter;
    private final int sectionHeaderLayoutId;
    private final int sectionTitleTextViewId;
    private final Sectionizer<T> sectionizer;
    private final int color;
    private final int dividerId;
    private final boolean dividerOnly;

    /**
     * One entry per list position: -1 for a header, otherwise the index in the wrapped adapter.
     */
    private final List<Integer> indexes = new ArrayList<>();
    /**
     * The section title for each header position, null for items.
     */
    private final List<String> titles = new ArrayList<>();

    public SimpleSectionAdapter(Context context, BaseAdapter listAdapter, int sectionHeaderLayoutId, int sectionTitleTextViewId,
                                Sectionizer<T> sectionizer, int color, int dividerId, boolean dividerOnly) {
        this.inflater = LayoutInflater.from(context);
        this.listAdapter = listAdapter;
        this.sectionHeaderLayoutId = sectionHeaderLayoutId;
        this.sectionTitleTextViewId = sectionTitleTextViewId;
        this.sectionizer = sectionizer;
        this.color = color;
        this.dividerId = dividerId;
        this.dividerOnly = dividerOnly;
        // A changed cursor or list in the wrapped adapter changes the sections too.
        listAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                findSections();
                SimpleSectionAdapter.super.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                findSections();
                SimpleSectionAdapter.super.notifyDataSetInvalidated();
            }
        });
        findSections();
    }

    @SuppressWarnings("unchecked")
    private void findSections() {
        indexes.clear();
        titles.clear();
        String previous = null;
        int count = listAdapter.getCount();
        for (int i = 0; i < count; i++) {
            String title = sectionizer.getSectionTitleForItem((T) listAdapter.getItem(i));
            if (title == null) {
                title = "";
            }
            if (i == 0 || !title.equals(previous)) {
                indexes.add(-1);
                titles.add(title);
                previous = title;
            }
            indexes.add(i);
            titles.add(null);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        findSections();
        super.notifyDataSetChanged();
    }

    /**
     * The index in the wrapped adapter of the item at this list position. A header maps to the
     * first item of its section.
     */
    public int getIndexForPosition(int position) {
        if (indexes.get(position) < 0) {
            return indexes.get(position + 1);
        }
        return indexes.get(position);
    }

    public boolean isSectionHeader(int position) {
        return indexes.get(position) < 0;
    }

    @Override
    public int getCount() {
        return indexes.size();
    }

    @Override
    public Object getItem(int position) {
        return isSectionHeader(position) ? titles.get(position) : listAdapter.getItem(indexes.get(position));
    }

    @Override
    public long getItemId(int position) {
        return isSectionHeader(position) ? -1 : listAdapter.getItemId(indexes.get(position));
    }

    @Override
    public boolean hasStableIds() {
        return listAdapter.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return listAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isSectionHeader(position)) {
            return VIEW_TYPE_SECTION_HEADER;
        }
        int type = listAdapter.getItemViewType(indexes.get(position));
        return type == IGNORE_ITEM_VIEW_TYPE ? type : type + 1;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == VIEW_TYPE_SECTION_HEADER && !dividerOnly;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSectionHeader(position) && listAdapter.isEnabled(indexes.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isSectionHeader(position)) {
            return listAdapter.getView(indexes.get(position), convertView, parent);
        }
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(sectionHeaderLayoutId, parent, false);
        }
        TextView title = (TextView) view.findViewById(sectionTitleTextViewId);
        View divider = view.findViewById(dividerId);
        if (dividerOnly) {
            // Only a line between sections: none above the first one.
            title.setVisibility(View.GONE);
            if (divider != null) {
                divider.setBackgroundColor(color);
                divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            }
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(titles.get(position));
            title.setTextColor(color);
            if (divider != null) {
                divider.setBackgroundColor(color);
                divider.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }
}
