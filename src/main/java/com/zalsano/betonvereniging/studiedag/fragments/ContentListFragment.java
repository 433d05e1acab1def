/*
 * Loads the content entries for one action type through a loader and opens a tapped entry as a
 * module, a content page or a web container. setData supplies the action type and whether a
 * one-entry list should open its entry at once; both survive recreation through saved state.
 * onActivityCreated starts the loader, whose worker runs the database query; onLoadFinished builds
 * the adapter on the first result and only swaps cursors afterwards, and update restarts the
 * loader to requery.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.ContentListCursorAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.loaders.CommonCursorLoader;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentListModel;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class ContentListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The same id is used by initLoader and restartLoader so both address one loader.
     */
    private static final int LOADER_ID = 435715;

    private int actionType;
    private ListView vList;
    private boolean openItemIfWeHaveOnlyOneItem = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The current field value is the default, so a missing key leaves the field unchanged.
            actionType = savedInstanceState.getInt("action_type", actionType);
            openItemIfWeHaveOnlyOneItem = savedInstanceState.getBoolean("open_single_item", openItemIfWeHaveOnlyOneItem);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.content_list_fragment, container, false);

        vList = (ListView) view.findViewById(R.id.list1);
        vList.setEmptyView(view.findViewById(R.id.empty_view));
        vList.setDivider(null);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this id, so after recreation the last result
        // can be delivered again instead of starting a new query.
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    /**
     * Call before the fragment is shown. These values are put into saved state and restored
     * after recreation.
     */
    public ContentListFragment setData(int actionType, boolean openItemIfWeHaveOnlyOneItem) {
        this.actionType = actionType;
        this.openItemIfWeHaveOnlyOneItem = openItemIfWeHaveOnlyOneItem;
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("action_type", actionType);
        outState.putBoolean("open_single_item", openItemIfWeHaveOnlyOneItem);
    }

    private ContentListCursorAdapter.OnContentClickListener onContentClickListener = new ContentListCursorAdapter.OnContentClickListener() {
        @Override
        public void onClick(int contentType, String content, String title) {

            // For modules and content pages the content text is parsed with Integer.valueOf, which
            // throws NumberFormatException on non-numeric text; web containers get the text as is,
            // and any other content type is ignored.
            if (contentType == ContentListModel.ContentType.MODULE.get()) {
                ActivityUnits.goToModuleByActionType(Integer.valueOf(content), getActivity(), title, null);
            } else if (contentType == ContentListModel.ContentType.CONTENT_PAGE.get()) {
                String titleFromIntent = getActivity().getIntent().getStringExtra("title");
                SQLiteDataHelper dbHelper = getHelperInternal();
                try {
                    // A non-empty "title" extra from the host wins; otherwise the title is looked
                    // up for the host's "action_type" extra, -1 when absent, and the helper is
                    // released even if that lookup throws.
                    title = TextUtils.isEmpty(titleFromIntent) ? LFUtils.getTitle(getActivity().getIntent().getIntExtra("action_type", -1), dbHelper) : titleFromIntent;
                } finally {
                    releaseHelperInternal();
                }
                ActivityUnits.showContentPageById(getActivity(), Integer.valueOf(content), title);
            } else if (contentType == ContentListModel.ContentType.WEB_CONTAINER.get()) {
                ActivityUnits.goToWebSiteFromContentList(getActivity(), content, title, null);
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new CommonCursorLoader(getActivity(), bundle, new CommonCursorLoader.CursorLoaderWorker() {
            @Override
            public Cursor loadCursor(Context context, Bundle args) {
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                try {
                    // actionType is read when the load runs, so a restart after setData picks up
                    // the new value; actionType == 0 is passed as the second flag.
                    return dbHelper.getPreparedQueries().getContentList(actionType, actionType == 0, 0, Global.currentLanguage, ContentListModel.COLUMN_NAMES_TO_SELECT);
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
        // Once an adapter exists later results only swap the cursor, so the single-entry check
        // runs only on the first non-null result; a null first result leaves the list without an
        // adapter and the empty view shows.
        if (vList.getAdapter() != null) {
            ((ContentListCursorAdapter) vList.getAdapter()).changeCursor(result);
        } else if (result != null) {
            vList.setAdapter(new ContentListCursorAdapter(getActivity(), result, R.layout.content_list_row, onContentClickListener));

            // With the flag set and exactly one row, that row is opened through the same click
            // handler and the host is finished, so the user never sees a one-item list; with two
            // rows the list is simply shown.
            if (openItemIfWeHaveOnlyOneItem && result.getCount() == 1) {
                result.moveToFirst();
                // getColumnIndex returns -1 for a name not in the selected columns, so these three
                // names must be among ContentListModel.COLUMN_NAMES_TO_SELECT.
                onContentClickListener.onClick(result.getInt(result.getColumnIndex("content_type")), result.getString(result.getColumnIndex("content")), result.getString(result.getColumnIndex("localized_title")));
                activity.finish();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter lets go of the cursor here because the loader's data is no longer valid
        // after a reset.
        if (vList.getAdapter() != null)
            ((ContentListCursorAdapter) vList.getAdapter()).changeCursor(null);
    }

    public void update() {
        if (activity != null) {
            // Skipped until onAttach has set activity; restartLoader drops any running load and
            // queries again with the current actionType.
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }
}
