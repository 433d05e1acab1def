/*
 * Shows one invitation in a centered dialog and lets the current user accept or decline it.
 * Construction calls show, which runs onCreate. onCreate queries the invitation row for the given
 * id and current user and fills the name, avatar, optional detail rows, score, time range and
 * description; it dismisses at once if no row is found. Yes and No both go through reviewInvite,
 * which runs a ReviewInviteTask. On success the task callback notifies the hosting Activity, which
 * must implement UpdateInvitationsListener, closes the dialog and shows a toast. The database
 * helper and cursor are held only for the duration of onCreate.
 */
package com.zalsano.betonvereniging.studiedag.widgets.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.ReviewInviteTask;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.widgets.CircularImageView;
import com.zalsano.betonvereniging.studiedag.widgets.CustomProgressDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

public class ReviewInviteDialog extends ProgressDialog {
    public interface UpdateInvitationsListener {
        public void invitationsUpdated();
    }

    /**
     * This is the constructor's context itself, cast after an instanceof check.
     */
    private UpdateInvitationsListener reviewListener;
    private int invitationId;
    /**
     * Fetched in onCreate and reused by reviewInvite, so the query and the review task use the
     * same user id.
     */
    private int currentUserId;

    private LinearLayout companyView;
    private LinearLayout positionView;
    private LinearLayout expertiseView;
    private LinearLayout sectorView;
    private CircularImageView image;
    private TextView titleView;
    private TextView score;

    /**
     * Both patterns are loaded in onCreate before any row is bound.
     */
    private String scorePattern;
    private String datePattern;

    /**
     * Projection passed to getInvitations. The I., M. and U. prefixes are table aliases in that
     * query, yet values are read back later by unprefixed names such as image and description.
     */
    private final String[] COLUMNS = new String[]{
            "I._id",
            "M.title",
            "startTime",
            "endTime",
            "rating",
            "position",
            "company",
            "full_name",
            "first_name",
            "last_name",
            "name_insertion",
            "U._id",
            "U.image",
            "sector",
            "expertise",
            "I.description"};


    public ReviewInviteDialog(Context context, int invitationId) {
        super(context);
        init(context, invitationId);
    }

