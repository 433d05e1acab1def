package com.zalsano.betonvereniging.studiedag.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.astuetz.PagerSlidingTabStrip;
import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.NetworkingMessagesPagesAdapter;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.BaseFragment;
import com.zalsano.betonvereniging.studiedag.fragments.InvitationsListFragment;
import com.zalsano.betonvereniging.studiedag.fragments.NetworkingChatListFragment;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.service.NotificationsFragment;
import com.zalsano.betonvereniging.studiedag.tasks.GetChatsTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetInvitationsTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetNotificationsTask;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.ReviewInviteDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages module: the notifications and, for a signed-in user, the chats and, when invitations
 * are enabled, the invitations. The "open_notifications", "open_chats" and "open_invitations"
 * extras choose the tab; with "ShowChat" the chat with the "user_id" extra opens as well. The lists
 * are fetched from the server when the screen starts.
 */
public class MessagesActivity extends BaseActivity implements ReviewInviteDialog.UpdateInvitationsListener {

    private static final int REQUEST_CHAT = 1701;

    private ViewPager viewPager;
    private NotificationsFragment notificationsFragment;
    private NetworkingChatListFragment chatsFragment;
    private InvitationsListFragment invitationsFragment;
    private int invitationsPage;
    private int eventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventId = getIntent().getIntExtra("event_id", 0);
        String title = getIntent().getStringExtra("title");
        boolean invitationsEnabled;
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(63, dbHelper);
            }
            invitationsEnabled = ConfigUnits.getBoolean(dbHelper, "networkingInvitationsEnabled");
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);

        ArrayList<BaseFragment> fragments = new ArrayList<>();
        List<String> pageTitles = new ArrayList<>();
        notificationsFragment = new NotificationsFragment().setData(eventId);
        fragments.add(notificationsFragment);
        pageTitles.add(getString(R.string.activities_tab_notifications));
        if (NetworkingUtils.getCurrentUserId() != -1) {
            chatsFragment = new NetworkingChatListFragment();
            fragments.add(chatsFragment);
            pageTitles.add(getString(R.string.activities_tab_chats));
            if (invitationsEnabled) {
                invitationsFragment = new InvitationsListFragment();
                invitationsPage = fragments.size();
                fragments.add(invitationsFragment);
                pageTitles.add(getString(R.string.invitations_tab));
            }
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new NetworkingMessagesPagesAdapter(getSupportFragmentManager(), fragments, pageTitles));
        PagerSlidingTabStrip titles = (PagerSlidingTabStrip) findViewById(R.id.titles);
        LFUtils.prepareTabsView(this, titles, eventId);
        titles.setViewPager(viewPager);

        openRequestedTab(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openRequestedTab(intent);
    }

    private void openRequestedTab(Intent intent) {
        if (intent.getBooleanExtra("open_chats", false) && chatsFragment != null) {
            viewPager.setCurrentItem(1);
            if (intent.getBooleanExtra("ShowChat", false) && intent.hasExtra("user_id")) {
                startActivityForResult(new Intent(this, NetworkingChatActivity.class)
                        .putExtra(NetworkingChatActivity.ARG_USER_ID, intent.getIntExtra("user_id", 0))
                        .putExtra("title", getTitle().toString()), REQUEST_CHAT);
            }
        } else if (intent.getBooleanExtra("open_notifications", false)) {
            viewPager.setCurrentItem(0);
        } else if (intent.getBooleanExtra("open_invitations", false) && invitationsFragment != null) {
            viewPager.setCurrentItem(invitationsPage);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        refresh();
    }

    /**
     * Fetches the notifications, the chats and the invitations; each list reloads when its fetch
     * ends.
     */
    private void refresh() {
        if (!Network.isNetworkAvailable(this)) {
            return;
        }
        new GetNotificationsTask(this, false, NetworkingUtils.getCurrentUserId() != -1, null) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                notificationsFragment.update();
            }
        }.execute();
        if (chatsFragment != null) {
            new GetChatsTask(this, false) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    chatsFragment.update();
                }
            }.execute();
        }
        if (invitationsFragment != null) {
            new GetInvitationsTask(this) {
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    invitationsFragment.update();
                }
            }.execute();
        }
    }

    /**
     * An invitation was answered in ReviewInviteDialog: it leaves the list.
     */
    @Override
    public void invitationsUpdated() {
        invitationsFragment.update();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHAT && chatsFragment != null) {
            chatsFragment.update();
        }
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        notificationsFragment.update();
        if (chatsFragment != null) {
            chatsFragment.update();
        }
        if (invitationsFragment != null) {
            invitationsFragment.update();
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.view_pager_activity;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }
}
