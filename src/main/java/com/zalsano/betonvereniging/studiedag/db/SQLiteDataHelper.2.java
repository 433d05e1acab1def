package com.zalsano.betonvereniging.studiedag.db;

import android.database.Cursor;
import android.text.TextUtils;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.AlbumImageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.AuctionModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.BucketModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentPageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.EventModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ExhibitorModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.GlobalEventModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.InvitationModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LFModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LabelsModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LocationMapShape;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LocationModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMChatModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserMatchesModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserRatingsModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NoveltiesModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ParticipantModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.PollAnswerModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.PollModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.PushNotificationModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SponsorModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TagModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TimeLineMessageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TimeLineMessageReactionModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TouristInfoModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.VideoAlbumModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.VideoItemModel;
import com.zalsano.betonvereniging.studiedag.models.relations.Localizations;
import com.zalsano.betonvereniging.studiedag.models.relations.MeetingModel;
import com.zalsano.betonvereniging.studiedag.models.relations.MeetingNotAvailable;
import com.zalsano.betonvereniging.studiedag.models.relations.PdfRelations;
import com.zalsano.betonvereniging.studiedag.models.relations.ProgramSession;
import com.zalsano.betonvereniging.studiedag.models.relations.ProgramsTourists;
import com.zalsano.betonvereniging.studiedag.models.relations.TagsRelations;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.util.HashSet;
import java.util.Set;

