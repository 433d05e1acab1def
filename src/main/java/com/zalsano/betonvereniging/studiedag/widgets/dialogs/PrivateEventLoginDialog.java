/*
 * Shows a full-width dialog anchored to the bottom of the screen, where the user types an event
 * code, and reports the matching event id to a Listener. In check-only mode the typed text is only
 * compared with the code given to the constructor. Otherwise, with a network connection, the code
 * is first looked up in the local database. A locally known event with a visible first content
 * page is reported at once. With no local match, a notification registration is ensured, a diff
 * update for the private event runs, and then the events list is refreshed before the listener is
 * called. Cancelling the dialog is forwarded to Listener.cancel, while dismissing it is not.
 */
package com.zalsano.betonvereniging.studiedag.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentPageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.EventModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.DiffUpdateTask;
import com.zalsano.betonvereniging.studiedag.tasks.RegisterUserNotifications;
import com.zalsano.betonvereniging.studiedag.tasks.UpdateEventsListTask;
import com.zalsano.betonvereniging.studiedag.widgets.CustomProgressDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class PrivateEventLoginDialog extends ProgressDialog {
    /**
     * Outcome callback: login gets the resolved event id and the entered code, with 0 as the id in
     * check-only mode; cancel is only fired through the dialog's cancel listener.
     */
    public interface Listener {
        public void login(int eventId, String code);

        public void cancel();
    }

    private Listener listener;

    /**
     * Starts as the constructor's code, which is the value compared against input in check-only
     * mode; privateLogin overwrites it with the typed code so that getData can send it.
     */
    private String code;
    private Button logIn;
    /**
     * Created in privateLogin and dismissed in getData's diff-update callback.
     */
    private CustomProgressDialog dialog;
    private EditText editText;

    /**
     * When true, the log-in button never touches the network or the database.
     */
    private boolean checkCodeOnly;

    public PrivateEventLoginDialog(Context context, int themeResId, Listener listener, String code, boolean checkCodeOnly) {
        super(context, themeResId);
        this.listener = listener;
        this.code = code;
        this.checkCodeOnly = checkCodeOnly;
        init();
    }

    private void init() {
        // Dialog.show runs onCreate on first display, so the views exist and the window can be
        // configured before the constructor returns.
        show();
        Window window = getWindow();
        // let the code field receive focus and the soft keyboard
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        // Only a cancel, such as the back key, reaches listener.cancel; the dismiss calls made on
        // header taps or after a successful login do not trigger it.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.cancel();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_event_login_dialog);
        logIn = (Button) findViewById(R.id.log_in);
        logIn.setOnClickListener(onClickListener);
        // Both the header and its icon just dismiss the dialog, so the listener hears nothing in
        // that case.
        findViewById(R.id.header).setOnClickListener(onClickListener);
        findViewById(R.id.header_icon).setOnClickListener(onClickListener);
        editText = (EditText) findViewById(R.id.code);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.log_in:
                    if (checkCodeOnly) {
                        String testCode = editText.getText().toString();
                        // Empty input is rejected before the comparison, and any mismatch shows
                        // the same event_public_fail message.
                        if (TextUtils.isEmpty(testCode) || !code.equals(testCode)) {
                            CancelableSnackBar.make(getWindow().getDecorView(), getContext(), R.string.event_public_fail, -1).show();
                        } else {
                            // Unlike the other login paths, this one leaves the dialog open after
                            // notifying the listener.
                            listener.login(0, code);
                        }
                    } else {
                        if (!Network.isNetworkAvailable(getContext())) {
                            CancelableSnackBar.make(getWindow().getDecorView(), getContext(), getContext().getString(R.string.network_unavailable), -1).show();
                        } else {
                            // This local variable shadows the field; the field is only updated
                            // later, inside privateLogin.
                            String code = editText.getText().toString();
                            // Codes shorter than three characters are refused without a query; for
                            // example, "ab" only shows the more_symbols hint.
                            if (code.length() >= 3) {
                                SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                                try {
                                    // Only the first matching event and its first content page are
                                    // considered, even if the code matches several rows.
                                    List<EventModel> eventModels = helper.getEventsDAO().queryForEq("code", code);
                                    if (eventModels != null && eventModels.size() != 0) {
                                        List<ContentPageModel> contentPages = helper.getContentPagesDAO().queryForEq("eventId", eventModels.get(0).getId());
                                        if (contentPages != null && contentPages.size() != 0) {
                                            // A locally known event whose page is hidden is
                                            // rejected here rather than fetched again from the
                                            // server.
                                            if (contentPages.get(0).isVisible()) {
                                                listener.login(contentPages.get(0).getEventId(), code);
                                                dismiss();
                                            } else {
                                                CancelableSnackBar.make(getWindow().getDecorView(), getContext(), R.string.event_public_fail, -1).show();
                                            }
                                        } else {
                                            // A known event with no content pages falls through to
                                            // the server lookup, as does an unknown code.
                                            privateLogin(code);
                                        }
                                    } else {
                                        privateLogin(code);
                                    }
                                } finally {
                                    // The release pairs with getHelper above, because
                                    // OpenHelperManager counts helper users.
                                    if (helper != null) {
                                        OpenHelperManager.releaseHelper();
                                    }
                                }
                            } else {
                                CancelableSnackBar.make(getWindow().getDecorView(), getContext(), R.string.more_symbols, -1).show();
                            }
                        }
                    }
                    break;
                case R.id.header:
                    dismiss();
                    break;
                case R.id.header_icon:
                    dismiss();
                    break;
            }
        }
    };

    /**
     * Stores the code for getData, then chains getData either directly or after the notification
     * registration task completes, depending on whether a "GCM regId" setting is stored.
     */
    private void privateLogin(String code) {
        this.code = code;
        dialog = new CustomProgressDialog(getContext());
        dialog.setCancelable(false);
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {

            final String gcmRegId = Settings.get().getString("GCM regId");
            if (TextUtils.isEmpty(gcmRegId)) {
                new RegisterUserNotifications(getContext()) {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        getData();
                    }
                };
            } else {
                getData();
            }
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Chains two async tasks: the diff update for the private event yields the event id, and the
     * events list refresh must then succeed before the listener is called and this dialog is
     * dismissed.
     */
    private void getData() {
        new DiffUpdateTask(getContext(), DiffUpdateTask.Mode.PRIVATE_EVENT, code, false) {
            @Override
            protected void onPostExecute(DiffUpdateTask.UpdateResult result) {
                super.onPostExecute(result);
                if (result.isSuccess()) {
                    final int eventId = result.getEventId();
                    new UpdateEventsListTask(getContext(), true) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            // If the list refresh returns false, the listener is not called, no
                            // message is shown and the dialog stays open.
                            if (result) {
                                listener.login(eventId, code);
                                dismiss();
                            }
                        }
                    }.execute();
                } else {
                    // A failed diff update keeps the dialog open with the key_fail message, so the
                    // user can retry.
                    CancelableSnackBar.make(getWindow().getDecorView(), getContext(), R.string.key_fail, -1).show();
                }

                // The progress dialog closes when the diff update finishes, whatever its outcome,
                // and before the events list refresh completes.
                dialog.dismiss();
            }
        }.execute();
    }

}
