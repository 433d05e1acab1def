/*
 * Maps one row of the Programs table through ORMLite and orders programs for display. Title and
 * descriptions come from the current ProgramLocalization after checkCurrentLocalization, falling
 * back to empty strings, and isVisible hides programs whose title is empty. The other fields are
 * columns with plain getters and setters, except column, which ORMLite ignores. getComparator
 * chains sort orders. compareTo uses that chain with start time and then title, and compareDates
 * puts programs without a start time after those that have one.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.models.BaseLocalizableModel;
import com.zalsano.betonvereniging.studiedag.models.localization.ProgramLocalization;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;
import java.util.Date;

/**
 * One item of the program (a session, a break, or a private meeting the user accepted). Times are
 * stored as SQL date strings ("yyyy-MM-dd HH:mm:ss.SSSSSS"), which the program queries cut with
 * SUBSTR to compare days and minutes.
 */
@DatabaseTable(tableName = ProgramModel.TABLE_NAME)
public class ProgramModel extends BaseLocalizableModel<ProgramLocalization> implements Comparable<ProgramModel> {

    public static final String TABLE_NAME = "Programs";
    public static final String ORGANIZATION_COLUMN = "organization";
    public static final String LOCATION_COLUMN = "locationId";
    public static final String TIME_LINE_LOCATION_COLUMN = "timeLineLocationId";
    public static final String PARTICIPANTS_COLUMN = "participants";
    public static final String SESSIONS_ENABLED_COLUMN = "sessionsEnabled";
    public static final String GENERAL_COLUMN = "general";
    public static final String PRIVATE_COLUMN = "private";
    public static final String USED_FOR_MEETINGS_COLUMN = "usedForMeetings";
    public static final String RATING_ENABLED_COLUMN = "ratingEnabled";
    public static final String RATING_COLUMN = "rating";
    public static final String THEME_COLUMN = "theme";
    public static final String START_TIME_COLUMN = "startTime";
    public static final String END_TIME_COLUMN = "endTime";
    public static final String EVENT_ID_COLUMN = "eventId";
    public static final String VIRTUAL_USER_COLUMN = "virtualUser";
    public static final String URL_COLUMN = "url";
    public static final String MORE_INFO_OPTION_COLUMN = "moreInfoOption";
    public static final String MORE_INFO_OPTION_ON_COLUMN = "moreInfoOptionON";
    public static final String STATE_COLUMN = "meeting_state";
    public static final String FAVORITE_COLUMN = "favorite";

    /**
     * The orders getComparator can combine; the first one that tells two programs apart decides.
     */
    public enum SortParameter {
        BY_START_TIME,
        BY_TITLE
    }

    /**
     * ORMLite fills this with the ProgramLocalization rows whose foreign field refers to this
     * program.
     */
    @ForeignCollectionField
    private ForeignCollection<ProgramLocalization> localizationFields;

    @DatabaseField(columnName = ORGANIZATION_COLUMN)
    private String organization;

    /**
     * location and timeLineLocation are plain int ids, not foreign fields, so ORMLite does not
     * load the rows they refer to.
     */
    @DatabaseField(columnName = LOCATION_COLUMN)
    private int location;

    @DatabaseField(columnName = TIME_LINE_LOCATION_COLUMN)
    private int timeLineLocation;

    @DatabaseField(columnName = PARTICIPANTS_COLUMN)
    private String participants;

    @DatabaseField(columnName = SESSIONS_ENABLED_COLUMN)
    private boolean sessionsEnabled;

    /**
     * A general program is on everybody's schedule: it can't be (un)marked as favorite.
     */
    @DatabaseField(columnName = GENERAL_COLUMN)
    private boolean general;

    /**
     * The field cannot be named private, which is a Java keyword, but the column keeps that name
     * through PRIVATE_COLUMN.
     */
    @DatabaseField(columnName = PRIVATE_COLUMN)
    private boolean isPrivate;

    @DatabaseField(columnName = USED_FOR_MEETINGS_COLUMN)
    private boolean isUsedForMeetings;

    /**
     * Independent of rating: clearing this flag leaves a stored rating in place.
     */
    @DatabaseField(columnName = RATING_ENABLED_COLUMN)
    private boolean ratingEnabled;

    /**
     * The rating the user gave, 0 when none; kept across updates by the diff update.
     */
    @DatabaseField(columnName = RATING_COLUMN)
    private int rating;

    /**
     * The id of the program's topic in the Themes table, -1 for none.
     */
    @DatabaseField(columnName = THEME_COLUMN)
    private int theme;

    /**
     * Sorting in Java compares these Date values through compareDates, not the stored text.
     */
    @DatabaseField(columnName = START_TIME_COLUMN, dataType = DataType.DATE_STRING)
    private Date startTime;

    /**
     * Ordering does not use endTime; only startTime is compared.
     */
    @DatabaseField(columnName = END_TIME_COLUMN, dataType = DataType.DATE_STRING)
    private Date endTime;

    @DatabaseField(columnName = EVENT_ID_COLUMN)
    private int eventId;

    @DatabaseField(columnName = VIRTUAL_USER_COLUMN)
    private int virtualUser;

    @DatabaseField(columnName = URL_COLUMN)
    private String url;

    @DatabaseField(columnName = MORE_INFO_OPTION_COLUMN)
    private boolean moreInfoOption;

