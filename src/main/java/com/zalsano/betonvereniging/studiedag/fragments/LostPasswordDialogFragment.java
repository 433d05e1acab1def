/*
 * Collects an e-mail address and asks the server to send a new password for it. The send button
 * first checks the trimmed address is not empty and that a network is available, and shows a
 * snackbar when either check fails. Otherwise it starts RecoverPasswordTask, which posts the
 * address as JSON off the main thread. A 2xx answer shows a toast and closes the dialog. Any other
 * answer, or a failure, keeps the dialog open with a snackbar so the user can try again.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.widgets.CustomProgressDialog;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks for the e-mail address of a networking account and asks the server to send that account a
 * new password.
 */
public class LostPasswordDialogFragment extends DialogFragment {
    private TextInputEditText email;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Unlike the login dialog, setCancelable is not called, so back or an outside tap closes
        // it as the framework allows by default.
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lost_password_dialog, container, false);
        email = (TextInputEditText) view.findViewById(R.id.lost_password_email);
        Button send = (Button) view.findViewById(R.id.lost_password_send);
        Button cancel = (Button) view.findViewById(R.id.lost_password_cancel);

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            int interactiveColor = LFUtils.getInteractiveColor(dbHelper);
            ViewUtils.initEditText(email, interactiveColor);
            send.setBackgroundColor(interactiveColor);
            cancel.setTextColor(interactiveColor);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is trimmed, so input made only of spaces counts as empty and is
                // rejected without a request.
                String address = email.getText().toString().trim();
                if (TextUtils.isEmpty(address)) {
                    CancelableSnackBar.make(getView(), getActivity(), R.string.error_no_email, 0).show();
                } else if (!Network.isNetworkAvailable(getActivity())) {
                    CancelableSnackBar.make(getView(), getActivity(), R.string.network_unavailable, 0).show();
                } else {
                    ViewUtils.hideSoftKeyboard(getActivity());
                    new RecoverPasswordTask().execute(address);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.hideSoftKeyboard(getActivity());
                dismiss();
            }
        });
        return view;
    }

    /**
     * Posts the address to the password recovery endpoint. The result is true for a 2xx answer.
     */
    private class RecoverPasswordTask extends AsyncTask<String, Void, Boolean> {
        private CustomProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // The progress dialog cannot be cancelled, so it stays until onPostExecute dismisses
            // it.
            dialog = new CustomProgressDialog(getActivity());
            dialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            // The helper is needed only to look up the endpoint URL. The finally block releases it
            // whether the request succeeds or throws.
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
            try {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "json");
                headers.put("Content-Type", "application/json");
                // Along with the JSON content headers, the request carries the event code and an
                // Accept-Language value built from the current language.
                headers.put("EO-Event-Code", Global.EO_EVENT_CODE);
                headers.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
                NetworkRequest request = new NetworkRequest(ApiUrls.get(dbHelper, ApiUrls.USER_RECOVER_PASSWORD), null, NetworkRequest.Method.POST, headers);
                // JSONObject.quote escapes the address and wraps it in quotes, so a"b@x becomes
                // the body {"email": "a\"b@x"}.
                request.setData(String.format("{\"email\": %s}", JSONObject.quote(params[0])));

                NetworkResponse response = Network.doRequest(request);
                int code = response.getResponseCode();
                // The lower bound is inclusive and the upper one exclusive, so 200 and 204 pass
                // while 302 and 404 do not.
                result = code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE;
            } catch (Exception ex) {
                // Any exception, from the URL lookup or the request itself, leaves result false,
                // so the user sees the same message as for a rejected address.
                ex.printStackTrace();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress dialog goes first, even when the fragment is no longer attached.
            dialog.dismiss();
            // If the fragment was detached during the request, there is no activity to show a
            // message in, so nothing more is done.
            if (getActivity() == null) {
                return;
            }
            if (result) {
                // The dialog closes, so the message goes to a toast that outlives it.
                Toast.makeText(getActivity(), R.string.activities_password_sent, Toast.LENGTH_LONG).show();
                dismiss();
            } else {
                // Every non-2xx answer and every failure ends here. The dialog stays open with the
                // typed address, ready for another try.
                CancelableSnackBar.make(getView(), getActivity(), R.string.unknown_email, 0).show();
            }
        }
    }
}
