/*
 * Shows the current user's chat partners, built from messages and user rows stored locally, with
 * partners who have unread incoming messages listed first. onActivityCreated sets up the
 * empty-state text, whose link opens module 62, then creates the adapter and fills it through
 * update(). While the fragment is shown, a runnable on a Handler runs GetChatsTask every 8 seconds
 * and refreshes the list when the task reports true. Hiding or destroying the fragment removes the
 * pending callback, and each database use takes the helper and releases it in a finally block.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.NetworkingChatActivity;
import com.zalsano.betonvereniging.studiedag.adapters.NetworkingChatListAdapter;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMChatModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.zalsano.betonvereniging.studiedag.tasks.GetChatsTask;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.GenericRawResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetworkingChatListFragment extends BaseFragment {

  private ListView mList;

  private NetworkingChatListAdapter mChatListAdapter;

  private TextView emptyView;

  /**
   * Delay in milliseconds between two polling runs; mStatusChecker reposts itself with it after
   * every run.
   */
  private final int mInterval = 8000; // 8 seconds
  private Handler mHandler;

  /**
   * Opens the chat with the tapped partner, passing the partner's user id and the host activity's
   * title; the result goes back to the activity under request code 1701.
   */
  private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

      Intent intent = new Intent(getActivity(), NetworkingChatActivity.class);
      intent.putExtra("user_id", mChatListAdapter.getItem(position).getId());
      intent.putExtra("title", getActivity().getIntent().getStringExtra("title"));
      getActivity().startActivityForResult(intent, 1701);

    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The Handler binds to the thread that runs onCreate, so the polling runnable and its list
    // refreshes run on that same thread.
    mHandler = new Handler();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.networking_users, container, false);

    emptyView = (TextView) view.findViewById(R.id.empty_view);
    mList = (ListView) view.findViewById(R.id.list_view);
    mList.setEmptyView(emptyView);
    mList.setOnItemClickListener(onItemClickListener);

    return view;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // This helper is released once setup ends, so the click span below takes its own helper when
    // the link is tapped later.
    SQLiteDataHelper dbHelper = getHelperInternal();
    try {
      String usersTitle = LFUtils.getTitle(62, dbHelper).toLowerCase();
      String emptyText = getString(R.string.networking_chat_empty_text, usersTitle);
      String emptyLink = getString(R.string.networking_chat_empty_link, usersTitle);
      SpannableString spannable = new SpannableString(emptyText);
      // The span covers only the link phrase inside the longer empty text, from its first
      // occurrence to its end.
      int start = emptyText.indexOf(emptyLink);
      spannable.setSpan(new ClickableSpan() {
        @Override
        public void onClick(View widget) {
          SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
          try {
            ActivityUnits.goToModuleByActionType(62, getActivity(), LFUtils.getTitle(62, dbHelper), null);
          } finally {
            if (dbHelper != null)
              OpenHelperManager.releaseHelper();
          }
        }
      }, start, start + emptyLink.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      // Without a movement method, taps on the ClickableSpan would not reach its onClick.
      emptyView.setMovementMethod(new LinkMovementMethod());
      emptyView.setText(spannable);

      boolean inviteEnabled = ConfigUnits.getBoolean(dbHelper, "networkingInvitationsEnabled");

      emptyView.setLinkTextColor(LFUtils.getInteractiveColor(dbHelper));

      // The adapter starts with an empty list and the two config flags; update() below fills it
      // from the database.
      mChatListAdapter = new NetworkingChatListAdapter(getActivity(), new ArrayList<MMUserModel>(), inviteEnabled, ConfigUnits.getBoolean(dbHelper, "scoreEnabled"));

      mList.setAdapter(mChatListAdapter);

      update();
    } finally {
      if (dbHelper != null)
        releaseHelperInternal();
    }
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Polling is tied to visibility; showing the fragment runs a check at once rather than waiting
    // 8 seconds.
    if (hidden)
      stopRepeatingTask();
    else
      startRepeatingTask();
  }

  /**
   * Replaces the whole list contents; it does nothing until onActivityCreated has created the
   * adapter.
   */
  public void update() {
    if (mChatListAdapter != null) {
      mChatListAdapter.clear();
      mChatListAdapter.addAll(getUsers());
      mChatListAdapter.notifyDataSetChanged();
    }
  }

  /**
   * On any exception the stack trace is printed and the list as far as it was built is returned,
   * so a failed query gives a shorter or empty list.
   */
  private List<MMUserModel> getUsers() {
    List<MMUserModel> users = null;
    SQLiteDataHelper dbHelper = getHelperInternal();

    try {
      int this_user = NetworkingUtils.getCurrentUserId();
      Set<Integer> other_user_ids = new HashSet<Integer>();
      Map<Integer, Integer> chatCount = new HashMap<Integer, Integer>();
      users = new ArrayList<MMUserModel>();
      List<MMUserModel> usersWithNewMessages = new ArrayList<MMUserModel>();
      List<MMUserModel> usersWithOutNewMessages = new ArrayList<MMUserModel>();

      // All messages the current user sent or received, oldest first.
      List<MMChatModel> messages = dbHelper.getMessageChatDAO().queryBuilder()
          .orderBy("created", true)
          .where()
          .eq("author_id", this_user)
          .or()
          .eq("recipient_id", this_user)
          .query();

      // Collect chat partners and count unread incoming messages per partner
      for (MMChatModel message : messages) {
        // The partner is whichever side is not the current user; a message to oneself yields the
        // current user's id, which the WHERE clause below filters out.
        int other_user = message.getAuthorId() == this_user ? message.getRecipientId() : message.getAuthorId();
        other_user_ids.add(other_user);

        // Only unread messages written by the partner count, e.g. three unread messages from user
        // 7 give chatCount {7=3}, while the user's own unread messages add nothing.
        if (!message.isAlreadyRead() && message.getAuthorId() != this_user) {
          if (!chatCount.containsKey(other_user))
            chatCount.put(other_user, 1);
          else
            chatCount.put(other_user, chatCount.get(other_user) + 1);
        }
      }

      // The LEFT JOIN matches only the current user's rating row; users without one are kept with
      // null rating columns.
      String where = String.format("`%s` IN (%s) AND %s != '%s'",
          "_id",
          TextUtils.join(", ", other_user_ids),
          "_id",
          this_user
      );

      // Sorts partners by their latest message in either direction, newest first, with ties
      // ordered by name; L is the alias of MMUsers in the query below.
      String orderBy = String.format("(select MAX(%s) from %s where %s = L.%s or %s = L.%s) desc, %s",
          "created",
          "MMChatModel",
          "author_id",
          "_id",
          "recipient_id",
          "_id",
          MMUserModel.ORDER_BY_CURRENT_NAME
      );

      // The column order here fixes the indexes read below: 0 id, 1 full name, 2 first, 3 last, 4
      // insertion, 5 company, 6 position, 7 image, 8 favorite, 9 rating.
      String query = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s as L LEFT JOIN %s as UR on L.%s = UR.%s AND UR.%s = '%s' WHERE %s ORDER BY %s",
          "_id",
          "full_name",
          "first_name",
          "last_name",
          "name_insertion",
          "company",
          "position",
          "image",
          "favorite",
          "rating",
          "MMUsers",
          "MMUserRatings",
          "_id",
          "other_user",
          "this_user",
          this_user,
          where,
          orderBy
      );

      GenericRawResults<String[]> rawResults = dbHelper.getMMUserDAO().queryRaw(query);

      for (String[] cols : rawResults) {

        MMUserModel model = new MMUserModel();
        model.setId(Integer.valueOf(cols[0]));
        int _chatCount = chatCount.containsKey(model.getId()) ? chatCount.get(model.getId()) : 0;

        // With a last name the display name is built as last, comma, insertion, first, e.g.
        // "Berg", "van", "Jan" gives "Berg, van Jan"; without one the stored full name is used.
        if (TextUtils.isEmpty(cols[3]))
          model.setFullName(cols[1]);
        else {
          StringBuilder fullName = new StringBuilder();
          fullName.append(cols[3]);
          if (!TextUtils.isEmpty(cols[4]) || !TextUtils.isEmpty(cols[2]))
            fullName.append(", ");
          if (!TextUtils.isEmpty(cols[4]))
            fullName.append(cols[4]).append(' ');
          fullName.append(cols[2]);
          model.setFullName(fullName.toString());
        }
        model.setCompany(cols[5]);
        model.setPosition(cols[6]);
        model.setImage(Integer.valueOf(cols[7]));
        model.setChatCount(_chatCount);
        // Both columns are null when the user has no rating row, giving not favorite and score 0.
        model.setFavorite(cols[8] != null && Integer.valueOf(cols[8]) > 0);
        model.setScore(cols[9] != null ? Integer.valueOf(cols[9]) : 0);

        // Splitting into two lists moves partners with unread messages to the top while each group
        // keeps the SQL order by latest message.
        if (_chatCount != 0)
          usersWithNewMessages.add(model);
        else
          usersWithOutNewMessages.add(model);
      }

      users.addAll(usersWithNewMessages);
      users.addAll(usersWithOutNewMessages);

    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      if (dbHelper != null)
        releaseHelperInternal();
    }
    return users;
  }

  /**
   * Each run starts a sync only while attached to an activity, and reposts itself whether or not
   * it started one, so polling goes on until stopRepeatingTask removes it.
   */
  private Runnable mStatusChecker = new Runnable() {
    @Override
    public void run() {
      if (NetworkingChatListFragment.this.getActivity() != null) {
        new GetChatsTask(NetworkingChatListFragment.this.getActivity(), false) {
          @Override
          protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The list is reloaded only if the fragment is still visible and the task reported
            // true.
            if (isVisible() && aBoolean)
              NetworkingChatListFragment.this.update();
          }
        }.execute();
      }
      mHandler.postDelayed(mStatusChecker, mInterval);
    }
  };

  @Override
  public void onDestroy() {
    // Removing the callback here stops the Handler from running the runnable after the fragment is
    // gone.
    stopRepeatingTask();
    super.onDestroy();
  }

  void startRepeatingTask() {
    mStatusChecker.run();
  }

  void stopRepeatingTask() {
    if (mHandler != null)
      mHandler.removeCallbacks(mStatusChecker);
  }
}
