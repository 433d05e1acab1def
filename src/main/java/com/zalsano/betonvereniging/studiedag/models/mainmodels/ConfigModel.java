/*
 * Maps the Config table as key/value pairs of strings and declares the key strings under which
 * settings are stored. Every value is text, so flags, numbers, coordinates and timestamps must be
 * parsed by whoever reads them. The constants only name keys: the stored string identifies a row,
 * not the Java name.
 */
package com.zalsano.betonvereniging.studiedag.models.mainmodels;

import com.zalsano.betonvereniging.studiedag.models.ManyToManyRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Config")
public class ConfigModel extends ManyToManyRelation {
    public static final String TABLE_NAME = "Config";

    /**
     * A setting is found by matching its key string in KEY_COLUMN and reading the text in
     * VALUE_COLUMN.
     */
    public static final String KEY_COLUMN = "key";
    public static final String VALUE_COLUMN = "value";

    /**
     * The Java name is not the stored key: CV is read under "curVersion", so any lookup by key
     * string must use the right-hand value.
     */
    public static final String CV = "curVersion";
    public static final String CV_EVENTS = "curVersionEvents";
    /**
     * The only key here that contains dots and a hyphen, and it must be matched character for
     * character.
     */
    public static final String IMAGE_PROVIDER = "api.image-provider-ex";
    public static final String EXHIBITOR_NAVIGATION = "exhibitorsNavigationButtonEnabled";
    public static final String SCHEDULE_CALENDAR_VIEW = "scheduleCalendarView";
    public static final String MY_SCHEDULE_CALENDAR_VIEW = "myScheduleCalendarView";
    /**
     * This group and the two below each use a triple of callback, key and secret, with the same
     * naming pattern.
     */
    public static final String FACEBOOK_SHARING_CALL_BACK = "facebookSharingCallback";
    public static final String FACEBOOK_KEY = "facebookKey";
    public static final String FACEBOOK_SECRET = "facebookSecret";

    public static final String TWITTER_SHARING_CALL_BACK = "twitterSharingCallback";
    public static final String TWITTER_KEY = "twitterKey";
    public static final String TWITTER_SECRET = "twitterSecret";

    public static final String LINKED_IN_SHARING_CALL_BACK = "linkedinSharingCallback";
    public static final String LINKED_IN_KEY = "linkedinKey";
    public static final String LINKED_IN_SECRET = "linkedinSecret";

    /**
     * Three numbered keys, webContainer1 to webContainer3; a fourth would need its own constant.
     */
    public static final String WEB_CONTAINER_1 = "webContainer1";
    public static final String WEB_CONTAINER_2 = "webContainer2";
    public static final String WEB_CONTAINER_3 = "webContainer3";

    public static final String USE_CODE_LOGIN = "isUseCodeLogin";
    /**
     * The login text keys come in four-language sets, one key per suffix EN, DE, FR or NL, so a
     * text for another language needs a new key in each set.
     */
    public static final String LOGIN_MESSAGE_EN = "loginMessageEN";
    public static final String LOGIN_MESSAGE_DE = "loginMessageDE";
    public static final String LOGIN_MESSAGE_FR = "loginMessageFR";
    public static final String LOGIN_MESSAGE_NL = "loginMessageNL";

    public static final String EXTERNAL_LOGIN_MESSAGE_EN = "externalLoginMessageEN";
    public static final String EXTERNAL_LOGIN_MESSAGE_DE = "externalLoginMessageDE";
    public static final String EXTERNAL_LOGIN_MESSAGE_FR = "externalLoginMessageFR";
    public static final String EXTERNAL_LOGIN_MESSAGE_NL = "externalLoginMessageNL";

    /**
     * The error keys follow the same four-suffix pattern as the message keys above, and the
     * EXTERNAL_ and CODE_ sets repeat it.
     */
    public static final String LOGIN_ERROR_EN = "loginErrorEN";
    public static final String LOGIN_ERROR_DE = "loginErrorDE";
    public static final String LOGIN_ERROR_FR = "loginErrorFR";
    public static final String LOGIN_ERROR_NL = "loginErrorNL";

    public static final String EXTERNAL_LOGIN_ERROR_EN = "externalLoginErrorEN";
    public static final String EXTERNAL_LOGIN_ERROR_DE = "externalLoginErrorDE";
    public static final String EXTERNAL_LOGIN_ERROR_FR = "externalLoginErrorFR";
    public static final String EXTERNAL_LOGIN_ERROR_NL = "externalLoginErrorNL";

