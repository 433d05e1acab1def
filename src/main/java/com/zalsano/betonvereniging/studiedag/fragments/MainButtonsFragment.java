/*
 * Turns the fragment's arguments into a grid of module buttons, with their titles, colours, icons
 * and badges read from the local database. onCreateView removes duplicate ids from the argument
 * array and asks the database for those buttons. It lays the buttons out in rows of equal height,
 * using the row and per-page counts stored in the database. Each button's badge view is kept by
 * action type, so the host can later call updateBadge to refresh a count without rebuilding the
 * page. Every database use takes the helper and gives it back in a finally block.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * One page of module buttons on the home screen. The arguments hold the look-and-feel ids of the
 * page's buttons ("model_ids") and the button style ("type": 1001 tiles without gaps, 1002 tiles
 * with gaps). A button opens its module; the navigation menu button (action type 51) asks the
 * host to open the drawer.
 */
public class MainButtonsFragment extends BaseFragment {

    public static final String ARG_MODEL_IDS = "model_ids";
    public static final String ARG_TYPE = "type";

    private static final int TYPE_ONE = 1001;
    private static final int NAVIGATION_MENU_ACTION_TYPE = 51;

    /**
     * The badge of each button on this page, by the button's action type.
     */
    private final SparseArray<TextView> badges = new SparseArray<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page fills its parent, and its rows share that height equally because each row is
        // added with height 0 and weight 1.
        LinearLayout page = new LinearLayout(getActivity());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // With no arguments, or no ids in them, the page stays an empty layout.
        int[] modelIds = getArguments() != null ? getArguments().getIntArray(ARG_MODEL_IDS) : null;
        if (modelIds == null || modelIds.length == 0) {
            return page;
        }
        // A missing type counts as 1001, so buttons then have no gaps.
        boolean typeOne = getArguments().getInt(ARG_TYPE, TYPE_ONE) == TYPE_ONE;
        // The dimension is cut to whole pixels; 1002 and any other type get this gap.
        int gap = typeOne ? 0 : (int) getResources().getDimension(R.dimen.base_margin_quarter);

        // The set passes each id only once. It keeps no order, so the cursor's row order, not the
        // array's, decides where a button goes.
        Set<Integer> ids = new HashSet<>();
        for (int id : modelIds) {
            ids.add(id);
        }

        SQLiteDataHelper dbHelper = getHelperInternal();
        Cursor cursor = null;
        try {
            // Both counts are raised to at least 1, so the division below and the modulo in the
            // loop never divide by zero.
            int rows = Math.max(1, LFUtils.getHomeCountOfButtonsRow(dbHelper));
            int perPage = Math.max(1, LFUtils.getHomeButtonsCountOnPage(dbHelper));
            // This is the number of columns, rounded up: 7 buttons per page over 3 rows gives (7 +
            // 2) / 3 = 3 columns.
            int columns = (perPage + rows - 1) / rows;

            cursor = dbHelper.getPreparedQueries().getLooknFeelButtons(Global.currentLanguage, ids,
                    "L._id AS _id", "L.actionType AS actionType", "R.localizedLFTitle AS title");

            LinearLayout row = null;
            int index = 0;
            if (cursor.moveToFirst()) {
                do {
                    // A new row starts every columns buttons. With 3 columns, buttons 0, 3 and 6
                    // each open a row.
                    if (index % columns == 0) {
                        row = newRow(page, gap);
                    }
                    // The column names are the aliases given in the query's projection just below
                    // the try.
                    final int ownerId = cursor.getInt(cursor.getColumnIndex("_id"));
                    final int actionType = cursor.getInt(cursor.getColumnIndex("actionType"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    // A button without a localized title falls back to the title stored for its
                    // action type.
                    if (TextUtils.isEmpty(title)) {
                        title = LFUtils.getTitle(actionType, dbHelper);
                    }
                    row.addView(createButton(inflater, row, dbHelper, ownerId, actionType, title, gap));
                    index++;
                } while (cursor.moveToNext());
            }
            // Empty cells keep the last row's buttons as wide as the others.
            while (row != null && index % columns != 0) {
                View filler = new View(getActivity());
                // Width 0 with weight 1 matches a button's params, so each filler takes exactly
                // one cell. Seven buttons in 3 columns get two fillers, and index ends at 9.
                row.addView(filler, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                index++;
            }
        } finally {
            // The cursor is closed and the helper released even when a lookup throws midway.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        return page;
    }

    private LinearLayout newRow(LinearLayout page, int gap) {
        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        // The top margin spaces the rows; for type 1001 it is 0.
        params.setMargins(0, gap, 0, 0);
        page.addView(row, params);
        return row;
    }

    private View createButton(LayoutInflater inflater, ViewGroup row, SQLiteDataHelper dbHelper, int ownerId,
                              final int actionType, final String title, int gap) {
        View button = inflater.inflate(R.layout.main_button_item, row, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        // Each button has the gap on both sides, so neighbours are two gaps apart and the row
        // edges one gap.
        params.setMargins(gap, 0, gap, 0);
        button.setLayoutParams(params);

        String owner = String.valueOf(ownerId);
        // Colour kind 1 is used as the background and kind 2 as the title colour, both looked up
        // by the button's id as text.
        int bgColor = dbHelper.getPreparedQueries().getLooknFeelColor(owner, 1);
        button.setBackgroundColor(bgColor);

        TextView titleView = (TextView) button.findViewById(R.id.main_button_title);
        titleView.setText(title);
        titleView.setTextColor(dbHelper.getPreparedQueries().getLooknFeelColor(owner, 2));

        ImageView icon = (ImageView) button.findViewById(R.id.main_button_icon);
        int imageId = dbHelper.getPreparedQueries().getLooknFeelImage(owner, 22, LFUtils.getScreenDpi(getActivity()));
        // Only a positive image id is loaded; otherwise the icon from the layout stays.
        if (imageId > 0) {
            AsyncImageLoader.displayImage(icon, imageId);
        }

        TextView badge = (TextView) button.findViewById(R.id.main_button_badge);
        // Two buttons with the same action type share one key, so only the later badge stays
        // reachable through updateBadge.
        badges.put(actionType, badge);
        showBadge(badge, LFUtils.getBadgeCount(actionType, dbHelper));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionType == NAVIGATION_MENU_ACTION_TYPE) {
                    if (getActivity() instanceof OpenNavigationDrawerInterface) {
                        ((OpenNavigationDrawerInterface) getActivity()).open();
                    }
                } else {
                    ActivityUnits.goToModuleByActionType(actionType, getActivity(), title, null);
                }
            }
        });
        return button;
    }

    private void showBadge(TextView badge, int count) {
        badge.setText(String.valueOf(count));
        // A count of zero or less hides the badge entirely.
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Refreshes the badge of the button with this action type. Returns false when the page is not
     * built yet or holds no such button.
     */
    public boolean updateBadge(int actionType) {
        TextView badge = badges.get(actionType);
        // A null activity means the fragment is detached, so the database is not opened.
        if (badge == null || getActivity() == null) {
            return false;
        }
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            showBadge(badge, LFUtils.getBadgeCount(actionType, dbHelper));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        return true;
    }

    /**
     * Implemented by the home screen, which opens the navigation drawer for the menu button.
     */
    public interface OpenNavigationDrawerInterface {
        void open();
    }
}
