package com.zalsano.betonvereniging.studiedag.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * Open helper whose inner PreparedQueries class runs hand-built SQL on this helper's database, for
 * joins and filters that are written as raw SQL.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Inner, not static, so every query goes through the enclosing helper's getWritableDatabase().
     * Every Cursor returned here stays open, and the caller must close it.
     */
    public class PreparedQueries {
        /**
         * Yields "Locations as L LEFT JOIN LocationLocalization as R on L._id = R.owner". Each
         * localization row produces its own joined row, so queries on this table must filter on
         * language to get one row per item.
         */
        private String LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Locations",
                "LocationLocalization", "_id", "owner");
        private String TIME_LINE_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "TimeLineLocations",
                "TimeLineLocationLocalization", "_id", "owner");
        private String SPEAKERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Speakers",
                "SpeakerLocalization", "_id", "owner");
        private String NOTIFICATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "PushNotification",
                "PushNotificationsLocalization", "_id", "owner");
        private String PARTICIPANTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Participants",
                "ParticipantLocalization", "_id", "owner");

        /**
         * Positional arguments leave News without an alias, so its columns must be written as
         * "News.x". For example, the id becomes "News._id" and the join reads "News._id =
         * NL.owner".
         */
        private String SUB_MODULES_NEWS_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
                "News", "NewsLocalization", "_id",
                "owner", "Submodule", "_id", "submoduleId");

        private String VIDEO_ALBUMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "VideoAlbums",
                "VideoAlbumsLocalization", "_id", "owner");

        private String VIDEO_ITEMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "VideoItems",
                "VideoItemsLocalization", "_id", "owner");


        /**
         * The single "?" is the language, so lang is always the only bound argument.
         */
        public Cursor getPushNotifications(String lang, Set<Integer> ids, int eventId, String... columns) {
            StringBuilder whereSb = new StringBuilder();
            whereSb.append("(").append("title").append(" IS NOT NULL OR(")
                    .append("localizedTitle").append(" IS NOT NULL AND ")
                    .append("language").append(" = ?))");
            // A non-zero eventId returns that event's notifications plus the global ones (eventId
            // 0). Zero returns only the global ones.
            if (eventId != 0) {
                whereSb.append(" AND (").append("eventId").append(" = ").append(eventId).append(" OR ")
                        .append("eventId").append(" = 0)");
            } else {
                whereSb.append(" AND ").append("eventId").append(" = 0");
            }
            // Null or empty ids means no id filter. The ids are written into the SQL text rather
            // than bound.
            if (ids != null && !ids.isEmpty()) {
                whereSb.append(" AND ").append("_id");
                whereSb.append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }
            // Newest first by push_timestamp.
            Cursor c = getWritableDatabase().query(NOTIFICATIONS_TABLE, columns, whereSb.toString(), new String[]{lang},
                    null, null, "push_timestamp DESC");
            return c;
        }

        /**
         * Placeholder order in the WHERE clause is language, then the three search terms, then the
         * location and floor languages. selectionArgs below must follow the same order.
         */
        public Cursor getExhibitors(String lang, int eventId, boolean favorites, Set<Integer> ids, String searchValue,
                                    boolean sortWithLocationOrder, String... columns) {
            StringBuilder from = new StringBuilder();
            StringBuilder order = new StringBuilder();
            // With location sorting, several joined tables carry title, language and _id, so those
            // columns get the I/ILOC prefix.
            StringBuilder where = new StringBuilder()
                    .append(sortWithLocationOrder ? "ILOC." : "").append("title").append(" IS NOT NULL AND ")
                    .append(sortWithLocationOrder ? "ILOC." : "").append("language").append(" = ?");
            if (favorites) {
                where.append(" AND ").append("favorite").append(" = 1");
            }
            // When ids are given, they replace the eventId filter, so exhibitors from any event
            // can match.
            if (ids != null && !ids.isEmpty()) {
                where.append(" AND ").append(sortWithLocationOrder ? "I." : "").append("_id");
                where.append(" in (").append(TextUtils.join(", ", ids)).append(")");
            } else {
                where.append(" AND ").append("eventId").append(" = ").append(eventId);
            }
            // searchValue is bound unchanged, so LIKE matches the whole value unless the caller
            // has put % or _ wildcards into it.
            if (!TextUtils.isEmpty(searchValue)) {
                where.append(" AND (")
                        .append("title").append(" like ? OR ")
                        .append("localizedExhibitorBriefDescription").append(" like ? OR ")
                        .append("localizedExhibitorFullDescription").append(" like ?)");
            }
            // Without GROUP BY, an exhibitor linked to several locations comes back once per
            // location.
            if (sortWithLocationOrder) {
                from.append("Exhibitors").append(" AS I");
                from.append(" LEFT JOIN ").append("ExhibitorLocalization").append(" AS ILOC ON I.").append("_id")
                        .append(" = ILOC.").append("owner");
                from.append(" LEFT JOIN ").append("ItemRelations").append(" AS R ON I.").append("_id")
                        .append(" = R.").append("left_item_id");
                from.append(" LEFT JOIN ").append("Locations").append(" AS L ON L.").append("_id")
                        .append(" = R.").append("right_item_id");
                from.append(" LEFT JOIN ").append("Floors").append(" AS F ON F.").append("_id")
                        .append(" = L.").append("floor");
                from.append(" LEFT JOIN ").append("LocationLocalization").append(" AS LLOC ON LLOC.")
                        .append("owner").append(" = L.").append("_id");
                from.append(" LEFT JOIN ").append("FloorLocalization").append(" AS FLOC ON FLOC.")
                        .append("owner").append(" = F.").append("_id");
                where.append(" AND (").append("left_action_type").append(" = ").append(2).append(" OR ")
                        .append("left_action_type").append(" IS NULL)")
                        .append(" AND (").append("right_action_type").append(" = ").append(3).append(" OR ")
                        .append("right_action_type").append(" IS NULL)");
                where.append(" AND ((").append("localizedLocationTitle").append(" IS NOT NULL AND LLOC.").append("language")
                        .append(" = ?) OR LLOC.").append("language").append(" IS NULL)");
                where.append(" AND ((").append("localizedFloorTitle").append(" IS NOT NULL AND FLOC.").append("language")
                        .append(" = ?) OR FLOC.").append("language").append(" IS NULL)");

                // Location titles without letters are sorted by their numeric value.
                order.append("locations_order").append(" IS NULL, ").append("locations_order").append(", ")
                        .append("localizedFloorTitle").append(" IS NULL, ")
                        .append("localizedLocationTitle").append(" IS NULL, ")
                        .append("CASE WHEN (").append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*') THEN ")
                        .append("localizedLocationTitle").append(" ELSE CAST(").append("localizedLocationTitle")
                        .append(" AS int) END, ").append("title").append(" COLLATE LOCALIZED");
            } else {
                // Without location sorting, the localization table is the only join, aliased L/R
                // like the prepared tables.
                from.append("Exhibitors").append(" AS L LEFT JOIN ").append("ExhibitorLocalization").append(" AS R ON L.")
                        .append("_id").append(" = R.").append("owner");
                order.append("title").append(" COLLATE LOCALIZED");
            }
            // With a search there are four arguments: lang followed by searchValue three times,
            // one for each LIKE.
            String[] selectionArgs = TextUtils.isEmpty(searchValue) ? new String[]{lang} : new String[]{lang, searchValue, searchValue, searchValue};
            if (sortWithLocationOrder) {
                // The location and floor language filters are bound after the search arguments.
                selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 2);
                // These two fill the LLOC and FLOC language placeholders. For example, a search
                // returns {lang, s, s, s, lang, lang}.
                selectionArgs[selectionArgs.length - 2] = lang;
                selectionArgs[selectionArgs.length - 1] = lang;
            }
            Cursor c = getWritableDatabase().query(from.toString(), columns, where.toString(),
                    selectionArgs,
                    null, null, order.toString());
            return c;
        }

        /**
         * Sponsors are not filtered by event, and only rows with inList = 1 are ever returned.
         */
        public Cursor getSponsors(String lang, Set<Integer> ids, String searchValue, boolean sortWithLocationOrder,
                                  String... columns) {
            StringBuilder from = new StringBuilder();
            StringBuilder order = new StringBuilder();
            StringBuilder where = new StringBuilder()
                    .append(sortWithLocationOrder ? "ILOC." : "").append("localizedSponsorTitle").append(" IS NOT NULL AND ")
                    .append(sortWithLocationOrder ? "ILOC." : "").append("language").append(" = ?")
                    .append(" AND ").append("inList").append(" = 1");
            if (ids != null && !ids.isEmpty()) {
                where.append(" AND ").append(sortWithLocationOrder ? "I." : "").append("_id");
                where.append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }
            if (!TextUtils.isEmpty(searchValue)) {
                where.append(" AND (")
                        .append("localizedSponsorTitle").append(" like ? OR ")
                        .append("localizedSponsorBriefDescription").append(" like ? OR ")
                        .append("localizedSponsorFullDescription").append(" like ?)");
            }
            // The "IS NULL" alternatives keep sponsors that have no relation, location or floor,
            // because the LEFT JOINs fill those columns with NULL.
            if (sortWithLocationOrder) {
                from.append("Sponsors").append(" AS I");
                from.append(" LEFT JOIN ").append("SponsorLocalization").append(" AS ILOC ON I.").append("_id")
                        .append(" = ILOC.").append("owner");
                from.append(" LEFT JOIN ").append("ItemRelations").append(" AS R ON I.").append("_id")
                        .append(" = R.").append("left_item_id");
                from.append(" LEFT JOIN ").append("Locations").append(" AS L ON L.").append("_id")
                        .append(" = R.").append("right_item_id");
                from.append(" LEFT JOIN ").append("Floors").append(" AS F ON F.").append("_id")
                        .append(" = L.").append("floor");
                from.append(" LEFT JOIN ").append("LocationLocalization").append(" AS LLOC ON LLOC.")
                        .append("owner").append(" = L.").append("_id");
                from.append(" LEFT JOIN ").append("FloorLocalization").append(" AS FLOC ON FLOC.")
                        .append("owner").append(" = F.").append("_id");
                where.append(" AND (").append("left_action_type").append(" = ").append(6).append(" OR ")
                        .append("left_action_type").append(" IS NULL)")
                        .append(" AND (").append("right_action_type").append(" = ").append(3).append(" OR ")
                        .append("right_action_type").append(" IS NULL)");
                where.append(" AND ((").append("localizedLocationTitle").append(" IS NOT NULL AND LLOC.").append("language")
                        .append(" = ?) OR LLOC.").append("language").append(" IS NULL)");
                where.append(" AND ((").append("localizedFloorTitle").append(" IS NOT NULL AND FLOC.").append("language")
                        .append(" = ?) OR FLOC.").append("language").append(" IS NULL)");

                // Location titles without letters are sorted by their numeric value.
                order.append("locations_order").append(" IS NULL, ").append("locations_order").append(", ")
                        .append("localizedFloorTitle").append(" IS NULL, ")
                        .append("localizedLocationTitle").append(" IS NULL, ")
                        .append("CASE WHEN (").append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*') THEN ")
                        .append("localizedLocationTitle").append(" ELSE CAST(").append("localizedLocationTitle")
                        .append(" AS int) END, ").append("localizedSponsorTitle").append(" COLLATE LOCALIZED");
            } else {
                // Same shape as the exhibitor query. Only the table, title columns and action type
                // differ.
                from.append("Sponsors").append(" AS L LEFT JOIN ").append("SponsorLocalization").append(" AS R ON L.")
                        .append("_id").append(" = R.").append("owner");
                order.append("localizedSponsorTitle").append(" COLLATE LOCALIZED");
            }
            String[] selectionArgs = TextUtils.isEmpty(searchValue) ? new String[]{lang} : new String[]{lang, searchValue, searchValue, searchValue};
            if (sortWithLocationOrder) {
                // The location and floor language filters are bound after the search arguments.
                selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 2);
                selectionArgs[selectionArgs.length - 2] = lang;
                selectionArgs[selectionArgs.length - 1] = lang;
            }
            // With location sorting, grouping by I._id returns each sponsor once even when it is
            // linked to several locations.
            Cursor c = getWritableDatabase().query(from.toString(), columns, where.toString(),
                    selectionArgs,
                    sortWithLocationOrder ? "I._id" : null, null, order.toString());
            return c;
        }

        /**
         * eventId is always applied, even together with ids. orderBy is raw SQL supplied by the
         * caller.
         */
        public Cursor getSpeakers(String lang, int eventId, boolean favorites, Set<Integer> ids, String searchValue,
                                  String orderBy, String... columns) {
            StringBuilder where = new StringBuilder().append("localizedSpeakerFullName").append(" IS NOT NULL AND ")
                    .append("language").append(" = ?")
                    .append(" AND ").append("eventId").append(" = ").append(eventId);
            if (favorites) {
                where.append(" AND ").append("favorite").append(" = 1");
            }
            if (ids != null && !ids.isEmpty()) {
                where.append(" AND ").append("_id");
                where.append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }
            // Seven LIKE placeholders follow the language, so the search case binds eight
            // arguments.
            if (!TextUtils.isEmpty(searchValue)) {
                where.append(" AND (")
                        .append("localizedSpeakerFirstName").append(" LIKE ? OR ")
                        .append("localizedSpeakerBriefDescription").append(" LIKE ? OR ")
                        .append("localizedSpeakerFullDescription").append(" LIKE ? OR ")
                        .append("insertion").append(" LIKE ? OR ")
                        .append("company").append(" LIKE ? OR ")
                        .append("nameTitle").append(" LIKE ? OR ")
                        .append("localizedSpeakerFullName").append(" LIKE ?)");
            }

            Cursor c = getWritableDatabase().query(SPEAKERS_TABLE, columns, where.toString(),
                    TextUtils.isEmpty(searchValue) ? new String[]{lang} :
                            new String[]{lang, searchValue, searchValue, searchValue, searchValue, searchValue, searchValue, searchValue},
                    null, null, orderBy
            );
            return c;
        }

        /**
         * Builds a comma-separated line of the speakers related to scheduleId. Each name is "first
         * insertion full", with empty parts left out. No speakers gives "".
         */
        public String getSpeakersListForSchedule(String lang, int scheduleId) {
            Cursor c = null;
            StringBuilder sb = new StringBuilder();
            try {

                String[] columns = {"localizedSpeakerFirstName",
                        "localizedSpeakerFullName",
                        "insertion"};
                c = getItemRelations(true, 0, lang, scheduleId,
                        1, 4, columns);
                // An empty cursor skips the loop and leaves sb empty.
                if (c.moveToFirst()) {
                    do {
                        // The separator goes before every name except the first, so there is no
                        // trailing ", ".
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        String firstName = c.getString(c.getColumnIndex("localizedSpeakerFirstName"));
                        if (!TextUtils.isEmpty(firstName)) {
                            sb.append(firstName).append(' ');
                        }

                        String insertion = c.getString(c.getColumnIndex("insertion"));
                        if (!TextUtils.isEmpty(insertion)) {
                            sb.append(insertion).append(' ');
                        }

                        sb.append(c.getString(c.getColumnIndex("localizedSpeakerFullName")));
                    } while (c.moveToNext());
                }
            } finally {
                // Runs even if reading a column throws, so the cursor never stays open.
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            return sb.toString();
        }

        /**
         * Teams are not filtered by event. Localizations is a shared table, so ILOC.actionType
         * must pick the team rows.
         */
        public Cursor getTeams(String lang, boolean favorites, Set<Integer> ids, String searchValue,
                               String... columns) {
            StringBuilder from = new StringBuilder().append("Teams").append(" AS I")
                    .append(" LEFT JOIN ").append("Localizations").append(" AS ILOC ON I.").append("_id")
                    .append(" = ILOC.").append("itemId")
                    .append(" LEFT JOIN ").append("ItemRelations").append(" AS IR ON I.").append("_id")
                    .append(" = IR.").append("left_item_id");
            // Both the localization and the relation must carry action type 76, so a team with no
            // matching relation row is dropped.
            StringBuilder where = new StringBuilder().append("ILOC.").append("title").append(" IS NOT NULL AND ")
                    .append("ILOC.").append("language").append(" = ?").append(" AND ")
                    .append("ILOC.").append("actionType").append(" = ").append(76).append(" AND ")
                    .append("IR.").append("left_action_type").append(" = ").append(76);
            if (favorites) {
                where.append(" AND ").append("favorite").append(" = 1");
            }
            if (ids != null && !ids.isEmpty()) {
                where.append(" AND ").append("_id");
                where.append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }
            if (!TextUtils.isEmpty(searchValue)) {
                where.append(" AND (")
                        .append("title").append(" LIKE ? OR ")
                        .append("description").append(" LIKE ?")
                        .append(")");
            }
            // Teams with the most likes come first. Ties are broken by localized title.
            String order = String.format("%s DESC, %s COLLATE LOCALIZED", "likes", "title");
            // String.valueOf turns a null lang into the text "null", so the bound argument is
            // never null.
            String boundLang = String.valueOf(lang);
            // The relation join can repeat a team, and grouping by I._id collapses those rows to
            // one per team.
            Cursor c = getWritableDatabase().query(from.toString(), columns, where.toString(),
                    TextUtils.isEmpty(searchValue) ? new String[]{boundLang} : new String[]{boundLang, searchValue, searchValue},
                    "I._id", null, order);
            return c;
        }

        /**
         * eventId is an int, so writing it into the WHERE text needs no binding. There is no
         * language filter.
         */
        public Cursor getAlbums(int eventId, String... columns) {
            // Ascending sequence first, then title in the device locale's collation.
            String order = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
            return getWritableDatabase().query("Albums", columns, "eventId = " + eventId,
                    null, null, null, order);
        }

        public Cursor getVideoAlbums(String language, String... columns) {
            String where = String.format("%s = ?", "language");
            String order = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
            return getWritableDatabase().query(VIDEO_ALBUMS_TABLE, columns, where, new String[]{language},
                    null, null, order);
        }

        /**
         * albumId is bound as text, in the order album first and then language, matching the two
         * placeholders.
         */
        public Cursor getVideoItems(String language, int albumId, String... columns) {
            String where = String.format("%s = ? AND %s = ?", "album", "language");
            String order = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
            return getWritableDatabase().query(VIDEO_ITEMS_TABLE, columns, where, new String[]{String.valueOf(albumId), language},
                    null, null, order);
        }

        /**
         * Only albums of userId, sorted by title alone.
         */
        public Cursor getUserAlbums(int userId, String... columns) {
            String where = String.format("%s = %s", "user_id", userId);
            String order = String.format("%s COLLATE LOCALIZED", "title");
            return getWritableDatabase().query("UsersAlbums", columns, where, null,
                    null, null, order);
        }

        /**
         * Both first and full name must be localized for a participant to appear. eventId is
         * always applied.
         */
        public Cursor getParticipants(String lang, int eventId, boolean favorites, Set<Integer> ids, String searchValue,
                                      String orderBy, String... columns) {
            StringBuilder where = new StringBuilder().append("localizedParticipantFirstName").append(" IS NOT NULL AND ")
                    .append("localizedParticipantFullName").append(" IS NOT NULL AND ")
                    .append("language").append(" = ?")
                    .append(" AND ").append("eventId").append(" = ").append(eventId);
            if (favorites) {
                where.append(" AND ").append("favorite").append(" = 1");
            }
            if (ids != null && !ids.isEmpty()) {
                where.append(" AND ").append("_id");
                where.append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }
            // Nine LIKE placeholders follow the language, so the search case binds ten arguments.
            if (!TextUtils.isEmpty(searchValue)) {
                where.append(" AND (")
                        .append("localizedParticipantFirstName").append(" LIKE ? OR ")
                        .append("localizedParticipantBriefDescription").append(" LIKE ? OR ")
                        .append("localizedParticipantFullDescription").append(" LIKE ? OR ")
                        .append("insertion").append(" LIKE ? OR ")
                        .append("company").append(" LIKE ? OR ")
                        .append("position").append(" LIKE ? OR ")
                        .append("address").append(" LIKE ? OR ")
                        .append("nameTitle").append(" LIKE ? OR ")
                        .append("localizedParticipantFullName").append(" LIKE ?)");
            }

            Cursor c = getWritableDatabase().query(PARTICIPANTS_TABLE, columns, where.toString(),
                    TextUtils.isEmpty(searchValue) ? new String[]{lang} :
                            new String[]{lang, searchValue, searchValue, searchValue, searchValue, searchValue,
                                    searchValue, searchValue, searchValue, searchValue},
                    null, null, orderBy
            );
            return c;
        }

        /**
         * showOnly keeps only news flagged by the back end. addNullActionType also admits news
         * with no action type. Given ids replace the eventId filter.
         */
        public Cursor getNews(int actionType, int eventId, boolean favorites, boolean addNullActionType, boolean showOnly,
                              String language, Set<Integer> ids, String searchValue, String... columns) {
            StringBuilder builder = new StringBuilder();
            builder.append("(").append("localizedNewsTitle").append(" is NOT NULL) AND ")
                    .append("language").append(" = ?");
            // showOnly and favorites are independent, and both may apply at once.
            if (showOnly) {
                builder.append(" AND ").append("favoriteSetFromBackEnd").append(" = 1");
            }
            if (favorites) {
                builder.append(" AND ").append("favorite").append(" = 1");
            }
            if (ids != null && !ids.isEmpty()) {
                builder.append(" AND ").append("News").append(".").append("_id");
                builder.append(" in (").append(TextUtils.join(", ", ids)).append(")");
            } else {
                builder.append(" AND ").append("eventId").append(" = ").append(eventId);
            }
            if (!TextUtils.isEmpty(searchValue)) {
                builder.append(" AND (");
                builder.append("localizedNewsTitle").append(" LIKE ? OR ");
                builder.append("localizedNewsFullDescription").append(" LIKE ? OR ");
                builder.append("localizedNewsBriefDescription").append(" LIKE ?)");
            }

            if (addNullActionType) {
                builder.append(" AND ((").append("actionType").append(" = ").append(actionType).append(") OR (")
                        .append("actionType").append(" IS NULL))");
            } else {
                builder.append(" AND (").append("actionType").append(" = ").append(actionType).append(")");
            }
            // Qualify "_id" with the news table, since the joined tables have it too.
            for (int i = 0; i < columns.length; i++) {
                // The caller's columns array is changed in place, so after the call it contains
                // "News._id" instead of "_id".
                if ("_id".equals(columns[i])) {
                    StringBuilder columnName = new StringBuilder(10 * columns.length);
                    columnName.append("News").append(".").append(columns[i]);
                    columns[i] = columnName.toString();
                }
            }
            // Newest date_column first. News on the same date is sorted by localized title.
            String order = String.format("%s DESC, %s COLLATE LOCALIZED", "date_column", "localizedNewsTitle");
            return getWritableDatabase().query(SUB_MODULES_NEWS_TABLE, columns, builder.toString(),
                    TextUtils.isEmpty(searchValue) ? new String[]{language} : new String[]{language, searchValue, searchValue, searchValue},
                    null, null,
                    order);
        }

        /**
         * ids must not be null. An empty collection gives "in ()", which SQLite accepts and which
         * matches no row.
         */
        public Cursor locationsByIds(String language, Collection<? extends Integer> ids, String ... columns) {
            SQLiteDatabase db = getWritableDatabase();
            String where = "localizedLocationTitle" + " IS NOT NULL AND " +
                    "_id" + " in (" + TextUtils.join(", ", ids) + ") AND " +
                    "language" + " = ?";
            // Ordered by locations_order, then by localized title.
            final String order = String.format("%s, %s COLLATE LOCALIZED", "locations_order", "localizedLocationTitle");
            return db.query(LOCATIONS_TABLE, columns, where, new String[]{language},
                    null, null, order);
        }

        /**
         * Same rules as locationsByIds: a non-null ids, and an empty collection returns no rows.
         */
        public Cursor timeLineLocationsByIds(String language, Collection<? extends Integer> ids, String ... columns) {
            String where = "localizedTimeLineLocationTitle" + " IS NOT NULL AND " +
                    "_id" + " in (" + TextUtils.join(", ", ids) + ") AND " +
                    "language" + " = ?";

            // Ordered by sequence, then by localized title.
            final String order = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedTimeLineLocationTitle");

            return getWritableDatabase().query(TIME_LINE_LOCATIONS_TABLE, columns, where, new String[]{language},
                    null, null, order);

        }
    }
}
