/*
 * Checks in the background whether a module can be opened directly or needs a login first, then
 * acts on the answer on the UI thread. The module type comes in as the first execute argument. The
 * background step finds the title, the current user id and one check result. onPostExecute then
 * opens the module through onGoToModule, shows an external or local login dialog, or reports an
 * error. Subclasses supply only the four callbacks, because the AsyncTask hooks are final. The
 * context must be a BaseActivity, since both dialogs are shown through its fragment manager.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.activities.BaseActivity;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.ExternalLoginDialogFragment;
import com.zalsano.betonvereniging.studiedag.fragments.LocalLoginDialogFragment;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public abstract class CheckExtLoginForModulesTask extends AsyncTaskCompat<Integer, Void, GoToModuleCheckResult> {

    /**
     * These fields are written in doInBackground and read later on the UI thread by onPostExecute
     * and by the dialog listeners.
     */
    private int mActType;
    private Context mContext;
    private int currentUserId;
    private String mTitle;

    public CheckExtLoginForModulesTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected final void onPreExecute() {

    }

    @Override
    protected final void onProgressUpdate(Void... values) {

    }

    @Override
    protected final GoToModuleCheckResult doInBackground(Integer... params) {
        mActType = params[0];
        GoToModuleCheckResult result = null;
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(mContext, SQLiteDataHelper.class);
        try {
            mTitle = LFUtils.getTitle(mActType, dbHelper);
            try {
                currentUserId = NetworkingUtils.getCurrentUserId();
            } catch (NumberFormatException e) {
                // A user id that does not parse as a number is treated as -1.
                currentUserId = -1;
            }

            // module types 1 and 66 are always reachable without login
            if (LFUtils.isModulePublic(mActType, dbHelper) ||
                    mActType == 1 ||
                    mActType == 66) {
                //if public return public
                result = GoToModuleCheckResult.PUBLIC; //public
            } else if (!TextUtils.isEmpty(ApiUrls.get(dbHelper, "meetandmatchsecure.svc/login"))) { //need external login
                //app has external login -you need to login first!
                if (!Settings.get().getBoolean("externallyLoggedIn")) {
                    // External login is needed when a login endpoint is configured and the stored
                    // externallyLoggedIn flag is unset. The public check runs first, so a public
                    // module never prompts, even when an endpoint exists.
                    result = GoToModuleCheckResult.NEED_EXTERNAL_LOGIN;
                } else {
                    result = GoToModuleCheckResult.LOGGED_IN;
                }

            } else if (!TextUtils.isEmpty(ConfigUnits.getString(dbHelper, "appPassword")) && !Settings.get().getBoolean("loggedIn")) {
                //app has internal password - you need first to enter this password
                result = GoToModuleCheckResult.NEED_LOCAL_LOGIN;
            } else {
                // Reached when there is no external login endpoint and either no app password is
                // set or the local loggedIn flag is already true.
                result = GoToModuleCheckResult.LOGGED_IN;
            }
        } catch (Exception e) {
            // Any exception while reading config, settings or the title gives ERROR, which leads
            // to onCheckError.
            result = GoToModuleCheckResult.ERROR;
        } finally {
            if (dbHelper != null)
                OpenHelperManager.releaseHelper();
        }
        return result;
    }

    @Override
    protected final void onPostExecute(GoToModuleCheckResult mode) {
        // Runs on the UI thread. Every path through doInBackground that returns sets the result,
        // including ERROR from the catch.
        switch (mode) {
            case NEED_EXTERNAL_LOGIN:
                showExternalLoginDialog();
                break;
            case NEED_LOCAL_LOGIN:
                showLocalLoginDialog(false);
                break;
            case PUBLIC:
            case LOGGED_IN:
                // Public and logged-in results both open the module with the user id found in the
                // background, which may be -1.
                onGoToModule(currentUserId, mActType, mTitle);
                break;
            case ERROR:
                onCheckError();
                break;
        }
    }

    @Override
    protected final void onCancelled(GoToModuleCheckResult goToModuleCheckResult) {
        // Both cancel hooks go to onUserCancelLogin, so a cancelled check is reported the same way
        // as a cancelled login.
        onUserCancelLogin();
    }

    @Override
    protected final void onCancelled() {
        onUserCancelLogin();
    }

    // External login
    private void showExternalLoginDialog() {
        ExternalLoginDialogFragment dialog = ExternalLoginDialogFragment.newInstance();
        dialog.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
            @Override
            public void onSuccess(int userId) {
                // Stores the external login so later checks skip this dialog, then opens the
                // module with the user id that the dialog returned.
                Settings.get().putBoolean("externallyLoggedIn", true);
                CheckExtLoginForModulesTask.this.onGoToModule(userId, mActType, mTitle);
            }

            @Override
            public void onCancel() {
                onUserCancelLogin();
            }
        });
        // onLoginDialogShown fires right after show, before the user has entered anything.
        dialog.show(((BaseActivity) mContext).getSupportFragmentManager(), "LOGIN_DIALOG");
        onLoginDialogShown();
    }

    private void showLocalLoginDialog(boolean showErrorMessage) {
        LocalLoginDialogFragment dialog = LocalLoginDialogFragment.newInstance(showErrorMessage);
        dialog.setListener(new LocalLoginDialogFragment.OnLoginListener() {
            @Override
            public void onSuccess() {
                Settings.get().putBoolean("loggedIn", true);
                // Local login has no user account behind it, so -1 is passed as the user id.
                onGoToModule(-1, mActType, mTitle);
            }

            @Override
            public void onFailure() {
                // A wrong password opens a new dialog that shows an error message. This repeats
                // until the user succeeds or cancels.
                showLocalLoginDialog(true);
            }

            @Override
            public void onCancel() {
                onUserCancelLogin();
            }
        });
        dialog.show(((BaseActivity) mContext).getSupportFragmentManager(), "LOGIN_DIALOG");
        onLoginDialogShown();
    }

    /**
     * Called when a login dialog is cancelled or when the task itself is cancelled.
     */
    protected abstract void onUserCancelLogin();

    /**
     * Called on the UI thread once access is granted, either directly or after a successful login.
     */
    protected abstract void onGoToModule(int userId, int actType, String title);

    /**
     * Called each time either login dialog has been shown.
     */
    protected abstract void onLoginDialogShown();

    /**
     * Called when the background check ended with an exception.
     */
    protected abstract void onCheckError();

}