    private void init(Context context, int invitationId) {
        // Throws IllegalArgumentException unless the context implements the listener; the cast to
        // Activity below also requires the context to be an Activity.
        if (!(context instanceof UpdateInvitationsListener)) {
            throw new IllegalArgumentException("Activity must implement interface");
        }
        reviewListener = (UpdateInvitationsListener) context;
        this.invitationId = invitationId;
        // show triggers onCreate, so the query and all view binding happen inside the constructor,
        // before the window attributes below are applied.
        show();
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        int margin = (int) context.getResources().getDimension(R.dimen.base_margin);
        // The width is the value from getXWindowSize minus one margin on each side; for example,
        // 1080 px with a 16 px margin gives 1048 px.
        params.width = (int) ImageUtils.getXWindowSize((Activity) context) - margin * 2;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With CENTER gravity, y acts as an offset from the centred position, here one margin.
        params.y = margin;
        window.setAttributes(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_invite_dialog);
        scorePattern = getContext().getString(R.string.invite_score);
        // Inserts "%s | %s - %s" into the invite_for string, producing a pattern with three
        // placeholders. If invite_for were "X %s", the result would be "X %s | %s - %s", later
        // filled with the date, start time and end time.
        datePattern = String.format(getContext().getString(R.string.invite_for), "%s | %s - %s");
        ViewUtils.setDetailsHeaderImage(getContext(), findViewById(R.id.header), 0);
        titleView = (TextView) findViewById(R.id.title);
        image = (CircularImageView) findViewById(R.id.image);
        companyView = (LinearLayout) findViewById(R.id.company);
        positionView = (LinearLayout) findViewById(R.id.position);
        sectorView = (LinearLayout) findViewById(R.id.sector);
        expertiseView = (LinearLayout) findViewById(R.id.expertise);

        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        Cursor cursor = null;

        try {
            currentUserId = NetworkingUtils.getCurrentUserId();
            // The final false argument and the language are passed through unchanged to the
            // prepared query.
            cursor = helper.getPreparedQueries().getInvitations(Global.currentLanguage, invitationId, currentUserId, false, COLUMNS);
            // Only the first row is used; when there is none the dialog closes, and the finally
            // block still releases the cursor and helper.
            if (cursor.moveToFirst()) {
                int startTimeIndex = cursor.getColumnIndex("startTime");
                int endTimeIndex = cursor.getColumnIndex("endTime");
                int scoreIndex = cursor.getColumnIndex("rating");
                int imageIndex = cursor.getColumnIndex("image");
                int positionIndex = cursor.getColumnIndex("position");
                int companyIndex = cursor.getColumnIndex("company");
                int sectorIndex = cursor.getColumnIndex("sector");
                int expertiseIndex = cursor.getColumnIndex("expertise");

                String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
                String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
                String nameInsertion = cursor.getString(cursor.getColumnIndex("name_insertion"));

                // Without a last name, full_name is shown as stored. Otherwise first name,
                // insertion and last name are joined with single spaces and trimmed. For example,
                // "F", "ins", "L" gives "F ins L", and a missing first name with "ins" and "L"
                // gives " ins L", which is trimmed to "ins L".
                if (TextUtils.isEmpty(lastName)) {
                    titleView.setText(cursor.getString(cursor.getColumnIndex("full_name")));
                } else {
                    StringBuilder sb = new StringBuilder();
                    if (!TextUtils.isEmpty(firstName))
                        sb.append(firstName);

                    if (!TextUtils.isEmpty(nameInsertion)) {
                        sb.append(' ');
                        sb.append(nameInsertion);
                    }

                    if (!TextUtils.isEmpty(lastName)) {
                        sb.append(' ');
                        sb.append(lastName);
                    }

                    titleView.setText(sb.toString().trim());
                }

                image.setBorderColor(getContext().getResources().getColor(R.color.action_bar_and_top_cel));
                image.setBorderWidth(LFUtils.getPixelsFromDp(getContext(), 2));

                // The image column is read as an int and passed to AsyncImageLoader, which loads
                // it asynchronously.
                AsyncImageLoader.displayImage(image, cursor.getInt(imageIndex));

                // Company, position, sector and expertise follow the same rule: a non-empty value
                // shows its row with a tinted icon and no arrow; otherwise the row is GONE.
                String company = cursor.getString(companyIndex);
                if (isVisible(company)) {
                    ((TextView) companyView.findViewById(R.id.text)).setText(company);
                    ImageView imageView = ((ImageView) companyView.findViewById(R.id.icon));
                    imageView.setImageResource(R.drawable.company);
                    // mutate gives this icon its own drawable state, so tinting it does not
                    // recolour other views that use the same resource.
                    DrawableCompat.setTint(imageView.getDrawable().mutate(), getContext().getResources().getColor(R.color.action_bar_and_top_cel));
                    companyView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    companyView.setVisibility(View.VISIBLE);
                } else {
                    companyView.setVisibility(View.GONE);
                }

                String position = cursor.getString(positionIndex);
                if (isVisible(position)) {
                    ((TextView) positionView.findViewById(R.id.text)).setText(position);
                    ImageView imageView = ((ImageView) positionView.findViewById(R.id.icon));
                    imageView.setImageResource(R.drawable.position_white);
                    DrawableCompat.setTint(imageView.getDrawable().mutate(), getContext().getResources().getColor(R.color.action_bar_and_top_cel));
                    positionView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    positionView.setVisibility(View.VISIBLE);
                } else {
                    positionView.setVisibility(View.GONE);
                }

                String sector = cursor.getString(sectorIndex);
                if (isVisible(sector)) {
                    ((TextView) sectorView.findViewById(R.id.text)).setText(sector);
                    ImageView imageView = ((ImageView) sectorView.findViewById(R.id.icon));
                    imageView.setImageResource(R.drawable.sector);
                    DrawableCompat.setTint(imageView.getDrawable().mutate(), getContext().getResources().getColor(R.color.action_bar_and_top_cel));
                    sectorView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    sectorView.setVisibility(View.VISIBLE);
                } else {
                    sectorView.setVisibility(View.GONE);
                }

                String expertise = cursor.getString(expertiseIndex);
                if (isVisible(expertise)) {
                    ((TextView) expertiseView.findViewById(R.id.text)).setText(expertise);
                    ImageView imageView = ((ImageView) expertiseView.findViewById(R.id.icon));
                    imageView.setImageResource(R.drawable.expertise);
                    DrawableCompat.setTint(imageView.getDrawable().mutate(), getContext().getResources().getColor(R.color.action_bar_and_top_cel));
                    expertiseView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    expertiseView.setVisibility(View.VISIBLE);
                } else {
                    expertiseView.setVisibility(View.GONE);
                }

                score = (TextView) findViewById(R.id.score);
                // The score text is always filled, but the view is shown only when the
                // scoreEnabled configuration flag is true.
                score.setText(String.format(scorePattern, cursor.getInt(scoreIndex)));
                score.setVisibility(ConfigUnits.getBoolean(helper, "scoreEnabled") ? View.VISIBLE : View.GONE);

                String startDateString = cursor.getString(startTimeIndex);
                String endDateString = cursor.getString(endTimeIndex);
                // Any exception from parsing or formatting is only logged, leaving the date view
                // with its layout text, and binding continues.
                try {
                    Date startDate = DateUtils.parseSqlDate(startDateString);
                    Date endDate = DateUtils.parseSqlDate(endDateString);
                    ConfigUnits.getString(helper, "eventsTimeZone");
                    ((TextView) findViewById(R.id.date)).setText(
                            String.format(datePattern,
                                    DateUtils.PROGRAMS_TO_DATE.format(startDate),
                                    DateUtils.format(getContext(), DateUtils.Type.SCHEDULE, startDate, false, null, Global.currentLanguage),
                                    DateUtils.format(getContext(), DateUtils.Type.SCHEDULE, endDate, false, null, Global.currentLanguage)
                            ));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                TextView description = (TextView) findViewById(R.id.description);
                String descriptionString = cursor.getString(cursor.getColumnIndex("description"));
                // An empty description leaves the view as the layout defines it.
                if (!TextUtils.isEmpty(descriptionString)) {
                    description.setVisibility(View.VISIBLE);
                    description.setText(descriptionString);
                }
                // The buttons are wired only when a row was found; the no-row path dismisses
                // instead.
                findViewById(R.id.yes).setOnClickListener(onClickListener);
                findViewById(R.id.no).setOnClickListener(onClickListener);
            } else {
                dismiss();
            }
        } finally {
            // Runs on both the found and the not-found paths, closing the cursor before the helper
            // is released.
            if (cursor != null) {
                cursor.close();
            }
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }


    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Yes accepts and No declines; both send the same request, differing only in the flag.
            switch (v.getId()) {
                case R.id.yes:
                    reviewInvite(true);
                    break;
                case R.id.no:
                    reviewInvite(false);
                    break;
            }
        }
    };

