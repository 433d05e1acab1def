package com.zalsano.betonvereniging.studiedag.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * The '%d' values are integers wrapped in quotes; column affinity in SQLite makes '0' compare
     * equal to 0. Only ints may be formatted in here, because no escaping is done.
     */
    private static final String STATEMENT_UPDATE_ALL_MATCHES = "UPDATE %s SET %s='%d' WHERE %s='%d'";

    /**
     * Marks every match of thisUser as read in a single statement.
     */
    public void readAllMatches(int thisUser) {
        getWritableDatabase().execSQL(String.format(STATEMENT_UPDATE_ALL_MATCHES, "MMUserMatches", "is_new", 0, "this_user", thisUser));
    }

    public int getAllNotReadMatches(int thisUser) {
        try {
            // Counts by loading all matching rows and taking the list size. Any failure yields 0,
            // which cannot be told apart from having no unread matches.
            return getMMUserMatchesDAO().queryBuilder().where().eq("this_user", thisUser).and().eq("is_new", true).query().size();
        } catch (Exception e) {
            return 0;
        }
    }

    public void clearSelectedTags(int module, int moduleId) {
        // Only module 0 with a nonzero moduleId deletes SavedTags rows by eventId. Every other
        // combination unselects each tag one at a time through saveTag.
        if (module != 0 || moduleId == 0) {
            for (Integer tagId : getPreparedQueries().tagsByActionType(module, null, null, moduleId, Global.currentLanguage, false, false, false, null, null)) {
                getPreparedQueries().saveTag(tagId, module, moduleId, false);
            }
        } else {
            // moduleId is an int, so the concatenated clause can only contain digits.
            String whereClause = "eventId = " + moduleId;
            getWritableDatabase().delete("SavedTags", whereClause, null);
        }
    }

    public void deleteSavedTags(int actionType){
        String whereClause = "actionType = " + actionType;
        getWritableDatabase().delete("SavedTags", whereClause, null);
    }

    public String getConfigValue(String key) {
        Cursor cursor = null;
        try {
            cursor = getWritableDatabase().query("Config", null, "key = ? ", new String[]{key}, null, null, null);

            // Returns null when the key is absent. If the key is stored more than once, the first
            // row returned wins.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("value")) : null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    // Removes all config entries except timestamps, versions, chat state and the stored password.
    public void deleteConfig() {
        // To keep another key, add one more "' AND key IS NOT '" segment before the closing quote
        // on the last append. IS NOT is used instead of != so that rows with a NULL key are still
        // removed.
        StringBuilder whereArgs = new StringBuilder();
        whereArgs.append("key").append(" IS NOT '").append("config_timestamp").append("' AND ").append("key");
        whereArgs.append(" IS NOT '").append("lf_timestamp").append("' AND ").append("key").append(" IS NOT '");
        whereArgs.append("users_timestamp").append("' AND ").append("key").append(" IS NOT '");
        whereArgs.append("teams_timestamp").append("' AND ").append("key").append(" IS NOT '");
        whereArgs.append("notifications_timestamp").append("' AND ").append("key").append(" IS NOT '");
        whereArgs.append("user_notification_timestamp").append("' AND ").append("key").append(" IS NOT '");
        whereArgs.append("curVersion").append("' AND ").append("key").append(" IS NOT '");
        whereArgs.append("curVersionEvents").append("' AND ").append("key").append(" IS NOT '");
        whereArgs.append("unreadChats").append("' AND ").append("key").append(" IS NOT '");
        whereArgs.append("lastChatId").append("' AND ").append("key").append(" IS NOT '");
        // The final append closes the last quoted key. Without it the statement is not valid SQL.
        whereArgs.append("mbUserPassword").append("'");

        getWritableDatabase().delete("Config", whereArgs.toString(), null);
    }

    /**
     * Inner, not static, class: it reads through the enclosing helper's database handles. Join
     * strings are built once per instance.
     */
    public class PreparedQueries {
        /**
         * Every join is LEFT, so auctions without an exhibitor, facility or localization still
         * appear, with null columns. Each localization table can multiply rows per language.
         */
        private String AUCTIONS_TABLE = String.format("%s as A LEFT JOIN %s as ALOC on A.%s = ALOC.%s" +
                        " LEFT JOIN %s as E on A.%s = E.%s" +
                        " LEFT JOIN %s as ELOC on E.%s = ELOC.%s" +
                        " LEFT JOIN %s as F on A.%s = F.%s" +
                        " LEFT JOIN %s as FLOC on F.%s = FLOC.%s",
                "Auctions",
                "AuctionLocalization", "_id", "owner",
                "Exhibitors", "exhibitor", "_id",
                "ExhibitorLocalization", "_id", "owner",
                "Facilities", "facility", "_id",
                "FacilityLocalization", "_id", "owner");

        private String NETWORKING_USERS = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s LEFT JOIN %s as UR on L.%s = UR.%s",
                "MMUsers",
                "MMUserLocalization", "_id", "owner",
                "MMUserRatings", "_id", "other_user");

        private String LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Locations",
                "LocationLocalization", "_id", "owner");

        private String TIME_LINE_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "TimeLineLocations",
                "TimeLineLocationLocalization", "_id", "owner");

        private String SPEAKERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Speakers",
                "SpeakerLocalization", "_id", "owner");

        private String NOTIFICATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "PushNotification",
                "PushNotificationsLocalization", "_id", "owner");

        private String NOVELTY_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Novelties",
                "NoveltiesLocalization", "_id", "owner");

        private String PARTICIPANTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Participants",
                "ParticipantLocalization", "_id", "owner");

        private String PDFS_RELATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "PdfRelations",
                "Pdfs", "pdfId", "_id");

        private String PROGRAMS_TABLE = String.format("%s as S LEFT JOIN %s as SL on S.%s = SL.%s",
                "Programs",
                "ProgramLocalization", "_id", "owner");

        /**
         * ProgramSession rows join Programs through S.session = P._id, so one session row yields
         * one row per program of that session and per localization.
         */
        private String SESSIONS_TABLE = String.format("%s as S LEFT JOIN %s as P on S.%s = P.%s LEFT JOIN %s as PLOC on P.%s = PLOC.%s",
                "ProgramSession",
                "Programs", "session", "_id",
                "ProgramLocalization", "_id", "owner");

        /**
         * INNER JOIN keeps only categories that have at least one tourist item. Each category
         * repeats once per item and per localization row, so callers must filter language and
         * dedupe.
         */
        private String CATEGORIES_EXIST_IN_TOURISTS = String.format("%s as C INNER JOIN %s as T on C.%s = T.%s" +
                        " LEFT JOIN %s as CL on C.%s = CL.%s" +
                        " LEFT JOIN %s as TL on T.%s = TL.%s",
                "categories",
                "TouristInfo", "_id", "category",
                "CategoryLocalization", "_id", "owner",
                "TouristicInfoLocalization", "_id", "owner");

        private String CATEGORIES_EXIST_IN_FACILITIES = String.format("%s as C INNER JOIN %s as F on C.%s = F.%s" +
                        " LEFT JOIN %s as CL on C.%s = CL.%s" +
                        " LEFT JOIN %s as FL on F.%s = FL.%s",
                "categories",
                "Facilities", "_id", "category",
                "CategoryLocalization", "_id", "owner",
                "FacilityLocalization", "_id", "owner");

        private String CATEGORIES_EXIST_IN_FAQ = String.format("%s as C INNER JOIN %s as F on C.%s = F.%s" +
                        " LEFT JOIN %s as CL on C.%s = CL.%s" +
                        " LEFT JOIN %s as FL on F.%s = FL.%s",
                "categories",
                "sections", "_id", "category",
                "CategoryLocalization", "_id", "owner",
                "SectionLocalization", "_id", "owner");

        private String TOURIST_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner");

        private String FACILITIES_TABLE = String.format("%s as F LEFT JOIN %s as FL on F.%s = FL.%s",
                "Facilities",
                "FacilityLocalization", "_id", "owner");

        private String FAQ_TABLE = String.format("%s as F LEFT JOIN %s as FL on F.%s = FL.%s",
                "sections",
                "SectionLocalization", "_id", "owner");

        private String TOURISTS_IN_PROGRAM_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s" +
                        " INNER JOIN %s as P on L.%s = P.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner",
                "ProgramsTourists", "_id", "tourist");

        private String TOURISTS_IN_TOURIST_RIGHT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s" +
                        " INNER JOIN %s as R on T.%s = R.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner",
                "ItemRelations", "_id", "right_item_id");

        private String TOURISTS_IN_TOURIST_LEFT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s" +
                        " INNER JOIN %s as R on T.%s = R.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner",
                "ItemRelations", "_id", "left_item_id");

        private String TOURISTS_WITH_CATEGORIES_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s" +
                        " INNER JOIN %s as C on T.%s = C.%s" +
                        " INNER JOIN %s as CL on C.%s = CL.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner",
                "categories", "category", "_id",
                "CategoryLocalization", "_id", "owner");

        private String PROGRAM_IN_TOURISTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s" +
                        " INNER JOIN %s as P on L.%s = P.%s" +
                        " INNER JOIN %s as T on T.%s = P.%s",
                "Programs",
                "ProgramLocalization", "_id", "owner",
                "ProgramsTourists", "_id", "program",
                "TouristInfo", "_id", "tourist");

        /**
         * The News table is not aliased; %1$s is reused so the join refers to it by its full name.
         * Selected columns must use that name or NL/SM to avoid ambiguity on _id.
         */
        private String SUB_MODULES_NEWS_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s" +
                        " LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
                "News", "NewsLocalization", "_id", "owner",
                "Submodule", "_id", "submoduleId");

        private String FLOOR_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as LL on L.%s = LL.%s" +
                        " LEFT JOIN %s as F on L.%s = F.%s" +
                        " LEFT JOIN %s as FL on F.%s = FL.%s",
                "Locations",
                "LocationLocalization", "_id", "owner",
                "Floors", "floor", "_id",
                "FloorLocalization", "_id", "owner");

        private String BUILDINGS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Buildings",
                "BuildingLocalization", "_id", "owner");

        private String FLOORS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Floors",
                "FloorLocalization", "_id", "owner");

        private String VIDEO_ALBUMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "VideoAlbums",
                "VideoAlbumsLocalization", "_id", "owner");

        private String VIDEO_ITEMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "VideoItems",
                "VideoItemsLocalization", "_id", "owner");

        private String CONTENT_PAGES_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "ContentPages",
                "ContentPageLocalization", "_id", "owner");

        private String GEO_LOCATION_WITH_ACTIONS_TABLE = String.format("%s as GL LEFT JOIN %s as A on GL.%s = A.%s",
                "GeoLocations",
                "BeaconActions", "actionId", "_id");

        private String SUB_MODULES_CONTENT_LIST_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s" +
                        " LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
                "Contentlist", "ContentListLocalization", "_id", "owner",
                "Submodule", "_id", "submoduleId");

        private String ALL_TAGS_TABLE = String.format("%s as T LEFT JOIN %s as TLOC on T.%s = TLOC.%s" +
                        " LEFT JOIN %s as G on T.%s = G.%s" +
                        " LEFT JOIN %s as GLOC on G.%s = GLOC.%s",
                "Tags", "TagsLocalization", "_id", "owner",
                "TagGroups", "groupId", "_id",
                "TagGroupsLocalization", "_id", "owner");

        private String HOME_BUTTONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "LooknFeel",
                "LFLocalization", "_id", "owner");

        private String EVENTS_TABLE = String.format("%s as E LEFT JOIN %s as EL on E.%s = EL.%s" +
                        " LEFT JOIN %s as C on E.%s = C.%s" +
                        " LEFT JOIN %s as CL on C.%s = CL.%s",
                "PublicEvents",
                "EventLocalization", "_id", "owner",
                "ContentPages", "_id", "eventId",
                "ContentPageLocalization", "_id", "owner");

        private String GLOBAL_EVENTS_TABLE = String.format("%s as E LEFT JOIN %s as EL on E.%s = EL.%s",
                "GlobalEvents",
                "GlobalEventLocalization", "_id", "owner");

        private String POLLS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Polls",
                "PollLocalization", "_id", "owner");

        private String POLL_ANSWERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "PollAnswers",
                "PollAnswerLocalization", "_id", "owner");

        /**
         * Ratings are matched on both this_user and other_user, so each match row picks up only
         * the rating for that same pair. Positional indices %6$s to %8$s are in the order
         * R.this_user, M.this_user, M.other_user.
         */
        private String MATCHED_USERS_TABLE = String.format("%1$s as M LEFT JOIN %2$s as U on M.%3$s = U.%4$s" +
                        " LEFT JOIN %5$s as R on (M.%7$s = R.%6$s AND M.%3$s = R.%8$s)",
                "MMUserMatches", "MMUsers", "other_user", "_id",
                "MMUserRatings", "this_user", "this_user", "other_user");

        private String TIME_LINE_MESSAGES_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s",
                "TimeLineMessages",
                "MMUsers", "user_id", "_id");

        private String TIME_LINE_MESSAGE_LIKES_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s",
                "TimeLineMessagesLikes",
                "MMUsers", "user", "_id");

        private String TIME_LINE_MESSAGE_REACTIONS_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s",
                "TimeLineMessageReactie",
                "MMUsers", "user_id", "_id");

        private String TOURIST_FOR_MAP_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s" +
                        " LEFT JOIN %s as C on T.%s = C.%s" +
                        " LEFT JOIN %s as MI on T.%s = MI.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner",
                "categories", "category", "_id",
                "MapIcons", "mapIcon", "_id");

        /**
         * This string is the same join as TUTORIAL_ITEMS_TABLE, and editing one does not change
         * the other. No aliases are used, so columns need the full table names.
         */
        private final String HAMBURGER_ITEMS_TABLE = String.format("%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s"
                , "Submodule", "Contentlist", "_id", "submoduleId", "ContentListLocalization", "_id", "owner");

        private final String TUTORIAL_ITEMS_TABLE = String.format("%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s"
                , "Submodule", "Contentlist", "_id", "submoduleId", "ContentListLocalization", "_id", "owner");

        /**
         * The ? placeholders get, in order: language, dayValue for the start check, dayValue for
         * the end check, and dayValue + " 00:00:00". Adding a ? anywhere before the end shifts
         * this binding.
         */
        public Cursor programsForDay(String language, int eventId, String dayValue, boolean onlyFavorites,
                                     Boolean sessionsEnabled, Set<Integer> programWhiteList, String... columns) {

            SQLiteDatabase db = getWritableDatabase();

            StringBuilder whereArgs = new StringBuilder();
            whereArgs.append("localizedProgramsTitle").append(" IS NOT NULL AND ").append("language").append(" = ? ");
            // Dates are compared as text. This is correct only while startTime, endTime and
            // dayValue use a zero-padded year-month-day prefix, so that string order matches date
            // order.
            whereArgs.append("and SUBSTR(").append("startTime").append(", 1, 10) <= ? and SUBSTR(");
            whereArgs.append("endTime").append(", 1, 10) >= ? and SUBSTR(");
            // A program whose end is exactly midnight at the start of dayValue is left off that
            // day. For example, D-1 22:00 to D 00:00:00 appears on D-1 only.
            whereArgs.append("endTime").append(", 1, 19) != ? AND ");
            whereArgs.append("eventId").append(" = ").append(eventId);

            // In favorites mode private is not checked, so private favorites show. Otherwise every
            // private row is hidden, favorite or not.
            if (onlyFavorites) {
                whereArgs.append(" AND (").append("favorite").append(" = 1 OR ").append("general").append(" = 1)");
            } else {
                whereArgs.append(" AND ").append("private").append(" = ").append(0).append(" ");
            }

            // A null sessionsEnabled means no filter on that column, not false.
            if (sessionsEnabled != null) {
                whereArgs.append(" AND ").append("sessionsEnabled").append(" = ").append(sessionsEnabled ? 1 : 0);
            }

            // A null or empty whitelist means no restriction. It does not mean an empty result.
            if (programWhiteList != null && !programWhiteList.isEmpty()) {
                whereArgs.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", programWhiteList)).append(")");
            }

            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");

            return db.query(PROGRAMS_TABLE, columns, whereArgs.toString(),
                    new String[]{language, dayValue, dayValue, dayValue + " 00:00:00"}, null, null, orderBy);
        }

        public Cursor programDays(String language, int eventId,
                                  boolean onlyFavorites, Boolean sessionsEnabled, Set<Integer> programWhiteList,
                                  boolean excludeNoEndTimePrograms, String... columns) {

            SQLiteDatabase db = getWritableDatabase();

            StringBuilder whereArgs = new StringBuilder();
            whereArgs.append("localizedProgramsTitle").append(" IS NOT NULL AND ").append("language").append(" = ? AND ");
            whereArgs.append("eventId").append(" = ").append(eventId);

            if (onlyFavorites) {
                whereArgs.append(" AND (").append("favorite").append(" = 1 OR ").append("general").append(" = 1)");
            } else {
                whereArgs.append(" AND ").append("private").append(" = 0");
            }

            if (sessionsEnabled != null) {
                whereArgs.append(" and ").append("sessionsEnabled").append(" = ").append(sessionsEnabled ? 1 : 0);
            }

            if (excludeNoEndTimePrograms) {
                // Characters 12 to 19 are the time part of endTime. An end time of 00:00:00 is
                // treated as having no end time.
                whereArgs.append(" AND SUBSTR(").append("endTime").append(", 12, 8) != '00:00:00'");
            }

            if (programWhiteList != null && !programWhiteList.isEmpty()) {
                whereArgs.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", programWhiteList)).append(")");
            }

            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");

            // Only one ? remains in the clause, so only the language is bound.
            return db.query(PROGRAMS_TABLE, columns, whereArgs.toString(),
                    new String[]{language}, null, null, orderBy);
        }

        public Cursor searchPrograms(String language, int eventId, String query, String... columns) {

            SQLiteDatabase db = getWritableDatabase();

            // query goes into LIKE unchanged. Callers must add % themselves for substring search;
            // without it, only whole-field matches are found.
            String whereArgs = "language = ? AND (localizedProgramsFullDescription LIKE ? OR " +
                    " localizedProgramsTitle LIKE ?) AND private = 0 AND eventId = " + eventId;

            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");

            return db.query(PROGRAMS_TABLE, columns, whereArgs, new String[]{language, query, query}, null, null, orderBy);
        }

        public Cursor getProgramSessions(String language, int programId, String...columns) {

            StringBuilder whereArgs = new StringBuilder();
            whereArgs.append("language").append(" = ? AND ").append("localizedProgramsTitle").append(" IS NOT NULL AND ");
            // Private sessions appear only when marked favorite.
            whereArgs.append("program").append(" = ? AND (").append("private").append(" = 0 OR ").append("favorite").append(" = 1)");


            // CAST of the title to int orders titles with a leading number numerically. "2 ..."
            // sorts before "10 ...", and titles with no leading number cast to 0. Text order then
            // settles ties.
            String orderBy = String.format("%1$s, CAST(%2$s AS int), %2$s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");

            return getWritableDatabase().query(SESSIONS_TABLE, columns, whereArgs.toString(),
                    new String[]{language, String.valueOf(programId)}, null, null, orderBy);
        }

        public String getLocationNameForSchedules(String language, int programId) {
            String locationNameTitle = null;
            String SCHEDULES_WITH_LOCATIONS_TABLE = String.format("%s AS S LEFT JOIN %s AS L on S.%s = L.%s" +
                            " LEFT JOIN %s as F on F.%s = L.%s" +
                            " LEFT JOIN %s as LLOC on L.%s = LLOC.%s" +
                            " LEFT JOIN %s as FLOC on F.%s = FLOC.%s",
                    "Programs",
                    "Locations", "locationId", "_id",
                    "Floors", "_id", "floor",
                    "LocationLocalization", "_id", "owner",
                    "FloorLocalization", "_id", "owner");

            StringBuilder whereArgs = new StringBuilder();
            // Putting the LLOC and FLOC language checks in WHERE makes those LEFT JOINs act as
            // inner joins. With no floor localization in this language, or a floor whose overview
            // is not 0, the result is null. If several rows match, the first one wins.
            whereArgs.append("LLOC.").append("language").append(" = ? AND FLOC.").append("language").append(" = ? ")
                        .append("AND S.").append("_id").append(" = ? AND F.").append("overview").append(" = 0");

            // The cursor is closed in finally even when reading fails, so no query leaves a cursor
            // open.
            Cursor scrapCursor = getReadableDatabase().query(SCHEDULES_WITH_LOCATIONS_TABLE,
                new String[]{"localizedLocationTitle"},
                whereArgs.toString(),
                new String[]{language, language, String.valueOf(programId)},
                null, null, null);
            try {
                locationNameTitle = scrapCursor.moveToFirst() ?
                        scrapCursor.getString(scrapCursor.getColumnIndex("localizedLocationTitle")) : null;

            } finally {
                scrapCursor.close();
            }
            return locationNameTitle;
        }

        public int getFloorIdByLocation(int locationId) {
            String whereArgs = String.format("%s = ?", "_id");
            String[] columns = new String[] {"floor"};
            Cursor scrapCursor = getWritableDatabase().query("Locations", columns, whereArgs,
                    new String[]{String.valueOf(locationId)}, null, null, null);
            try {
                // -1 when no location has this id.
                return scrapCursor.moveToFirst() ? scrapCursor.getInt(scrapCursor.getColumnIndex("floor")) : -1;

            } finally {
                scrapCursor.close();
            }
        }

        public boolean isFloorLocalizedByLocationId(int locationId, String language) {
            String whereArgs = String.format("%s = ? AND %s = ?", "owner", "language");
            String[] columns = new String[] {"localizedFloorTitle"};
            // If the location is unknown, -1 is used as the owner. This finds nothing unless a
            // floor localization has owner -1.
            String[] args = new String[] {String.valueOf(getFloorIdByLocation(locationId)), language};
            Cursor scrapCursor = getWritableDatabase().query("FloorLocalization", columns, whereArgs, args, null, null, null);
            try {
                return scrapCursor.moveToFirst();

            } finally {
                scrapCursor.close();
            }
        }
    }
}
