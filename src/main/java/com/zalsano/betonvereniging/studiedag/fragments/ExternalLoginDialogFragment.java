/*
 * Signs a user in to the networking service with email and password, with an emailed one-time
 * code, through a social account, or by registering. onCreateView reads the accent colour, feature
 * flags and language-specific texts from the SQLite config and decides which page and controls
 * start visible. A single click listener routes every button. Email logins run in LoginTask, while
 * code-login mode first runs CheckEmailTask and only calls login() once codeLoginVerified is true.
 * Social and register flows start other activities whose results return through onActivityResult
 * keyed by request code, and each success path notifies the OnLoginListener if one is set and then
 * dismisses the dialog.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.NetworkingRegisterActivity;
import com.zalsano.betonvereniging.studiedag.activities.WebViewOauthActivity;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.tasks.DiffUpdateTask;
import com.zalsano.betonvereniging.studiedag.tasks.NetworkingSocialLoginTask;
import com.zalsano.betonvereniging.studiedag.tasks.UpdateEventsListTask;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.widgets.CustomProgressDialog;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Without a listener set through setListener, successful logins and cancels still dismiss the
 * dialog but report nothing to the caller.
 */
public class ExternalLoginDialogFragment extends DialogFragment {
    private OnLoginListener listener;

    /**
     * Set from each CheckEmailTask result and reset by skip_part_2. While true, the Login button
     * submits the typed code through login() instead of requesting a new code.
     */
    private boolean codeLoginVerified = false;
    private boolean showSocialsLogin;
    /**
     * When true, the password field doubles as the code field, the social row and register button
     * stay hidden, and Login runs the two-step email/code flow.
     */
    private boolean useCodeLogin;
    /**
     * Config text for the current language, shown once a code has been requested; message is shown
     * on the email step.
     */
    private String codeMessage;

    /**
     * Only one page is visible at a time: changePage(false), reached through login_with_account,
     * shows page2, and changePage(true) from skip_part_2 shows page1.
     */
    private ViewGroup page1, page2;
    private TextInputEditText username, password;
    private TextView messageView, lostPassword, sendNewCOde;
    private Button cancel2, skipPart2, login;

    /**
     * Accent colour from config, applied to buttons, links and edit-text tints. It must be set in
     * onCreateView before any view uses it.
     */
    private int interactiveColor;
    private boolean bannerWasSet;
    /**
     * Built in onActivityCreated and auto-managed by the host activity; onPause and onDestroy stop
     * that management and disconnect it. The Google button needs it to build the sign-in intent.
     */
    private GoogleApiClient googleApiClient;

    /**
     * errorMessage is shown when the server answers with a negative user id; message is the
     * default heading text.
     */
    private String errorMessage, message;

