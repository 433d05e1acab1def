/*
 * Turns a numeric action type, or a direct request such as a phone number, URL, file or
 * coordinates, into an activity launch from the caller's context. goToModuleByActionType is the
 * main entry point. It stores the screen title in a static field, then either calls goToModule
 * directly (types 52 and 53) or first runs a login check task whose callbacks clear the
 * in-progress flag and forward to goToModule. goToModule holds a database helper for the duration
 * of its switch, and each branch either launches an activity, shows a dialog, or starts a
 * background task whose onPostExecute opens the screen later. Many launches cast the context to an
 * activity and call startActivityForResult with request code 0, so callers must pass an activity.
 * Helpers that put a "title" extra read the shared static title, so they use whatever the latest
 * goToModuleByActionType call stored.
 */
package com.zalsano.betonvereniging.studiedag.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.artifex.mupdflib.PdfViewerActivity;
import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.BaseActivity;
import com.zalsano.betonvereniging.studiedag.activities.BucketsActivity;
import com.zalsano.betonvereniging.studiedag.activities.ContentListActivity;
import com.zalsano.betonvereniging.studiedag.activities.ContentPageActivity;
import com.zalsano.betonvereniging.studiedag.activities.CreateEventInGoogleCalendarActivity;
import com.zalsano.betonvereniging.studiedag.activities.FloorMapActivity;
import com.zalsano.betonvereniging.studiedag.activities.MainActivity;
import com.zalsano.betonvereniging.studiedag.activities.MakeCallActivity;
import com.zalsano.betonvereniging.studiedag.activities.MapActivity;
import com.zalsano.betonvereniging.studiedag.activities.MessagesActivity;
import com.zalsano.betonvereniging.studiedag.activities.ParticipantsUsersActivity;
import com.zalsano.betonvereniging.studiedag.activities.PollActivity;
import com.zalsano.betonvereniging.studiedag.activities.PollsActivity;
import com.zalsano.betonvereniging.studiedag.activities.SuggestAndSwipeActivity;
import com.zalsano.betonvereniging.studiedag.activities.UserGalleryListActivity;
import com.zalsano.betonvereniging.studiedag.activities.WebViewActivity;
import com.zalsano.betonvereniging.studiedag.core.CoreApplication;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.core.UpdateNetworkingController;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentPageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LFModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.PollModel;
import com.zalsano.betonvereniging.studiedag.tasks.AsyncTaskCompat;
import com.zalsano.betonvereniging.studiedag.tasks.CheckExtLoginForModulesTask;
import com.zalsano.betonvereniging.studiedag.tasks.FetchFavoriteNewsTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetBucketListTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetMyContentTask;
import com.zalsano.betonvereniging.studiedag.tasks.GetTeamsTask;
import com.zalsano.betonvereniging.studiedag.tasks.UserGalleryTask;
import com.zalsano.betonvereniging.studiedag.widgets.CustomProgressDialog;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Declared abstract and holds only static members, so it is used through the class and never
 * instantiated.
 */
public abstract class ActivityUnits {

    /**
     * Intent extra keys under which goToMap passes the coordinates and title to MapActivity.
     */
    public static String LATITUDE  = "latitude";
    public static String LONGITUDE = "longitude";
    public static String TITLE     = "title";

    /**
     * Prevents starting another module navigation while a login check is still pending.
     */
    private static boolean isInProgress  = false;
    /**
     * Title of the module being opened. goToModuleByActionType sets it, turning null into an empty
     * string, and the launch helpers read it. Because it is shared, a background task that
     * finishes late reads the value current at that moment, not the one from its own call.
     */
    private static String  title;

    /**
     * Coordinates are boxed Doubles put as extras, and the launch goes through the private
     * startActivity, so a missing target shows a snackbar instead of throwing
     * ActivityNotFoundException.
     */
    public static void goToMap(final Context context, Double latitude, Double longitude, String title) {
        startActivity(context, new Intent(context, MapActivity.class).putExtra(LATITUDE, latitude).putExtra(LONGITUDE, longitude).putExtra(TITLE, title));
    }

    public static void makeCall(final Context context, String phone) {
        // A null or empty number shows a short snackbar and nothing is launched. Otherwise
        // context.startActivity is called directly, without a cast to an activity type.
        if (TextUtils.isEmpty(phone)) {
            CancelableSnackBar.make(null, context, context.getString(R.string.error_empty_phone), Snackbar.LENGTH_SHORT).show();
        } else {
            context.startActivity(new Intent(context, MakeCallActivity.class).putExtra("phone", phone));
        }
    }

