package com.zalsano.betonvereniging.studiedag.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.fragments.BucketsFragment;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.InvitationModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserRatingsModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.PollModel;
import com.zalsano.betonvereniging.studiedag.tasks.SendVoteTask;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    private Context context;

    public class PreparedQueries {
        private String GEO_LOCATION_WITH_ACTIONS_TABLE = String.format("%1$s as GL LEFT JOIN %2$s as A on GL.%3$s = A.%4$s",
                "GeoLocations",
                "BeaconActions",
                "actionId",
                "_id");

        private String POLLS_TABLE = String.format("%1$s as L LEFT JOIN %2$s as R on L.%3$s = R.%4$s",
                "Polls",
                "PollLocalization",
                "_id",
                "owner");

        private String POLL_ANSWERS_TABLE = String.format("%1$s as L LEFT JOIN %2$s as R on L.%3$s = R.%4$s",
                "PollAnswers",
                "PollAnswerLocalization",
                "_id",
                "owner");

        private String TIME_LINE_MESSAGES_TABLE = String.format("%1$s as T LEFT JOIN %2$s as U on T.%3$s = U.%4$s",
                "TimeLineMessages",
                "MMUsers",
                "user_id",
                "_id");

        private String TIME_LINE_MESSAGE_LIKES_TABLE = String.format("%1$s as T LEFT JOIN %2$s as U on T.%3$s = U.%4$s",
                "TimeLineMessagesLikes",
                "MMUsers",
                "user",
                "_id");

        private String TIME_LINE_MESSAGE_REACTIONS_TABLE = String.format("%1$s as T LEFT JOIN %2$s as U on T.%3$s = U.%4$s",
                "TimeLineMessageReactie",
                "MMUsers",
                "user_id",
                "_id");

        public Cursor getLocationsForMeetings(String language, int floorId, String... additionalColumns) {
            String where =
                    "localizedLocationTitle" + " IS NOT NULL AND "
                    + "localizedFloorTitle" + " IS NOT NULL AND "
                    + "LL." + "language" + " = ? AND "
                    + "FL." + "language" + " = ? AND "
                    + "L." + "usedForMeetings" + " = 1";
            // floorId -1 means no floor filter, so locations on every floor are returned.
            if (floorId != -1) where += " AND F." + "_id" + " = " + floorId;
            // Sorts by locations_order first. Within it, titles holding a letter sort as text with
            // the locale collation, while all-digit titles are cast to integers so "9" comes
            // before "10". SQLite orders integers before text, so numeric titles come before
            // alphabetic ones.
            String orderBy = String.format("%1$s, CASE WHEN (%2$s GLOB '*[A-Za-z]*') THEN %2$s  COLLATE LOCALIZED ELSE CAST(%2$s AS int) END",
                    "locations_order",
                    "localizedLocationTitle");
            // Both placeholders take the same language, one for LL and one for FL.
            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, additionalColumns, where, new String[]{language, language}, null, null, orderBy);
        }

        public boolean haveLocationsForMeetings(String language) {
            // Only reports whether at least one meeting location exists for the language on any
            // floor. The cursor is always closed.
            Cursor cursor = getLocationsForMeetings(language, -1);
            try { return cursor.moveToFirst(); }
            finally { cursor.close(); }
        }

        public Cursor getOneFloorWithLocationForMeetings(String language, int locationId, String... additionalColumns) {
            String where = String.format("L.%1$s = %2$d AND LL.%3$s = ? AND FL.%4$s = ?",
                    "_id",
                    locationId,
                    "language",
                    "language");
            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, additionalColumns, where, new String[]{language, language}, null, null, null);
        }

        public Cursor getInvitations(String language, int invitationId, int currentUserId, boolean isUnseenOnly, String... additionalColumns) {
            // R is joined on the author, so its rating columns describe the invitation's author.
            String INVITATIONS_TABLE = String.format("%1$s as I LEFT JOIN %2$s as M on I.%3$s = M.%4$s LEFT JOIN %5$s as U on I.%6$s = U.%7$s LEFT JOIN %8$s as R on U.%9$s = R.%10$s LEFT JOIN %11$s as L on M.%12$s = L.%13$s LEFT JOIN %14$s as LL on L.%15$s = LL.%16$s LEFT JOIN %17$s as FL on L.%18$s = FL.%19$s",
                    "Invitations",
                    "Meetings",
                    "meetingId",
                    "_id",
                    "MMUsers",
                    "authorId",
                    "_id",
                    "MMUserRatings",
                    "_id",
                    "other_user",
                    "Locations",
                    "locationId",
                    "_id",
                    "LocationLocalization",
                    "_id",
                    "owner",
                    "FloorLocalization",
                    "floor",
                    "owner");

            // Only invitations still in state UNKNOWN are listed. The language checks also accept
            // NULL, so invitations with no location or floor localization still appear through the
            // LEFT JOINs.
            String where = "M." + "title" + " IS NOT NULL AND "
                    + "state" + " = '" + InvitationModel.State.UNKNOWN + "' AND ("
                    + "U." + "full_name" + " IS NOT NULL OR U." + "last_name" + " IS NOT NULL) AND ("
                    + "R." + "this_user" + " = " + currentUserId + " OR R." + "this_user" + " IS NULL)"
                    + " AND (FL." + "language" + " = ? OR FL." + "language" + " IS NULL)"
                    + " AND (LL." + "language" + " = ? OR LL." + "language" + " IS NULL)";

            if (isUnseenOnly) where += " AND " + "is_new" + " = 1";
            // invitationId -1 returns every matching invitation.
            if (invitationId != -1) where += " AND I." + "_id" + " = " + invitationId;

            String orderBy = String.format("%s, %s, %s",
                    "startTime",
                    "endTime",
                    MMUserModel.ORDER_BY_CURRENT_NAME);

            // The two bound values fill the FL and LL language placeholders in that order.
            return getWritableDatabase().query(INVITATIONS_TABLE, additionalColumns, where, new String[]{language, language}, null, null, orderBy);
        }

        public String getNotAvailableMeetingTimeForUser(int userId) {
            String where = String.format("%s = %d", "userId", userId);
            String orderBy = String.format("%s, %s", "startTime", "endTime");
            Cursor cursor = getWritableDatabase().query("MeetingNotAvailable",
                    new String[]{"startTime", "endTime"},
                    where, null, null, null, orderBy);
            try {
                // Returns null, not an empty string, when the user has no unavailable times.
                if (!cursor.moveToFirst()) return null;
                StringBuilder result = new StringBuilder();
                do {
                    String dirtyStartTime = cursor.getString(cursor.getColumnIndex("startTime"));
                    String dirtyEndTime = cursor.getString(cursor.getColumnIndex("endTime"));
                    // A row whose times fail to parse is printed and skipped, and the remaining
                    // rows are still listed.
                    try {
                        Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
                        Date pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);
                        getConfigValue("eventsTimeZone");
                        result.append(String.format("%s | %s - %s",
                                DateUtils.PROGRAMS_TO_DATE.format(pureStartTime),
                                DateUtils.format(context, DateUtils.Type.SCHEDULE, pureStartTime, false, null, Global.currentLanguage),
                                DateUtils.format(context, DateUtils.Type.SCHEDULE, pureEndTime, false, null, Global.currentLanguage)));
                        // Entries are separated by newlines, with none added after the last row.
                        if (!cursor.isLast()) result.append("\n");
                    } catch (Exception e) { e.printStackTrace(); }
                }
                while (cursor.moveToNext());
                return result.toString();
            } finally { cursor.close(); }
        }

        public int getScoreForOneUser(int otherUserId, int thisUserId) {
            String where = String.format("%s = %d AND %s = %d",
                    "this_user", thisUserId,
                    "other_user", otherUserId);
            Cursor cursor = getWritableDatabase().query("MMUserRatings",
                    new String[]{"rating"}, where, null, null, null, null);
            try {
                // A missing rating row counts as a score of 0.
                if (!cursor.moveToFirst()) return 0;
                return cursor.getInt(cursor.getColumnIndex("rating"));
            }
            finally { cursor.close(); }
        }

        public boolean updateLikeStatusForSuggestion(int thisUserId, int otherUserId, MMUserRatingsModel.LikeDislikeStatus newStatus) {
            SQLiteDatabase database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("like_status", newStatus.toString());
            // Only uncommitted rows may change, so this returns false once the rating is committed
            // or when no row exists.
            String where = String.format("%1$s = %4$d AND %2$s = %5$d AND %3$s = 0",
                    "this_user",
                    "other_user",
                    "committed",
                    thisUserId,
                    otherUserId);
            int nAffected = database.update("MMUserRatings", cv, where, null);
            return nAffected == 1;
        }

        public int setUploadedForSuggestions(int thisUserId, int... otherUserIds) {
            SQLiteDatabase database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("status_uploaded", 1);
            // The IN list is built from otherUserIds. For example, thisUserId 5 with others 7 and
            // 9 gives "((this_user = 5) AND (committed = 1) AND (other_user IN (7, 9)))". Only
            // rows already committed are marked uploaded.
            String query = String.format("((%1$s = %4$d) AND (%2$s = 1) AND (%3$s IN (",
                    "this_user",
                    "committed",
                    "other_user",
                    thisUserId);
            boolean isFirst = true;
            StringBuilder temp = new StringBuilder(query);
            // With no ids the list is "IN ()", which SQLite treats as matching no row, so 0 is
            // returned.
            for(int otherUserId: otherUserIds) {
                if(!isFirst) temp.append(", ");
                else isFirst = false;
                temp.append(otherUserId);
            }
            temp.append(")))");
            return database.update("MMUserRatings", cv, temp.toString(), null);
        }

        /**
         * Marks as committed every uncommitted LIKED or DISLIKED row of this user and returns how
         * many changed. Rows with any other status stay uncommitted.
         */
        public int commitAllPreparedSuggestion(int thisUserId) {
            // All suggestions where like_status = 'LIKED' or like_status = 'DISLIKED'
            String where = String.format("(%1$s = %4$d) AND (%2$s = 0) AND (%3$s IN ('%5$s', '%6$s'))",
                    "this_user",
                    "committed",
                    "like_status",
                    thisUserId,
                    MMUserRatingsModel.LikeDislikeStatus.LIKED,
                    MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
            ContentValues cv = new ContentValues();
            cv.put("committed", 1);
            return getWritableDatabase().update("MMUserRatings", cv, where, null);
        }

        /**
         * Uses the same filter as commitAllPreparedSuggestion, so the count equals what a commit
         * would change. Keep the two filters in sync.
         */
        public int getNReadyForCommitSuggestions(int thisUserId) {
            // All suggestions where like_status = 'LIKED' or like_status = 'DISLIKED'
            String where = String.format("(%1$s = %4$d) AND (%2$s = 0) AND (%3$s IN ('%5$s', '%6$s'))",
                    "this_user",
                    "committed",
                    "like_status",
                    thisUserId,
                    MMUserRatingsModel.LikeDislikeStatus.LIKED,
                    MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
            Cursor cursor = getReadableDatabase().query("MMUserRatings",
                    new String[] {"other_user"},
                    where, null, null, null, null);
            try { return cursor.getCount(); }
            finally { cursor.close(); }
        }

        public Cursor selectMatchedUsers(int thisUserId, String... columns) {
            String selection = String.format("M.%1$s = %2$d AND (%3$s IS NOT NULL OR %4$s IS NOT NULL)",
                    "this_user", thisUserId,
                    "full_name", "last_name");
            String orderBy = String.format("R.%1$s DESC, %2$s",
                    "rating",
                    MMUserModel.ORDER_BY_CURRENT_NAME);
            return getReadableDatabase().query(MATCHED_USERS_TABLE, columns, selection, null, null, null, orderBy);
        }

        // Returns ids of the users that may be suggested to this user; limit == -1 means no limit.
        public Set<Integer> getValidSuggestionsUserIds(int thisUserId, long limit) {
            String table = String.format("%1$s as U LEFT JOIN %2$s as UR on U.%3$s = UR.%4$s AND U.%5$s = 0",
                    "MMUsers",
                    "MMUserRatings",
                    "_id",
                    "other_user",
                    "hidden");
            // Users with a rating come first, since "IS NULL" is 0 for them. They are ordered by
            // rating from highest down, then by name.
            String orderBy = String.format("UR.%1$s IS NULL, UR.%1$s DESC, %2$s",
                    "rating",
                    MMUserModel.ORDER_BY_CURRENT_NAME);
            // The limit applies after this ordering, so the best-rated candidates are the ones
            // kept.
            Cursor cursor = getReadableDatabase().query(
                    table,
                    new String[]{"_id"},
                    "(" + "this_user" + " = " + thisUserId + " OR "
                            + "this_user" + " IS NULL)"
                            + " AND " + "_id" + " != " + thisUserId
                            + " AND (" + "committed" + " = 0 OR "
                            + "committed" + " IS NULL)"
                            + " AND (U." + "full_name" + " IS NOT NULL OR "
                            + "U." + "last_name" + " IS NOT NULL)",
                    null, null, null, orderBy,
                    limit == -1 ? null : String.valueOf(limit));
            try {
                // The HashSet drops the query order. The ordering only decides which ids survive
                // the limit.
                Set<Integer> result = new HashSet<>();
                if(cursor.moveToFirst())
                    do { result.add(cursor.getInt(cursor.getColumnIndex("_id"))); }
                    while(cursor.moveToNext());
                return result;
            }
            finally { cursor.close(); }
        }

        public Cursor getGeoLocations(int singleLocationId, String... additionalColumns) {
            // Only rows with a positive radius, latitude strictly between -89 and 89, longitude
            // strictly between -180 and 180, and a linked action are returned.
            StringBuilder where = new StringBuilder();
            where.append("radius").append(" > 0 AND ");
            where.append("latitude").append(" > ").append(-89.0F).append(" AND ");
            where.append("latitude").append(" < ").append(89.0F).append(" AND ");
            where.append("longitude").append(" > ").append(-180).append(" AND ");
            where.append("longitude").append(" < ").append(180).append(" AND ");
            where.append("A.").append("_id").append(" IS NOT NULL");
            // singleLocationId -1 returns all geo locations.
            if(singleLocationId != -1)
                where.append(" AND GL.").append("_id").append(" in ").append("(").append(singleLocationId).append(")");
            return getWritableDatabase().query(
                    GEO_LOCATION_WITH_ACTIONS_TABLE,
                    additionalColumns,
                    where.toString(),
                    null, null, null, null);
        }

        public int getGeoLocationsCount() {
            Cursor cursor = getGeoLocations(-1, "GL." + "_id");
            try { return cursor.getCount(); }
            finally { cursor.close(); }
        }

        /**
         * Date filters compare only the first 16 characters of the stored dates with the current
         * time as text.
         */
        public Cursor getPolls(String language, int singlePollId, int seriesId, int limit, Boolean isVoted, boolean isNotSent, boolean forSpecificDate, boolean isFuture, int eventId, String... columns) {
            String currentTime = DateUtils.getNow();
            StringBuilder where = new StringBuilder();
            where.append("title").append(" IS NOT NULL AND ");
            where.append("language").append(" LIKE ?")
                .append(" AND ").append("not_sent").append(" = ").append(isNotSent ? 1 : 0);
            // isVoted null leaves the voted state unfiltered.
            if(isVoted != null) where.append(" AND ").append("voted").append(" = ").append(isVoted ? 1 : 0);
            if(forSpecificDate) {
                where.append(" AND SUBSTR(");
                where.append("startDate").append(",1,16) <= ? AND SUBSTR(");
                where.append("endDate").append(",1,16) >= ?");
            }
            if (isFuture) {
                where.append(" AND SUBSTR(");
                where.append("startDate").append(",1,16) >= ? ");
            }
            // The eventId filter applies only when neither a single poll nor a series is
            // requested.
            if(singlePollId != -1) {
                where.append(" AND ").append("_id").append(" in ").append("(").append(singlePollId).append(")");
            } else if (seriesId == -1) {
                where.append(" AND ").append("eventId").append(" = ").append(eventId);
            }
            if (seriesId != -1) {
                where.append(" AND ").append("seriesId").append(" in ").append("(").append(seriesId).append(")");
            }

            StringBuilder orderBy = new StringBuilder();
            // Future polls are ordered by start date before sequence. Other polls are ordered by
            // sequence only, with title as the last key in both cases.
            if (isFuture) {
                orderBy.append("startDate").append(", ");
                orderBy.append("sequence").append(", ");
            } else {
                orderBy.append("sequence").append(", ");
            }
            orderBy.append("title").append(" COLLATE LOCALIZED");

            // Bound values follow the placeholder order: language first, then the current time for
            // each date comparison.
            String[] arguments = {language};
            if(forSpecificDate) arguments = new String[] {language, currentTime, currentTime};
            else if (isFuture) arguments = new String[] {language, currentTime};

            return getWritableDatabase().query(
                    POLLS_TABLE, columns,
                    where.toString(),
                    arguments,
                    null, null, orderBy.toString(),
                    limit == -1 ? null : String.valueOf(limit));
        }

        public Cursor getPollAnswers(String language, int singleAnswerId, int parentPollId, boolean onlyChecked, String... additionalColumns) {
            StringBuilder where = new StringBuilder();
            where.append("title").append(" IS NOT NULL AND ");
            where.append("language").append(" LIKE ?");
            if(onlyChecked) where.append("AND ").append("checked").append(" = 1");
            if(singleAnswerId != -1)
                where.append(" AND ").append("_id").append(" in ").append("(").append(singleAnswerId).append(")");
            if(parentPollId != -1)
                where.append(" AND ").append("poll").append(" in ")
                        .append("(").append(parentPollId).append(")");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED",
                    "sequence",
                    "title");

            return getWritableDatabase().query(
                    POLL_ANSWERS_TABLE, additionalColumns,
                    where.toString(),
                    new String[] {language},
                    null, null, orderBy);
        }

        public void sendNotSendPollsToServer(final Context context, final int currentUserId) {
            if (SQLiteDataHelper.this.getPollDao().queryForAll().size() == 1) return;
            // Picks up to 24 polls that were voted on but not yet sent, with event id 0.
            Cursor cursor = getPolls(Global.currentLanguage, -1, -1, 24, true, true, false, false, 0, "_id");
            try {
                if (cursor.moveToFirst()) do {
                    final int pollId = cursor.getInt(cursor.getColumnIndex("_id"));
                    Cursor cursor2 = getPollAnswers(Global.currentLanguage, -1, pollId, true, "_id");
                    try {
                        // Only the first checked answer is sent.
                        if (cursor2.moveToFirst()) {
                            final int pollAnswerId = cursor2.getInt(cursor2.getColumnIndex("_id"));
                            // The result handler runs after the task finishes, reloads the poll by
                            // id and writes back its sent state.
                            new SendVoteTask(context, currentUserId, pollId, pollAnswerId) {
                                @Override
                                protected void onPostExecute(Boolean success) {
                                    super.onPostExecute(success);
                                    PollModel poll = SQLiteDataHelper.this.getPollDao().queryForId(pollId);
                                    // A null result counts as failure, so the poll stays not sent
                                    // and is picked up again on a later call.
                                    if (success != null && success) poll.setNotSent(false);
                                    else poll.setNotSent(true);
                                    SQLiteDataHelper.this.getPollDao().createOrUpdate(poll);
                                }
                            }.execute();
                        } else {
                            // A voted poll with no checked answer is marked as sent without any
                            // request.
                            PollModel poll = SQLiteDataHelper.this.getPollDao().queryForId(pollId);
                            poll.setNotSent(false);
                            SQLiteDataHelper.this.getPollDao().createOrUpdate(poll);
                        }
                    } finally {
                        // Both cursors are closed in finally blocks even if one iteration throws.
                        if (cursor2 != null && !cursor2.isClosed()) cursor2.close();
                    }
                } while (cursor.moveToNext());
            } finally {
                if (cursor != null && !cursor.isClosed()) cursor.close();
            }
        }

        public Cursor getBuckets(int singleBucketId, int userId, String userToken, boolean isPublicOnly, BucketsFragment.Mode mode, String... additionalColumns) {
            StringBuilder where = new StringBuilder();
            where.append("user_id").append(" LIKE ?");
            where.append(" AND ").append("isCompleted").append(" = ").append(mode == BucketsFragment.Mode.COMPLETED ? 1 : 0);
            // userId 0 stands for a user identified only by token, so the token is matched as
            // well.
            if (userId == 0)
                where.append(" AND ").append("userToken").append(" LIKE ?");
            if(isPublicOnly)
                where.append(" AND ").append("isPrivate").append(" = 0");
            if(singleBucketId != -1)
                where.append(" AND ").append("_id").append(" in ").append("(").append(singleBucketId).append(")");

            // Completed buckets list the most recently achieved first. Other buckets sort by
            // status descending. Title breaks ties in both cases.
            String orderBy = String.format("%s DESC, %s COLLATE LOCALIZED",
                    mode == BucketsFragment.Mode.COMPLETED ? "achievedDate" : "status",
                    "title");

            // The argument count must match the placeholders: one value normally, and two when
            // userId is 0 so the token fills the second.
            String[] arguments = userId != 0 ?
                    new String[] {String.valueOf(userId)} :
                    new String[] {String.valueOf(userId), userToken};

            return getWritableDatabase().query(
                    "Buckets", additionalColumns,
                    where.toString(),
                    arguments,
                    null, null, orderBy);
        }

        public Cursor getTimeLineMessages(int currentUserId, boolean favoritesOnly, boolean myMessagesOnly, Set<Integer> messageIds, String query, int eventId, String... additionalColumns) {
            StringBuilder where = new StringBuilder();
            where.append("(").append("full_name").append(" IS NOT NULL OR ").append("last_name").append(" IS NOT NULL) AND ");
            where.append("eventId").append(" = ").append(eventId);

            // The query is bound as a LIKE pattern without added wildcards, so it matches the
            // whole message unless the caller includes % or _.
            if(!TextUtils.isEmpty(query))
                where.append(" AND (").append("message").append(" LIKE ?)");

            // A null or empty id set means no id filter. Otherwise the ids are joined into an IN
            // list, for example "T._id in (3, 8)".
            if(messageIds != null && !messageIds.isEmpty())
                where.append(" AND T.").append("_id").append(" in ").append("(").append(TextUtils.join(", ", messageIds)).append(")");

            if(favoritesOnly)
                where.append(" AND ").append("cheers").append(" = 1 ");

            if(myMessagesOnly)
                where.append(" AND ").append("user_id").append(" = ").append(currentUserId);

            String orderBy = String.format("%s DESC, %s",
                    "postedAt",
                    MMUserModel.ORDER_BY_CURRENT_NAME);

            // A value is bound only when the query placeholder was added, keeping the argument
            // count equal to the number of placeholders.
            String[] args = TextUtils.isEmpty(query) ? new String[0] : new String[] {query};

            return getWritableDatabase().query(
                    TIME_LINE_MESSAGES_TABLE, additionalColumns,
                    where.toString(),
                    args,
                    null, null, orderBy);
        }

        public Cursor getTimeLineMessageLikes(int messageId, String... additionalColumns) {
            String orderBy = String.format("%s", MMUserModel.ORDER_BY_CURRENT_NAME);

            // Only likes whose user has a first or last name are listed, ordered by name.
            return getWritableDatabase().query(
                    TIME_LINE_MESSAGE_LIKES_TABLE, additionalColumns,
                    "(" + "full_name" + " IS NOT NULL OR " + "last_name" + " IS NOT NULL) AND "
                            + "message" + " = " + messageId, null, null, null, orderBy);
        }

        public Cursor getTimeLineMessageReacties(int parrentMessageId, String... additionalColumns) {
            String orderBy = String.format("%s DESC, %s",
                    "postedAt",
                    MMUserModel.ORDER_BY_CURRENT_NAME);

            // Reactions from users with no name are left out, and the newest are listed first.
            return getWritableDatabase().query(
                    TIME_LINE_MESSAGE_REACTIONS_TABLE, additionalColumns,
                    "(" + "full_name" + " IS NOT NULL OR " + "last_name" + " IS NOT NULL) AND "
                            + "parent_message_id" + " = " + parrentMessageId, null, null, null, orderBy);
        }
    }
}
