/*
 * Static helpers for the networking user and the event timeline. They read the current user id and
 * a per-device token from Settings, check whether a user row exists, wipe the signed-out user's
 * settings and database rows, and test profile field keys against a configured list. They also run
 * the popup and dialog flows that flag, edit or delete timeline items and delete bucket list
 * goals. Each database access gets the shared SQLiteDataHelper from OpenHelperManager and releases
 * it in a finally block, so every get is paired with one release. Server calls run in async tasks,
 * and the local rows change only after a task reports success.
 */
package com.zalsano.betonvereniging.studiedag.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.BaseActivity;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.ExternalLoginDialogFragment;
import com.zalsano.betonvereniging.studiedag.interfaces.TimeLineMenuInterface;
import com.zalsano.betonvereniging.studiedag.interfaces.UpdateInterface;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.BucketModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.EventModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserMatchesModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserRatingsModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MyContent;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TimeLineMessageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TimeLineMessageReactionModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.DeleteBucketListItemTask;
import com.zalsano.betonvereniging.studiedag.tasks.DeleteTimeLineItemTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetTimeLineMessagesTask;
import com.zalsano.betonvereniging.studiedag.tasks.SendTimeLineFlagTask;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Holds no state of its own; all persistent values live in Settings and the SQLite database
 * reached through the helper.
 */
public class NetworkingUtils {

    /**
     * Field key in the same form that isUserFieldEditable searches for in the configured
     * editable-fields string.
     */
    public static final String KEY_USER_FIRST_NAME_EDITABLE = "firstname";

    public static final String KEY_USER_LAST_NAME_EDITABLE = "lastname";

    public static final String KEY_USER_INSERTION_EDITABLE = "insertion";

    public static final String KEY_USER_COMPANY_EDITABLE = "company";

    public static final String KEY_USER_POSITION_EDITABLE = "position";

    /**
     * Get the id of current user
     *
     * @return current user id
     */
    public static int getCurrentUserId() {
        // Falls back to -1 when no id is stored; deleteCurrentUserData writes -1 back, and
        // deleteBucketListItem treats -1 as having no logged-in user.
        return Settings.get().getInt("current_user_id", -1);
    }