    public static final String CODE_LOGIN_MESSAGE_EN = "codeLoginMessageEN";
    public static final String CODE_LOGIN_MESSAGE_DE = "codeLoginMessageDE";
    public static final String CODE_LOGIN_MESSAGE_FR = "codeLoginMessageFR";
    public static final String CODE_LOGIN_MESSAGE_NL = "codeLoginMessageNL";

    public static final String CALL_NUMBER = "callNumber";
    public static final String PARTICIPANTS_CODE = "participantsCode";
    public static final String LAST_CHAT_ID = "lastChatId";
    public static final String HASH_TAG = "hashTag";
    public static final String TIMELINE_TAGS = "timeLineTagsEnabled";

    public static final String NEWS_HTML_DESCRIPTION = "newsHtmlDescriptionEnabled";

    /**
     * The destination coordinates are split over two keys, each a text value, so both must be read
     * to form one point.
     */
    public static final String ROUTE_DEST_LATITUDE = "routeDestLatitude";
    public static final String ROUTE_DEST_LONGITUDE = "routeDestLongitude";

    public static final String SHARE_URL = "shareUrl";
    public static final String SHARING = "sharingEnabled";
    public static final String SCORE = "scoreEnabled";
    public static final String MEDIA_GALLERY = "mediaGalleryEnabled";
    /**
     * Stored as text like every value, so the reader must convert it to a number before using it
     * as an interval.
     */
    public static final String TWITTER_UPDATE_INTERVAL = "twitterUpdateInterval";
    public static final String TWITTER_URL = "twitterUrl";
    public static final String TWITTER_OFFICIAL_URL = "twitterOfficialUrl";

    /**
     * Each of the ten keys in this group begins with imagesDefault and ends with Id, which differs
     * from the form of their Java names.
     */
    public static final String DI_CONTENT_LIST = "imagesDefaultContentListId";
    public static final String DI_CONTENT_PAGE = "imagesDefaultContentPageId";
    public static final String DI_AUCTIONS = "imagesDefaultAuctionsId";
    public static final String DI_FACILITY = "imagesDefaultFacilitiesId";
    public static final String DI_SPONSORS = "imagesDefaultSponsorsId";
    public static final String DI_EXHIBITORS = "imagesDefaultExhibitorsId";
    public static final String DI_SCHEDULES = "imagesDefaultSchedulesId";
    public static final String DI_NEWS = "imagesDefaultNewsId";
    public static final String DI_NOVELTY = "imagesDefaultNoveltiesId";
    public static final String DI_TOURIST = "imagesDefaultTouristicInfoId";

    /**
     * The six floor keys share the form floor…Order, but the middle word is plural in some and
     * singular in others (floorScheduleOrder, floorFacilityOrder), so copy each string exactly.
     */
    public static final String FLOOR_ORDER_SCHEDULE = "floorScheduleOrder";
    public static final String FLOOR_ORDER_NOVELTIES = "floorNoveltiesOrder";
    public static final String FLOOR_ORDER_SPONSOR = "floorSponsorsOrder";
    public static final String FLOOR_ORDER_USERS = "floorUsersOrder";
    public static final String FLOOR_ORDER_FACILITY = "floorFacilityOrder";
    public static final String FLOOR_ORDER_EXHIBITOR = "floorExhibitorsOrder";

    /**
     * The sort-order keys end in SortOrder, but the prefix need not match the constant:
     * TAGS_ORDER_SCHEDULE is programSortOrder and TAGS_ORDER_EXHIBITOR is exhibSortOrder.
     */
    public static final String TAGS_ORDER_NEWS = "newsSortOrder";
    public static final String TAGS_ORDER_SPEAKER = "speakersSortOrder";
    public static final String TAGS_ORDER_SCHEDULE = "programSortOrder";
    public static final String TAGS_ORDER_USERS = "participantsUsersSortOrder";
    public static final String TAGS_ORDER_EXHIBITOR = "exhibSortOrder";
    public static final String TAGS_ORDER_SPONSOR = "sponsorSortOrder";
    public static final String TAGS_ORDER_NOVELTY = "noveltySortOrder";
    public static final String TAGS_ORDER_FACILITY = "facilitySortOrder";
    public static final String TAGS_ORDER_TOURIST = "touristSortOrder";

    /**
     * The timestamp keys are the only snake_case keys in the class, so a camelCase lookup such as
     * usersTimestamp would not match them.
     */
    public static final String USERS_TIMESTAMP = "users_timestamp";
    public static final String LF_TIMESTAMP = "lf_timestamp";
    public static final String TEAMS_TIMESTAMP = "teams_timestamp";
    public static final String NOTIFICATIONS_TIMESTAMP = "notifications_timestamp";
    public static final String NOTIFICATIONS_FOR_USER_TIMESTAMP = "user_notification_timestamp";
    public static final String CONFIG_TIMESTAMP = "config_timestamp";