/**
 * SQLite helper that hands out one lazily created ORMLite DAO per model class, plus raw SQL
 * helpers that bypass the DAOs. Every raw statement goes through getWritableDatabase().
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {
    private RuntimeExceptionDao<AlbumImageModel, Integer> albumImageDAO;
    private RuntimeExceptionDao<AuctionModel, Integer> auctionDAO;
    private RuntimeExceptionDao<EventModel, Integer> eventsDAO;
    private RuntimeExceptionDao<ImageModel, Integer> imageDAO;
    private RuntimeExceptionDao<InvitationModel, Integer> invitationsDao;
    private RuntimeExceptionDao<LabelsModel, Integer> labelsDao;
    private RuntimeExceptionDao<LFModel, Integer> looknFeelDAO;
    private RuntimeExceptionDao<MeetingModel, Integer> meetingDao;
    private RuntimeExceptionDao<MeetingNotAvailable, Integer> meetingNotAvailableDao;
    private RuntimeExceptionDao<MMChatModel, Integer> messageChatDAO;
    private RuntimeExceptionDao<MMUserModel, Integer> mmUserDAO;
    private RuntimeExceptionDao<MMUserMatchesModel, String> mmUserMatchesDAO;
    private RuntimeExceptionDao<MMUserRatingsModel, String> mmUserRatingsDAO;
    private RuntimeExceptionDao<NoveltiesModel, Integer> noveltiesDAO;
    private RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao;
    private RuntimeExceptionDao<PollAnswerModel, Integer> pollAnswerDAO;
    private RuntimeExceptionDao<PollModel, Integer> pollDAO;
    private RuntimeExceptionDao<TimeLineMessageReactionModel, Integer> reactions;
    private RuntimeExceptionDao<SponsorModel, Integer> sponsorsDAO;
    private RuntimeExceptionDao<TimeLineMessageModel, Integer> timeLineMessagesDAO;
    private RuntimeExceptionDao<VideoAlbumModel, Integer> videoAlbumDAO;
    private RuntimeExceptionDao<VideoItemModel, Integer> videoItemDAO;
    private RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO;
    private RuntimeExceptionDao<BucketModel, Integer> bucketsDAO;
    private RuntimeExceptionDao<GlobalEventModel, Integer> globalEventsDAO;

    /**
     * Setting these to null changes nothing: the fields above default to null as well, and every
     * getter treats null as "not created yet".
     */
    private RuntimeExceptionDao<ExhibitorModel, Integer> exhibitors = null;
    private RuntimeExceptionDao<ProgramModel, Integer> programs = null;
    private RuntimeExceptionDao<ProgramsTourists, Integer> programsTourists = null;
    private RuntimeExceptionDao<ProgramSession, Integer> programSessions = null;
    private RuntimeExceptionDao<LocationMapShape, Integer> locationMapShapeDao = null;
    private RuntimeExceptionDao<LocationModel, Integer> locationModelDao = null;
    private RuntimeExceptionDao<ContentPageModel, Integer> contentPagesDAO = null;
    private RuntimeExceptionDao<TouristInfoModel, Integer> touristDao = null;
    private RuntimeExceptionDao<PushNotificationModel, Integer> pushNotificationDao = null;
    private RuntimeExceptionDao<TagModel, Integer> tagsDAO = null;
    private RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = null;
    private RuntimeExceptionDao<Localizations, Integer> localizationsDAO = null;
    /**
     * One PreparedQueries per helper, created with the helper and never replaced.
     */
    private PreparedQueries preparedQueries = new PreparedQueries();

    /**
     * Each getter creates its DAO on first use and keeps it in the field, so later calls return
     * the same wrapper. RuntimeExceptionDao rethrows ORMLite's SQLExceptions as unchecked
     * exceptions, so callers need no checked handling.
     */
    public RuntimeExceptionDao<ExhibitorModel, Integer> getExhibitorsDAO() {
        if (exhibitors == null) {
            exhibitors = getRuntimeExceptionDao(ExhibitorModel.class);
        }
        return exhibitors;
    }

    public RuntimeExceptionDao<PdfRelations, Integer> getPdfRelationsDao() {
        if (pdfRelationsDao == null) {
            pdfRelationsDao = getRuntimeExceptionDao(PdfRelations.class);
        }
        return pdfRelationsDao;
    }

    public RuntimeExceptionDao<ProgramModel, Integer> getProgramsDAO() {
        if (programs == null) {
            programs = getRuntimeExceptionDao(ProgramModel.class);
        }
        return programs;
    }

    public RuntimeExceptionDao<ProgramsTourists, Integer> getProgramsTouristsDAO() {
        if (programsTourists == null) {
            programsTourists = getRuntimeExceptionDao(ProgramsTourists.class);
        }
        return programsTourists;
    }

    public RuntimeExceptionDao<ProgramSession, Integer> getProgramSessionsDAO() {
        if (programSessions == null) {
            programSessions = getRuntimeExceptionDao(ProgramSession.class);
        }
        return programSessions;
    }

    public RuntimeExceptionDao<LocationMapShape, Integer> getLocationMapShapeDAO() {
        if (locationMapShapeDao == null) {
            locationMapShapeDao = getRuntimeExceptionDao(LocationMapShape.class);
        }
        return locationMapShapeDao;
    }

    public RuntimeExceptionDao<LocationModel, Integer> getLocationModelDAO() {
        if (locationModelDao == null) {
            locationModelDao = getRuntimeExceptionDao(LocationModel.class);
        }
        return locationModelDao;
    }

    public RuntimeExceptionDao<ContentPageModel, Integer> getContentPagesDAO() {
        if (contentPagesDAO == null) {
            contentPagesDAO = getRuntimeExceptionDao(ContentPageModel.class);
        }
        return contentPagesDAO;
    }

    public RuntimeExceptionDao<AlbumImageModel, Integer> getAlbumImageDAO() {
        if (albumImageDAO == null) {
            albumImageDAO = getRuntimeExceptionDao(AlbumImageModel.class);
        }
        return albumImageDAO;
    }

    public RuntimeExceptionDao<VideoAlbumModel, Integer> getVideoAlbumDAO() {
        if (videoAlbumDAO == null) {
            videoAlbumDAO = getRuntimeExceptionDao(VideoAlbumModel.class);
        }
        return videoAlbumDAO;
    }

    public RuntimeExceptionDao<VideoItemModel, Integer> getVideoItemDAO() {
        if (videoItemDAO == null) {
            videoItemDAO = getRuntimeExceptionDao(VideoItemModel.class);
        }
        return videoItemDAO;
    }

    public RuntimeExceptionDao<SponsorModel, Integer> getSponsorsDAO() {
        if (sponsorsDAO == null) {
            sponsorsDAO = getRuntimeExceptionDao(SponsorModel.class);
        }
        return sponsorsDAO;
    }

    public RuntimeExceptionDao<AuctionModel, Integer> getAuctionDAO() {
        if (auctionDAO == null) {
            auctionDAO = getRuntimeExceptionDao(AuctionModel.class);
        }
        return auctionDAO;
    }

    public RuntimeExceptionDao<ImageModel, Integer> getImageDAO() {
        if (imageDAO == null) {
            imageDAO = getRuntimeExceptionDao(ImageModel.class);
        }
        return imageDAO;
    }

    public RuntimeExceptionDao<MMChatModel, Integer> getMessageChatDAO() {
        if (messageChatDAO == null) {
            messageChatDAO = getRuntimeExceptionDao(MMChatModel.class);
        }
        return messageChatDAO;
    }

    public RuntimeExceptionDao<MMUserModel, Integer> getMMUserDAO() {
        if (mmUserDAO == null) {
            mmUserDAO = getRuntimeExceptionDao(MMUserModel.class);
        }
        return mmUserDAO;
    }

    /**
     * Ratings and matches are keyed by String ids, unlike the Integer-keyed models, so queryForId
     * and deleteById on these DAOs take Strings.
     */
    public RuntimeExceptionDao<MMUserRatingsModel, String> getMMUserRatingsDAO() {
        if (mmUserRatingsDAO == null) {
            mmUserRatingsDAO = getRuntimeExceptionDao(MMUserRatingsModel.class);
        }
        return mmUserRatingsDAO;
    }

    public RuntimeExceptionDao<MMUserMatchesModel, String> getMMUserMatchesDAO() {
        if (mmUserMatchesDAO == null) {
            mmUserMatchesDAO = getRuntimeExceptionDao(MMUserMatchesModel.class);
        }
        return mmUserMatchesDAO;
    }

    public RuntimeExceptionDao<ParticipantModel, Integer> getParticipantsDAO() {
        if (participantsDAO == null) {
            participantsDAO = getRuntimeExceptionDao(ParticipantModel.class);
        }
        return participantsDAO;
    }

    public RuntimeExceptionDao<NoveltiesModel, Integer> getNoveltiesDAO() {
        if (noveltiesDAO == null) {
            noveltiesDAO = getRuntimeExceptionDao(NoveltiesModel.class);
        }
        return noveltiesDAO;
    }

    public RuntimeExceptionDao<TouristInfoModel, Integer> getTouristDAO() {
        if (touristDao == null) {
            touristDao = getRuntimeExceptionDao(TouristInfoModel.class);
        }
        return touristDao;
    }

    public RuntimeExceptionDao<PollModel, Integer> getPollDao() {
        if (pollDAO == null) {
            pollDAO = getRuntimeExceptionDao(PollModel.class);
        }
        return pollDAO;
    }

    public RuntimeExceptionDao<PollAnswerModel, Integer> getPollAnswerDao() {
        if (pollAnswerDAO == null) {
            pollAnswerDAO = getRuntimeExceptionDao(PollAnswerModel.class);
        }
        return pollAnswerDAO;
    }

    public RuntimeExceptionDao<InvitationModel, Integer> getInvitationsDao() {
        if (invitationsDao == null) {
            invitationsDao = getRuntimeExceptionDao(InvitationModel.class);
        }
        return invitationsDao;
    }

    public RuntimeExceptionDao<MeetingModel, Integer> getMeetingsDao() {
        if (meetingDao == null) {
            meetingDao = getRuntimeExceptionDao(MeetingModel.class);
        }
        return meetingDao;
    }

    public RuntimeExceptionDao<MeetingNotAvailable, Integer> getMeetingNotAvailableDao() {
        if (meetingNotAvailableDao == null) {
            meetingNotAvailableDao = getRuntimeExceptionDao(MeetingNotAvailable.class);
        }
        return meetingNotAvailableDao;
    }

    public RuntimeExceptionDao<LabelsModel, Integer> getLabelsDao() {
        if (labelsDao == null) {
            labelsDao = getRuntimeExceptionDao(LabelsModel.class);
        }
        return labelsDao;
    }

    public RuntimeExceptionDao<LFModel, Integer> getLooknFeelDAO() {
        if (looknFeelDAO == null) {
            looknFeelDAO = getRuntimeExceptionDao(LFModel.class);
        }
        return looknFeelDAO;
    }

    public RuntimeExceptionDao<PushNotificationModel, Integer> getPushNotificationDao() {
        if (pushNotificationDao == null) {
            pushNotificationDao = getRuntimeExceptionDao(PushNotificationModel.class);
        }
        return pushNotificationDao;
    }

    public RuntimeExceptionDao<EventModel, Integer> getEventsDAO() {
        if (eventsDAO == null) {
            eventsDAO = getRuntimeExceptionDao(EventModel.class);
        }
        return eventsDAO;
    }

    public RuntimeExceptionDao<GlobalEventModel, Integer> getGlobalEventsDAO() {
        if (globalEventsDAO == null) {
            globalEventsDAO = getRuntimeExceptionDao(GlobalEventModel.class);
        }
        return globalEventsDAO;
    }

    public RuntimeExceptionDao<BucketModel, Integer> getBucketsDAO() {
        if (bucketsDAO == null) {
            bucketsDAO = getRuntimeExceptionDao(BucketModel.class);
        }
        return bucketsDAO;
    }

    public RuntimeExceptionDao<TimeLineMessageModel, Integer> getTimeLineMessagesDAO() {
        if (timeLineMessagesDAO == null) {
            timeLineMessagesDAO = getRuntimeExceptionDao(TimeLineMessageModel.class);
        }
        return timeLineMessagesDAO;
    }

    public RuntimeExceptionDao<TimeLineMessageReactionModel, Integer> getReactionsDAO() {
        if (reactions == null) {
            reactions = getRuntimeExceptionDao(TimeLineMessageReactionModel.class);
        }
        return reactions;
    }

    public RuntimeExceptionDao<TagModel, Integer> getTagsDAO() {
        if (tagsDAO == null) {
            tagsDAO = getRuntimeExceptionDao(TagModel.class);
        }
        return tagsDAO;
    }

    public RuntimeExceptionDao<TagsRelations, Integer> getTagsRelationsDAO() {
        if (tagsRelationsDAO == null) {
            tagsRelationsDAO = getRuntimeExceptionDao(TagsRelations.class);
        }
        return tagsRelationsDAO;
    }

    public RuntimeExceptionDao<Localizations, Integer> getLocalizationsDAO() {
        if (localizationsDAO == null) {
            localizationsDAO = getRuntimeExceptionDao(Localizations.class);
        }
        return localizationsDAO;
    }

    public PreparedQueries getPreparedQueries() {
        return preparedQueries;
    }

    /**
     * Resets poll state on every row of both tables, since there is no WHERE clause: not_sent,
     * voted and checked all become 0. Each statement runs on its own, so a failure in a later one
     * leaves the earlier ones applied.
     */
    public void releaseAllPolls() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "Polls",
                "not_sent", 0));
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "Polls",
                "voted", 0));
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "PollAnswers",
                "checked", 0));
    }

    /**
     * Sets is_open to 0 on every row of "sections".
     */
    public void closeAllSections() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "sections",
                "is_open", 0));
    }

    /**
     * Marks as read (is_new = 0) every notification whose localization matches language, or that
     * has no localization row, scoped by eventId as below. Unlike the count, it does not check
     * titles.
     */
    public void readAllNotifications(String language, int eventId) {
        // The LEFT JOIN keeps notifications that have no localization row. Their R columns,
        // language included, come back NULL, which is why the filter also accepts language IS
        // NULL. A notification with several localization rows yields one joined row per
        // localization.
        String NOTIFICATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "PushNotification", "PushNotificationsLocalization", "_id", "owner");
        StringBuilder where = new StringBuilder();
        where.append("(").append("language").append(" = ? OR ").append("language").append(" IS NULL)");
        // A non-zero eventId matches that event's notifications plus global ones stored with
        // eventId 0. An eventId of 0 matches only the global ones. Example: eventId 7 gives "AND
        // (eventId = 7 OR eventId = 0)". eventId is an int, so it is appended without quoting or
        // binding.
        if (eventId != 0) {
            where.append(" AND (").append("eventId").append(" = ").append(eventId).append(" OR ").append("eventId").append(" = 0)");
        } else {
            where.append(" AND ").append("eventId").append(" = 0");
        }

        Cursor cursor = null;
        try {
            // String.valueOf turns a null language into the text "null", so the bind argument is
            // never null. Rows with no localization are then matched only by the IS NULL branch.
            cursor = getWritableDatabase().query(NOTIFICATIONS_TABLE, null, where.toString(),
                    new String[] {String.valueOf(language)}, null, null, null);
            // This is a Set because the join can return the same _id once per localization row. A
            // list would repeat it in the IN clause.
            Set<Integer> ids = new HashSet<Integer>();
            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
                } while (cursor.moveToNext());
                if (!ids.isEmpty()) {
                    // Example: ids {3, 8} gives "UPDATE PushNotification SET is_new='0' WHERE _id
                    // in (3, 8)". The ids are read as ints, so joining them unquoted is valid SQL.
                    getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d' WHERE %s in (%s)", "PushNotification",
                            "is_new", 0, "_id", TextUtils.join(", ", ids)));
                }
            }
        } finally {
            // cursor stays null if query() throws, hence the null check before closing.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Counts unread (is_new = 1) notifications that have a title to show: either their own title,
     * or a localizedTitle in the requested language. The eventId scoping is the same as in
     * readAllNotifications.
     */
    public int getAllNotReadNotifications(String language, int eventId) {
        String NOTIFICATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "PushNotification", "PushNotificationsLocalization", "_id", "owner");
        // The language bind sits only inside the localizedTitle branch, so a notification with its
        // own title is counted whatever the language of its joined localization row.
        StringBuilder where = new StringBuilder();
        where.append("(").append("title").append(" IS NOT NULL OR(").append("localizedTitle").append(" IS NOT NULL AND ").append("language").append(" = ?)) AND ").append("is_new").append(" = 1");
        if (eventId != 0) {
            where.append(" AND (").append("eventId").append(" = ").append(eventId).append(" OR ").append("eventId").append(" = 0)");
        } else {
            where.append(" AND ").append("eventId").append(" = 0");
        }
        // The cursor is created outside the try, so if query() throws there is nothing to close.
        Cursor cursor = getWritableDatabase().query(NOTIFICATIONS_TABLE,
                null, where.toString(), new String[] {language}, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes only rows flagged is_for_user = 1 from PushNotification. Rows in
     * PushNotificationsLocalization are not touched here.
     */
    public void deleteNotificationsForUser() {
        String where = String.format("%s = 1", "is_for_user");
        getWritableDatabase().delete("PushNotification", where, null);
    }

    /**
     * ids is pasted verbatim into "IN (...)" and must already be a comma-separated list valid in
     * SQL, e.g. "4, 9, 12". table and idColumn are inserted unquoted too, so they must be real
     * identifiers. Nothing is bound, hence the null whereArgs.
     */
    public void deleteItems(String ids, String table, String idColumn) {
        String where = String.format("%s in (%s)", idColumn, ids);
        getWritableDatabase().delete(table, where, null);
    }

    /**
     * Deletes localizations of the listed items only for the given actionType. The same itemId
     * under another actionType survives. Example: ids "5, 6" and actionType 2 give "itemId in (5,
     * 6) AND actionType = 2".
     */
    public void deleteLocalizationsItems(String ids, int actionType) {
        String where = String.format("%s in (%s) AND %s = %d", "itemId", ids, "actionType", actionType);
        getWritableDatabase().delete("Localizations", where, null);
    }

    /**
     * Same shape as deleteLocalizationsItems, for the TagsRelations table. For an int, %s prints
     * the same text as %d.
     */
    public void deleteTagsRelations(String ids, int actionType) {
        String where = String.format("%s in (%s) AND %s = %s", "itemId", ids, "actionType", actionType);
        getWritableDatabase().delete("TagsRelations", where, null);
    }

    /**
     * Relations are stored directed, with an item id and an action type on each side. The type
     * pair must match exactly, so (leftType, rightType) = (1, 2) does not remove rows stored as
     * (2, 1).
     */
    public void deleteItemRelations(int leftType, int rightType, String ids, boolean updateLeft) {
        // updateLeft is ignored in this branch. The two sides are cleared by two separate deletes.
        if (leftType == rightType) {
            // same type on both sides: remove relations where the items appear on either side
            String where = String.format("%s in (%s) AND %s = %s AND %s = %s",
                    "right_item_id", ids, "left_action_type", leftType, "right_action_type", rightType);
            getWritableDatabase().delete("ItemRelations", where, null);
            where = String.format("%s in (%s) AND %s = %s AND %s = %s",
                    "left_item_id", ids, "left_action_type", leftType, "right_action_type", rightType);
            // A row with both ids listed is already gone after the first delete, so this one
            // removes the rows where only left_item_id is listed.
            getWritableDatabase().delete("ItemRelations", where, null);
        } else {
            // This branch runs only when the types differ. updateLeft says whether ids name the
            // left or the right item.
            String column = updateLeft ? "left_item_id" : "right_item_id";
            String where = String.format("%s in (%s) AND %s = %s AND %s = %s",
                    column, ids, "left_action_type", leftType, "right_action_type", rightType);
            getWritableDatabase().delete("ItemRelations", where, null);
        }
    }

    /**
     * Clears is_new on every invitation, regardless of language or user, unlike the filtered count
     * in getAllNotReadInvitations.
     */
    public void readAllInvitations() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "Invitations",
                "is_new", 0));
    }

    public int getAllNotReadInvitations(String language, int currentUserId) {
        Cursor cursor = null;
        try {
            cursor = getPreparedQueries().getInvitations(language, -1, currentUserId, true);
            // An empty cursor short-circuits to 0. The return inside try still runs the finally,
            // so the cursor is closed on every path.
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getCount();
        } finally {
            // cursor stays null if getInvitations throws, hence the null check.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