    /**
     * Whether the user opened the extra info option; cleared on logout.
     */
    @DatabaseField(columnName = MORE_INFO_OPTION_ON_COLUMN)
    private boolean moreInfoOptionOn;

    /**
     * The answer to the meeting invitation this program stands for. Stored by constant name, which
     * the schedule adapter reads back with InvitationModel.State.valueOf.
     */
    @DatabaseField(columnName = STATE_COLUMN)
    private InvitationModel.State state = InvitationModel.State.UNKNOWN;

    @DatabaseField(columnName = FAVORITE_COLUMN)
    private boolean favorite;

    /**
     * The column of the day schedule this program is drawn in; set while laying out, not stored.
     */
    private int column;

    /**
     * Builds a comparator for lists holding ProgramModels only, applying the given orders in turn.
     */
    public static Comparator<Object> getComparator(final SortParameter... parameters) {
        // Each parameter is tried in the order given, and the first non-zero result is returned.
        // With no parameters every pair compares equal. The casts throw ClassCastException for
        // anything that is not a ProgramModel.
        return new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                ProgramModel left = (ProgramModel) lhs;
                ProgramModel right = (ProgramModel) rhs;
                for (SortParameter parameter : parameters) {
                    int result = 0;
                    switch (parameter) {
                        case BY_START_TIME:
                            // Example: two programs that start at the same moment give 0 here, so
                            // the loop moves on to BY_TITLE when it follows.
                            result = compareDates(left.startTime, right.startTime);
                            break;
                        case BY_TITLE:
                            // Example: "keynote" against "Break" gives a positive result when case
                            // is ignored, so "Break" sorts first.
                            result = left.getTitle().compareToIgnoreCase(right.getTitle());
                            break;
                    }
                    if (result != 0) {
                        return result;
                    }
                }
                // Reached when every parameter gives 0, or when no parameters were passed.
                return 0;
            }
        };
    }

    /**
     * A missing date sorts last.
     */
    private static int compareDates(Date lhs, Date rhs) {
        if (lhs == null || rhs == null) {
            // Trace: both null gives 0; a null lhs gives 1 and a null rhs gives -1, so the dated
            // program comes first. When both dates are set, Date.compareTo orders them by time.
            return lhs == rhs ? 0 : lhs == null ? 1 : -1;
        }
        return lhs.compareTo(rhs);
    }

    /**
     * By start time, then by title ignoring case.
     */
    @Override
    public int compareTo(ProgramModel another) {
        // Builds a new comparator on each call. Collections.sort on a list of ProgramModels
        // therefore gives the same order as getComparator(BY_START_TIME, BY_TITLE).
        return getComparator(SortParameter.BY_START_TIME, SortParameter.BY_TITLE).compare(this, another);
    }

    @Override
    public ForeignCollection<ProgramLocalization> getLocalizationFields() {
        return localizationFields;
    }

    @Override
    public String getTitle() {
        // Returns "" without a localization; getBriefDescription and getFullDescription follow the
        // same steps.
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getTitle();
    }

    public String getBriefDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getBriefDescription();
    }

    public String getFullDescription() {
        checkCurrentLocalization();
        return currentLocalization == null ? "" : currentLocalization.getFullDescription();
    }

    /**
     * Hidden when the current localization gives no title.
     */
    @Override
    public boolean isVisible() {
        // Relies on the empty-string fallback in getTitle, so programs without a localization are
        // hidden too.
        return !TextUtils.isEmpty(getTitle());
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public int getTimeLineLocation() {
        return timeLineLocation;
    }

    public void setTimeLineLocation(int timeLineLocation) {
        this.timeLineLocation = timeLineLocation;
    }

    public String getParticipants() {
        return participants;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

    public boolean isSessionsEnabled() {
        return sessionsEnabled;
    }

    public void setSessionsEnabled(boolean sessionsEnabled) {
        this.sessionsEnabled = sessionsEnabled;
    }

    public boolean isGeneral() {
        return general;
    }

    public void setGeneral(boolean general) {
        this.general = general;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public boolean isUsedForMeetings() {
        return isUsedForMeetings;
    }

    public void setIsUsedForMeetings(boolean isUsedForMeetings) {
        this.isUsedForMeetings = isUsedForMeetings;
    }

    public boolean isRatingEnabled() {
        return ratingEnabled;
    }

    public void setRatingEnabled(boolean ratingEnabled) {
        this.ratingEnabled = ratingEnabled;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getTheme() {
        return theme;
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getVirtualUser() {
        return virtualUser;
    }

    public void setVirtualUser(int virtualUser) {
        this.virtualUser = virtualUser;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isMoreInfoOption() {
        return moreInfoOption;
    }

    public void setMoreInfoOption(boolean moreInfoOption) {
        this.moreInfoOption = moreInfoOption;
    }

    public boolean isMoreInfoOptionOn() {
        return moreInfoOptionOn;
    }

    public void setMoreInfoOptionOn(boolean moreInfoOptionOn) {
        this.moreInfoOptionOn = moreInfoOptionOn;
    }

    public InvitationModel.State getState() {
        return state;
    }

    public void setState(InvitationModel.State state) {
        this.state = state;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Changes only this object; the column is written when the row is saved through ORMLite.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }
}