    /**
     * Without a network connection only a snackbar is shown. Otherwise the invitation is submitted
     * with the id and the user id captured in onCreate, behind a non-cancelable progress dialog.
     */
    private void reviewInvite(boolean isAccepted) {
        if (!Network.isNetworkAvailable(getContext())) {
            CancelableSnackBar.make(getWindow().getDecorView(), getContext(), getContext().getString(R.string.network_unavailable), -1).show();
        } else {
            final CustomProgressDialog progress = new CustomProgressDialog(getContext());
            progress.setCancelable(false);
            new ReviewInviteTask(getContext(), invitationId, currentUserId, isAccepted) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // On failure the dialog stays open with no message, so the user can press a
                    // button again.
                    if (result) {
                        // The activity is notified before dismiss, so it can refresh its
                        // invitation list while this dialog closes.
                        reviewListener.invitationsUpdated();
                        dismiss();
                        // A toast is used so the message outlives this dialog's window.
                        Toast.makeText(getContext(), R.string.send_review_invite_success, Toast.LENGTH_LONG).show();
                    }
                    // Dismissed whatever the result, after the success handling above.
                    progress.dismiss();
                }
            }.execute();
        }
    }

    /**
     * A value counts as visible when it is neither null nor empty; a string of spaces still
     * counts.
     */
    private boolean isVisible(String text) {
        return !TextUtils.isEmpty(text);
    }
}