    /**
     * Check if user with "userId" exists in database
     *
     * @param context = the context which is used to get the helper manager
     * @param userId  = user id to check
     * @return true if user exists and false otherwise
     */
    public static boolean checkUserExist(Context context, int userId) {
        // The helper must be released exactly once per getHelper call, which the finally block
        // below guarantees even if the query throws.
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        Cursor cursor = null;
        try {
            Set<Integer> userIdsSet = new HashSet<>();
            userIdsSet.add(userId);
            // The id is wrapped in a one-element set because the prepared query filters users by a
            // set of ids; "_id" is the only column needed, since only the row count is read.
            cursor = dataHelper.getPreparedQueries().getNetworkingUsers(-1, false, true, userIdsSet,
                    null, null, null, null, null, null, true, false, false,
                    "_id");
            // A count of 0 gives false; any matching row gives true.
            return cursor.getCount() != 0;
        } finally {
            // The finally block runs after the count has been read, so the result is already fixed
            // when the helper is released and the cursor closed.
            if (dataHelper != null)
                OpenHelperManager.releaseHelper();
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Delete the current user's data from settings and database
     *
     * @param context       = the context which is used to get the helper manager
     * @param deletableUser = id of the current user
     */
    public static void deleteCurrentUserData(Context context, int deletableUser) {
        // Settings are cleared first and the database after; any exception is caught below and
        // stops the remaining steps, while the steps already done stay applied.
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {

            Settings setting = Settings.get();
            // Nulls the stored JWT and clears the login and sync flags, so the next session starts
            // as logged out.
            setting.putString("jwt", null);
            setting.putBoolean("externallyLoggedIn", false);
            setting.putBoolean("loggedInToApp", false);
            setting.putBoolean("favoritesSent", false);
            setting.putString("chats_timestamp", null);
            setting.putString("time_line_check_timestamp", null);
            setting.putString("user_gallery", null);
            setting.putString("user_shared_gallery", null);
            // A delete builder with no where clause removes every row, so the album and content
            // tables are emptied entirely.
            dataHelper.getUserAlbumDAO().deleteBuilder().delete();
            dataHelper.getUserContentDAO().deleteBuilder().delete();
            // Timeline check timestamps are also stored per downloaded event, keyed by the base
            // name plus the event code; an event with code "ABC" uses
            // "time_line_check_timestampABC", and each such key is nulled.
            List<EventModel> downloadEvents = dataHelper.getEventsDAO().queryBuilder().where()
                    .in("isDownload", true).query();
            for (int i = 0; i < downloadEvents.size(); i++) {
                setting.putString("time_line_check_timestamp" +
                        downloadEvents.get(i).getCode(), null);
            }
            // Clearing the token makes getUserToken generate a fresh random token on its next
            // call.
            setting.putString("user_token", null);
            setting.putBoolean("user_attach_in_beacon_device", true);
            // Programs with the more-info option on are kept but switched off and saved one by
            // one.
            List<ProgramModel> list = dataHelper.getProgramsDAO().queryBuilder().where()
                    .in("moreInfoOptionON", true).query();
            for (int i = 0; i < list.size(); i++) {
                ProgramModel model = list.get(i);
                model.setMoreInfoOptionOn(false);
                dataHelper.getProgramsDAO().createOrUpdate(model);
            }
            // -1 is the marker getCurrentUserId returns when no user is stored, so later checks
            // see no logged-in user.
            Settings.get().putInt("current_user_id", -1);
            Settings.get().putInt("current_user_qr_id", -1);
            Settings.get().putString("current_user_qr_url_id", null);
            // Chat counters are reset to "0" rather than removed, and the saved password is
            // replaced with null.
            ConfigUnits.saveToConfig(dataHelper, "unreadChats", "0", true);
            ConfigUnits.saveToConfig(dataHelper, "lastChatId", "0", true);
            ConfigUnits.saveToConfig(dataHelper, "mbUserPassword", null, true);
            dataHelper.deleteNotificationsForUser();
            dataHelper.getMessageChatDAO().deleteBuilder().delete();
            // Ratings and matches are deleted only where this_user equals deletableUser, while the
            // tables before and after are emptied whole.
            DeleteBuilder<MMUserRatingsModel, String> deleteBuilderUserRatings = dataHelper
                    .getMMUserRatingsDAO().deleteBuilder();
            deleteBuilderUserRatings.where().eq("this_user", deletableUser);
            deleteBuilderUserRatings.delete();
            DeleteBuilder<MMUserMatchesModel, String> deleteBuilderUserMatches = dataHelper
                    .getMMUserMatchesDAO().deleteBuilder();
            deleteBuilderUserMatches.where().eq("this_user", deletableUser);
            deleteBuilderUserMatches.delete();
            dataHelper.getInvitationsDao().deleteBuilder().delete();
            dataHelper.getMeetingsDao().deleteBuilder().delete();
            // Removes only the program rows that were used for meetings; other programs stay.
            DeleteBuilder<ProgramModel, Integer> deleteProgramsMeetings = dataHelper
                    .getProgramsDAO().deleteBuilder();
            deleteProgramsMeetings.where().eq("usedForMeetings", true);
            deleteProgramsMeetings.delete();

            // Favorites are cleared only when external favorites are enabled and a login URL is
            // configured; otherwise they remain on the device.
            if (ConfigUnits.getBoolean(dataHelper, "externalFavoritesEnabled")
                    && !TextUtils.isEmpty(ApiUrls.get(dataHelper, "meetandmatchsecure.svc/login"))) {
                RuntimeExceptionDao<ProgramModel, Integer> dao = dataHelper.getProgramsDAO();
                List<ProgramModel> programList = dao.queryBuilder().where().eq("favorite", true).query();

                for (ProgramModel model : programList) {
                    model.setFavorite(false);
                    dao.createOrUpdate(model);
                }
            }

            // Content marked as the user's own is kept but unmarked, and its PDF is deleted; the
            // file id is the content id plus 1000000, so content 42 uses file 1000042.
            RuntimeExceptionDao<MyContent, Integer> myContentDao = dataHelper.getMyContentDAO();
            List<MyContent> contents = myContentDao.queryBuilder()
                    .where()
                    .eq("isMy", true)
                    .query();
            for (MyContent content : contents) {
                content.setMy(false);

                if (FilesUtils.isPdfFileExists(context, 1000000 + content.getId())) {
                    FilesUtils.deletePdfFile(context, 1000000 + content.getId());
                }
                myContentDao.createOrUpdate(content);
            }
            dataHelper.releaseAllPolls();
            // Bucket goals are removed only for the given user id, not for token-based rows.
            DeleteBuilder<BucketModel, Integer> bucketDelete = dataHelper.getBucketsDAO().deleteBuilder();
            bucketDelete.where().eq("user_id", deletableUser);
            bucketDelete.delete();
            dataHelper.getTimeLineMessagesDAO().deleteBuilder().delete();
            // Likes have no DAO here, so they are removed with a raw delete whose null where
            // clause matches every row.
            dataHelper.getWritableDatabase().delete("TimeLineMessagesLikes", null, null);
            dataHelper.getReactionsDAO().deleteBuilder().delete();
            // The notification timestamp is nulled so notifications are fetched from the start for
            // the next user.
            ConfigUnits.saveToConfig(dataHelper, "user_notification_timestamp", null, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dataHelper != null)
                OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Check if some of the user fields are editable or not
     *
     * @param context = the context which is used to get the helper manager
     * @param key     = key of the field to check
     * @return true if field is editable and false otherwise
     */
    public static boolean isUserFieldEditable(Context context, String key) {
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // A null or empty setting makes every field non-editable.
            String listOfEditableFields = ConfigUnits.getString(dataHelper, "networkingEditableFields");
            // The check is a substring match on the whole setting; with "firstname,company" the
            // keys "firstname" and "company" return true and "position" returns false.
            if(!TextUtils.isEmpty(listOfEditableFields) && listOfEditableFields.contains(key))
                return true;

            return false;
        }
        finally {
            if (dataHelper != null)
                OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Show time line item options menu. The menu items differ depending on whether the current user
     * owns the item and whether it is already flagged
     *
     * @param context                 = the context
     * @param view                    = the view associated with the menu
     * @param isMessage               = true if item is message. If it is reaction then set false
     * @param menuInterface           = {@link TimeLineMenuInterface}
     * @param userLoggedInListener    = {@link UpdateInterface}
     * @param eventId                 = id of the event
     */
    public static void showTimeLineItemMenu(final Context context, View view, final boolean isMessage,
                                            final TimeLineMenuInterface menuInterface, final UpdateInterface
                                                    userLoggedInListener, final int eventId) {

        // The view's tag must hold the item id as an Integer, which the cast unboxes; the same id
        // is used for the lookup and every menu action.
        final int itemId = (int) view.getTag();
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        int userId;
        boolean visibility;
        int currentUserId;
        // The owner and the flagged state are read once, before the menu is built, so the menu
        // reflects the row as it was when it opened.
        try {
            currentUserId = NetworkingUtils.getCurrentUserId();
            if (isMessage) {
                // queryForId reads a message row when isMessage is true and a reaction row
                // otherwise; the two live in different tables with separate id spaces.
                TimeLineMessageModel messageModel = dataHelper.getTimeLineMessagesDAO().queryForId(itemId);
                visibility = !messageModel.isFlagged();
                userId = messageModel.getUserId();
            } else {
                TimeLineMessageReactionModel reactionModel = dataHelper.getReactionsDAO().queryForId(itemId);
                visibility = !reactionModel.isFlagged();
                userId = reactionModel.getUserId();
            }
        } finally {
            if (dataHelper != null)
                OpenHelperManager.releaseHelper();
        }
        PopupMenu popup = new PopupMenu(context, view);
        popup.getMenuInflater().inflate(R.menu.timeline_item_menu, popup.getMenu());

        // Flagging is offered only for unflagged items by other users, and edit and delete only
        // for the user's own items; with current user 7, an unflagged item by 9 shows only flag,
        // and an item by 7 shows edit and delete.
        popup.getMenu().findItem(R.id.action_menu_option_1).setVisible(visibility && currentUserId != userId);
        popup.getMenu().findItem(R.id.action_menu_option_2).setVisible(currentUserId == userId);
        popup.getMenu().findItem(R.id.action_menu_option_3).setVisible(currentUserId == userId);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_menu_option_1:
                        // The helper is paired with a release in the finally block, even though
                        // this branch decides from Settings alone.
                        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                        try {
                            // A user not logged in externally must log in first; after success the
                            // flag is set, the event's timeline is reloaded, the listener is
                            // notified, and only then is the item flagged.
                            if (!Settings.get().getBoolean("externallyLoggedIn")) {
                                ExternalLoginDialogFragment dialogFragment = ExternalLoginDialogFragment.newInstance();
                                dialogFragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                                    @Override
                                    public void onSuccess(int ignore) {
                                        Settings.get().putBoolean("externallyLoggedIn", true);
                                        // The flag is sent from onPostExecute, so it waits until
                                        // the timeline reload for eventId has finished.
                                        new GetTimeLineMessagesTask(context, true, false, eventId) {
                                            @Override
                                            protected void onPostExecute(Boolean result) {
                                                super.onPostExecute(result);
                                                if (userLoggedInListener != null) {
                                                    userLoggedInListener.update();
                                                }
                                                flagTimeLineMessage(context, itemId, isMessage, menuInterface);
                                            }
                                        }.execute();
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                                // The context must be a BaseActivity, because the dialog is shown
                                // through its support fragment manager.
                                dialogFragment.show(((BaseActivity) context).getSupportFragmentManager(),
                                        "LOGIN_DIALOG");
                            } else {
                                flagTimeLineMessage(context, itemId, isMessage, menuInterface);
                            }
                        } finally {
                            if (dataHelper != null)
                                OpenHelperManager.releaseHelper();
                        }
                        break;
                    case R.id.action_menu_option_2:
                        // Editing needs the network; without it only the snackbar is shown and
                        // edit is not called.
                        if (Network.isNetworkAvailable(context)) {
                            if (menuInterface != null) {
                                menuInterface.edit(itemId);

                            }
                        } else {
                            CancelableSnackBar.make(null, context, R.string.network_unavailable, 0).show();
                        }
                        break;
                    case R.id.action_menu_option_3:
                        if (Network.isNetworkAvailable(context)) {
                            // The server delete runs first; the local row is removed only when the
                            // task reports true.
                            new DeleteTimeLineItemTask(context, itemId, isMessage) {
                                @Override
                                protected void onPostExecute(Boolean result) {
                                    super.onPostExecute(result);
                                    if (result) {
                                        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context,
                                                SQLiteDataHelper.class);
                                        try {
                                            if (isMessage) {
                                                DeleteBuilder<TimeLineMessageModel, Integer> deleteBuilder = dataHelper.
                                                        getTimeLineMessagesDAO().deleteBuilder();
                                                // The row is matched by its "_id", in the message
                                                // table or the reaction table depending on
                                                // isMessage.
                                                deleteBuilder.where().eq("_id", itemId);
                                                deleteBuilder.delete();
                                            } else {
                                                DeleteBuilder<TimeLineMessageReactionModel, Integer> deleteBuilder
                                                        = dataHelper.getReactionsDAO().deleteBuilder();
                                                deleteBuilder.where().eq("_id", itemId);
                                                deleteBuilder.delete();
                                            }
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (dataHelper != null)
                                                OpenHelperManager.releaseHelper();
                                        }
                                        // The interface is told of the deletion after the local
                                        // delete attempt, even if that attempt threw.
                                        if (menuInterface != null) {
                                            menuInterface.delete(itemId);
                                        }
                                    }
                                }
                            }.execute();
                        } else {
                            CancelableSnackBar.make(null, context, R.string.network_unavailable, 0).show();
                        }
                        break;
                }
                // Returning true marks every click as handled, including ids that match no case.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Flag time line message or reaction.
     *
     * @param context           = the activity context
     * @param id                = id of the item to flag
     * @param isMessage         = true if item is message. If it is reaction then set false
     * @param menuInterface     = {@link TimeLineMenuInterface}
     */
    private static void flagTimeLineMessage(final Context context, final int id, final boolean isMessage,
                                     final TimeLineMenuInterface menuInterface) {
        // Without a network connection nothing is sent and only the snackbar is shown.
        if (Network.isNetworkAvailable(context)) {
            // The true argument asks the task to set the flag; the local row is updated only after
            // a successful response.
            new SendTimeLineFlagTask(context, id, true, isMessage) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (result) {
                        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                        try {
                            if (isMessage) {
                                // The row is loaded, marked flagged and written back, so the next
                                // showTimeLineItemMenu hides the flag option for it.
                                TimeLineMessageModel messageModel = dataHelper.getTimeLineMessagesDAO().queryForId(id);
                                messageModel.setFlagged(true);
                                dataHelper.getTimeLineMessagesDAO().createOrUpdate(messageModel);
                            } else {
                                TimeLineMessageReactionModel reactionModel = dataHelper.getReactionsDAO().queryForId(id);
                                reactionModel.setFlagged(true);
                                dataHelper.getReactionsDAO().createOrUpdate(reactionModel);
                            }
                        } finally {
                            if (dataHelper != null)
                                OpenHelperManager.releaseHelper();
                        }
                        // The interface hears of the flag only after the local row has been
                        // updated and the helper released.
                        if (menuInterface != null) {
                            menuInterface.flag();
                        }
                    }
                }
            }.execute();
        } else {
            CancelableSnackBar.make(null, context, R.string.network_unavailable, 0).show();
        }
    }

    /**
     * Delete bucket list item
     * @param context = the context
     * @param goalId = id of the goal to delete
     * @param updateInterface = {@link UpdateInterface}
     */
    public static void deleteBucketListItem(final Context context, final int goalId, final UpdateInterface updateInterface) {
        // The id is read before the dialog opens and stored in a final local so the listener can
        // use it later.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        final int currentUserId;
        try {
            currentUserId = getCurrentUserId();
        } finally {
            if (helper != null)
                OpenHelperManager.releaseHelper();
        }
        // The dialog cannot be dismissed by tapping outside, and the cancel button has no
        // listener, so only the confirm button starts a deletion.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setTitle(R.string.event_remove_dialog_title)
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .setPositiveButton(R.string.event_remove_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The server delete gets both the goal id and the current user id, which
                        // is -1 when no user is logged in.
                        new DeleteBucketListItemTask(context, goalId, currentUserId) {
                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                // The local row is deleted only when the server reports success
                                // and an update listener is present; with a null listener nothing
                                // local changes.
                                if (result && updateInterface != null) {
                                    SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                                    try {
                                        DeleteBuilder<BucketModel, Integer> deleteBuilder = dataHelper.getBucketsDAO().deleteBuilder();
                                        // A logged-in user's goals are matched by user_id; without
                                        // one (-1) they are matched by the device token, and
                                        // getUserToken may create that token at this point.
                                        if (currentUserId != -1) {
                                            deleteBuilder.where().in("_id", goalId).and()
                                                    .in("user_id", currentUserId);
                                        } else {
                                            deleteBuilder.where().in("_id", goalId).and()
                                                    .in("userToken", getUserToken());
                                        }
                                        deleteBuilder.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (dataHelper != null)
                                            OpenHelperManager.releaseHelper();
                                    }
                                    // Update runs after the local delete attempt, whether or not
                                    // that attempt threw.
                                    updateInterface.update();
                                }
                            }
                        }.execute();
                    }
                });
        dialogBuilder.show();
    }

    /**
     * Get the user token, generating and saving a new random one if none is stored yet
     *
     * @return user token
     */
    public static String getUserToken() {
        // The token is created lazily and stays stable until deleteCurrentUserData nulls it; the
        // next call after that stores a new random UUID.
        String userToken = Settings.get().getString("user_token");
        if (TextUtils.isEmpty(userToken)) {
            userToken = UUID.randomUUID().toString();
            Settings.get().putString("user_token", userToken);
        }
        return userToken;
    }
}
