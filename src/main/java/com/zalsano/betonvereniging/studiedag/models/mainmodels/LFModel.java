package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.LFLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One owner of look-and-feel settings: the home screen (101), the search by tags button (103),
 * the application parts (104 to 112) or a module. A module's row is a home screen button, with
 * its title, colours and images in LFLocalization, LFColor, LFImage and LooknFeelParameters rows
 * of the same owner.
 */
@DatabaseTable(tableName = LFModel.TABLE_NAME)
public class LFModel extends BaseLocalizableModel<LFLocalization> {

    public static final String TABLE_NAME = "LooknFeel";
    /**
     * 401 for the module rows, which the home screen shows as buttons.
     */
    public static final String TYPE_COLUMN = "type";
    public static final String ACTION_TYPE_COLUMN = "actionType";
    public static final String ENABLED_COLUMN = "enabled";
    public static final String IS_PUBLIC_COLUMN = "isPublic";
    /**
     * The lowest app version the module is shown in, compared as text.
     */
    public static final String VERSION_COLUMN = "version";
    public static final String ORDER_COLUMN = "sequence";

    /**
     * The modules by action type: {the id of the module's look-and-feel row, the simple name of
     * the activity in the activities package that opens it}. The module's look-and-feel row is
     * stored only for the action types listed here. Modules that ActivityUnits opens in its own
     * way name the activity that way opens; those that open no screen of their own (the home
     * button, the hamburger menu, the interaction code dialog) name MainActivity, where the user
     * stays.
     */
    public static final Map<Integer, String[]> TABLE;

    static {
        Map<Integer, String[]> table = new HashMap<>();
        table.put(1, new String[] {"1", "ProgramActivity"});
        table.put(2, new String[] {"2", "ExhibitorsActivity"});
        table.put(3, new String[] {"3", "FloorMapActivity"});
        table.put(4, new String[] {"4", "SpeakersActivity"});
        table.put(5, new String[] {"5", "NewsActivity"});
        table.put(6, new String[] {"6", "SponsorsActivity"});
        table.put(9, new String[] {"9", "AuctionsActivity"});
        table.put(13, new String[] {"13", "NoveltiesActivity"});
        table.put(14, new String[] {"14", "ParticipantsActivity"});
        table.put(15, new String[] {"15", "TouristInfoActivity"});
        table.put(19, new String[] {"19", "ContentPageActivity"});
        table.put(20, new String[] {"20", "ContentPageActivity"});
        table.put(21, new String[] {"21", "ContentPageActivity"});
        table.put(22, new String[] {"22", "WebViewActivity"});
        table.put(23, new String[] {"23", "WebViewActivity"});
        table.put(24, new String[] {"24", "WebViewActivity"});
        table.put(25, new String[] {"25", "MakeCallActivity"});
        table.put(27, new String[] {"27", "EventsActivity"});
        table.put(28, new String[] {"28", "ContentListActivity"});
        table.put(29, new String[] {"29", "FacilitiesActivity"});
        table.put(30, new String[] {"30", "FaqActivity"});
        table.put(33, new String[] {"33", "ContentListActivity"});
        table.put(34, new String[] {"34", "ContentListActivity"});
        table.put(37, new String[] {"37", "ContentListActivity"});
        table.put(38, new String[] {"38", "ContentListActivity"});
        table.put(39, new String[] {"39", "PollsActivity"});
        table.put(50, new String[] {"50", "SettingsActivity"});
        table.put(51, new String[] {"51", "MainActivity"});
        table.put(52, new String[] {"52", "MainActivity"});
        table.put(53, new String[] {"53", "MessagesActivity"});
        table.put(54, new String[] {"54", "MapActivity"});
        table.put(55, new String[] {"55", "SuggestAndSwipeActivity"});
        table.put(60, new String[] {"60", "MainActivity"});
        table.put(62, new String[] {"62", "ParticipantsUsersActivity"});
        table.put(63, new String[] {"63", "MessagesActivity"});
        table.put(64, new String[] {"64", "NetworkingRegisterActivity"});
        table.put(65, new String[] {"65", "BucketsActivity"});
        table.put(66, new String[] {"66", "TimeLineActivity"});
        table.put(67, new String[] {"67", "TutorialActivity"});
        table.put(69, new String[] {"69", "PollsActivity"});
        table.put(71, new String[] {"71", "MyContentActivity"});
        table.put(73, new String[] {"73", "MainActivity"});
        table.put(76, new String[] {"76", "TeamsActivity"});
        table.put(1006, new String[] {"1006", "UserGalleryListActivity"});
        table.put(31, new String[] {"31", "TwitterActivity"});
        TABLE = Collections.unmodifiableMap(table);
    }

    /**
     * The modules whose badges change when notifications are read (the "contentTypes" extra of
     * the badge update broadcast).
     */
    public static final int[] NOTIFICATION_MODULES = {53};
    /**
     * The modules whose badges change when invitations or chats are read.
     */
    public static final int[] INVITATION_MODULES = {63};
    /**
     * The modules whose badges change when new matches are seen.
     */
    public static final int[] SUGGEST_AND_SWIPE_MODULES = {55};

    @ForeignCollectionField
    private ForeignCollection<LFLocalization> localizationFields;

    @DatabaseField(columnName = TYPE_COLUMN)
    private int type;

    @DatabaseField(columnName = ACTION_TYPE_COLUMN)
    private int actionType;

    @DatabaseField(columnName = ENABLED_COLUMN)
    private boolean enabled;

    @DatabaseField(columnName = IS_PUBLIC_COLUMN)
    private boolean isPublic;

    @DatabaseField(columnName = VERSION_COLUMN)
    private String version;

    @DatabaseField(columnName = ORDER_COLUMN)
    private int order;

    @Override
    public ForeignCollection<LFLocalization> getLocalizationFields() {
        return localizationFields;
    }

    /**
     * The title in the current language, "" without one.
     */
    @Override
    public String getTitle() {
        checkCurrentLocalization();
        return currentLocalization == null || currentLocalization.getTitle() == null ? "" : currentLocalization.getTitle();
    }

    @Override
    public boolean isVisible() {
        return !TextUtils.isEmpty(getTitle());
    }
}
