package com.zalsano.betonvereniging.studiedag.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.DownloadImageActivity;
import com.zalsano.betonvereniging.studiedag.activities.NetworkingProfileActivity;
import com.zalsano.betonvereniging.studiedag.activities.SelectTagsActivity;
import com.zalsano.betonvereniging.studiedag.activities.SponsorDetailsActivity;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SponsorModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * View helpers shared by the screens: details rows and buttons, input styling, the keyboard,
 * resource language, and the Authorization header of the signed-in networking user.
 */
public class ViewUtils {

    /**
     * An e-mail address in the addr-spec form of RFC 2822: a dot-atom local part, "@", and a
     * domain of dot-separated labels.
     */
    public static final Pattern RFC_2822_PATTERN = Pattern.compile(
            "[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+)*"
                    + "@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?");
    public static final Pattern CAPITAL_LETTERS_PATTERN = Pattern.compile("[A-Z]");
    public static final Pattern SMALL_LETTERS_PATTERN = Pattern.compile("[a-z]");
    public static final Pattern DIGITS_PATTERN = Pattern.compile("[0-9]");

    /**
     * Tag groups open the tag picker with this request code; the screens reload their tags from
     * the saved set when it returns.
     */
    private static final int REQUEST_SELECT_TAGS = 5;

    /**
     * Look-and-feel owners of the details page header, the favourite button and the share button,
     * and the types of their images and colour.
     */
    private static final String
            OWNER_DETAILS_HEADER = "108",
            OWNER_FAVORITE_BUTTON = "105",
            OWNER_SHARE_BUTTON = "106";
    private static final int
            IMAGE_BACKGROUND = 21,
            IMAGE_ICON = 22,
            IMAGE_ICON_REMOVE = 23;

    /**
     * Adds the signed-in networking user's token (the jwt kept in Settings) as a bearer token.
     */
    public static void addAuthorization(Map<String, String> headers) {
        headers.put("Authorization", "Bearer " + Settings.get().getString(Settings.KEY_JWT));
    }

