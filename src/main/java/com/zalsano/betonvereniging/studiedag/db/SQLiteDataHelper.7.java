package com.zalsano.betonvereniging.studiedag.db;

import android.database.Cursor;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import com.zalsano.betonvereniging.studiedag.fragments.EventsListFragment;
import com.zalsano.betonvereniging.studiedag.fragments.GlobalEventsListFragment;
import com.zalsano.betonvereniging.studiedag.tasks.DeleteEventTask;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.HashSet;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Non-static inner class: every query opens the database through the enclosing helper. Methods
     * returning a Cursor leave closing it to the caller.
     */
    public class PreparedQueries {
        /**
         * These aliases are used by where and column names below, e.g. "L._id" and "T._id" in
         * getItemsWithGroupTags, so renaming one means changing those too.
         */
        private String NETWORKING_USERS = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s LEFT JOIN %s as UR on L.%s = UR.%s",
                "MMUsers", "MMUserLocalization", "_id", "owner", "MMUserRatings", "_id", "other_user");
        private String HOME_BUTTONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "LooknFeel",
                "LFLocalization", "_id", "owner");
        private String GLOBAL_EVENTS_TABLE = String.format("%s as E LEFT JOIN %s as EL on E.%s = EL.%s", "GlobalEvents",
                "GlobalEventLocalization", "_id", "owner");
        private String TIME_LINE_MESSAGES_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s",
                "TimeLineMessages", "MMUsers", "user_id", "_id");

        public SpannableStringBuilder getTagsListForDetails(String language, int itemId, int actionType,
                boolean ignoreOrder) {
            StringBuilder table = new StringBuilder().append("TagsRelations").append(" as L LEFT JOIN ")
                    .append("TagsLocalization").append(" as R on L.").append("tagId").append(" = R.").append("owner")
                    .append(" LEFT JOIN ").append("Tags").append(" as T on T.").append("_id").append(" = L.")
                    .append("tagId");
            StringBuilder where = new StringBuilder().append("R.").append("language").append(" = ? AND ")
                    .append("itemId").append(" = ").append(itemId).append(" AND ").append("actionType").append(" = ")
                    .append(actionType);
            String orderBy;
            // ignoreOrder sorts by localized title alone. Otherwise the relation's ord column
            // sorts first and the title breaks ties.
            if (ignoreOrder) {
                orderBy = String.format("%s COLLATE LOCALIZED", "localizedTagsTitle");
            } else {
                orderBy = String.format("%s, %s COLLATE LOCALIZED", "ord", "localizedTagsTitle");
            }
            Cursor cursor = SQLiteDataHelper.this.getWritableDatabase()
                    .query(table.toString(), new String[]{"localizedTagsTitle", "color"}, where.toString(),
                    new String[]{language}, null, null, orderBy);
            SpannableStringBuilder builder;
            try {
                if (!cursor.moveToFirst()) {
                    // Returns null, not an empty builder, when the item has no tags in this
                    // language.
                    return null;
                }
                int size = cursor.getCount();
                builder = new SpannableStringBuilder();
                for (int i = 0; i < size; i++) {
                    String tag = cursor.getString(cursor.getColumnIndex("localizedTagsTitle"));
                    Color.parseColor(cursor.getString(cursor.getColumnIndex("color")));
                    builder.append(tag);
                    // The separator goes only between entries, e.g. three tags give "a, b, c".
                    if (i < size - 1) {
                        builder.append(", ");
                    }
                    cursor.moveToNext();
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return builder;
        }

        public Cursor getTagGroups(String language, Set<Integer> tagIds, boolean onlyUserGroups,
                boolean onlyTimeLineGroup, String... columns) {
            StringBuilder table = new StringBuilder().append("TagGroups").append(" AS G LEFT JOIN ")
                    .append("TagGroupsLocalization").append(" as GLOC on G.").append("_id").append(" = GLOC.")
                    .append("owner").append(" LEFT JOIN ").append("Tags").append(" as T on G.").append("_id")
                    .append(" = T.").append("groupId").append(" LEFT JOIN ").append("TagsLocalization")
                    .append(" as TLOC on T.").append("_id").append(" = TLOC.").append("owner");
            StringBuilder where = new StringBuilder().append("GLOC.").append("language").append(" = ? AND TLOC.")
                    .append("language").append(" = ?");
            // A null or empty set adds no id filter, so every group in the language matches rather
            // than none.
            if (tagIds != null && !tagIds.isEmpty()) {
                where.append(" AND T.").append("_id").append(" in (").append(TextUtils.join(", ", tagIds)).append(")");
            }
            if (onlyUserGroups) {
                where.append(" AND ").append("userGroup").append(" = 1");
            }
            if (onlyTimeLineGroup) {
                where.append(" AND ").append("timelineGroup").append(" = 1");
            }
            String orderBy = String.format("G.%s, %s COLLATE LOCALIZED", "tags_order", "localizedTagGroupTitle");
            // Grouping by G._id gives one row per tag group, so getCount() is the number of
            // distinct groups holding the filtered tags. Columns not grouped take their value from
            // one arbitrary joined row of each group. The two language values bind to GLOC and
            // TLOC in that order.
            return SQLiteDataHelper.this.getWritableDatabase()
                    .query(table.toString(), columns, where.toString(),
                    new String[]{String.valueOf(language), String.valueOf(language)}, "G._id", null, orderBy);
        }

        public Cursor getTagsForItem(String language, int itemId, int actionType, boolean andConditionalVisible,
                int groupId, boolean groupByGroups) {
            StringBuilder table = new StringBuilder().append("TagsRelations").append(" as L LEFT JOIN ")
                    .append("TagsLocalization").append(" as R on L.").append("tagId").append(" = R.").append("owner")
                    .append(" LEFT JOIN ").append("Tags").append(" as T on T.").append("_id").append(" = L.")
                    .append("tagId").append(" LEFT JOIN ").append("TagGroups").append(" as G on T.").append("groupId")
                    .append(" = G.").append("_id").append(" LEFT JOIN ").append("TagGroupsLocalization")
                    .append(" as GLOC on G.").append("_id").append(" = GLOC.").append("owner");
            // The second language binds to GLOC. The IS NULL alternative keeps tags whose group
            // has no localization row, or that have no group at all under the LEFT JOINs.
            StringBuilder where = new StringBuilder().append("R.").append("language").append(" = ? AND ")
                    .append("itemId").append(" = ").append(itemId).append(" AND ").append("actionType")
                    .append(" = ").append(actionType).append(" AND (GLOC.").append("language").append(" = ?")
                    .append(" OR GLOC.").append("language").append(" iS NULL)");
            if (!andConditionalVisible) {
                where.append(" AND ").append("and_conditional").append(" = 0");
            }
            // -1 means tags of all groups
            if (groupId != -1) {
                where.append(" AND G.").append("_id").append(" = ").append(groupId);
            }
            String orderBy = String.format("L.%s, %s COLLATE LOCALIZED", "ord", "localizedTagsTitle");
            return SQLiteDataHelper.this.getWritableDatabase()
                    .query(table.toString(), new String[]{"T._id"}, where.toString(),
                    new String[]{String.valueOf(language), String.valueOf(language)},
                    groupByGroups ? "G._id" : null, null, orderBy);
        }

        public HashSet<Integer> getTagsIdsForItem(String language, int itemId, int actionType,
                boolean andConditionalVisible, int groupId, boolean groupByGroups) {
            HashSet<Integer> result = new HashSet<>();
            Cursor cursor = getTagsForItem(language, itemId, actionType, andConditionalVisible, groupId, groupByGroups);
            try {
                if (!cursor.moveToFirst()) {
                    // Returns null, not an empty set, when the item has no matching tags, so
                    // callers must check for null.
                    return null;
                }
                do {
                    result.add(cursor.getInt(cursor.getColumnIndex("_id")));
                } while (cursor.moveToNext());
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return result;
        }

        public boolean isDefaultTagsAvailable(String language, Boolean andConditionalOnly, boolean includeForUser,
                boolean includeForTimeline) {
            StringBuilder table = new StringBuilder().append("Tags").append(" as T LEFT JOIN ")
                    .append("TagsLocalization").append(" as TLOC on T.").append("_id").append(" = TLOC.")
                    .append("owner").append(" LEFT JOIN ").append("TagGroups").append(" as G on T.").append("groupId")
                    .append(" = G.").append("_id");
            // Tags reach TagGroups through a LEFT JOIN, so tags without a group have NULL flags.
            // The IS NULL alternatives keep them whatever includeForUser and includeForTimeline
            // say.
            StringBuilder where = new StringBuilder().append("language").append(" = ?");
            where.append(" AND (G.").append("userGroup").append(" = ").append(includeForUser ? 1 : 0).append(" OR G.")
                    .append("userGroup").append(" IS NULL)");
            where.append(" AND (G.").append("timelineGroup").append(" = ").append(includeForTimeline ? 1 : 0)
                    .append(" OR G.").append("timelineGroup").append(" IS NULL)");
            // null means tags regardless of the and_conditional flag
            if (andConditionalOnly != null) {
                where.append(" AND ").append("and_conditional").append(" = ")
                        .append(andConditionalOnly.booleanValue() ? 1 : 0);
            }
            return SQLiteDataHelper.this.getWritableDatabase()
                    .query(table.toString(), null, where.toString(), new String[]{String.valueOf(language)}, null,
                    null, null).getCount() != 0;
        }

        /**
         * Returns ids of items whose tags fall into exactly groupsCount distinct tag groups.
         */
        public HashSet<Integer> getItemsWithGroupTags(int actionType, String language, int groupsCount) {
            String table = null;
            String itemIdColumn = null;
            StringBuilder where = new StringBuilder();
            switch (actionType) {
                // Only rows with some name set are considered, and this case also drops hidden
                // rows.
                case 62:
                    {
                        table = NETWORKING_USERS;
                        itemIdColumn = "L._id";
                        where.append("(").append("full_name").append(" IS NOT NULL OR ").append("last_name")
                                .append(" IS NOT NULL) AND ").append("hidden").append(" = 0");
                        break;
                    }
                case 66:
                    {
                        table = TIME_LINE_MESSAGES_TABLE;
                        itemIdColumn = "T._id";
                        where.append("(").append("full_name").append(" IS NOT NULL OR ").append("last_name")
                                .append(" IS NOT NULL)");
                        break;
                    }
                default:
                    break;
            }
            HashSet<Integer> result = new HashSet<>();
            Cursor cursor = null;
            try {
                cursor = SQLiteDataHelper.this.getWritableDatabase()
                        .query(table, new String[]{itemIdColumn}, where.toString(), null, null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        int itemId = cursor.getInt(cursor.getColumnIndex(itemIdColumn));
                        // When the item has no tags this is null, so getTagGroups applies no tag
                        // filter and the count covers every group matching the user or timeline
                        // flag.
                        HashSet<Integer> tags = getTagsIdsForItem(language, itemId, actionType, false, -1, false);
                        // keep only items whose tags cover the requested number of groups
                        if (SQLiteDataHelper.this.getPreparedQueries()
                                .getTagGroups(language, tags, actionType == 62, actionType == 66).getCount()
                                == groupsCount) {
                            result.add(itemId);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return result;
        }

        public Cursor getHomeButtonsIds(String language, String... columns) {
            String where = String.format("%s = ? AND %s = 1 AND %s <= ? AND %s = ?", "type", "enabled", "version",
                    "language");
            String orderBy = String.format("%s", "sequence");
            return SQLiteDataHelper.this.getWritableDatabase()
                    .query(HOME_BUTTONS_TABLE, columns, where, new String[]{String.valueOf(401), "1.1", language}, null,
                    null, orderBy);
        }

        public Cursor getLooknFeelButtons(String language, Set<Integer> ids, String... columns) {
            StringBuilder where = new StringBuilder().append("language").append(" = ?");
            // A null or empty set adds no id filter, so all buttons in the language are returned.
            if (ids != null && !ids.isEmpty()) {
                where.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }
            String orderBy = String.format("%s", "sequence");
            return SQLiteDataHelper.this.getWritableDatabase()
                    .query(HOME_BUTTONS_TABLE, columns, where.toString(), new String[]{language}, null, null, orderBy);
        }

        public int getLooknFeelColor(String owner, int type) {
            String where = String.format("%s = ? AND %s = ?", "owner", "type");
            Cursor cursor = SQLiteDataHelper.this.getWritableDatabase()
                    .query("LFColor", new String[]{"color"}, where, new String[]{owner, String.valueOf(type)}, null,
                    null, null);
            // -1 when no color is stored or it can't be parsed
            try {
                if (!cursor.moveToFirst()) {
                    return -1;
                }
                // Opaque white (0xFFFFFFFF) also parses to -1, so a stored white reads the same as
                // the fallback.
                return Color.parseColor(cursor.getString(cursor.getColumnIndex("color")));
            } catch (Exception e) {
                return -1;
            } finally {
                cursor.close();
            }
        }

        public String getLooknFeelParameter(String owner, int type) {
            String where = String.format("%s = ? AND %s = ?", "owner", "type");
            Cursor cursor = SQLiteDataHelper.this.getWritableDatabase()
                    .query("LooknFeelParameters", new String[]{"parameter"}, where,
                    new String[]{owner, String.valueOf(type)}, null, null, null);
            try {
                if (!cursor.moveToFirst()) {
                    // Empty string when no row matches. A stored NULL still comes back as null
                    // from getString.
                    return "";
                }
                return cursor.getString(cursor.getColumnIndex("parameter"));
            } finally {
                cursor.close();
            }
        }

        public int getLooknFeelImage(String owner, int type, LFUtils.Dpi dpi) {
            String image = "";
            switch (dpi) {
                case HDPI:
                    image = "imageHdpi";
                    break;
                case MDPI:
                    image = "imageMdpi";
                    break;
                case XHDPI:
                    image = "imageXHdpi";
                    break;
                case XXHDPI:
                    image = "imageXXHdpi";
                    break;
                default:
                    break;
            }
            String where = String.format("%s = ? AND %s = ?", "owner", "type");
            Cursor cursor = SQLiteDataHelper.this.getWritableDatabase()
                    .query("LFImage", new String[]{image}, where, new String[]{owner, String.valueOf(type)}, null, null,
                    null);
            try {
                if (!cursor.moveToFirst()) {
                    // 0 when no row matches.
                    return 0;
                }
                return cursor.getInt(cursor.getColumnIndex(image));
            } finally {
                cursor.close();
            }
        }

        public boolean needToDownloadImage(int imageId, SQLiteDataHelper dbHelper) {
            Cursor cursor = null;
            try {
                cursor = SQLiteDataHelper.this.getWritableDatabase()
                        .query("AlbumsImages", new String[]{"_id"}, "image = " + imageId, null, null, null, null);
                // shouldWeRemoveImage runs only when some album image references imageId. The
                // result is false only when both hold, so an unreferenced image always reports
                // true.
                if (cursor.moveToFirst() && DeleteEventTask.shouldWeRemoveImage(imageId, dbHelper)) {
                    return false;
                }
                return true;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        public boolean isModulePublic(String language, int actionTpe) {
            // With no matching row the module counts as public. With several rows, only the first
            // decides.
            boolean isPublic = true;
            String where = String.format("%s = ? AND %s = %d", "language", "actionType", Integer.valueOf(actionTpe));
            Cursor cursor = SQLiteDataHelper.this.getWritableDatabase()
                    .query(HOME_BUTTONS_TABLE, new String[]{"isPublic"}, where, new String[]{language}, null, null,
                    null);
            try {
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(cursor.getColumnIndex("isPublic")) == 1) {
                        isPublic = true;
                    } else {
                        isPublic = false;
                    }
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return isPublic;
        }

        public boolean isModuleEnabled(int actionTpe) {
            String where = String.format("%s = %d", "actionType", Integer.valueOf(actionTpe));
            Cursor cursor = SQLiteDataHelper.this.getWritableDatabase()
                    .query("LooknFeel", new String[]{"enabled"}, where, null, null, null, null);
            try {
                // No matching row means disabled, and only the first row is read.
                if (!cursor.moveToFirst()) {
                    return false;
                }
                return cursor.getInt(cursor.getColumnIndex("enabled")) == 1;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        public boolean isContentListContains(int actionTpe) {
            String where = String.format("%s = %d", "content_type", Integer.valueOf(actionTpe));
            Cursor cursor = SQLiteDataHelper.this.getWritableDatabase()
                    .query("Contentlist", new String[]{"_id"}, where, null, null, null, null);
            try {
                // True when at least one Contentlist row has this content_type.
                return cursor.moveToFirst();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        public Cursor getEvents(String language, EventsListFragment.Mode mode, Set<Integer> eventIds,
                Set<Integer> contentPageIds, String[] columns) {
            String date = DateUtils.getNow();
            String languageArg = String.valueOf(language);
            StringBuilder where = new StringBuilder().append("((EL.").append("localizedPublicEventTitle")
                    .append(" IS NOT NULL AND EL.").append("language").append(" = ?")
                    .append(") OR (CL.").append("localizedContentPageTitle").append(" IS NOT NULL AND CL.")
                    .append("language").append(" = ?").append(")) AND (E.").append("startTime")
                    .append(" IS NOT NULL OR C.").append("startTime").append(" IS NOT NULL)");
            // A null mode adds no date, public or favorite filter. Only the language, start-time
            // and id rules apply.
            if (mode != null) {
                switch (mode) {
                    // endTime is compared as text on its first 16 characters against
                    // DateUtils.getNow(), so both must share one fixed-width layout for the
                    // comparison to order correctly. A NULL event end time counts as still
                    // running, and FULL keeps only public rows.
                    case FULL:
                        {
                            where.append(" AND ((SUBSTR(E.");
                            where.append("endTime").append(",1,16) >= ? OR E.");
                            where.append("endTime").append(" IS NULL) OR (SUBSTR(C.");
                            where.append("endTime").append(",1,16) >= ?)) AND ");
                            where.append("isPublic").append(" = 1");
                            break;
                        }
                    case FILTERS:
                        {
                            where.append(" AND ((SUBSTR(E.");
                            where.append("endTime").append(",1,16) >= ? OR E.");
                            where.append("endTime").append(" IS NULL) OR (SUBSTR(C.");
                            where.append("endTime").append(",1,16) >= ?))");
                            break;
                        }
                    case FAVORITES:
                        {
                            where.append(" AND (");
                            where.append("isDownload").append(" = 1 OR ");
                            where.append("favorite").append(" = 1)");
                            break;
                        }
                    // PAST has no NULL allowance. SUBSTR of a NULL end time compares as NULL and
                    // fails the filter, so a row appears here only if one of its end times is set
                    // and earlier than now.
                    case PAST:
                        {
                            where.append(" AND (SUBSTR(E.");
                            where.append("endTime").append(",1,16) < ? OR SUBSTR(C.");
                            where.append("endTime").append(",1,16) < ?) AND ");
                            where.append("isPublic").append(" = 1");
                            break;
                        }
                    default:
                        break;
                }
            }
            // With both id sets given, a row matches if it is in either set. With only one set
            // given, rows must be in that set.
            if (eventIds != null && !eventIds.isEmpty() && contentPageIds != null && !contentPageIds.isEmpty()) {
                where.append(" AND (E.").append("_id").append(" in (").append(TextUtils.join(", ", eventIds))
                        .append(")");
                where.append(" OR C.").append("_id").append(" in (").append(TextUtils.join(", ", contentPageIds))
                        .append("))");
            } else {
                if (eventIds != null && !eventIds.isEmpty()) {
                    where.append(" AND E.").append("_id").append(" in (").append(TextUtils.join(", ", eventIds))
                            .append(")");
                }
                if (contentPageIds != null && !contentPageIds.isEmpty()) {
                    where.append(" AND C.").append("_id").append(" in (").append(TextUtils.join(", ", contentPageIds))
                            .append(")");
                }
            }
            // sort by the event's values, falling back to the content page's when the event's are empty
            String orderBy = String.format("(CASE WHEN (%1$s IS NULL or %1$s = '') THEN (%4$s) ELSE (%1$s) END) %7$s, (CASE WHEN (%2$s IS NULL or %2$s = '') THEN (%5$s) ELSE (%2$s) END) %7$s, (CASE WHEN (%3$s IS NULL or %3$s = '') THEN (%6$s COLLATE LOCALIZED) ELSE (%3$s COLLATE LOCALIZED) END)",
                    "E.startTime", "E.endTime", "EL.localizedPublicEventTitle", "C.startTime", "C.endTime",
                    "CL.localizedContentPageTitle", mode != null && mode == EventsListFragment.Mode.PAST ? "DESC" : "");
            // Downloaded rows come first, and the date and title order applies within each group.
            // In PAST only the start and end keys turn DESC; titles stay ascending.
            if (mode != null && mode == EventsListFragment.Mode.FAVORITES) {
                orderBy = String.format("%s DESC, %s", "isDownload", orderBy);
            }
            // Each mode except FAVORITES must add exactly two date placeholders after the two
            // language ones. A null mode adds none and binds only the two language values, so the
            // argument count always matches the where text.
            return SQLiteDataHelper.this.getWritableDatabase()
                    .query(EVENTS_TABLE, columns, where.toString(),
                    mode != null && mode != EventsListFragment.Mode.FAVORITES
                            ? new String[]{languageArg, languageArg, date, date}
                            : new String[]{languageArg, languageArg},
                    "E._id", null, orderBy);
        }

        public Cursor getGlobalEvents(String language, GlobalEventsListFragment.Mode mode, String[] columns) {
            String date = DateUtils.getNow();
            String languageArg = String.valueOf(language);
            StringBuilder where = new StringBuilder().append("(EL.").append("localizedGlobalEventTitle")
                    .append(" IS NOT NULL AND EL.").append("language").append(" = ?")
                    .append(") AND E.").append("startTime").append(" IS NOT NULL");
            if (mode != null) {
                switch (mode) {
                    case FULL:
                        {
                            where.append(" AND SUBSTR(E.");
                            where.append("endTime").append(",1,16) >= ?");
                            break;
                        }
                    case FAVORITES:
                        {
                            where.append(" AND ");
                            where.append("favorite").append(" = 1");
                            break;
                        }
                    case PAST:
                        {
                            where.append(" AND SUBSTR(E.");
                            where.append("endTime").append(",1,16) < ?");
                            break;
                        }
                    default:
                        break;
                }
            }
            // sequence always sorts first and ascending. In PAST only start and end time switch to
            // DESC.
            String orderBy = String.format("%1$s, %2$s %5$s, %3$s %5$s, %4$s", "sequence", "E.startTime", "E.endTime",
                    "EL.localizedGlobalEventTitle", mode == GlobalEventsListFragment.Mode.PAST ? "DESC" : "");
            // FULL and PAST each add one date placeholder after the language, while FAVORITES and
            // a null mode bind only the language.
            return SQLiteDataHelper.this.getWritableDatabase()
                    .query(GLOBAL_EVENTS_TABLE, columns, where.toString(),
                    mode != null && mode != GlobalEventsListFragment.Mode.FAVORITES
                            ? new String[]{languageArg, date}
                            : new String[]{languageArg},
                    null, null, orderBy);
        }
    }
}