    public static final String INVITATIONS = "networkingInvitationsEnabled";

    public static final String SHOW_ALL_USERS = "networkingShowAllUsersEnabled";

    public static final String USER_EDITABLE_FIELDS = "networkingEditableFields";
    public static final String DEFAULT_LANGUAGE = "defaultLanguage";
    public static final String USERS_TAGS = "userProfileTagsEnabled";
    public static final String TIME_ZONE = "eventsTimeZone";

    /**
     * The map center keys come paired with delta keys, four in all, and each is a separate text
     * value.
     */
    public static final String UNREAD_CHATS = "unreadChats";
    public static final String MAP_LATITUDE = "mapLatitude";
    public static final String MAP_LATITUDE_DELTA = "mapLatitudeDelta";
    public static final String MAP_LONGITUDE = "mapLongitude";
    public static final String MAP_LONGITUDE_DELTA = "mapLongitudeDelta";
    public static final String SCHEDULE_RATE_HOURS_LIMIT = "rateScheduleHoursLimit";
    public static final String SCHEDULE_RATING = "scheduleRatingEnabled";
    public static final String SCHEDULE_TIMELINE_LOCATIONS = "scheduleTimelineLocationEnabled";
    public static final String SCHEDULE_INITIAL_TIME_SCALE = "calendarInitialTimeScale";
    public static final String SCHEDULE_URL_HOURS_LIMIT = "urlScheduleHoursLimit";
    /**
     * The bucket flags start with "is", as several other keys do, and that prefix is part of the
     * stored string.
     */
    public static final String BUCKET_LIST_BUTTON = "isBucketListButtonEnabled";
    public static final String BUCKET_PRIVATE = "isBucketPrivateEnabled";
    public static final String BUCKET_DUE_REQUIRED = "isBucketDueRequired";
    public static final String VISITED_NOVELTY = "isVisitedNoveltyFunctionalityEnabled";
    /**
     * The constant name and the key differ: USER_PASSWORD reads the row stored as mbUserPassword.
     */
    public static final String USER_PASSWORD = "mbUserPassword";

    public static final String APP_PASSWORD = "appPassword";

    public static final String SHOW_NEXT_NOVELTY = "isShowNextNovelty";
    public static final String DEFAULT_FLOOR_ID = "defaultFloorId";

    public static final String EXTERNAL_FAVORITES = "externalFavoritesEnabled";

    /**
     * The two event date keys hold text, and parsing them into dates is left to the reader.
     */
    public static final String EVENT_CODE = "eventCode";
    public static final String EVENT_DATE_START = "eventDateStart";
    public static final String EVENT_DATE_END = "eventDateEnd";
    public static final String FACILITY_NEAR_BY = "isFacilityNearByTabEnabled";
    public static final String EXHIBITOR_NEAR_BY = "isExhibitorsNearByTabEnabled";
    public static final String EVENTS_LOGIN_HIDDEN = "eventsLoginHidden";
    public static final String EXTERNAL_SOCIAL_LOGIN = "externalSocialLoginEnabled";
    public static final String EXTERNAL_LOGIN_ON_START_UP = "displayExternalLoginOnStartUp";
    /**
     * Another name mismatch: EXTERNAL_FAVORITES_NEWS is stored as personalNewsEnabled.
     */
    public static final String EXTERNAL_FAVORITES_NEWS = "personalNewsEnabled";
    public static final String EXTERNAL_REGISTER = "externalRegisterButtonEnabled";
    public static final String EXTERNAL_SKIP = "externalSkipButtonEnabled";
    public static final String CHATS_TAB = "chatsTabEnabled";
    public static final String API_HOST = "apiHost";

    /**
     * The last three keys share one prefix and end in AuthorizationToken, ClientId and
     * ClientSecret.
     */
    public static final String IN_BEACON_AUTHORIZATION_TOKEN = "inBeaconAuthorizationToken";
    public static final String IN_BEACON_CLIENT_ID = "inBeaconClientId";
    public static final String IN_BEACON_CLIENT_SECRET = "inBeaconClientSecret";

    /**
     * Holds the setting's name; the constants above are the strings expected here.
     */
    @DatabaseField(columnName = KEY_COLUMN)
    private String key;

    /**
     * Always a String whatever the setting, so null or unparsable text reaches the reader
     * unchanged.
     */
    @DatabaseField(columnName = VALUE_COLUMN)
    private String value;
}
