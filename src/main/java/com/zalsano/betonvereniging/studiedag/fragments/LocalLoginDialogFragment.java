/*
 * Shows a dialog with one password field and two buttons, tinted with the interactive colour read
 * from the database. The OK button compares the entry with the configured password, and the cancel
 * button gives up; either one dismisses the dialog and then calls the matching listener method.
 * The error flag travels in the fragment arguments set by newInstance. The listener is a plain
 * field set through setListener and is not part of any saved state.
 */
package com.zalsano.betonvereniging.studiedag.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Asks for the app password ("appPassword" config value). The listener hears whether the entered
 * password matched, or that the user cancelled. Shown again with the error flag after a wrong
 * password.
 */
public class LocalLoginDialogFragment extends DialogFragment {
    private static final String ARG_SHOW_ERROR = "show_error";

    private OnLoginListener listener;
    private TextInputEditText password;

    /**
     * The flag goes into the arguments bundle rather than a field, so the framework hands it back
     * to a recreated dialog.
     */
    public static LocalLoginDialogFragment newInstance(boolean showErrorMessage) {
        LocalLoginDialogFragment fragment = new LocalLoginDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_ERROR, showErrorMessage);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * While this is null, both buttons still dismiss the dialog, but nobody is told the outcome.
     */
    public void setListener(OnLoginListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title is turned off here, before the dialog's content view is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Leaving is done with the cancel button, so the listener always hears the outcome.
        setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.local_login_dialog, container, false);
        password = (TextInputEditText) view.findViewById(R.id.local_login_password);
        Button login = (Button) view.findViewById(R.id.local_login_ok);
        Button cancel = (Button) view.findViewById(R.id.local_login_cancel);

        // The helper is held only while the colour is read and applied, and it is released even if
        // that throws.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            int interactiveColor = LFUtils.getInteractiveColor(dbHelper);
            ViewUtils.initEditText(password, interactiveColor);
            login.setBackgroundColor(interactiveColor);
            cancel.setTextColor(interactiveColor);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        // The error text shows only when arguments exist and carry true. A fragment built with new
        // and no arguments shows none.
        if (getArguments() != null && getArguments().getBoolean(ARG_SHOW_ERROR)) {
            ((TextInputLayout) view.findViewById(R.id.local_login_password_header)).setError(getString(R.string.activities_wrong_password));
        }

        login.setOnClickListener(onClickListener);
        cancel.setOnClickListener(onClickListener);
        return view;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden before either button dismisses the dialog.
            ViewUtils.hideSoftKeyboard(getActivity());
            switch (v.getId()) {
                case R.id.local_login_ok:
                    boolean success;
                    // The helper is released before dismiss and the listener call, so no database
                    // helper is held while the listener runs.
                    SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
                    try {
                        // Exact, case-sensitive comparison with the configured password.
                        success = password.getText().toString().equals(ConfigUnits.getString(dbHelper, "appPassword"));
                    } finally {
                        if (dbHelper != null) {
                            OpenHelperManager.releaseHelper();
                        }
                    }
                    // The dismiss comes first, so whatever the listener opens, such as a new
                    // instance with the error flag, appears after this dialog is gone.
                    dismiss();
                    if (listener != null) {
                        if (success) {
                            listener.onSuccess();
                        } else {
                            // Any entry that differs from the configured value, even only in case
                            // or spacing, ends here.
                            listener.onFailure();
                        }
                    }
                    break;
                case R.id.local_login_cancel:
                    dismiss();
                    if (listener != null) {
                        listener.onCancel();
                    }
                    break;
            }
        }
    };

    /**
     * Each button press makes at most one of these calls, and only when a listener is set.
     */
    public interface OnLoginListener {
        void onSuccess();

        void onFailure();

        void onCancel();
    }
}
