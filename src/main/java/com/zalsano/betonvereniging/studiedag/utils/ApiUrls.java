/*
 * Holds the relative paths of the backend service endpoints as string constants, and get turns one
 * into a full request address by prefixing the host stored under the config key apiHost. Callers
 * pick a constant, fill in any braced placeholder such as {id} or {pollId} themselves, and pass
 * the result through get. The host is looked up through ConfigUnits each time get is called.
 */
package com.zalsano.betonvereniging.studiedag.utils;

import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;

/**
 * None of the paths has a leading slash, so the stored apiHost must end with a slash for get to
 * produce a well-formed address.
 */
public final class ApiUrls {

    public static final String USER_EDIT = "meetandmatchsecure.svc/user";
    public static final String USER_TWITTER = "meetandmatchsecure.svc/user/twitter";
    public static final String USER_FACEBOOK = "meetandmatchsecure.svc/user/facebook";
    public static final String USER_LINKEDIN = "meetandmatchsecure.svc/user/linkedin";
    public static final String USER_GOOGLE = "meetandmatchsecure.svc/user/googleplus";
    public static final String USER_REGISTER = "meetandmatchsecure.svc/createandlogin";
    public static final String USER_SOCIAL_REGISTER = "meetandmatchsecure.svc/social";
    public static final String USER_FAVORITE_NEWS = "meetandmatchsecure.svc/user/news";
    public static final String USER_GALLEY = "meetandmatchsecure.svc/user/gallery";
    public static final String USER_ALBUM = "meetandmatchsecure.svc/user/album";
    public static final String USER_SHARE_IMAGE = "meetandmatchsecure.svc/user/image/share";
    /**
     * Braced segments such as {id} are literal text, and nothing in this class substitutes them,
     * so callers must replace them themselves, for example with String.replace.
     */
    public static final String USER_DELETE_IMAGE = "meetandmatchsecure.svc/user/image/{id}";
    public static final String USER_CREATE_IMAGE = "meetandmatchsecure.svc/user/album/{id}/image";
    /**
     * A caller that appends a segment to a path ending in a slash, such as this one, gets that
     * segment directly after the slash with no separator to add.
     */
    public static final String UPDATE = "mobile.svc/v3.3/update/";
    public static final String PUBLIC_EVENTS = "mobile.svc/v3.2/accounts/public/update/";
    public static final String EXTERNAL_LOGIN = "meetandmatchsecure.svc/login";
    public static final String EXTERNAL_CODE_LOGIN = "meetandmatchsecure.svc/code/generation";
    public static final String USER_SHARED_GALLEY = "meetandmatchsecure.svc/user/sharedgallery";
    public static final String NOTIFICATIONS = "mobile.svc/v3.3/update/notifications";
    public static final String NOTIFICATION_REGISTER = "mobile.svc/integration/devices";
    public static final String NOTIFICATION_UNREGISTER = "mobile.svc/integration/devices/unsubscribe";
    public static final String STATISTIC = "mobile.svc/v3/statistic";
    public static final String TIMELINE_REACTION = "timeline.svc/timeline/{id}/reactie";
    public static final String TIMELINE_MESSAGES = "timeline.svc/timeline";
    public static final String TIMELINE_MESSAGE = "timeline.svc/timeline/{id}";
    public static final String TIMELINE_LIKE = "timeline.svc/timeline/{id}/like";
    public static final String CHATS = "meetandmatchsecure.svc/private/messages";
    public static final String USER_RECOVER_PASSWORD = "meetandmatchsecure.svc/password/recover";
    public static final String USER_UPDATE_PASSWORD = "meetandmatchsecure.svc/password/update";
    public static final String GLOBAL_EVENTS = "globalevents.svc/events";
    public static final String SEND_EMAIL = "mail.svc/v2/email";
    public static final String UPDATE_EVENTS_LIST = "meetandmatchsecure.svc/user/accounts";
    public static final String USERS = "mobile.svc/v3.3/update/users";
    public static final String NOTIFICATIONS_FOR_USER = "private.svc/v2/update/notifications";
    public static final String NOTIFICATIONS_EVENT = "mobile.svc/v3.3/update/account/notifications";
    public static final String NOTIFICATIONS_EVENT_FOR_USER = "private.svc/v2/update/account/notifications";
    /**
     * With {0} replaced by an id such as 42, as AsyncImageLoader does for the template it is
     * given, this yields logos/42.png.
     */
    public static final String IMAGE_PROVIDER_EX = "logos/{0}.png";
    /**
     * This path uses {pollId} rather than {id}, so replacing {id} alone leaves this placeholder
     * untouched.
     */
    public static final String POLL_VOTE = "meetandmatchsecure.svc/polls/{pollId}/vote";
    public static final String POLL_IS_VOTED = "meetandmatchsecure.svc/polls/{pollId}/voted";
    public static final String FAVORITE_SCHEDULES = "meetandmatchsecure.svc/user/schedules";
    public static final String SCHEDULE_INTERESTED = "meetandmatchsecure.svc/user/schedules/interested";
    public static final String SCHEDULE_RATINGS = "private.svc/schedules/categories/rate";
    public static final String SCHEDULE_RATE = "private.svc/schedules/rate";
    public static final String LAST_VERSION = "mobile.svc/v3.2/update-info/";
    public static final String BUCKETS_CREATE = "bucketlist.svc/goal";
    public static final String BUCKETS_DELETE = "bucketlist.svc/goal/delete";
    public static final String BUCKETS_LIST = "bucketlist.svc/goals";
    public static final String SWIPE_USER_LIST = "ey.svc/swipe/userslist";
    public static final String SWIPE_USER_RATE = "ey.svc/swipe/rate";
    public static final String SWIPE_USER_MATCHES = "ey.svc/swipe/matches";
    public static final String USERS_IN_EVENT = "mobile.svc/v3/account/users";
    public static final String INVITATIONS = "ey.svc/invitations";
    public static final String INVITATION = "ey.svc/invitation";
    public static final String INVITATIONS_REVIEW = "ey.svc/invitation/{id}/review";
    public static final String MEETINGS = "ey.svc/meetings";
    public static final String MEETINGS_TIME = "ey.svc/meetings-time";
    public static final String DEVICE_LOCALIZATION = "mobile.svc/integration/devices/{id}/localization";
    public static final String LOOK_N_FEEL = "mobile.svc/lookandfeel/data/";
    public static final String TEAMS = "teams.svc/teams";
    public static final String MY_CONTENT = "meetandmatchsecure.svc/mycontent";
    public static final String ATTACH_OR_DELETE_MY_CONTENT = "meetandmatchsecure.svc/mycontent/{id}";
    public static final String ATTACH_IN_BEACON_DEVICE = "meetandmatchsecure.svc/inbeacon";
    public static final String TIMELINE_FLAG_MESSAGES = "timeline.svc/timeline/{id}/flag";
    public static final String TIMELINE_FLAG_REACTION = "timeline.svc/timeline/reactions/{id}/flag";
    public static final String TIMELINE_REACTION_DELETE = "timeline.svc/timeline/reactions/{id}";
    public static final String TIMELINE_CHECK = "timeline.svc/version";


    /**
     * Joins the stored host and the path with nothing in between: with apiHost set to H/ and api
     * set to TIMELINE_CHECK, the result is H/timeline.svc/version. If the stored host comes back
     * null, %s formats it as the text null, giving nulltimeline.svc/version.
     */
    public static String get(SQLiteDataHelper dbHelper, String api) {
        return String.format("%s%s", ConfigUnits.getString(dbHelper, "apiHost"), api);
    }
}
