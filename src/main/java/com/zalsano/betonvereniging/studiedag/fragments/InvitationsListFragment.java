package com.zalsano.betonvereniging.studiedag.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.InvitationsCursorAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LFModel;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.ReviewInviteDialog;

/**
 * The current user's invitations to meetings that are not answered yet, sent and received: who,
 * when and where. Tapping a received one opens ReviewInviteDialog, whose answer the host activity
 * hears as its UpdateInvitationsListener.
 */
public class InvitationsListFragment extends BaseFragment {

    private static final String[] COLUMNS = new String[]{
            "I._id",
            "startTime",
            "endTime",
            "rating",
            "U.image",
            "localizedLocationTitle",
            "localizedFloorTitle",
            "first_name",
            "last_name",
            "name_insertion",
            "full_name"};

    private ListView list;
    private InvitationsCursorAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.networking_users, container, false);
        list = (ListView) view.findViewById(R.id.list_view);
        list.setEmptyView(view.findViewById(R.id.empty_view));
        list.setOnItemClickListener(onItemClickListener);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            // The floor is named beside the room only when the meeting places lie on more than one.
            Cursor floors = dbHelper.getPreparedQueries().getFloorsForMeetings(Global.currentLanguage, "F._id");
            boolean showFloors = floors.getCount() > 1;
            floors.close();
            adapter = new InvitationsCursorAdapter(getActivity(), getCursor(dbHelper),
                    ConfigUnits.getBoolean(dbHelper, "scoreEnabled"), showFloors,
                    ConfigUnits.getString(dbHelper, "eventsTimeZone"));
            list.setAdapter(adapter);
            readIfShown(dbHelper);
        } finally {
            if (dbHelper != null) releaseHelperInternal();
        }
    }

    @Override
    public void onDestroyView() {
        if (adapter != null)
            adapter.changeCursor(null);
        super.onDestroyView();
    }

    private Cursor getCursor(SQLiteDataHelper dbHelper) {
        return dbHelper.getPreparedQueries().getInvitations(Global.currentLanguage, -1,
                NetworkingUtils.getCurrentUserId(), false, COLUMNS);
    }

    /**
     * Reads the invitations again; does nothing before the list is made.
     */
    public void update() {
        if (adapter == null) {
            return;
        }
        SQLiteDataHelper dbHelper = getHelperInternal();
        try {
            adapter.changeCursor(getCursor(dbHelper));
            readIfShown(dbHelper);
        } finally {
            if (dbHelper != null) releaseHelperInternal();
        }
    }

    /**
     * The tab came on screen: what it lists is seen.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isAdded()) {
            update();
        }
    }

    /**
     * While the tab is on screen, the invitations it shows are no longer new, and the messages
     * badge is updated, as NotificationsFragment does for notifications. A list reloaded after
     * the screen has closed marks nothing.
     */
    private void readIfShown(SQLiteDataHelper dbHelper) {
        if (!getUserVisibleHint() || !isAdded()) {
            return;
        }
        dbHelper.readAllInvitations();
        Intent intent = new Intent(ActivityUnits.buildCustomIntentAction(getActivity(), "action_update_badges"));
        intent.putExtra("contentTypes", LFModel.INVITATION_MODULES);
        getActivity().sendBroadcast(intent);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SQLiteDataHelper dbHelper = getHelperInternal();
            try {
                // The user's own invitations wait for the others' answer.
                if (dbHelper.getInvitationsDao().queryForId((int) id).getAuthorId() != NetworkingUtils.getCurrentUserId()) {
                    new ReviewInviteDialog(getActivity(), (int) id);
                }
            } finally {
                if (dbHelper != null) releaseHelperInternal();
            }
        }
    };
}