    /**
     * The arguments bundle stays empty, because every setting is read from the database in
     * onCreateView.
     */
    public static ExternalLoginDialogFragment newInstance() {
        ExternalLoginDialogFragment fragment = new ExternalLoginDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ORMLite helper is reference counted, so each getHelper is paired with releaseHelper
        // in the finally block and the count is restored even if inflation throws.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            interactiveColor = LFUtils.getInteractiveColor(dbHelper);
            showSocialsLogin = ConfigUnits.getBoolean(dbHelper, "externalSocialLoginEnabled");
            useCodeLogin = ConfigUnits.getBoolean(dbHelper, "isUseCodeLogin");

            // Only errorMessage is reset here. message and codeMessage are assigned solely by the
            // switch below, so for a language other than de, en, nl or fr they keep their previous
            // value (null on first creation).
            errorMessage = "";
            // A saved app_language wins, otherwise the device locale's language is used. If that
            // language is not in Global.availableLanguages, the configured defaultLanguage is used
            // instead; for example, no saved value and a device language of it falls back to
            // defaultLanguage.
            String savedLanguage = Settings.get().getString("app_language");
            String lang;
            if (TextUtils.isEmpty(savedLanguage)) lang = Locale.getDefault().getLanguage();
            else lang = savedLanguage;
            String realLang = Global.availableLanguages.contains(lang) ? lang : ConfigUnits.getString(dbHelper, "defaultLanguage");

            // Storing the choice globally and on the resources means later getString calls and
            // CheckEmailTask's Accept-Language header both follow it.
            Global.currentLanguage = realLang;
            ViewUtils.setDefaultResourceLanguage(getActivity(), Global.currentLanguage);
            switch (Global.currentLanguage) {
                case "de":
                    errorMessage = ConfigUnits.getString(dbHelper, "externalLoginErrorDE");
                    message = ConfigUnits.getString(dbHelper, "externalLoginMessageDE");
                    codeMessage = ConfigUnits.getString(dbHelper, "codeLoginMessageDE");
                    break;
                case "en":
                    errorMessage = ConfigUnits.getString(dbHelper, "externalLoginErrorEN");
                    message = ConfigUnits.getString(dbHelper, "externalLoginMessageEN");
                    codeMessage = ConfigUnits.getString(dbHelper, "codeLoginMessageEN");
                    break;
                case "nl":
                    errorMessage = ConfigUnits.getString(dbHelper, "externalLoginErrorNL");
                    message = ConfigUnits.getString(dbHelper, "externalLoginMessageNL");
                    codeMessage = ConfigUnits.getString(dbHelper, "codeLoginMessageNL");
                    break;
                case "fr":
                    errorMessage = ConfigUnits.getString(dbHelper, "externalLoginErrorFR");
                    message = ConfigUnits.getString(dbHelper, "externalLoginMessageFR");
                    codeMessage = ConfigUnits.getString(dbHelper, "codeLoginMessageFR");
                    break;
            }

            // Views are bound in the order below, and page1 and page2 must be assigned before the
            // performClick calls further down, because changePage uses them.
            View view = inflater.inflate(R.layout.dialog_login, container, false);

            messageView = (TextView) view.findViewById(R.id.main_login_message);
            messageView.setText(message);

            username = (TextInputEditText) view.findViewById(R.id.username);
            password = (TextInputEditText) view.findViewById(R.id.password);
            ((TextInputLayout) view.findViewById(R.id.password_header)).setPasswordVisibilityToggleTintList(ColorStateList.valueOf(interactiveColor));

            login = (Button) view.findViewById(R.id.login);
            login.setOnClickListener(onClickListener);
            // A null transformation turns off the button's all-caps text, and Typeface.DEFAULT
            // replaces the button font; the other buttons repeat this.
            login.setTransformationMethod(null);
            login.setTypeface(Typeface.DEFAULT);
            login.setBackgroundColor(interactiveColor);

            Button cancel = (Button) view.findViewById(R.id.cancel);
            // Both skip buttons share the cancel case of the listener, and each is shown only when
            // externalSkipButtonEnabled is set.
            cancel.setVisibility(ConfigUnits.getBoolean(dbHelper, "externalSkipButtonEnabled") ? View.VISIBLE : View.GONE);
            cancel.setTransformationMethod(null);
            cancel.setTypeface(Typeface.DEFAULT);
            cancel.setOnClickListener(onClickListener);
            cancel.setTextColor(interactiveColor);

            cancel2 = (Button) view.findViewById(R.id.cancel_2);
            cancel2.setVisibility(ConfigUnits.getBoolean(dbHelper, "externalSkipButtonEnabled") ? View.VISIBLE : View.GONE);
            cancel2.setTransformationMethod(null);
            cancel2.setTypeface(Typeface.DEFAULT);
            cancel2.setOnClickListener(onClickListener);
            cancel2.setTextColor(interactiveColor);

            lostPassword = (TextView) view.findViewById(R.id.main_lost_password);
            // The empty-href anchor only makes the label render as a link in interactiveColor; the
            // click is handled by onClickListener, not by the href.
            lostPassword.setText(Html.fromHtml(String.format("<a href=\"\">%s</a>", getString(R.string.lost_password))));
            lostPassword.setOnClickListener(onClickListener);
            lostPassword.setLinkTextColor(interactiveColor);

            // Its visibility changes after CheckEmailTask, where it shows only while a code has
            // been requested.
            sendNewCOde = (TextView) view.findViewById(R.id.send_new_code);
            sendNewCOde.setText(Html.fromHtml(String.format("<a href=\"\">%s</a>", getString(R.string.main_login_send_new_code))));
            sendNewCOde.setOnClickListener(onClickListener);
            sendNewCOde.setLinkTextColor(interactiveColor);

            // The socials view's parent row is shown only when social login is enabled and code
            // login is off; otherwise the four buttons never get the listener.
            if (showSocialsLogin && !useCodeLogin) {
                ((View) view.findViewById(R.id.socials).getParent()).setVisibility(View.VISIBLE);
                view.findViewById(R.id.linkedin).setOnClickListener(onClickListener);
                view.findViewById(R.id.twitter).setOnClickListener(onClickListener);
                view.findViewById(R.id.facebook).setOnClickListener(onClickListener);
                view.findViewById(R.id.google).setOnClickListener(onClickListener);
            }

            Button register = (Button) view.findViewById(R.id.register);
            register.setTransformationMethod(null);
            register.setTypeface(Typeface.DEFAULT);
            // Hidden in code-login mode regardless of the externalRegisterButtonEnabled flag.
            register.setVisibility(!useCodeLogin && ConfigUnits.getBoolean(dbHelper, "externalRegisterButtonEnabled") ? View.VISIBLE : View.GONE);
            register.setOnClickListener(onClickListener);
            register.setBackgroundColor(interactiveColor);

            skipPart2 = (Button) view.findViewById(R.id.skip_part_2);
            skipPart2.setTransformationMethod(null);
            skipPart2.setTypeface(Typeface.DEFAULT);
            skipPart2.setOnClickListener(onClickListener);
            skipPart2.setTextColor(interactiveColor);

            Button loginWithAccount = (Button) view.findViewById(R.id.login_with_account);
            loginWithAccount.setTransformationMethod(null);
            loginWithAccount.setTypeface(Typeface.DEFAULT);
            loginWithAccount.setOnClickListener(onClickListener);
            loginWithAccount.setBackgroundColor(interactiveColor);

            page1 = (ViewGroup) view.findViewById(R.id.page_1);
            page2 = (ViewGroup) view.findViewById(R.id.page_2);

            // In code-login mode the code shares the password field and is hidden until a code is
            // requested. performClick jumps straight to page2 through changePage(false), and Login
            // reads Send for the email step.
            if (useCodeLogin) {
                ((TextInputLayout) view.findViewById(R.id.password_header)).setHint(getString(R.string.main_login_code));
                ((View) password.getParent()).setVisibility(View.GONE);
                loginWithAccount.performClick();
                skipPart2.setVisibility(View.GONE);
                lostPassword.setVisibility(View.GONE);
                login.setText(getString(R.string.send));
            }
            else if (!ConfigUnits.getBoolean(dbHelper, "externalRegisterButtonEnabled") && !showSocialsLogin) {
                loginWithAccount.performClick();
                skipPart2.setVisibility(View.GONE);
            }
            
            return view;
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * stopAutoManage takes the same activity given to enableAutoManage. Because onPause already
     * disconnected the client, this repeats the same calls on an already stopped client.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (googleApiClient != null) {
            googleApiClient.stopAutoManage(getActivity());
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (googleApiClient != null) {
            googleApiClient.stopAutoManage(getActivity());
            googleApiClient.disconnect();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // requestIdToken with server_client_id makes the sign-in result carry an ID token, which
        // the google branch of onActivityResult forwards to the server.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .enableAutoManage(getActivity(), new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        // Any Google connection failure is reported only as a generic error
                        // snackbar.
                        CancelableSnackBar.make(getView(), getActivity(), getString(R.string.unknown_error), 0).show();
                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Restores the field text saved by onSaveInstanceState after recreation.
        if (savedInstanceState != null) {
            username.setText(savedInstanceState.getString("username"));
            password.setText(savedInstanceState.getString("password"));
        }

        ViewUtils.initEditText(username, interactiveColor);
        ViewUtils.initEditText(password, interactiveColor);

        // One Animation instance drives all three views, so they animate in step.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.login_text);
        messageView.startAnimation(anim);
        page1.startAnimation(anim);
        cancel2.startAnimation(anim);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match the ones read back in onActivityCreated.
        outState.putString("username", username.getText().toString());
        outState.putString("password", password.getText().toString());
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        show(transaction, tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        return transaction.add(android.R.id.content, this, tag).addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The token extra is read for every request code, but only the LinkedIn, Twitter and
        // Facebook branches use it; the Google branch replaces it with the account's ID token.
        String token = data == null ? null : data.getStringExtra("token");
        switch (requestCode) {
            case 10176: { // register
                // Registration success is taken straight from RESULT_OK with no extra server call,
                // and any other result goes through as false, leaving the dialog open.
                processSuccessfulSocialOrRegisterLogin(resultCode == Activity.RESULT_OK);
                break;
            }

            case 10111: { // linkedin
                if (resultCode == Activity.RESULT_OK) {
                    // The server exchange runs in NetworkingSocialLoginTask, and its Boolean
                    // result decides success on the main thread. A canceled result starts nothing.
                    new NetworkingSocialLoginTask(getActivity(), NetworkingSocialLoginTask.SOCIAL_LINKEDIN, token) {
                        @Override
                        protected void onPostExecute(Boolean success) {
                            super.onPostExecute(success);
                            processSuccessfulSocialOrRegisterLogin(success);
                        }
                    }.execute();
                }
                break;
            }

            case 10222: { // twitter
                if (resultCode == Activity.RESULT_OK) {
                    new NetworkingSocialLoginTask(getActivity(), NetworkingSocialLoginTask.SOCIAL_TWITTER, token) {
                        @Override
                        protected void onPostExecute(Boolean success) {
                            super.onPostExecute(success);
                            processSuccessfulSocialOrRegisterLogin(success);
                        }
                    }.execute();
                }
                break;
            }

            case 10333: { // facebook
                if (resultCode == Activity.RESULT_OK) {
                    new NetworkingSocialLoginTask(getActivity(), NetworkingSocialLoginTask.SOCIAL_FACEBOOK, token) {
                        @Override
                        protected void onPostExecute(Boolean success) {
                            super.onPostExecute(success);
                            processSuccessfulSocialOrRegisterLogin(success);
                        }
                    }.execute();
                }
                break;
            }

            case 10444: { // google
                // Success comes from the sign-in result parsed from the intent, not from
                // resultCode; a missing account does nothing.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    GoogleSignInAccount acct = result.getSignInAccount();
                    if (acct != null) {
                        token = acct.getIdToken();
                        new NetworkingSocialLoginTask(getActivity(), NetworkingSocialLoginTask.SOCIAL_GOOGLE, token) {
                            @Override
                            protected void onPostExecute(Boolean success) {
                                super.onPostExecute(success);
                                processSuccessfulSocialOrRegisterLogin(success);
                            }
                        }.execute();
                    }
                }
                break;
            }
        }
    }

    /**
     * Does nothing on failure, so the dialog stays open. On success with a listener set, it
     * refreshes the events list in the background and reports the current user id while a helper
     * reference is held, released in finally. The keyboard is hidden and the dialog dismissed
     * whether or not a listener exists.
     */
    private void processSuccessfulSocialOrRegisterLogin(boolean success) {
        if (success) {
            if (listener != null) {
                new UpdateEventsListTask(getActivity(), false).execute();
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
                try {
                    listener.onSuccess(NetworkingUtils.getCurrentUserId());
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
            ViewUtils.hideSoftKeyboard(getActivity());
            dismiss();
        }
    }

    /**
     * The same number is sent as the selected_account extra and used as the request code. It is
     * started from the host activity, unlike the register and Google flows, which use the
     * fragment's own startActivityForResult.
     */
    private void attachAccount(int request) {
        if (Network.isNetworkAvailable(getActivity())) {
            Intent i = new Intent(getActivity(), WebViewOauthActivity.class);
            i.putExtra("selected_account", request);
            getActivity().startActivityForResult(i, request);
        } else
            CancelableSnackBar.make(getView(), getActivity(), R.string.network_unavailable, 0).show();
    }

    /**
     * One listener serves every clickable view and dispatches on view id. As a field initialiser
     * it exists before onCreateView attaches it.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.facebook: {
                    attachAccount(10333);
                    break;
                }
                case R.id.google: {
                    // Google sign-in needs both network and the client built in onActivityCreated.
                    if (Network.isNetworkAvailable(getActivity())) {
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                        startActivityForResult(signInIntent, 10444);
                    }
                    else {
                        CancelableSnackBar.make(getView(), getActivity(), R.string.network_unavailable, 0).show();
                    }
                    break;
                }
                case R.id.twitter: {
                    attachAccount(10222);
                    break;
                }
                case R.id.linkedin: {
                    attachAccount(10111);
                    break;
                }

                // Only these two buttons call onCancel; dismissing by Back does not notify the
                // listener.
                case R.id.cancel:
                case R.id.cancel_2: {
                    if (listener != null) {
                        listener.onCancel();
                    }
                    ViewUtils.hideSoftKeyboard(getActivity());
                    dismiss();
                    break;
                }

                case R.id.register: {
                    startActivityForResult(new Intent(getActivity(), NetworkingRegisterActivity.class)
                            .putExtra("title", getActivity().getString(R.string.networking_login_register_button)), 10176);
                    break;
                }

                case R.id.login_with_account: {
                    changePage(false);
                    break;
                }

                // In code-login mode this is the back step from code entry. It clears
                // codeLoginVerified, shows the email field again, hides the code field and the
                // resend link, and restores message and the Send label. Otherwise it returns to
                // page1.
                case R.id.skip_part_2: {
                    ViewUtils.hideSoftKeyboard(getActivity());
                    if (useCodeLogin) {
                        codeLoginVerified = false;
                        ((View)username.getParent()).setVisibility(View.VISIBLE);
                        ((View)password.getParent()).setVisibility(View.GONE);
                        sendNewCOde.setVisibility(View.GONE);
                        messageView.setText(message);
                        skipPart2.setVisibility(View.GONE);
                        login.setText(getString(R.string.send));
                    }
                    else changePage(true);
                    break;
                }

                // Code mode, first step: requires a non-empty email and network, then
                // CheckEmailTask asks for a code. Second step: login() sends the email with the
                // typed code as the password. Without code mode, login() runs directly, with no
                // empty-field check here.
                case R.id.login: {
                    if (useCodeLogin) {
                        if (codeLoginVerified) {
                            login();
                        }
                        else {
                            if (TextUtils.isEmpty(username.getText().toString())) {
                                CancelableSnackBar.make(getView(), getActivity(), R.string.error_no_email, 0).show();
                            }
                            else if (Network.isNetworkAvailable(getActivity())) {
                                new CheckEmailTask().execute(username.getText().toString());
                            }
                            else {
                                CancelableSnackBar.make(getView(), getActivity(), R.string.network_unavailable, 0).show();
                            }
                        }
                    }
                    else login();
                    break;
                }

                case R.id.main_lost_password:
                    new LostPasswordDialogFragment().show(getActivity().getSupportFragmentManager(), "LOST_PASSWORD_DIALOG");
                    break;

                // Asks for a code again for the email still in the hidden username field, without
                // the empty-email check the Login path makes.
                case R.id.send_new_code: {
                    if (Network.isNetworkAvailable(getActivity())) {
                        new CheckEmailTask().execute(username.getText().toString());
                    }
                    else {
                        CancelableSnackBar.make(getView(), getActivity(), R.string.network_unavailable, 0).show();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Hides the keyboard, then passes email, password (or code) and the stored GCM regId setting
     * in the order LoginTask reads them as params[0], params[1] and params[2].
     */
    private void login() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(username.getWindowToken(), 0);

        new LoginTask().execute(username.getText().toString(), password.getText().toString(), Settings.get().getString("GCM regId"));
    }

    /**
     * firstPage true shows page1 and hides page2, false does the reverse. cancel2 follows page1
     * only when the skip button is enabled; otherwise it stays GONE from onCreateView.
     */
    private void changePage(boolean firstPage) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            if (ConfigUnits.getBoolean(dbHelper, "externalSkipButtonEnabled")) {
                cancel2.setVisibility(firstPage ? View.VISIBLE : View.GONE);
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        page2.setVisibility(firstPage ? View.GONE : View.VISIBLE);
        page1.setVisibility(firstPage ? View.VISIBLE : View.GONE);
    }

    /**
     * onSuccess receives the server's user id from a login, or the current user id after social or
     * register success. onCancel fires only from the two skip buttons.
     */
    public interface OnLoginListener {
        void onSuccess(int userId);
        void onCancel();
    }

    /**
     * The result is null when any exception occurs, such as a network or JSON error. It is the
     * server's id when that id is zero or more, and negative (-1 when id is absent) for a rejected
     * login. onPostExecute maps these to a generic error, success, or the configured errorMessage.
     */
    private class LoginTask extends AsyncTask<String, Void, Integer> {
        private CustomProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // Created here and dismissed first thing in onPostExecute.
            dialog = new CustomProgressDialog(getActivity());
            dialog.setCancelable(false);
        }

        @Override
        protected Integer doInBackground(String... params) {
            Integer result = null;
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
            try {
                // The User-Token header carries whatever token NetworkingUtils already holds for
                // this device.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "json");
                headers.put("Content-Type", "application/json");
                headers.put("EO-Event-Code", Global.EO_EVENT_CODE);
                headers.put("User-Token", NetworkingUtils.getUserToken());
                NetworkRequest authRequest = new NetworkRequest(ApiUrls.get(dbHelper, "meetandmatchsecure.svc/login"), null, NetworkRequest.Method.POST, headers);

                // values are quoted and escaped as JSON strings
                String data = String.format("{\"email\": %s, \"password\": %s, \"deviceId\": %s}",
                        JSONObject.quote(params[0]), JSONObject.quote(params[1]), JSONObject.quote(String.valueOf(params[2])));
                // String.valueOf makes a missing regId arrive as the quoted text "null" rather
                // than JSON null.
                authRequest.setData(data);

                NetworkResponse response = Network.doRequest(authRequest);

                // The body is parsed whatever the HTTP status; a body that is not a JSON object
                // throws and the result stays null.
                JSONObject jResponse = new JSONObject(response.readResponse());
                int userId = jResponse.optInt("id", -1);
                if (userId >= 0) {
                    // Wraps the user object in the updated/deleted shape that fetchNetworkingUsers
                    // expects. For example {"id":5,...} becomes
                    // {"updated":[{"fields":{"id":5,...}}],"deleted":[]}.
                    String fullData = String.format("{\"updated\": [{\"fields\": %s}], \"deleted\": []}", jResponse);
                    // The id is stored before the user record and password are saved, so a later
                    // exception in these steps still leaves current_user_id set while the result
                    // becomes null.
                    Settings.get().putInt("current_user_id", userId);
                    DiffUpdateTask.fetchNetworkingUsers(dbHelper, new JSONObject(fullData), false);
                    ConfigUnits.saveToConfig(dbHelper, "mbUserPassword", params[1], true);
                    new UpdateEventsListTask(getActivity(), false).execute();
                }
                result = userId;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer userId) {
            // A null id shows the generic login error, while a negative id shows the configured
            // errorMessage, which may be empty for an unlisted language.
            dialog.dismiss();
            if (userId == null)
                CancelableSnackBar.make(getView(), getActivity(), R.string.networking_login_error, 0).show();
            else if (userId >= 0) {
                if (listener != null) {
                    listener.onSuccess(userId);
                }
                ViewUtils.hideSoftKeyboard(getActivity());
                dismiss();
            }
            else CancelableSnackBar.make(getView(), getActivity(), errorMessage, 0).show();
        }
    }

    /**
     * Asks the server to generate a login code for the given email and returns true only for a 2xx
     * response. Failures are reported with snackbars posted to the UI thread from doInBackground,
     * since views cannot be touched off the main thread.
     */
    private class CheckEmailTask extends AsyncTask<String, Void, Boolean> {
        private CustomProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new CustomProgressDialog(getActivity());
            dialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
            try {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "json");
                headers.put("Content-Type", "application/json");
                headers.put("EO-Event-Code", Global.EO_EVENT_CODE);
                // Uses the language chosen in onCreateView, so the server receives the same
                // language the dialog displays.
                headers.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
                NetworkRequest authRequest = new NetworkRequest(ApiUrls.get(dbHelper, "meetandmatchsecure.svc/code/generation"), null, NetworkRequest.Method.POST, headers);

                String data = String.format("{\"email\": %s}", JSONObject.quote(params[0]));
                authRequest.setData(data);

                NetworkResponse response = Network.doRequest(authRequest);

                int code = response.getResponseCode();
                // Only 200 to 299 count as success. For example, 404 or even 302 shows
                // unknown_email and leaves the result false.
                if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CancelableSnackBar.make(getView(), getActivity(), R.string.unknown_email, 0).show();
                        }
                    });
                }
                else {
                    result = true;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CancelableSnackBar.make(getView(), getActivity(), R.string.unknown_error, 0).show();
                    }
                });
            } finally {
                if (dbHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();

            // Every result rewrites the whole form. True switches to the code step, with the code
            // field, resend link, codeMessage, back button and OK label. False returns to the
            // email step with message and the Send label, even after a failed resend.
            codeLoginVerified = result;

            ((View)username.getParent()).setVisibility(result ? View.GONE : View.VISIBLE);
            ((View)password.getParent()).setVisibility(result ? View.VISIBLE : View.GONE);
            sendNewCOde.setVisibility(result ? View.VISIBLE : View.GONE);
            messageView.setText(result ? codeMessage : message);
            skipPart2.setVisibility(result ? View.VISIBLE : View.GONE);
            login.setText(getString(result ? R.string.main_login_ok : R.string.send));
        }
    }
}