    /**
     * Keeps the digits of a phone number and a leading "+", e.g. "+31 (0)20-123 45 67" gives
     * "+310201234567".
     */
    public static String clearNumber(String number) {
        StringBuilder clear = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c) || (c == '+' && clear.length() == 0)) {
                clear.append(c);
            }
        }
        return clear.toString();
    }

    /**
     * True for a position on the map: latitude within -90..90, longitude within -180..180, and not
     * 0,0, which is what an event without a position is stored with.
     */
    public static boolean isCoordinatesValid(double latitude, double longitude) {
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && !(latitude == 0 && longitude == 0);
    }

    /**
     * A drawable resource, vector drawables included on versions without native vector support.
     */
    public static Drawable getVectorDrawable(Context context, int drawableRes) {
        return AppCompatResources.getDrawable(context, drawableRes);
    }

    /**
     * Colours the check box's button.
     */
    public static void initCheckBox(CompoundButton checkBox, int color) {
        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(color));
    }

    /**
     * Colours the field's underline and its text selection.
     */
    public static void initEditText(EditText editText, int color) {
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(color));
        // The selection is the colour at 40 % opacity, so the selected text stays readable.
        editText.setHighlightColor((color & 0x00FFFFFF) | 0x66000000);
    }

    /**
     * Asks for one line of text in a dialog with the title and, unless it is 0, the message; the
     * listener gets the text, trimmed, when the user confirms.
     */
    public static void askText(Context context, int title, int message, final OnTextListener listener) {
        final TextInputEditText editText = new TextInputEditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            initEditText(editText, LFUtils.getInteractiveColor(dbHelper));
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(editText)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onText(editText.getText().toString().trim());
                    }
                });
        if (message != 0) {
            builder.setMessage(message);
        }
        builder.show();
    }

    public interface OnTextListener {
        void onText(String text);
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A touch on any view of the tree other than a text field hides the keyboard.
     */
    public static void setUpKeyBoardHider(View view, final Activity activity) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity);
                    // Not consumed, so the view still handles the touch.
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setUpKeyBoardHider(group.getChildAt(i), activity);
            }
        }
    }

    /**
     * Makes the app's resources (and so every getString) use this language, whatever the
     * device's language is.
     */
    @SuppressWarnings("deprecation")
    public static void setDefaultResourceLanguage(Context context, String language) {
        Locale locale = new Locale(language);
        Resources resources = context.getApplicationContext().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        if (context.getResources() != resources) {
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        }
    }

    /**
     * Saves the image in the public Downloads folder, through DownloadImageActivity, which asks
     * for the storage permission and reports when the download is done.
     */
    public static void downloadImage(Context context, String url, int id) {
        context.startActivity(new Intent(context, DownloadImageActivity.class)
                .putExtra(DownloadImageActivity.ARG_URL, url)
                .putExtra(DownloadImageActivity.ARG_ID, id));
    }

    /**
     * Opens the sponsor of the home screen's feed: its web site when it has one, otherwise its
     * details screen.
     */
    public static void sponsorFeedClicked(Context context, SponsorModel sponsor) {
        if (!TextUtils.isEmpty(sponsor.getWebsite())) {
            ActivityUnits.goToWebSite(context, sponsor.getWebsite());
        } else {
            context.startActivity(new Intent(context, SponsorDetailsActivity.class).putExtra("id", sponsor.getId()));
        }
    }

    /**
     * Gives a details page header the look-and-feel header image as background. Without that
     * image the header takes the list header colour, which inside an event (eventId not 0) is the
     * event's own colour.
     */
    public static void setDetailsHeaderImage(Context context, View header, int eventId) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            Drawable background = LFUtils.getDrawableForImage(context, dbHelper.getPreparedQueries()
                    .getLooknFeelImage(OWNER_DETAILS_HEADER, IMAGE_BACKGROUND, LFUtils.getScreenDpi(context)));
            if (background == null) {
                background = new ColorDrawable(LFUtils.getListHeaderColor(dbHelper, eventId));
            }
            LFUtils.setBgDrawable(header, background);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * The button that adds an item to the favourites (add) or removes it, with the icon and
     * colour of the look-and-feel favourite button. Its id is R.id.favorite_add or
     * R.id.favorite_remove, for the click listener to tell them apart.
     */
    public static Button createFavoriteButton(Context context, boolean add, int textRes, View.OnClickListener listener) {
        Button button = createLookAndFeelButton(context, OWNER_FAVORITE_BUTTON, add ? IMAGE_ICON : IMAGE_ICON_REMOVE,
                context.getString(textRes), listener);
        button.setId(add ? R.id.favorite_add : R.id.favorite_remove);
        return button;
    }

    /**
     * The share button (id R.id.share), with the icon and colour of the look-and-feel share
     * button.
     */
    public static Button createShareButton(Context context, View.OnClickListener listener) {
        Button button = createLookAndFeelButton(context, OWNER_SHARE_BUTTON, IMAGE_ICON,
                context.getString(R.string.details_share), listener);
        button.setId(R.id.share);
        return button;
    }

    private static Button createLookAndFeelButton(Context context, String owner, int iconType, String text,
                                                  View.OnClickListener listener) {
        Button button = new Button(context);
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            Drawable icon = LFUtils.getDrawableForImage(context, dbHelper.getPreparedQueries()
                    .getLooknFeelImage(owner, iconType, LFUtils.getScreenDpi(context)));
            button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            LFUtils.setBgDrawable(button, LFUtils.getMaskedSelector(dbHelper.getPreparedQueries().getLooknFeelColor(owner, 1)));
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        button.setCompoundDrawablePadding(LFUtils.getPixelsFromDp(context, 8));
        button.setTransformationMethod(null);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.default_text_size));
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Adds to the container the items related to an item, under the related module's title: the
     * item is the left side (isLeft) or the right side of the relation, and rows show the other
     * side. A tap on a row opens that item. Only relations to networking users (62) are shown on
     * a details screen; nothing is added when there are none.
     */
    public static void createItemRelations(Context context, int eventId, boolean isLeft, int itemId, int leftActionType,
                                           int rightActionType, LayoutInflater inflater, ViewGroup container) {
        int relatedActionType = isLeft ? rightActionType : leftActionType;
        if (relatedActionType != 62) {
            throw new IllegalArgumentException("Relations to action type " + relatedActionType + " are not shown");
        }
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            List<Integer> ids = new ArrayList<>();
            Cursor cursor = dbHelper.getPreparedQueries().getItemRelations(isLeft, eventId, Global.currentLanguage, itemId,
                    leftActionType, rightActionType, "I._id AS _id");
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
            if (ids.isEmpty()) {
                return;
            }

            View header = inflater.inflate(R.layout.list_header, container, false);
            ((TextView) header.findViewById(R.id.title)).setText(LFUtils.getTitle(relatedActionType, dbHelper));
            header.findViewById(R.id.divider).setBackgroundColor(LFUtils.getListHeaderColor(dbHelper, eventId));
            container.addView(header);

            boolean rowAdded = false;
            for (int i = 0; i < ids.size(); i++) {
                final MMUserModel user = dbHelper.getMMUserDAO().queryForId(ids.get(i));
                if (user == null) {
                    continue;
                }
                if (rowAdded) {
                    container.addView(inflater.inflate(R.layout.details_divider, container, false));
                }
                ViewGroup row = (ViewGroup) inflater.inflate(R.layout.details_item, container, false);
                AsyncImageLoader.displayImage((ImageView) row.findViewById(R.id.icon), user.getImageId());
                ((TextView) row.findViewById(R.id.text)).setText(user.getCurrentName(true));
                final Context rowContext = context;
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rowContext.startActivity(new Intent(rowContext, NetworkingProfileActivity.class)
                                .putExtra(NetworkingProfileActivity.ARG_USER_ID, user.getId()));
                    }
                });
                container.addView(row);
                rowAdded = true;
            }
            if (!rowAdded) {
                container.removeView(header);
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Adds one row per tag group of the item's kind (user groups for networking users, 62;
     * timeline groups for timeline messages, 66): the group's title over the chosen tags of that
     * group. The chosen tags are tagIds, the saved selection; when tagIds is null they are the
     * item's own tags, and the saved selection is reset to them, so that the picker starts from
     * and the screen sends what the item has. With editable a tap on a group opens the tag picker
     * on the saved selection for that group (request code 5). With separateGroups a line goes
     * between the rows.
     */
    public static void createItemTagGroups(final Context context, int actionType, int itemId, final boolean editable,
                                           Set<Integer> tagIds, LayoutInflater inflater, ViewGroup container,
                                           boolean separateGroups) {
        final int savedTagsType = getSavedTagsType(actionType);
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            SQLiteDataHelper.PreparedQueries queries = dbHelper.getPreparedQueries();
            if (tagIds == null) {
                tagIds = queries.getTagsIdsForItem(Global.currentLanguage, itemId, actionType, true, -1, false);
                if (tagIds == null) {
                    tagIds = new HashSet<>();
                }
                dbHelper.deleteSavedTags(savedTagsType);
                for (int tagId : tagIds) {
                    queries.saveTag(tagId, savedTagsType, 0, true);
                }
            }

            Cursor groups = queries.getTagGroups(Global.currentLanguage, null, actionType == 62, actionType == 66,
                    "G._id AS _id", "localizedTagGroupTitle");
            try {
                while (groups.moveToNext()) {
                    final int groupId = groups.getInt(0);
                    if (separateGroups && groups.getPosition() > 0) {
                        container.addView(inflater.inflate(R.layout.details_divider, container, false));
                    }
                    ViewGroup row = (ViewGroup) inflater.inflate(R.layout.details_item, container, false);
                    row.findViewById(R.id.icon).setVisibility(View.GONE);
                    String tags = getTagTitles(queries, actionType, tagIds, groupId);
                    ((TextView) row.findViewById(R.id.text)).setText(String.format("%s\n%s", groups.getString(1),
                            TextUtils.isEmpty(tags) ? context.getString(R.string.item_tags_none) : tags));
                    if (editable) {
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((Activity) context).startActivityForResult(new Intent(context, SelectTagsActivity.class)
                                        .putExtra("action_type", savedTagsType)
                                        .putExtra("group_id", groupId), REQUEST_SELECT_TAGS);
                            }
                        });
                    }
                    container.addView(row);
                }
            } finally {
                groups.close();
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * The saved-tags set that holds the selection for an item kind: 1001 for a networking user's
     * profile, 1002 for a timeline message.
     */
    private static int getSavedTagsType(int actionType) {
        switch (actionType) {
            case 62:
                return 1001;
            case 66:
                return 1002;
            default:
                throw new IllegalArgumentException("No tag selection for action type " + actionType);
        }
    }

    /**
     * The titles of the chosen tags in one group, e.g. "Beton, Staal"; "" when none.
     */
    private static String getTagTitles(SQLiteDataHelper.PreparedQueries queries, int actionType, Set<Integer> tagIds,
                                       int groupId) {
        List<String> titles = new ArrayList<>();
        Cursor cursor = queries.tagsByIds(actionType, Global.currentLanguage, tagIds, groupId, false, false, true, false,
                "localizedTagsTitle");
        try {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return TextUtils.join(", ", titles);
    }
}
