package com.zalsano.betonvereniging.studiedag.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.TextUtils;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentListModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentPageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.EventModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.UsersFilterModel;
import com.zalsano.betonvereniging.studiedag.tasks.RegisterEventNotifications;
import com.zalsano.betonvereniging.studiedag.tasks.UpdateEventsListTask;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Inner class so that its queries can call the enclosing helper's databases and DAOs.
     */
    public class PreparedQueries {
        /**
         * The UR alias is used by getNetworkingUsers to keep only rating rows of the current user.
         */
        private String NETWORKING_USERS = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s " +
                        "LEFT JOIN %s as UR on L.%s = UR.%s",
                "MMUsers", "MMUserLocalization", "_id",
                "owner", "MMUserRatings", "_id",
                "other_user");
        private String PROGRAMS_TABLE = String.format("%s as S LEFT JOIN %s as SL on S.%s = SL.%s",
                "Programs", "ProgramLocalization", "_id", "owner");
        private String CONTENT_PAGES_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "ContentPages", "ContentPageLocalization", "_id",
                "owner");
        /**
         * Unqualified language and parentId in the hamburger selection resolve against the tables
         * joined here.
         */
        private final String HAMBURGER_ITEMS_TABLE = String.format("%1$s LEFT JOIN %2$s ON %1$s." +
                        "%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s", "Submodule",
                "Contentlist", "_id", "submoduleId",
                "ContentListLocalization", "_id", "owner");
        /**
         * Same join as HAMBURGER_ITEMS_TABLE, kept separate for the tutorial query.
         */
        private final String TUTORIAL_ITEMS_TABLE = String.format("%1$s LEFT JOIN %2$s ON %1$s." +
                        "%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s", "Submodule",
                "Contentlist", "_id", "submoduleId",
                "ContentListLocalization", "_id", "owner");

        /**
         * Returns 0 when the event is missing, or when a non-public event has no content page. A
         * public event uses its own color, and a non-public one uses its first content page's
         * color. A color string that Color.parseColor cannot read throws an exception.
         */
        public int getEventActionBarColor(int eventId) {
            int color = 0;

            EventModel eventModel = getEventsDAO().queryForId(eventId);

            if (eventModel != null) {
                if (eventModel.isPublic()) {
                    color = Color.parseColor(eventModel.getActionBarColor());
                } else {
                    List<ContentPageModel> models = getContentPagesDAO().queryForEq("eventId", eventId);

                    if (models.size() != 0) {
                        color = Color.parseColor(models.get(0).getActionBarColor());
                    }
                }
            }

            return color;
        }

        /**
         * True if a titled content page exists for the event in this language, or the event has a
         * localized public title or content-page title in it.
         */
        public boolean isEventAvailable(String language, int eventId) {
            boolean availableContentPage;
            boolean availableEvent;
            Cursor c = null;

            try {
                c = getWritableDatabase().query(CONTENT_PAGES_TABLE, new String[]{"_id"},
                        String.format("%s IS NOT NULL AND %s = ? AND %s = ?",
                                "localizedContentPageTitle", "language",
                                "eventId"),
                        new String[]{language, String.valueOf(eventId)}, null, null, null);

                // moveToFirst is false on an empty result, so it serves as an existence check.
                availableContentPage = c.moveToFirst();
                // Closed before c is reused, because the finally block only closes the second
                // cursor.
                c.close();

                c = getWritableDatabase().query(EVENTS_TABLE, new String[]{"E._id"},
                        String.format("((EL.%s IS NOT NULL AND EL.%s = ?) OR (CL.%s IS NOT NULL AND " +
                                        "CL.%s = ?)) AND E.%s = ?",
                                "localizedPublicEventTitle", "language",
                                "localizedContentPageTitle", "language",
                                "_id"),
                        new String[]{language, String.valueOf(eventId)}, null, null, null);
                availableEvent = c.moveToFirst();
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return availableContentPage || availableEvent;
        }

        public void deleteNotificationsForEvent(int id) {
            // The id is an int, so it is inlined without quoting.
            String where = String.format("%s = %s", "eventId", id);
            getWritableDatabase().delete("PushNotification", where, null);
        }

        /**
         * The caller owns the returned cursor and must close it. The same holds for the other
         * query methods below that return a Cursor.
         */
        public Cursor allProgramForDeleteEvent(int eventID, String... columns) {
            String selection = String.format("%s = %d", "eventId", eventID);
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            return sqLiteDatabase.query(PROGRAMS_TABLE, columns, selection, null, null, null, null);
        }

        public Cursor allExhibitorsForDeleteEvent(int eventID, String... columns) {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            String selection = String.format("%s = %d", "eventId", eventID);
            return sqLiteDatabase.query("Exhibitors", columns, selection, null, null, null, null);
        }

        public Cursor allSpeakersForDeleteEvent(int eventID, String... columns) {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            String selection = String.format("%s = %d", "eventId", eventID);
            return sqLiteDatabase.query("Speakers", columns, selection, null, null, null, null);
        }

        public Cursor allNewsForDeleteEvent(int eventID, String... columns) {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            String selection = String.format("%s = %d", "eventId", eventID);
            return sqLiteDatabase.query("News", columns, selection, null, null, null, null);
        }

        public Cursor allTimeLineMessagesForDeleteEvent(int eventID, String... columns) {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            String selection = String.format("%s = %d", "eventId", eventID);
            return sqLiteDatabase.query("TimeLineMessages", columns, selection, null, null, null, null);
        }

        public Cursor allParticipantsForDeleteEvent(int eventID, String... columns) {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            String selection = String.format("%s = %d", "eventId", eventID);
            return sqLiteDatabase.query("Participants", columns, selection, null, null, null, null);
        }

        public Cursor allMyContentForDeleteEvent(int eventID, String... columns) {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            String selection = String.format("%s = %d", "eventId", eventID);
            return sqLiteDatabase.query("MyContent", columns, selection, null, null, null, null);
        }

        public Cursor allContentPageForDeleteEvent(int eventID, String... columns) {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            String selection = String.format("%s = %d", "eventId", eventID);
            return sqLiteDatabase.query("ContentPages", columns, selection, null, null, null, null);
        }

        public Cursor allContentListForEvent(int eventID, String... columns) {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            // Unlike the methods above, the id goes in as a quoted text literal, so eventId 5
            // becomes eventId = '5'. A column with numeric affinity converts that text before
            // comparing.
            String selection = String.format("%s = '%s'", "eventId", eventID);
            return sqLiteDatabase.query("Contentlist", columns, selection, null, null, null, null);
        }

        public Cursor allPollsForEvent(int eventID, String... columns){
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            // Same quoted-literal form as allContentListForEvent.
            String selection = String.format("%s = '%s'", "eventId", eventID);
            return sqLiteDatabase.query("Polls", columns, selection, null, null, null, null);
        }

        /**
         * Returns true when no row in the given table still uses the image id. The table name is
         * inserted as is, so it must be a table that has an image column.
         */
        public boolean shouldWeRemoveImage(String table, int image_id) {
            String selection = String.format("%s = %d", "image", image_id);
            Cursor cursor = getWritableDatabase().query(table, new String[]{"image"}, selection, null, null, null, null);

            try {
                return cursor.getCount() == 0;
            } finally {
                cursor.close();
            }
        }

        public boolean shouldWeRemoveAlbumImage(int image_id) {
            String selection = String.format("%s = %d", "image", image_id);
            Cursor cursor = getWritableDatabase().query("Albums", new String[]{"image"}, selection, null, null, null, null);

            try {
                return cursor.getCount() == 0;
            } finally {
                cursor.close();
            }
        }

        public boolean shouldWeRemoveAlbumImageImage(int image_id) {
            String selection = String.format("%s = %d", "image", image_id);
            Cursor cursor = getWritableDatabase().query("AlbumsImages", new String[]{"image"}, selection, null, null, null, null);

            try {
                return cursor.getCount() == 0;
            } finally {
                cursor.close();
            }
        }

        public boolean shouldWeRemoveVideoAlbumImage(int image_id) {
            String selection = String.format("%s = %d", "image", image_id);
            Cursor cursor = getWritableDatabase().query("VideoAlbums", new String[]{"image"}, selection, null, null, null, null);

            try {
                return cursor.getCount() == 0;
            } finally {
                cursor.close();
            }
        }

        public boolean shouldWeRemoveVideoItemImage(int image_id) {
            String selection = String.format("%s = %d", "image", image_id);
            Cursor cursor = getWritableDatabase().query("VideoItems", new String[]{"image"}, selection, null, null, null, null);

            try {
                return cursor.getCount() == 0;
            } finally {
                cursor.close();
            }
        }

        /**
         * The UpdateEventsListTask refresh starts once if any events are flagged. After that, one
         * DELETE registration runs per flagged event. The flag is cleared only when a registration
         * reports success, so failed events stay flagged and are retried on the next call.
         * Exceptions are printed and not rethrown.
         */
        public void deleteAllConnectionBetweenEventsAndPush(Context context) {
            try {
                final RuntimeExceptionDao<EventModel, Integer> eventsDao = getEventsDAO();
                final List<EventModel> events = getEventsDAO().queryBuilder().where()
                        .in("isConnectionBetweenEventAndPushNotDeleted", true).query();
                if (events.size() > 0) {
                    new UpdateEventsListTask(context, false).execute();
                }

                for (int i = 0; i < events.size(); i++) {
                    // A final copy of the index is needed so the anonymous subclass can capture
                    // it.
                    final int j = i;
                    new RegisterEventNotifications(context, RegisterEventNotifications.Mode.DELETE, events.get(j).getCode()) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            if (result) {
                                EventModel event = events.get(j);
                                event.setIsConnectionBetweenEventAndPushNotDeleted(false);
                                eventsDao.createOrUpdate(event);
                            }
                        }
                    }.execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Codes of downloaded events go through a HashSet, so duplicates collapse and their order
         * can vary between calls. For example, codes A1, B2 and A1 give "A1, B2" or "B2, A1".
         * Returns "" when no events are downloaded and null when the query throws.
         */
        public String getAllDownloadedEventsCodes(Context context) {
            String result = null;
            try {
                Set<String> ids = new HashSet<>();
                List<EventModel> blocks = getEventsDAO().queryBuilder().where()
                        .in("isDownload", true).query();
                for (int i = 0; i < blocks.size(); i++) {
                    ids.add(blocks.get(i).getCode());
                }
                result = TextUtils.join(", ", ids);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        public Cursor getNetworkingUsers(int currentUserId, boolean favoriteUsersOnly, boolean disableNotMyContact,
                                         Set<Integer> ids, String text, String orderBy, String topicFilter,
                                         String positionFilter, String expertiseFilter, String sectorFilter,
                                         boolean showALL, boolean forceSetupResult, boolean enableFilters, String... columns) {
            // nothingToDo stays true only while no text, company, position, sector, expertise,
            // favorite or id restriction has been added. showALL and the saved filters do not
            // count.
            boolean nothingToDo = TextUtils.isEmpty(text);
            StringBuilder selection = new StringBuilder();
            // Because of the LEFT JOIN, a user with no rating row has UR.this_user NULL. That user
            // is kept alongside rows rated by the current user, while ratings made by other users
            // are dropped.
            selection.append("(")
                    .append("full_name")
                    .append(" IS NOT NULL OR ")
                    .append("last_name")
                    .append(" IS NOT NULL) AND ")
                    .append("(UR.").append("this_user").append(" = ").append(currentUserId)
                    .append(" OR UR.").append("this_user").append(" IS NULL)");
            if (!showALL) {
                selection.append(" AND ")
                        .append("hidden")
                        .append(" = ")
                        .append(0);
            }

            if (!TextUtils.isEmpty(text)) {
                selection.append(" AND (")
                        .append("full_name")
                        .append(" LIKE ? OR ")
                        .append("first_name")
                        .append(" LIKE ? OR ")
                        .append("last_name")
                        .append(" LIKE ? OR ")
                        .append("company")
                        .append(" LIKE ? OR ")
                        .append("sector")
                        .append(" LIKE ? OR ")
                        .append("expertise")
                        .append(" LIKE ? OR ")
                        .append("name_insertion")
                        .append(" LIKE ? OR ")
                        .append("address")
                        .append(" LIKE ? OR ")
                        .append("position")
                        .append(" LIKE ?)");
            }

            if (!TextUtils.isEmpty(topicFilter)) {
                nothingToDo = false;
                // Exact match on the company column, compared under LOCALIZED collation. Quotes
                // are doubled so the value stays one string literal.
                selection.append(" AND ")
                        .append("company")
                        .append(" = ")
                        .append("'").append(topicFilter.replace("'", "''")).append("'")
                        .append(" COLLATE LOCALIZED");
            }

            if (!TextUtils.isEmpty(positionFilter)) {
                nothingToDo = false;
                selection.append(" AND ")
                        .append("position")
                        .append(" = ")
                        .append("'").append(positionFilter.replace("'", "''")).append("'")
                        .append(" COLLATE LOCALIZED");
            }

            // sector holds values separated by " + ". The four patterns match the value in the
            // middle, at the end, at the start, or as the whole field. For example, "Bouw + Infra
            // + Water" matches Infra through '%+ Infra +%'. "Infrastructure + Bouw" does not match
            // Infra, because no pattern lets Infra run straight into other letters.
            if (!TextUtils.isEmpty(sectorFilter)) {
                nothingToDo = false;
                selection.append(" AND (")
                        .append("sector")
                        .append(" LIKE ")
                        .append("'")
                        .append("%").append("+ ").append(sectorFilter.replace("'", "''")).append(" +").append("%")
                        .append("'")
                        .append(" COLLATE LOCALIZED OR ")
                        .append("sector")
                        .append(" LIKE ")
                        .append("'")
                        .append("%").append("+ ").append(sectorFilter.replace("'", "''"))
                        .append("'")
                        .append(" COLLATE LOCALIZED OR ")
                        .append("sector")
                        .append(" LIKE ")
                        .append("'").append(sectorFilter.replace("'", "''")).append(" +").append("%")
                        .append("'")
                        .append(" COLLATE LOCALIZED OR ")
                        .append("sector")
                        .append(" LIKE ")
                        .append("'")
                        .append(sectorFilter.replace("'", "''"))
                        .append("'")
                        .append(" COLLATE LOCALIZED)");
            }

            // Same four-position match as the sector filter, applied to expertiseShort.
            if (!TextUtils.isEmpty(expertiseFilter)) {
                nothingToDo = false;
                selection.append(" AND (")
                        .append("expertiseShort")
                        .append(" LIKE ")
                        .append("'")
                        .append("%").append("+ ").append(expertiseFilter.replace("'", "''")).append(" +").append("%")
                        .append("'")
                        .append(" COLLATE LOCALIZED OR ")
                        .append("expertiseShort")
                        .append(" LIKE ")
                        .append("'")
                        .append("%").append("+ ").append(expertiseFilter.replace("'", "''"))
                        .append("'")
                        .append(" COLLATE LOCALIZED OR ")
                        .append("expertiseShort")
                        .append(" LIKE ")
                        .append("'").append(expertiseFilter.replace("'", "''")).append(" +").append("%")
                        .append("'")
                        .append(" COLLATE LOCALIZED OR ")
                        .append("expertiseShort")
                        .append(" LIKE ")
                        .append("'")
                        .append(expertiseFilter.replace("'", "''"))
                        .append("'")
                        .append(" COLLATE LOCALIZED)");
            }

            if (favoriteUsersOnly) {
                nothingToDo = false;
                selection.append(" AND ")
                        .append("favorite")
                        .append(" = 1");
            }

            // The ids are Integers, so joining them needs no quoting. A null or empty set adds no
            // restriction and does not mean "no users".
            if (ids != null && !ids.isEmpty()) {
                nothingToDo = false;
                selection.append(" AND ")
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", ids))
                        .append(")");
            }

            // An empty result is forced with "1 = 0" rather than by returning null, so callers
            // still get a cursor with the requested columns. This happens when forceSetupResult is
            // set, or when no search text or filter was given and disableNotMyContact is false.
            if ((!disableNotMyContact && nothingToDo) || forceSetupResult) {
                selection.append(" AND 1 = 0");
            }

            // Saved filters are OR-ed within a run of rows of the same type and AND-ed when the
            // type changes, so rows of one type must come out of getSavedUserFilters next to each
            // other. For example, COMPANY A, COMPANY B, SECTOR S gives " AND ((company = 'A' ...
            // OR company = 'B' ...) AND (sector ...))". If the rows were ordered COMPANY A,
            // POSITION P, COMPANY B, they would form three separate AND groups instead.
            if (enableFilters) {
                Cursor cursor = null;
                try {

                    cursor = getSavedUserFilters(null, true);
                    if (cursor.moveToFirst()) {
                        selection.append(" AND (");
                        int columnType = cursor.getColumnIndex("type");
                        int columnValue = cursor.getColumnIndex("value");
                        boolean firstEnter = true;
                        UsersFilterModel.Type previousItem = null;
                        for (int i = 0; i < cursor.getCount(); i++) {
                            // Quotes are doubled so the value stays a single SQL string literal
                            String value = String.valueOf(cursor.getString(columnValue)).replace("'", "''");
                            // An unknown type string makes valueOf throw IllegalArgumentException.
                            // The exception leaves the method, and the finally block still closes
                            // the cursor.
                            UsersFilterModel.Type currentType = UsersFilterModel.Type.valueOf(cursor.getString(columnType));

                            if (i == 0) {
                                previousItem = currentType;
                            }

                            boolean isNotTheSameType = currentType != previousItem;

                            previousItem = currentType;
                            // Values of one type are OR-ed, groups of different types are AND-ed
                            if (isNotTheSameType || i == 0) {
                                if (firstEnter) {
                                    selection.append("(");
                                    firstEnter = false;
                                } else {
                                    selection.append(") AND (");
                                }
                            } else {
                                selection.append(" OR ");
                            }

                            // previousItem already equals currentType at this point, so the branch
                            // follows the current row.
                            switch (previousItem) {
                                case COMPANY:
                                    selection.append("company").append(" = ")
                                            .append("'").append(value).append("'")
                                            .append(" COLLATE LOCALIZED");
                                    break;
                                case POSITION:
                                    selection.append("position").append(" = ")
                                            .append("'").append(value).append("'")
                                            .append(" COLLATE LOCALIZED");
                                    break;
                                case EXPERTISE:
                                    selection.append("(")
                                            .append("expertiseShort")
                                            .append(" LIKE ")
                                            .append("'")
                                            .append("%").append("+ ").append(value).append(" +").append("%")
                                            .append("'")
                                            .append(" COLLATE LOCALIZED OR ")
                                            .append("expertiseShort")
                                            .append(" LIKE ")
                                            .append("'")
                                            .append("%").append("+ ").append(value)
                                            .append("'")
                                            .append(" COLLATE LOCALIZED OR ")
                                            .append("expertiseShort")
                                            .append(" LIKE ")
                                            .append("'").append(value).append(" +").append("%")
                                            .append("'")
                                            .append(" COLLATE LOCALIZED OR ")
                                            .append("expertiseShort")
                                            .append(" LIKE ")
                                            .append("'")
                                            .append(value)
                                            .append("'")
                                            .append(" COLLATE LOCALIZED)");
                                    break;
                                case SECTOR:
                                    selection.append("(")
                                            .append("sector")
                                            .append(" LIKE ")
                                            .append("'")
                                            .append("%").append("+ ").append(value).append(" +").append("%")
                                            .append("'")
                                            .append(" COLLATE LOCALIZED OR ")
                                            .append("sector")
                                            .append(" LIKE ")
                                            .append("'")
                                            .append("%").append("+ ").append(value)
                                            .append("'")
                                            .append(" COLLATE LOCALIZED OR ")
                                            .append("sector")
                                            .append(" LIKE ")
                                            .append("'").append(value).append(" +").append("%")
                                            .append("'")
                                            .append(" COLLATE LOCALIZED OR ")
                                            .append("sector")
                                            .append(" LIKE ")
                                            .append("'")
                                            .append(value)
                                            .append("'")
                                            .append(" COLLATE LOCALIZED)");
                                    break;
                            }

                            cursor.moveToNext();
                        }

                        // Closes the last type group and the outer bracket opened above. Nothing
                        // is added when there are no saved filters.
                        selection.append("))");
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            // The nine bind arguments must match the nine LIKE placeholders added above. When text
            // is empty there are no placeholders, so an empty array is passed. The text is bound
            // unchanged, so any % wildcards must already be in it.
            return getWritableDatabase().query(NETWORKING_USERS,
                    columns, selection.toString(),
                    TextUtils.isEmpty(text) ? new String[]{} : new String[]{text, text, text, text, text, text, text, text, text}, null, null, orderBy);
        }

        /**
         * Always hides hidden users and needs only a name. It reads MMUsers without the rating
         * join.
         */
        public Cursor getNetworkingUsersFiltersData(int currentUserId, Set<Integer> ids,
                                                    String... columns) {
            StringBuilder selection = new StringBuilder();
            selection.append("(")
                    .append("full_name")
                    .append(" IS NOT NULL OR ")
                    .append("last_name")
                    .append(" IS NOT NULL) AND ")
                    .append("hidden")
                    .append(" = ").append(0);

            if (ids != null && !ids.isEmpty()) {
                selection.append(" AND ")
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", ids))
                        .append(")");
            }

            return getWritableDatabase().query("MMUsers",
                    columns, selection.toString(), null, null, null, null);
        }

        /**
         * All three placeholders are bound to language. An auction is listed only if it has a
         * title in that language and either its exhibitor or its facility is localized in it. The
         * id sets narrow the result only when they are non-empty.
         */
        public Cursor getAuctions(String language, Set<Integer> ids, Set<Integer> exhibitorIds,
                                  Set<Integer> facilityIds, String... columns) {
            StringBuilder selection = new StringBuilder();
            selection.append("ALOC.")
                    .append("localizedAuctionTitle")
                    .append(" IS NOT NULL AND ")
                    .append("ALOC.")
                    .append("language")
                    .append(" = ?")
                    .append(" AND ")
                    .append("((ELOC.")
                    .append("title")
                    .append(" IS NOT NULL AND ")
                    .append("ELOC.")
                    .append("language")
                    .append(" = ?")
                    .append(") OR (")
                    .append("FLOC.")
                    .append("localizedFacilityTitle")
                    .append(" IS NOT NULL AND ")
                    .append("FLOC.")
                    .append("language")
                    .append(" = ?")
                    .append(")")
                    .append(")");

            if (ids != null && !ids.isEmpty()) {
                selection.append(" AND ")
                        .append("A.")
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", ids))
                        .append(")");
            }

            if (exhibitorIds != null && !exhibitorIds.isEmpty()) {
                selection.append(" AND ")
                        .append("E.")
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", exhibitorIds))
                        .append(")");
            }

            if (facilityIds != null && !facilityIds.isEmpty()) {
                selection.append(" AND ")
                        .append("F.")
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", facilityIds))
                        .append(")");
            }

            String order = String.format("%s COLLATE LOCALIZED", "localizedAuctionTitle");
            return getWritableDatabase().query(AUCTIONS_TABLE, columns,
                    selection.toString(),
                    new String[]{language, language, language},
                    null, null, order);
        }

        /**
         * Limits results to submodules with actionType 51 under the given parentId. Rows are
         * ordered by Contentlist._order, with ties broken by the localized title.
         */
        public Cursor hamburgerMenuContentListItems(String language, int parentId,
                                                    String... columns) {
            StringBuilder selection = new StringBuilder();
            selection.append("(")
                    .append("Submodule")
                    .append(".");
            selection.append("actionType")
                    .append(" = ")
                    .append(51);
            selection.append(")")
                    .append(" AND ")
                    .append("language")
                    .append(" = ? AND ");
            selection.append("language")
                    .append(" IS NOT NULL AND ");
            selection.append("parentId")
                    .append(" = ")
                    .append(parentId);
            String order = String.format("%1$s.%2$s, %3$s.%4$s COLLATE LOCALIZED", "Contentlist",
                    "_order",
                    "ContentListLocalization",
                    "localized_title");
            return getReadableDatabase().query(HAMBURGER_ITEMS_TABLE,
                    columns, selection.toString(),
                    new String[]{language}, null, null, order);
        }

        /**
         * Limits results to submodules with actionType 67 whose content type is CONTENT_PAGE, in
         * the given language.
         */
        public Cursor tutorialContentListItems(String language, String... columns) {
            StringBuilder selection = new StringBuilder();
            selection.append("(")
                    .append("Submodule")
                    .append(".");
            selection.append("actionType")
                    .append(" = ")
                    .append(67);
            selection.append(")")
                    .append(" AND ")
                    .append("language")
                    .append(" = ?");
            selection.append(" AND ")
                    .append("content_type")
                    .append(" = ")
                    .append("'").append(ContentListModel.ContentType.CONTENT_PAGE);
            selection.append("'").append(" AND ")
                    .append("language")
                    .append(" IS NOT NULL ");
            String order = String.format("%1$s.%2$s, %3$s.%4$s COLLATE LOCALIZED", "Contentlist",
                    "_order",
                    "ContentListLocalization",
                    "localized_title");
            return getReadableDatabase().query(TUTORIAL_ITEMS_TABLE,
                    columns, selection.toString(),
                    new String[]{language}, null, null, order);
        }

        /**
         * Grouping by F._id gives one row per floor even when the joins repeat it. Both
         * placeholders are bound to language.
         */
        public Cursor getFloorsForMeetings(String language, String... columns) {
            String selection = String.format("%s IS NOT NULL AND %s IS NOT NULL AND LL.%s = ? AND " +
                            "FL.%s = ? AND L.%s = 1",
                    "localizedLocationTitle", "localizedFloorTitle",
                    "language", "language",
                    "usedForMeetings");
            String order = String.format("%1$s, %2$s COLLATE LOCALIZED", "floors_order",
                    "localizedFloorTitle");
            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, columns, selection,
                    new String[]{language, language}, "F._id", null, order);
        }
    }
}