    /**
     * Opens driving directions to the given point. Unlike goToMap, it casts to BaseActivity and
     * launches directly rather than through the private startActivity.
     */
    public static void goToMapRoute(final Context context, float latitude, float longitude) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Locale.US keeps the decimal separator a dot, so 52.5f and 4.25f format as
        // "52.500000,4.250000". A comma locale would produce "52,500000,4,250000", which no longer
        // splits into two numbers.
        intent.setData(Uri.parse(String.format(Locale.US, "https://maps.google.com/maps?f=d&daddr=%f,%f", latitude, longitude)));
        // Prefers the maps app package. If nothing in that package resolves the intent, the
        // restriction is dropped so any app able to view the https URL, such as a browser, can
        // handle it.
        intent.setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setPackage(null);
        }
        ((BaseActivity) context).startActivityForResult(intent, 0);
    }

    public static void openPdfFile(final Context context, File file, String title) {
        Intent intent = new Intent(context, PdfViewerActivity.class);
        intent.setAction("android.intent.action.VIEW");
        // Uri.parse on an absolute path gives a Uri with no scheme whose path is the file path.
        // The viewer receives that value as the intent data.
        intent.setData(Uri.parse(file.getAbsolutePath()));
        // Viewer options are passed as plain extras. What they do is decided by PdfViewerActivity.
        intent.putExtra("linkHighLight", true);
        intent.putExtra("idleEnabled", false);
        intent.putExtra("horizontalScrolling", true);
        intent.putExtra("title", title);
        ((BaseActivity) context).startActivityForResult(intent, 0);
    }

    public static void goToWebSite(final Context context, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The address is percent-encoded with Uri.encode before it goes into the mailto template,
     * which also carries subject and body parameters. ACTION_SENDTO is sent through the private
     * startActivity, so a device with no mail app shows a snackbar.
     */
    public static void writeEmail(final Context context, String email) {
        startActivity(context, new Intent(Intent.ACTION_SENDTO).setData(Uri.parse(String.format("mailto:%s?subject=%s &body=%s", Uri.encode(email), Uri.encode(""), Uri.encode("")))));
    }

    /**
     * Casts to Activity and launches with request code 0. Only ActivityNotFoundException is
     * caught, producing a long snackbar and a printed stack trace. Other failures propagate,
     * including a ClassCastException when the context is not an activity.
     */
    private static void startActivity(final Context context, Intent intent) {
        try {
            ((Activity) context).startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            CancelableSnackBar.make(null, context, context.getString(R.string.error_activity_not_found), Snackbar.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Joins the package name and title with a dot. Package "a.b" and title "refresh" give
     * "a.b.refresh".
     */
    public static String buildCustomIntentAction(final Context context, String title) {
        return String.format("%s.%s", context.getPackageName(), title);
    }

    public static boolean goToModuleByActionType(final int actionType, final Context context, String title, final Bundle bundle) {
        // While a login check from an earlier call is pending, the call is rejected with false. A
        // true result means only that navigation was started, not that a screen opened.
        if (isInProgress) {return false;}
        // Stored before dispatch because goToModule's helpers read the static field rather than a
        // parameter. An empty string stands in for null.
        ActivityUnits.title = title != null ? title : "";
        // Types 52 and 53 skip the login check and reach goToModule with -1 as the user id. On
        // this path the title also serves as the analytics screen name.
        if (actionType == 52 || actionType == 53) {
            goToModule(context, -1, actionType, title, bundle);
        } else {
            // Set before the task starts, so repeated taps are refused until one of the four
            // callbacks below clears the flag again.
            isInProgress = true;
            new CheckExtLoginForModulesTask(context) {
                @Override
                protected void onGoToModule(final int loggedInUser, final int actionType, final String analyticsScreenName) {
                    // On success the task supplies the resolved user id, action type and analytics
                    // name. The flag is cleared first, so a nested call started from goToModule
                    // would be accepted.
                    isInProgress = false;
                    ActivityUnits.goToModule(context, loggedInUser, actionType, analyticsScreenName, bundle);
                }

                @Override
                protected void onLoginDialogShown() {
                    // The login check also ends once its dialog is shown. This callback only
                    // clears the flag and does not call goToModule.
                    isInProgress = false;
                }

                @Override
                protected void onUserCancelLogin() {
                    isInProgress = false;
                }

                @Override
                protected void onCheckError() {
                    isInProgress = false;
                }
            }.safeExecute(actionType);
        }
        return true;
    }

    /**
     * The branch is chosen by action type. Types not listed fall through to
     * startActivityByActionType, which resolves the class from LFModel.TABLE.
     */
    private static void goToModule(final Context context, final int loggedInUser, final int actionType, final String analyticsScreenName, final Bundle bundle) {
        // Taken once for the whole switch and released in the finally block. Each getHelper must
        // be matched by exactly one releaseHelper.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            switch (actionType) {
                case 62:
                    // When a networking update is already running, the request is dropped without
                    // feedback. Otherwise the prepared intent is handed to the update controller's
                    // startProcess.
                    if (!UpdateNetworkingController.getInstance().isInProgress()) {
                        Intent intent = new Intent(context, ParticipantsUsersActivity.class);
                        intent.putExtra("title", title);
                        intent.putExtra("analytics_title", analyticsScreenName);
                        // The caller's bundle is added after the title extras, so a "title" key in
                        // the bundle replaces the stored title.
                        if (bundle != null) {intent.putExtras(bundle);}
                        UpdateNetworkingController.getInstance().startProcess(context, true, intent, true);
                    }
                    break;
                case 63:
                    if (!UpdateNetworkingController.getInstance().isInProgress()) {
                        Intent intent = new Intent(context, MessagesActivity.class);
                        intent.putExtra("title", title);
                        intent.putExtra("analytics_title", analyticsScreenName);
                        if (bundle != null) {intent.putExtras(bundle);}
                        UpdateNetworkingController.getInstance().startProcess(context, true, intent, true);
                    }
                    break;
                case 52:
                    returnHome(context, analyticsScreenName);
                    break;
                case 25:
                    sendGoogleAnalytics(context, analyticsScreenName);
                    // The number comes from the "callNumber" config key. An empty value ends in
                    // makeCall's snackbar.
                    makeCall(context, ConfigUnits.getString(dbHelper, "callNumber"));
                    break;
                case 54:
                    // The route destination is read from two float config keys.
                    goToMapRoute(context, ConfigUnits.getFloat(dbHelper, "routeDestLatitude"), ConfigUnits.getFloat(dbHelper, "routeDestLongitude"));
                    break;
                case 76:
                    sendGoogleAnalytics(context, analyticsScreenName);
                    // The teams are fetched first. The screen opens in onPostExecute whatever
                    // Boolean the task returns.
                    new GetTeamsTask(context, true) {
                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);
                            ActivityUnits.startActivityByActionType(context, actionType, bundle, analyticsScreenName);
                        }
                    }.execute();
                    break;
                case 39:
                    sendGoogleAnalytics(context, analyticsScreenName);
                    int event_id = 0;
                    // A missing bundle or key gives event id 0. The poll rows stored for that
                    // event then decide the screen.
                    if (bundle != null) {event_id = bundle.getInt("event_id", 0);}
                    List<PollModel> pollModels = dbHelper.getPollDao().queryForEq("eventId", event_id);
                    Intent intent = null;
                    // No polls, or a single poll that is not visible, shows "nothing to show". One
                    // visible poll opens PollActivity. Two or more open PollsActivity without
                    // checking visibility.
                    if (pollModels.size() != 0) {
                        if (pollModels.size() == 1) {
                            if (pollModels.get(0).isVisible()) {
                                intent = new Intent(context, PollActivity.class);
                            } else {
                                CancelableSnackBar.make(null, context, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                            }
                        } else {
                            intent = new Intent(context, PollsActivity.class);
                        }
                    } else {
                        CancelableSnackBar.make(null, context, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                    }
                    if (intent != null) {
                        // The whole bundle, including event_id, is forwarded to the chosen poll
                        // screen.
                        if (bundle != null) {intent.putExtras(bundle);}
                        ((BaseActivity) context).startActivityForResult(intent, 0);
                    }
                    break;
                case 1006:
                    sendGoogleAnalytics(context, analyticsScreenName);
                    // Fetches the user's own gallery, then opens the gallery list for the current
                    // user id whether or not the fetch succeeded.
                    new UserGalleryTask(context, UserGalleryTask.Type.GET_MY, 0, null, null, true) {
                        @Override
                        protected void onPostExecute(UserGalleryTask.Result result) {
                            super.onPostExecute(result);
                            context.startActivity(new Intent(context, UserGalleryListActivity.class).putExtra("user_id", NetworkingUtils.getCurrentUserId()));
                        }
                    }.execute();
                    break;
                case 5:
                    // Favourite news is fetched first only when the config flag is on and the
                    // externally logged-in setting is true. Otherwise the screen opens
                    // immediately.
                    if (ConfigUnits.getBoolean(dbHelper, "personalNewsEnabled") && Settings.get().getBoolean("externallyLoggedIn")) {
                        // Created before the fetch and dismissed in onPostExecute, just before the
                        // screen is launched.
                        final CustomProgressDialog dialog = new CustomProgressDialog(context);
                        new FetchFavoriteNewsTask(context, false) {
                            @Override
                            protected void onPostExecute(final Boolean success) {
                                super.onPostExecute(success);
                                dialog.dismiss();
                                ActivityUnits.startActivityByActionType(context, actionType, bundle, analyticsScreenName);
                            }
                        }.execute();
                    } else {
                        startActivityByActionType(context, actionType, bundle, analyticsScreenName);
                    }
                    break;
                case 65:
                    sendGoogleAnalytics(context, analyticsScreenName);
                    // The bucket list opens for the user id the login check resolved, with
                    // my_buckets set and the current static title, after the fetch ends regardless
                    // of its result.
                    final int finalCurrentUserId = loggedInUser;
                    new GetBucketListTask(context, loggedInUser) {
                        @Override
                        protected void onPostExecute(final Boolean aBoolean) {
                            super.onPostExecute(aBoolean);
                            ((BaseActivity) context).startActivityForResult(new Intent(context, BucketsActivity.class).putExtra("title", ActivityUnits.title).putExtra("my_buckets", true).putExtra("user_id", finalCurrentUserId), 0);
                        }
                    }.execute();
                    break;
                case 71:
                    sendGoogleAnalytics(context, analyticsScreenName);
                    // Same pattern as the teams branch: load the user's content, then start the
                    // mapped activity when the task finishes.
                    new GetMyContentTask(context, true) {
                        @Override
                        protected void onPostExecute(final Void aVoid) {
                            super.onPostExecute(aVoid);
                            ActivityUnits.startActivityByActionType(context, actionType, bundle, analyticsScreenName);
                        }
                    }.execute();
                    break;
                // Types 51 and 60 do nothing here.
                case 51:
                case 60:
                    break;
                case 73:
                    // The dialog opens with no error message. The helper passed here is used
                    // synchronously while the dialog is built.
                    showInteractionsDialog(context, null, dbHelper);
                    break;
                case 14:
                    // The expected participants code comes from config. When it is empty, the
                    // dialog is skipped and the activity opens directly.
                    showParticipantsLogInDialog(context, dbHelper, actionType, false, ConfigUnits.getString(dbHelper, "participantsCode"), analyticsScreenName, bundle);
                    break;
                case 19:
                case 20:
                case 21:
                    // Types 19 to 21 each show the first content page stored under that action
                    // type.
                    showContentPageByActionType(context, actionType, analyticsScreenName);
                    break;
                case 22:
                    // Types 22, 23 and 24 each read the URL from their own web container config
                    // key.
                    goToWebSiteByUrl(context, dbHelper, ConfigUnits.getString(dbHelper, "webContainer1"), analyticsScreenName);
                    break;
                case 23:
                    goToWebSiteByUrl(context, dbHelper, ConfigUnits.getString(dbHelper, "webContainer2"), analyticsScreenName);
                    break;
                case 24:
                    goToWebSiteByUrl(context, dbHelper, ConfigUnits.getString(dbHelper, "webContainer3"), analyticsScreenName);
                    break;
                case 28:
                case 33:
                case 34:
                case 37:
                case 38:
                    // These five types share ContentListActivity, which receives the action type
                    // to know what to list.
                    goToContentListByActionType(context, actionType, analyticsScreenName);
                    break;
                case 53:
                    // open_notifications is put first and the caller's bundle is merged after it,
                    // so a caller's own open_notifications value wins.
                    Bundle addArgs = new Bundle();
                    addArgs.putBoolean("open_notifications", true);
                    if (bundle != null) {addArgs.putAll(bundle);}
                    startActivityByActionType(context, 53, addArgs, analyticsScreenName);
                    break;
                case 55:
                    // The user id resolved by the login check is passed on as current_user_id.
                    goToSuggestAndSwipe(context, loggedInUser, analyticsScreenName);
                    break;
                default:
                    startActivityByActionType(context, actionType, bundle, analyticsScreenName);
                    break;
            }
        } catch (Throwable throwable) {
            // database errors are passed on unchanged without being declared
            throw ActivityUnits.<RuntimeException>sneakyThrow(throwable);
        } finally {
            // Runs even when a branch throws. For the asynchronous branches it runs as soon as
            // their tasks have started, not when they finish.
            if (dbHelper != null) {OpenHelperManager.releaseHelper();}
        }
    }

    /**
     * Prompts for an interaction code and opens the matching URL in the web view. A failed lookup
     * reopens the dialog with an error.
     */
    public static void showInteractionsDialog(final Context context, String errorMessage, final SQLiteDataHelper dbHelper) {
        // The last accepted code is kept in Settings and prefilled, so a returning user can
        // confirm it directly.
        final String arxCode = Settings.get().getString("interaction_code");
        final TextInputLayout textInputLayout = new TextInputLayout(context);
        int padding = (int) context.getResources().getDimension(R.dimen.base_margin);
        textInputLayout.setPadding(padding, 0, padding, 0);
        final TextInputEditText editText = new TextInputEditText(context);
        // The code is entered as masked password text.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The error appears only when the dialog is reopened after an empty or unknown code.
        if (!TextUtils.isEmpty(errorMessage)) {textInputLayout.setError(errorMessage);}
        if (!TextUtils.isEmpty(arxCode)) {editText.setText(arxCode);}
        int color = LFUtils.getInteractiveColor(dbHelper);
        ViewUtils.initEditText(editText, color);
        textInputLayout.addView(editText);
        // Not cancelable by back or outside touch. The cancel button closes the dialog without any
        // other action.
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.interactions_title)
                .setMessage(R.string.interactions_message)
                .setNegativeButton(R.string.cancel, null)
                .setView(textInputLayout)
                .setCancelable(false)
                .setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        // The click takes its own helper and releases it in finally, instead of
                        // using the one passed to this method, which goToModule releases right
                        // after the dialog is shown.
                        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                        try {
                            String arxCode = editText.getText().toString();
                            if (!TextUtils.isEmpty(arxCode)) {
                                // Matches the typed code in the current language and returns the
                                // _id and url columns.
                                Cursor cursor = dbHelper.getPreparedQueries().getInteraction(Global.currentLanguage, arxCode, "_id", "url");
                                try {
                                if (cursor.moveToFirst()) {
                                    // The code is saved only once a matching row is found, so a
                                    // wrong code never replaces the stored one.
                                    Settings.get().putString("interaction_code", arxCode);

                                    // Action type 73 together with the interaction id selects the
                                    // localized title row.
                                    int actionType = 73;
                                    int interactionId = cursor.getInt(cursor.getColumnIndex("_id"));
                                    String url = cursor.getString(cursor.getColumnIndex("url"));
                                    String title = dbHelper.getPreparedQueries().getLocalizationValue(interactionId, actionType, "title", Global.currentLanguage);
                                    ((BaseActivity) context).startActivityForResult(new Intent(context, WebViewActivity.class).putExtra("url", url).putExtra("title", title), 0);
                                } else {
                                    // An unknown code reopens the dialog with the error text.
                                    // Empty input does the same without querying.
                                    showInteractionsDialog(context, context.getString(R.string.interactions_error), dbHelper);
                                }
                                } finally {
                                    // The cursor is closed on both the found and not-found paths.
                                    cursor.close();
                                }
                            } else {
                                showInteractionsDialog(context, context.getString(R.string.interactions_error), dbHelper);
                            }
                        } finally {
                            if (dbHelper != null) {OpenHelperManager.releaseHelper();}
                        }
                    }
                }).create();
        alertDialog.show();
    }


    /**
     * Opens the suggest screen with the current user id. The title extra is added only when the
     * stored title is non-empty.
     */
    private static void goToSuggestAndSwipe(final Context context, final int currentUserId, final String analyticsScreenName) {
        sendGoogleAnalytics(context, analyticsScreenName);
        Intent intent = new Intent(context, SuggestAndSwipeActivity.class);
        if (!TextUtils.isEmpty(title)) {intent.putExtra("title", title);}
        intent.putExtra("current_user_id", currentUserId);
        ((BaseActivity) context).startActivityForResult(intent, 0);
    }

    /**
     * Resolves the activity class by name from the action type, sends analytics, then launches it
     * with any title and bundle extras.
     */
    private static void startActivityByActionType(final Context context, int actionType, @Nullable Bundle bundle, String analyticsScreenName) {
        sendGoogleAnalytics(context, analyticsScreenName);
        String packageName = context.getPackageName();
        Intent intent = new Intent();
        // The class name is built from the package, ".activities." and the second element of the
        // LFModel.TABLE entry. For example, package "p" with entry name "MessagesActivity" gives
        // "p.activities.MessagesActivity".
        String className = String.format("%s.activities.%s", packageName, LFModel.TABLE.get(actionType)[1]);
        intent.setComponent(new ComponentName(packageName, className));
        // The title goes in before the bundle, so a "title" key in the bundle overrides it.
        if (!TextUtils.isEmpty(title)) {intent.putExtra("title", title);}
        if (bundle != null) {
            intent.putExtras(bundle);
            // Only type 27 with a "clear_top_flag" key gets result_update and CLEAR_TOP. setFlags
            // replaces any flags already on the intent.
            if (actionType == 27 && bundle.containsKey("clear_top_flag")) {
                intent.putExtra("result_update", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }
        ((BaseActivity) context).startActivityForResult(intent, 0);
    }

    /**
     * SINGLE_TOP with CLEAR_TOP brings an existing MainActivity in the task to the front and
     * finishes the activities above it, rather than stacking another copy.
     */
    private static void returnHome(Context context, String analyticsScreenName) {
        sendGoogleAnalytics(context, analyticsScreenName);
        ((BaseActivity) context).startActivityForResult(new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
    }

    /**
     * The page lookup runs off the main thread. The analytics name travels as the second
     * parameter, so it is available in onPostExecute.
     */
    private static void showContentPageByActionType(final Context context, final int actionType, final String analyticsScreenName) {
        new AsyncTaskCompat<Object, Void, List<ContentPageModel>>() {
            private String mTitle;

            @Override
            protected List<ContentPageModel> doInBackground(Object... params) {
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                try {
                    // The analytics name is kept only when a second String parameter is present.
                    // Otherwise mTitle stays null and analytics is skipped.
                    if (params.length >= 2 && params[1] != null && params[1] instanceof String) {mTitle = (String) params[1];}
                    return dbHelper.getContentPagesDAO().queryBuilder().where().eq("actionType", params[0]).query();
                } catch (Exception e) {
                    // Any query failure turns into an empty list, which leads to the "nothing to
                    // show" snackbar.
                    return new ArrayList<>();
                } finally {
                    if (dbHelper != null) {OpenHelperManager.releaseHelper();}
                }
            }

            @Override
            protected void onPostExecute(@NonNull List<ContentPageModel> articles) {
                // Only the first matching page is used. Analytics is sent only when a page exists,
                // unlike helpers that send it before checking.
                if (articles.size() > 0) {
                    ActivityUnits.sendGoogleAnalytics(context, mTitle);
                    Intent i = new Intent(context, ContentPageActivity.class);
                    i.putExtra("id", articles.get(0).getId());
                    i.putExtra("title", ActivityUnits.title);
                    ((BaseActivity) context).startActivityForResult(i, 0);
                } else {
                    CancelableSnackBar.make(null, context, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                }
            }
        }.safeExecute(actionType, analyticsScreenName);
    }

    private static void goToWebSiteByUrl(final Context context, SQLiteDataHelper dbHelper, final String url, String analyticsScreenName) {
        sendGoogleAnalytics(context, analyticsScreenName);
        if (!TextUtils.isEmpty(url)) {
            // With the user id 42, "...?u={0}" becomes "...?u=42". When the id is -1, the URL is
            // used with the placeholder left in place.
            int currentUserId = NetworkingUtils.getCurrentUserId();
            // "{0}" in the configured url is replaced by the current user id
            String finalUrl = currentUserId != -1 ?
                url.replace("{0}", String.valueOf(currentUserId)) : url;
            ((BaseActivity) context).startActivityForResult(new Intent(context, WebViewActivity.class).putExtra("url", finalUrl).putExtra("title", title), 0);
        } else {
            // A missing config URL gives the snackbar. Analytics has already been sent above by
            // then.
            CancelableSnackBar.make(null, context, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * The list screen receives the action type to filter on and the stored title.
     */
    private static void goToContentListByActionType(final Context context, final int actionType, final String analyticsScreenName) {
        sendGoogleAnalytics(context, analyticsScreenName);
        ((BaseActivity) context).startActivityForResult(new Intent(context, ContentListActivity.class).putExtra("action_type", actionType).putExtra("title", title), 0);
    }

    /**
     * Gates the activity behind a shared participants code. Once the code is accepted, the flag
     * saved in Settings skips the dialog on later calls.
     */
    private static void showParticipantsLogInDialog(
            final Context context,
            final SQLiteDataHelper dbHelper,
            final int actionType,
            final boolean showErrorMessage,
            final String participantsCode,
            final String analyticsScreenName,
            final Bundle bundle
    ) {
        // The dialog appears only if the user has not logged in before and a code is configured.
        // Otherwise the activity opens at once.
        if (!Settings.get().getBoolean("participantsLoggedIn") && !TextUtils.isEmpty(participantsCode)) {
            String loginMessage = "";
            // Only en, nl, fr and de have message keys. Any other language shows an empty message.
            if (Global.currentLanguage.equals("en")) {
                loginMessage = ConfigUnits.getString(dbHelper, "loginMessageEN");
            } else if (Global.currentLanguage.equals("nl")) {
                loginMessage = ConfigUnits.getString(dbHelper, "loginMessageNL");
            } else if (Global.currentLanguage.equals("fr")) {
                loginMessage = ConfigUnits.getString(dbHelper, "loginMessageFR");
            } else if (Global.currentLanguage.equals("de")) {
                loginMessage = ConfigUnits.getString(dbHelper, "loginMessageDE");
            }
            final EditText input = new EditText(context);
            // Set only when the dialog is reopened after a wrong code. The error text comes from
            // config with the same four-language choice.
            if (showErrorMessage) {
                String loginError = "";
                if (Global.currentLanguage.equals("en")) {
                    loginError = ConfigUnits.getString(dbHelper, "loginErrorEN");
                } else if (Global.currentLanguage.equals("nl")) {
                    loginError = ConfigUnits.getString(dbHelper, "loginErrorNL");
                } else if (Global.currentLanguage.equals("fr")) {
                    loginError = ConfigUnits.getString(dbHelper, "loginErrorFR");
                } else if (Global.currentLanguage.equals("de")) {
                    loginError = ConfigUnits.getString(dbHelper, "loginErrorDE");
                }
                input.setError(loginError);
            }
            // The code is entered as masked password text.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            new AlertDialog.Builder(context)
                    .setTitle(R.string.login_dialog_title)
                    .setMessage(loginMessage)
                    .setNegativeButton(R.string.cancel, null)
                    .setView(input)
                    .setCancelable(false)
                    .setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            // An exact, case-sensitive match stores the logged-in flag and opens
                            // the activity. Anything else reopens the dialog with the error shown.
                            if (input.getText().toString().equals(participantsCode)) {
                                Settings.get().putBoolean("participantsLoggedIn", true);
                                startActivityByActionType(context, actionType, bundle, analyticsScreenName);
                            } else {
                                showParticipantsLogInDialog(context, dbHelper, actionType, true, participantsCode, analyticsScreenName, bundle);
                            }
                        }
                    }).show();
        } else {
            startActivityByActionType(context, actionType, bundle, analyticsScreenName);
        }
    }

    /**
     * A null or empty screen name sends nothing.
     */
    public static void sendGoogleAnalytics(Context context, String analyticsScreenName) {
        if (!TextUtils.isEmpty(analyticsScreenName)) {
            Tracker tt = null;
            // The tracker lives on the application object, so an activity context is switched to
            // its application first. Any context that does not end up as CoreApplication leaves
            // the tracker null, and no hit is sent.
            if (context instanceof Activity) {context = ((Activity) context).getApplication();}
            if (context instanceof CoreApplication) {tt = ((CoreApplication) context).getTracker(CoreApplication.TrackerName.APP_TRACKER);}
            if (tt != null) {
                // The screen name is set on the tracker before the hit is built, so the app view
                // is recorded under that name.
                tt.setScreenName(analyticsScreenName);
                tt.send(new HitBuilders.AppViewBuilder().build());
            }
        }
    }

    /**
     * Same as openFloorMapActivityWithBundle with no extra arguments.
     */
    public static void openFloorMapActivity(final Context context, final int locationId) {
        openFloorMapActivityWithBundle(context, locationId, null);
    }

    public static void openFloorMapActivityWithBundle(final Context context, final int locationId, final Bundle bundle) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // Nothing opens unless the location's floor is localized in the current language. No
            // message is shown when it is not.
            if (dbHelper.getPreparedQueries().isFloorLocalizedByLocationId(locationId, Global.currentLanguage)) {
                ArrayList<Integer> locations = new ArrayList<>();
                locations.add(locationId);
                // The floor map receives a one-element list holding the location id. addFlags
                // keeps any other flags while adding CLEAR_TOP.
                Intent intent = new Intent(context, FloorMapActivity.class).putExtra("booths", locations).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The bundle is added last, so a "booths" key in it replaces the list above.
                if (bundle != null) {intent.putExtras(bundle);}
                ((BaseActivity) context).startActivityForResult(intent, 0);
            }
        } finally {
            if (dbHelper != null) {OpenHelperManager.releaseHelper();}
        }
    }

    /**
     * Same as the full overload with navigation allowed and no extra bundle.
     */
    public static void showContentPageById(final Context context, final int id, final String title) {
        showContentPageById(context, id, title, false, null);
    }

    public static void showContentPageById(final Context context, final int id, final String title, final boolean infoPages, final Bundle bundle) {
        new AsyncTaskCompat<Object, Void, List<ContentPageModel>>() {
            @Override
            protected List<ContentPageModel> doInBackground(Object... params) {
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                try {
                    // The lookup is by primary key, so at most one page is expected. A failure
                    // yields an empty list and the snackbar.
                    return dbHelper.getContentPagesDAO().queryBuilder().where().eq("_id", params[0]).query();
                } catch (Exception e) {
                    return new ArrayList<>();
                } finally {
                    if (dbHelper != null) {OpenHelperManager.releaseHelper();}
                }
            }

            @Override
            protected void onPostExecute(@NonNull List<ContentPageModel> contentPages) {
                if (contentPages.size() > 0) {
                    Intent i = new Intent(context, ContentPageActivity.class);
                    // The bundle goes in first here, so id, title and prohibit_navigation written
                    // afterwards override keys of the same name in it.
                    if (bundle != null) {i.putExtras(bundle);}
                    i.putExtra("id", contentPages.get(0).getId());
                    // An empty title passed in falls back to the page's own title.
                    i.putExtra("title", TextUtils.isEmpty(title) ? contentPages.get(0).getTitle() : title);
                    // The prohibit_navigation extra is added only for info pages. Otherwise it is
                    // left out.
                    if (infoPages) {i.putExtra("prohibit_navigation", true);}
                    context.startActivity(i);
                } else {
                    CancelableSnackBar.make(null, context, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
                }
            }
        }.safeExecute(id);
    }

    /**
     * Opens the given URL in the web view. The bundle is added after url and title, so it can
     * override them.
     */
    public static void goToWebSiteFromContentList(final Context context, final String webSiteUrl, final String title, final Bundle bundle) {
        if (!TextUtils.isEmpty(webSiteUrl)) {
            Intent intent = new Intent(context, WebViewActivity.class).putExtra("url", webSiteUrl).putExtra("title", title);
            if (bundle != null) {intent.putExtras(bundle);}
            ((BaseActivity) context).startActivityForResult(intent, 0);
        } else {
            // An empty URL shows "nothing to show" instead of opening an empty web view.
            CancelableSnackBar.make(null, context, R.string.nothing_to_show, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Hands the event details to CreateEventInGoogleCalendarActivity. Description and location are
     * left out when empty, and the dates travel as Serializable extras.
     */
    public static void createEventInGoogleCalendar(final Context context,
                                                   String title,
                                                   String description,
                                                   String location,
                                                   Date startDate,
                                                   Date endDate,
                                                   String timeZone
    ) {
        Intent intent = new Intent(context, CreateEventInGoogleCalendarActivity.class);
        intent.putExtra("title", title);
        if (!TextUtils.isEmpty(description)) {intent.putExtra("description", description);}
        if (!TextUtils.isEmpty(location)) {intent.putExtra("location", location);}
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("timeZone", timeZone);
        context.startActivity(intent);
    }

    /**
     * The URL and title come from view tags. A URL containing ".pdf" anywhere goes to the PDF
     * viewer, any other non-empty URL to the web view.
     */
    public static void tryOpenMyContent(final View v, int id) {
        String url = String.valueOf(v.getTag(R.id.link));
        String title = String.valueOf(v.getTag(R.id.title));
        // The id is offset by 1000000, so content id 7 reaches tryToShowPdf as 1000007.
        if (url.contains(".pdf")) {
            ((BaseActivity) v.getContext()).tryToShowPdf(1000000 + id, title, url);
        } else if (!TextUtils.isEmpty(url)) {
            v.getContext().startActivity(new Intent(v.getContext(), WebViewActivity.class).putExtra("url", url).putExtra("title", title));
        }
    }

    /**
     * The unchecked cast to a type parameter that the caller infers as RuntimeException lets a
     * checked throwable be thrown without a throws clause. The method never returns normally, and
     * its return type only lets callers write "throw sneakyThrow(...)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
