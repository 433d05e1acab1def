/*
 * Keeps the app's local SQLite database. SQLiteDataHelper builds the schema from the ORMLite model
 * classes and a list of hand-written tables, rebuilds all of it on a version change, caches one
 * DAO per model, and runs raw updates and deletes that mark items as read, clear flags or remove
 * rows by id lists. Its inner PreparedQueries holds join strings built once per instance and, per
 * screen, assembles WHERE clauses, bound arguments and ORDER BY texts over base tables joined to
 * their localization rows. Nearly every query keeps only rows whose localization matches a
 * language code, either bound as an argument or spliced into the SQL. Titles are mostly sorted
 * with COLLATE LOCALIZED, which follows the locale the constructors set on the database.
 */
package com.zalsano.betonvereniging.studiedag.db;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.fragments.BucketsFragment;
import com.zalsano.betonvereniging.studiedag.fragments.EventsListFragment;
import com.zalsano.betonvereniging.studiedag.fragments.GlobalEventsListFragment;
import com.zalsano.betonvereniging.studiedag.models.localization.AuctionLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.BuildingLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.CategoryLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.ContentListLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.ContentPageLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.EventLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.ExhibitorLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.FacilityLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.FloorLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.GlobalEventLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.LFLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.LabelsModelLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.LocationLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.MMUserLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.NewsLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.NoveltiesLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.ParticipantLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.PollAnswerLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.PollLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.ProgramLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.PushNotificationsLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.SectionLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.SpeakerLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.SponsorLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.TagsLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.TouristicInfoLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.VideoAlbumLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.VideoItemLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ActionModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.AlbumImageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.AlbumModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.AuctionModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.BucketModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.BuildingModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.CategoryModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ConfigModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentListModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentPageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.EventModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ExhibitorModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.FacilityModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.FloorModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.GlobalEventModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ImageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.InvitationModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LFImage;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LFModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LabelsModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LocationMapShape;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LocationModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMChatModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserMatchesModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserRatingsModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MyContent;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NewsModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NoveltiesModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ParticipantModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.PollAnswerModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.PollModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.PushNotificationModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SpeakerModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SponsorModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SubmoduleModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TagModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TempPushNotificationModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TimeLineMessageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TimeLineMessageReactionModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TouristInfoModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.UserAlbumModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.UserContentModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.UsersFilterModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.VideoAlbumModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.VideoItemModel;
import com.zalsano.betonvereniging.studiedag.models.relations.ActionNearBy;
import com.zalsano.betonvereniging.studiedag.models.relations.ItemRelations;
import com.zalsano.betonvereniging.studiedag.models.relations.Localizations;
import com.zalsano.betonvereniging.studiedag.models.relations.MeetingModel;
import com.zalsano.betonvereniging.studiedag.models.relations.MeetingNotAvailable;
import com.zalsano.betonvereniging.studiedag.models.relations.NearByModel;
import com.zalsano.betonvereniging.studiedag.models.relations.PdfRelations;
import com.zalsano.betonvereniging.studiedag.models.relations.ProgramSession;
import com.zalsano.betonvereniging.studiedag.models.relations.ProgramsTourists;
import com.zalsano.betonvereniging.studiedag.models.relations.SavedTags;
import com.zalsano.betonvereniging.studiedag.models.relations.SavedUsersFilter;
import com.zalsano.betonvereniging.studiedag.models.relations.TagsRelations;
import com.zalsano.betonvereniging.studiedag.models.relations.TimeLineMessagesLikes;
import com.zalsano.betonvereniging.studiedag.tasks.DeleteEventTask;
import com.zalsano.betonvereniging.studiedag.tasks.RegisterEventNotifications;
import com.zalsano.betonvereniging.studiedag.tasks.SendVoteTask;
import com.zalsano.betonvereniging.studiedag.tasks.UpdateEventsListTask;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * One helper holds the whole local schema, with one DAO field per table, for both main models and
 * relation tables.
 *
 * SQLite helper that hands out one lazily created ORMLite DAO per model class, plus raw SQL
 * helpers that bypass the DAOs. Every raw statement goes through getWritableDatabase().
 *
 * Open helper whose inner PreparedQueries class runs hand-built SQL on this helper's database, for
 * joins and filters that are written as raw SQL.
 *
 * Open helper whose inner PreparedQueries builds raw SQL over base tables joined to their
 * localization tables.
 *
 * The caller owns every Cursor returned here and must close it.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * File name of the database. onCreate and onUpgrade also put it into the message of the
     * RuntimeException they throw when ORMLite cannot create or drop a table.
     */
    public static final String DB_NAME = "studiedag.db";
    /**
     * Schema version given to the open helper. When the stored version is lower, the framework
     * calls onUpgrade, which drops every table and builds them again, so raising this number wipes
     * all local data.
     */
    public static final int DB_VERSION = 1;

    /**
     * Every DAO field starts as null and is filled by its getter on first use. The getter then
     * keeps returning that instance for the life of this helper.
     */
    private RuntimeExceptionDao<BucketModel, Integer> bucketsDAO;

    private RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO;

    private RuntimeExceptionDao<GlobalEventModel, Integer> globalEventsDAO;

    private RuntimeExceptionDao<EventModel, Integer> eventsDAO;

    private RuntimeExceptionDao<MeetingModel, Integer> meetingDao;

    private RuntimeExceptionDao<ImageModel, Integer> imageDAO;

    private RuntimeExceptionDao<LabelsModel, Integer> labelsDao;

    private RuntimeExceptionDao<MeetingNotAvailable, Integer> meetingNotAvailableDao;

    private RuntimeExceptionDao<LFModel, Integer> looknFeelDAO;

    private RuntimeExceptionDao<AlbumImageModel, Integer> albumImageDAO;

    private RuntimeExceptionDao<AuctionModel, Integer> auctionDAO;

    private RuntimeExceptionDao<InvitationModel, Integer> invitationsDao;

    private RuntimeExceptionDao<MMChatModel, Integer> messageChatDAO;

    private RuntimeExceptionDao<MMUserModel, Integer> mmUserDAO;

    /**
     * Keyed by String rather than Integer, so ORMLite id lookups on this DAO take a String. The
     * same applies to mmUserRatingsDAO below.
     */
    private RuntimeExceptionDao<MMUserMatchesModel, String> mmUserMatchesDAO;

    private RuntimeExceptionDao<MMUserRatingsModel, String> mmUserRatingsDAO;

    private RuntimeExceptionDao<NoveltiesModel, Integer> noveltiesDAO;

    private RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao;

    private RuntimeExceptionDao<PollAnswerModel, Integer> pollAnswerDAO;

    private RuntimeExceptionDao<PollModel, Integer> pollDAO;

    /**
     * Read through getReactionsDAO; the field name lacks the DAO suffix the other fields use.
     */
    private RuntimeExceptionDao<TimeLineMessageReactionModel, Integer> reactions;

    private RuntimeExceptionDao<SponsorModel, Integer> sponsorsDAO;

    private RuntimeExceptionDao<TimeLineMessageModel, Integer> timeLineMessagesDAO;

    private RuntimeExceptionDao<VideoAlbumModel, Integer> videoAlbumDAO;

    private RuntimeExceptionDao<VideoItemModel, Integer> videoItemDAO;

    private RuntimeExceptionDao<FloorModel, Integer> floorsDao = null;

    private RuntimeExceptionDao<SpeakerModel, Integer> speakersDao = null;

    private RuntimeExceptionDao<NewsModel, Integer> newsDao = null;

    private RuntimeExceptionDao<ExhibitorModel, Integer> exhibitors = null;

    private RuntimeExceptionDao<ProgramModel, Integer> programs = null;

    private RuntimeExceptionDao<ProgramsTourists, Integer> programsTourists = null;

    private RuntimeExceptionDao<ProgramSession, Integer> programSessions = null;

    private RuntimeExceptionDao<LocationMapShape, Integer> locationMapShapeDao = null;

    private RuntimeExceptionDao<LocationModel, Integer> locationModelDao = null;

    private RuntimeExceptionDao<ContentPageModel, Integer> contentPagesDAO = null;

    private RuntimeExceptionDao<TouristInfoModel, Integer> touristDao = null;

    private RuntimeExceptionDao<PushNotificationModel, Integer> pushNotificationDao = null;

    private RuntimeExceptionDao<FacilityModel, Integer> facilitiesDao = null;

    private RuntimeExceptionDao<TagModel, Integer> tagsDAO = null;

    private RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = null;

    private RuntimeExceptionDao<Localizations, Integer> localizationsDAO = null;

    private RuntimeExceptionDao<SavedUsersFilter, Integer> savedUserFiltersDAO = null;

    private RuntimeExceptionDao<MyContent, Integer> myContentDAO = null;

    private RuntimeExceptionDao<UserAlbumModel, Integer> userAlbumDAO = null;

    private RuntimeExceptionDao<UserContentModel, Integer> userContentDAO = null;

    /**
     * Created once for each helper, so every helper instance has its own PreparedQueries.
     *
     * One PreparedQueries per helper, created with the helper and never replaced.
     */
    private PreparedQueries preparedQueries = new PreparedQueries();

    /**
     * Kept only for PreparedQueries.getNotAvailableMeetingTimeForUser, which hands it to
     * DateUtils.format when it turns meeting times into display text.
     */
    private Context context;

    /**
     * Opens the default database file at DB_VERSION. Calling getWritableDatabase here opens or
     * creates the file at once, instead of on the first query.
     */
    public SQLiteDataHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        // setLocale fixes the collation behind every COLLATE LOCALIZED ordering in PreparedQueries
        // to English. Lists therefore sort the same way whatever language the device uses.
        getWritableDatabase().setLocale(new Locale("en"));
    }

    /**
     * Same as the default constructor, but the caller chooses the file name, cursor factory and
     * version. It also opens the database at once and forces the English collation locale.
     */
    public SQLiteDataHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory cursorFactory, int databaseVersion) {
        // The version given here is what the framework compares with the stored version to decide
        // whether onUpgrade runs.
        super(context, databaseName, cursorFactory, databaseVersion);
        this.context = context;
        getWritableDatabase().setLocale(new Locale("en"));
    }

    /**
     * Every model class that maps a table: onCreate creates their tables through TableUtils and
     * onUpgrade drops them.
     */
    private static final Class<?>[] MODEL_CLASSES = {
            ActionModel.class, AlbumImageModel.class, AlbumModel.class, AuctionModel.class,
            BucketModel.class, BuildingModel.class, CategoryModel.class, ConfigModel.class,
            ContentListModel.class, ContentPageModel.class, EventModel.class, ExhibitorModel.class,
            FacilityModel.class, FloorModel.class, GlobalEventModel.class, ImageModel.class,
            InvitationModel.class, LFImage.class, LFModel.class, LabelsModel.class,
            LocationMapShape.class, LocationModel.class, MMChatModel.class, MMUserMatchesModel.class,
            MMUserModel.class, MMUserRatingsModel.class, MyContent.class, NewsModel.class,
            NoveltiesModel.class, ParticipantModel.class, PollAnswerModel.class, PollModel.class,
            ProgramModel.class, PushNotificationModel.class, SpeakerModel.class, SponsorModel.class,
            SubmoduleModel.class, TagModel.class, TempPushNotificationModel.class,
            TimeLineMessageModel.class, TimeLineMessageReactionModel.class, TouristInfoModel.class,
            UserAlbumModel.class, UserContentModel.class, VideoAlbumModel.class, VideoItemModel.class,
            ActionNearBy.class, ItemRelations.class, Localizations.class, MeetingModel.class,
            MeetingNotAvailable.class, NearByModel.class, PdfRelations.class, ProgramSession.class,
            ProgramsTourists.class, SavedTags.class, SavedUsersFilter.class, TagsRelations.class,
            TimeLineMessagesLikes.class,
            AuctionLocalization.class, BuildingLocalization.class, CategoryLocalization.class,
            ContentListLocalization.class, ContentPageLocalization.class, EventLocalization.class,
            ExhibitorLocalization.class, FacilityLocalization.class, FloorLocalization.class,
            GlobalEventLocalization.class, LFLocalization.class, LabelsModelLocalization.class,
            LocationLocalization.class, MMUserLocalization.class, NewsLocalization.class,
            NoveltiesLocalization.class, ParticipantLocalization.class, PollAnswerLocalization.class,
            PollLocalization.class, ProgramLocalization.class, PushNotificationsLocalization.class,
            SectionLocalization.class, SpeakerLocalization.class, SponsorLocalization.class,
            TagsLocalization.class, TouristicInfoLocalization.class, VideoAlbumLocalization.class,
            VideoItemLocalization.class
    };

    /**
     * The tables that no model maps, with the columns that PreparedQueries and the tasks
     * (DiffUpdateTask, GetLFTask) read and write. The server's id is the primary key, so a
     * CONFLICT_REPLACE insert replaces the stored row (in SavedRatings the rating id, item and
     * action type together, as saveRating expects); the plain localization tables keep one row per
     * owner and language. Joined tables share no column name that the queries use without an alias.
     */
    private static final String[] PLAIN_TABLES = {
            "CREATE TABLE IF NOT EXISTS Pdfs (_id INTEGER PRIMARY KEY, title TEXT, pdfLink TEXT)",
            "CREATE TABLE IF NOT EXISTS Interactions (_id INTEGER PRIMARY KEY, code TEXT, url TEXT)",
            "CREATE TABLE IF NOT EXISTS Ratings (_id INTEGER PRIMARY KEY, ratings_order INTEGER, starsCount INTEGER)",
            "CREATE TABLE IF NOT EXISTS SavedRatings (_id INTEGER, itemId INTEGER, actionType INTEGER, rating INTEGER, "
                    + "sent INTEGER, message TEXT, PRIMARY KEY (_id, itemId, actionType))",
            "CREATE TABLE IF NOT EXISTS Teams (_id INTEGER PRIMARY KEY, likes INTEGER, sequence INTEGER, favorite INTEGER)",
            "CREATE TABLE IF NOT EXISTS Themes (_id INTEGER PRIMARY KEY, color TEXT)",
            "CREATE TABLE IF NOT EXISTS TimeLineLocations (_id INTEGER PRIMARY KEY, sequence INTEGER)",
            "CREATE TABLE IF NOT EXISTS TimeLineLocationLocalization (owner INTEGER, language TEXT, "
                    + "localizedTimeLineLocationTitle TEXT, UNIQUE (owner, language))",
            "CREATE TABLE IF NOT EXISTS TagGroups (_id INTEGER PRIMARY KEY, tags_order INTEGER, userGroup INTEGER, "
                    + "timelineGroup INTEGER)",
            "CREATE TABLE IF NOT EXISTS TagGroupsLocalization (owner INTEGER, language TEXT, localizedTagGroupTitle TEXT, "
                    + "UNIQUE (owner, language))",
            "CREATE TABLE IF NOT EXISTS GeoLocations (_id INTEGER PRIMARY KEY, actionId INTEGER, latitude REAL, "
                    + "longitude REAL, radius INTEGER)",
            "CREATE TABLE IF NOT EXISTS MapIcons (_id INTEGER PRIMARY KEY, image INTEGER)",
            "CREATE TABLE IF NOT EXISTS Ranges (_id INTEGER PRIMARY KEY, image INTEGER, value INTEGER)",
            "CREATE TABLE IF NOT EXISTS RangeLocalization (owner INTEGER, language TEXT, alias TEXT, UNIQUE (owner, language))",
            "CREATE TABLE IF NOT EXISTS LFColor (owner INTEGER, type INTEGER, color TEXT)",
            "CREATE TABLE IF NOT EXISTS LooknFeelParameters (owner INTEGER, type INTEGER, parameter TEXT)",
            "CREATE TABLE IF NOT EXISTS sections (_id INTEGER PRIMARY KEY, category INTEGER, sequence INTEGER, "
                    + "image INTEGER, is_open INTEGER DEFAULT 0)",
            // ConfigModel declares no unique key; saveToConfig's CONFLICT_REPLACE replaces a stored
            // key through this index instead of adding a second row for it.
            "CREATE UNIQUE INDEX IF NOT EXISTS Config_key ON Config (key)"
    };

    /**
     * The tables of PLAIN_TABLES, dropped by onUpgrade.
     */
    private static final String[] PLAIN_TABLE_NAMES = {
            "Pdfs", "Interactions", "Ratings", "SavedRatings", "Teams", "Themes", "TimeLineLocations",
            "TimeLineLocationLocalization", "TagGroups", "TagGroupsLocalization", "GeoLocations", "MapIcons",
            "Ranges", "RangeLocalization", "LFColor", "LooknFeelParameters", "sections"
    };

    /**
     * Runs inside the first getWritableDatabase() call of a new database file, so the schema is
     * complete before the constructor returns.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // TableUtils throws the checked SQLException, which onCreate cannot declare. It is wrapped
        // in a RuntimeException, so opening the database fails instead of going on with tables
        // missing.
        try {
            for (Class<?> modelClass : MODEL_CLASSES) {
                // createTableIfNotExists lets this loop also run over a file where some model
                // tables already exist, without failing on the first table it finds.
                TableUtils.createTableIfNotExists(connectionSource, modelClass);
            }
        } catch (SQLException e) {
            throw new RuntimeException("Can't create the tables of " + DB_NAME, e);
        }
        // The plain tables come after the model tables because the last statement in PLAIN_TABLES
        // creates an index on Config, and that table only exists once ConfigModel's table has been
        // created.
        for (String statement : PLAIN_TABLES) {
            // Each statement carries IF NOT EXISTS, so running onCreate twice against the same
            // file adds nothing and throws nothing.
            database.execSQL(statement);
        }
    }

    /**
     * Everything in the database comes from the server or is derived from it, so an upgrade drops
     * every table and creates the new schema. Config goes with them, so the stored versions are
     * gone and the next update loads the whole event again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Drops every model table before the plain ones. The SQLException from ORMLite is wrapped
        // in the same way as in onCreate.
        try {
            for (Class<?> modelClass : MODEL_CLASSES) {
                // The true argument makes ORMLite ignore errors such as a missing table. An old
                // schema that lacks one of the newer model tables still upgrades.
                TableUtils.dropTable(connectionSource, modelClass, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException("Can't drop the tables of " + DB_NAME, e);
        }
        // The Config_key index is not named here. SQLite drops an index together with its table,
        // so it goes with Config in the loop above, and onCreate creates it again.
        for (String table : PLAIN_TABLE_NAMES) {
            // IF EXISTS keeps the drop from failing for a plain table that the old schema never
            // had.
            database.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // Recreates the full schema in the same order as a fresh install, so an upgraded file and
        // a new file end up identical.
        onCreate(database, connectionSource);
    }

    /**
     * Like every getter that follows, this builds the DAO through
     * OrmLiteSqliteOpenHelper.getRuntimeExceptionDao on the first call and caches it in its field.
     * RuntimeExceptionDao turns ORMLite's checked SQLExceptions into RuntimeExceptions, so callers
     * need no try/catch.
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

    /**
     * PreparedQueries.getEventActionBarColor uses this DAO to find the content pages of an event
     * that is not public.
     */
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

    public RuntimeExceptionDao<MMUserRatingsModel, String> getMMUserRatingsDAO() {
        if (mmUserRatingsDAO == null) {
            mmUserRatingsDAO = getRuntimeExceptionDao(MMUserRatingsModel.class);
        }
        return mmUserRatingsDAO;
    }

    /**
     * PreparedQueries' outer method getAllNotReadMatches builds its count query through this DAO.
     */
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

    /**
     * sendNotSendPollsToServer uses this DAO for the empty-table check, and it reloads and saves
     * each poll after its vote task finishes.
     */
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

    /**
     * PreparedQueries reads events through this DAO in getEventActionBarColor,
     * deleteAllConnectionBetweenEventsAndPush and getAllDownloadedEventsCodes.
     */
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

    public RuntimeExceptionDao<SpeakerModel, Integer> getSpeakersDAO() {
        if (speakersDao == null) {
            speakersDao = getRuntimeExceptionDao(SpeakerModel.class);
        }
        return speakersDao;
    }

    public RuntimeExceptionDao<NewsModel, Integer> getNewsDAO() {
        if (newsDao == null) {
            newsDao = getRuntimeExceptionDao(NewsModel.class);
        }
        return newsDao;
    }

    public RuntimeExceptionDao<FacilityModel, Integer> getFacilitiesDao() {
        if (facilitiesDao == null) {
            facilitiesDao = getRuntimeExceptionDao(FacilityModel.class);
        }
        return facilitiesDao;
    }

    /**
     * saveUsersFilter stores new filters through this DAO. Reading and deleting filters go through
     * raw SQL on the SavedUsersFilter table instead.
     */
    public RuntimeExceptionDao<SavedUsersFilter, Integer> getSavedUserFiltersDAO() {
        if (savedUserFiltersDAO == null) {
            savedUserFiltersDAO = getRuntimeExceptionDao(SavedUsersFilter.class);
        }
        return savedUserFiltersDAO;
    }

    public RuntimeExceptionDao<MyContent, Integer> getMyContentDAO() {
        if (myContentDAO == null) {
            myContentDAO = getRuntimeExceptionDao(MyContent.class);
        }
        return myContentDAO;
    }

    public RuntimeExceptionDao<UserAlbumModel, Integer> getUserAlbumDAO() {
        if (userAlbumDAO == null) {
            userAlbumDAO = getRuntimeExceptionDao(UserAlbumModel.class);
        }
        return userAlbumDAO;
    }

    public RuntimeExceptionDao<UserContentModel, Integer> getUserContentDAO() {
        if (userContentDAO == null) {
            userContentDAO = getRuntimeExceptionDao(UserContentModel.class);
        }
        return userContentDAO;
    }

    /**
     * Always returns the single PreparedQueries made together with this helper, so its join
     * strings are built only once.
     */
    public PreparedQueries getPreparedQueries() {
        return preparedQueries;
    }

    /**
     * Resets every row in three separate statements with no transaction around them. After this,
     * getPolls with isVoted or isNotSent set to true and getPollAnswers with onlyChecked find
     * nothing until new votes are stored.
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
     * Sets is_open back to 0, the column's default in PLAIN_TABLES, on every row of sections. This
     * collapses the whole FAQ list in one statement.
     */
    public void closeAllSections() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "sections",
                "is_open", 0));
    }

    /**
     * Marks notifications as read in two steps. First it collects the ids visible for the language
     * and event, then it clears is_new on those ids in one UPDATE. Its language rule also accepts
     * rows with no localization, which is wider than the unread count's rule.
     */
    public void readAllNotifications(String language, int eventId) {
        // A local copy of PreparedQueries.NOTIFICATIONS_TABLE. The outer class cannot reach the
        // inner instance's field without going through getPreparedQueries().
        String NOTIFICATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "PushNotification", "PushNotificationsLocalization", "_id", "owner");
        StringBuilder where = new StringBuilder();
        where.append("(").append("language").append(" = ? OR ").append("language").append(" IS NULL)");
        // A non-zero eventId matches that event's notifications plus the general ones stored with
        // eventId 0. Zero matches only the general ones. For example, eventId 7 yields "(eventId =
        // 7 OR eventId = 0)".
        if (eventId != 0) {
            where.append(" AND (").append("eventId").append(" = ").append(eventId).append(" OR ").append("eventId").append(" = 0)");
        } else {
            where.append(" AND ").append("eventId").append(" = 0");
        }

        Cursor cursor = null;
        try {
            cursor = getWritableDatabase().query(NOTIFICATIONS_TABLE, null, where.toString(),
                    new String[] {String.valueOf(language)}, null, null, null);
            // A Set, because the LEFT JOIN returns one row per localization of a notification, and
            // the same _id would otherwise be listed several times in the IN clause.
            Set<Integer> ids = new HashSet<Integer>();
            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
                } while (cursor.moveToNext());
                if (!ids.isEmpty()) {
                    // Builds one statement, e.g. ids 3 and 8 give "UPDATE PushNotification SET
                    // is_new='0' WHERE _id in (3, 8)". The list is never empty here, because the
                    // branch runs only after moveToFirst succeeded.
                    getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d' WHERE %s in (%s)", "PushNotification",
                            "is_new", 0, "_id", TextUtils.join(", ", ids)));
                }
            }
        } finally {
            // The isClosed check lets the finally block run safely even if the query threw before
            // the cursor was assigned.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the number of joined rows that are still new. A row counts when the notification has
     * its own title, or when it has a localized title in the requested language. It uses the same
     * event rule as readAllNotifications.
     */
    public int getAllNotReadNotifications(String language, int eventId) {
        String NOTIFICATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "PushNotification", "PushNotificationsLocalization", "_id", "owner");
        StringBuilder where = new StringBuilder();
        where.append("(").append("title").append(" IS NOT NULL OR(").append("localizedTitle").append(" IS NOT NULL AND ").append("language").append(" = ?)) AND ").append("is_new").append(" = 1");
        if (eventId != 0) {
            where.append(" AND (").append("eventId").append(" = ").append(eventId).append(" OR ").append("eventId").append(" = 0)");
        } else {
            where.append(" AND ").append("eventId").append(" = 0");
        }
        // Only the count is needed, so all columns are selected and the cursor is closed right
        // after getCount.
        Cursor cursor = getWritableDatabase().query(NOTIFICATIONS_TABLE,
                null, where.toString(), new String[] {language}, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes every notification flagged is_for_user in one DELETE, whatever its event or read
     * state.
     */
    public void deleteNotificationsForUser() {
        String where = String.format("%s = 1", "is_for_user");
        getWritableDatabase().delete("PushNotification", where, null);
    }

    /**
     * ids is a ready-made comma-separated list spliced verbatim into the IN clause. For example,
     * "3, 5" with table Speakers and column _id gives "DELETE FROM Speakers WHERE _id in (3, 5)".
     * An empty string gives "in ()", which SQLite accepts and which matches no row.
     */
    public void deleteItems(String ids, String table, String idColumn) {
        String where = String.format("%s in (%s)", idColumn, ids);
        getWritableDatabase().delete(table, where, null);
    }

    /**
     * Limiting by actionType matters because Localizations holds rows for many kinds of item. The
     * same itemId under another action type is left alone.
     */
    public void deleteLocalizationsItems(String ids, int actionType) {
        String where = String.format("%s in (%s) AND %s = %d", "itemId", ids, "actionType", actionType);
        getWritableDatabase().delete("Localizations", where, null);
    }

    /**
     * Same shape as deleteLocalizationsItems. The actionType is formatted with %s, which prints
     * the int exactly as %d would.
     */
    public void deleteTagsRelations(String ids, int actionType) {
        String where = String.format("%s in (%s) AND %s = %s", "itemId", ids, "actionType", actionType);
        getWritableDatabase().delete("TagsRelations", where, null);
    }

    /**
     * Relations are directional rows with a left and a right item, each with its own action type.
     * Removing items means deleting rows on the side where those items sit.
     */
    public void deleteItemRelations(int leftType, int rightType, String ids, boolean updateLeft) {
        if (leftType == rightType) {
            // same type on both sides: remove relations where the items appear on either side
            String where = String.format("%s in (%s) AND %s = %s AND %s = %s",
                    "right_item_id", ids, "left_action_type", leftType, "right_action_type", rightType);
            getWritableDatabase().delete("ItemRelations", where, null);
            where = String.format("%s in (%s) AND %s = %s AND %s = %s",
                    "left_item_id", ids, "left_action_type", leftType, "right_action_type", rightType);
            getWritableDatabase().delete("ItemRelations", where, null);
        } else {
            // With different types, updateLeft picks the side the ids belong to. For example,
            // leftType 2, rightType 3, ids "4" and updateLeft true delete rows with left_item_id
            // 4, left type 2 and right type 3.
            String column = updateLeft ? "left_item_id" : "right_item_id";
            String where = String.format("%s in (%s) AND %s = %s AND %s = %s",
                    column, ids, "left_action_type", leftType, "right_action_type", rightType);
            getWritableDatabase().delete("ItemRelations", where, null);
        }
    }

    /**
     * Clears is_new on every invitation, whatever its state or recipient, so
     * getAllNotReadInvitations returns 0 afterwards.
     */
    public void readAllInvitations() {
        getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d'", "Invitations",
                "is_new", 0));
    }

    /**
     * Counts through getInvitations with invitationId -1, meaning all invitations, and
     * isUnseenOnly set to true. The count therefore obeys the same state, author and localization
     * filters as the invitations list.
     */
    public int getAllNotReadInvitations(String language, int currentUserId) {
        Cursor cursor = null;
        try {
            cursor = getPreparedQueries().getInvitations(language, -1, currentUserId, true);
            // The early return only matters for an empty cursor, where getCount would also give 0.
            // The result is the same either way.
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Shared template whose first %d is the new value and whose second %d is the user id.
     */
    private static final String STATEMENT_UPDATE_ALL_MATCHES = "UPDATE %s SET %s='%d' WHERE %s='%d'";

    /**
     * Clears is_new only on this user's rows, e.g. thisUser 12 gives "UPDATE MMUserMatches SET
     * is_new='0' WHERE this_user='12'".
     */
    public void readAllMatches(int thisUser) {
        getWritableDatabase().execSQL(String.format(STATEMENT_UPDATE_ALL_MATCHES, "MMUserMatches", "is_new", 0, "this_user", thisUser));
    }

    /**
     * Builds the query with ORMLite instead of raw SQL, and counts by loading every matching row
     * and taking the list size.
     */
    public int getAllNotReadMatches(int thisUser) {
        try {
            return getMMUserMatchesDAO().queryBuilder().where().eq("this_user", thisUser).and().eq("is_new", true).query().size();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Two ways of clearing. When module is non-zero, or moduleId is zero, each tag of that action
     * type and event is unsaved one by one through saveTag. Only when module is 0 and moduleId is
     * non-zero are all saved tags of that event deleted at once. For example, module 0 and
     * moduleId 12 run "eventId = 12".
     */
    public void clearSelectedTags(int module, int moduleId) {
        if (module != 0 || moduleId == 0) {
            // tagsByActionType is called with distinctItems false, so the set holds tag ids rather
            // than item ids, which is what saveTag expects.
            for (Integer tagId : getPreparedQueries().tagsByActionType(module, null, null, moduleId, Global.currentLanguage, false, false, false, null, null)) {
                // Passing false makes saveTag delete the row for this tag, action type and event,
                // instead of inserting one.
                getPreparedQueries().saveTag(tagId, module, moduleId, false);
            }
        } else {
            String whereClause = "eventId = " + moduleId;
            getWritableDatabase().delete("SavedTags", whereClause, null);
        }
    }

    /**
     * Drops every saved tag of one action type, across all events.
     */
    public void deleteSavedTags(int actionType){
        String whereClause = "actionType = " + actionType;
        getWritableDatabase().delete("SavedTags", whereClause, null);
    }

    /**
     * Returns the value stored for a key, or null when the key is absent. The unique Config_key
     * index allows at most one row per key, so the first row is the only one.
     */
    public String getConfigValue(String key) {
        Cursor cursor = null;
        try {
            // The key is bound as an argument, so keys containing quotes reach SQLite as data.
            cursor = getWritableDatabase().query("Config", null, "key = ? ", new String[]{key}, null, null, null);

            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("value")) : null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    // Removes all config entries except timestamps, versions, chat state and the stored password.
    public void deleteConfig() {
        StringBuilder whereArgs = new StringBuilder();
        // IS NOT differs from != only for NULL. A row whose key is NULL counts as "not equal" and
        // is deleted too, where != would have kept it.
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
        whereArgs.append("mbUserPassword").append("'");

        // Everything not listed above goes. This includes the keys read elsewhere in this helper,
        // such as personalNewsEnabled and eventsTimeZone.
        getWritableDatabase().delete("Config", whereArgs.toString(), null);
    }

    /**
     * Inner, not static, class: it reads through the enclosing helper's database handles. Join
     * strings are built once per instance.
     *
     * Inner, not static, so every query goes through the enclosing helper's getWritableDatabase().
     * Every Cursor returned here stays open, and the caller must close it.
     *
     * Контейнер готовых запросов из разных разделов
     *
     * An inner, non-static class, so every query runs through the enclosing helper's database and
     * needs a helper instance.
     *
     * Non-static inner class: every query opens the database through the enclosing helper. Methods
     * returning a Cursor leave closing it to the caller.
     *
     * Inner class so that its queries can call the enclosing helper's databases and DAOs.
     *
     * Builds and runs the SQL queries for pdfs, locations, relations,
     * ratings, content, interactions, localizations and chats.
     */
    public class PreparedQueries {
        /**
         * Auctions can belong to an exhibitor or a facility, so both are joined. getAuctions then
         * requires a localized title on at least one of the two sides.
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
        /**
         * These aliases are used by where and column names below, e.g. "L._id" and "T._id" in
         * getItemsWithGroupTags, so renaming one means changing those too.
         *
         * The UR alias is used by getNetworkingUsers to keep only rating rows of the current user.
         */
        private String NETWORKING_USERS = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s LEFT JOIN %s as UR on L.%s = UR.%s",
                "MMUsers", "MMUserLocalization", "_id", "owner", "MMUserRatings", "_id", "other_user");
        /**
         * The L and R aliases are the base and localization tables. Columns used with this join
         * are written without a prefix, so their names must differ between the two tables.
         */
        private String LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", "Locations",
                "LocationLocalization", "_id", "owner");

        /**
         * Used only by timeLineLocationsByIds. TimeLineLocations and its localization table come
         * from PLAIN_TABLES, not from a model class.
         */
        private String TIME_LINE_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "TimeLineLocations",
                "TimeLineLocationLocalization", "_id", "owner");

        private String SPEAKERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Speakers",
                "SpeakerLocalization", "_id", "owner");

        /**
         * The same join that readAllNotifications and getAllNotReadNotifications build locally.
         * getPushNotifications uses this copy.
         */
        private String NOTIFICATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "PushNotification",
                "PushNotificationsLocalization", "_id", "owner");

        private String NOVELTY_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Novelties", "NoveltiesLocalization", "_id", "owner");

        private String PARTICIPANTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "Participants",
                "ParticipantLocalization", "_id", "owner");
    /**
     * Each PdfRelations row links an item to a Pdfs row through pdfId. getPdfs reads title and
     * pdfLink from Pdfs and filters by item and action type from the relation.
     */
    private String PDFS_RELATIONS_TABLE = String.format(
        "%s as L LEFT JOIN %s as R on L.%s = R.%s",
        "PdfRelations", "Pdfs",
        "pdfId",
        "_id"
    );

        /**
         * The S and SL aliases are the program and its localization. Queries over this join name
         * columns without a prefix, so the localized title and language resolve to SL.
         */
        private String PROGRAMS_TABLE = String.format("%s as S LEFT JOIN %s as SL on S.%s = SL.%s",
                "Programs",
                "ProgramLocalization", "_id", "owner");

        /**
         * Each ProgramSession row points at a Programs row through its session column. Every
         * result row is therefore that program with its localization, and getProgramSessions
         * filters by the session row's program column.
         */
        private String SESSIONS_TABLE = String.format("%s as S LEFT JOIN %s as P on S.%s = P.%s LEFT JOIN %s as PLOC on P.%s = PLOC.%s",
                "ProgramSession",
                "Programs", "session", "_id",
                "ProgramLocalization", "_id", "owner");

        /**
         * INNER JOIN keeps only categories that hold at least one tourist item, and it repeats a
         * category once per item. categoriesInTourists groups by C._id to get back to one row per
         * category.
         */
        private String CATEGORIES_EXIST_IN_TOURISTS = String.format("%s as C INNER JOIN %s as T on C.%s = T.%s" +
                        " LEFT JOIN %s as CL on C.%s = CL.%s" +
                        " LEFT JOIN %s as TL on T.%s = TL.%s",
                "categories",
                "TouristInfo", "_id", "category",
                "CategoryLocalization", "_id", "owner",
                "TouristicInfoLocalization", "_id", "owner");

        /**
         * The same pattern as the tourist version, so only categories that contain at least one
         * facility come back.
         */
        private String CATEGORIES_EXIST_IN_FACILITIES = String.format("%s as C INNER JOIN %s as F on C.%s = F.%s" +
                        " LEFT JOIN %s as CL on C.%s = CL.%s" +
                        " LEFT JOIN %s as FL on F.%s = FL.%s",
                "categories",
                "Facilities", "_id", "category",
                "CategoryLocalization", "_id", "owner",
                "FacilityLocalization", "_id", "owner");

        /**
         * Only categories with at least one FAQ section come back. The FL alias here means
         * SectionLocalization, not FacilityLocalization.
         */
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

        /**
         * INNER JOIN with ProgramsTourists keeps only tourist items linked to some program.
         * touristsInProgram then narrows these by program id.
         */
        private String TOURISTS_IN_PROGRAM_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s INNER JOIN %s as P on L.%s = P.%s",
                "TouristInfo", "TouristicInfoLocalization", "_id", "owner", "ProgramsTourists", "_id", "tourist");

    /**
     * Joins the relation on right_item_id, so each row is the tourist item on the right side of a
     * relation. touristsInTouristIds uses this table when its left flag is true and it filters
     * left_item_id by the given id.
     */
    private String TOURISTS_IN_TOURIST_RIGHT_TABLE = String.format(
        "%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s",
        "TouristInfo",
        "TouristicInfoLocalization",
        "_id",
        "owner",
        "ItemRelations",
        "_id",
        "right_item_id"
    );

    /**
     * The mirror of the right-side table. The tourist item here is the left side of the relation,
     * and the filter is on right_item_id.
     */
    private String TOURISTS_IN_TOURIST_LEFT_TABLE = String.format(
        "%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s",
        "TouristInfo",
        "TouristicInfoLocalization",
        "_id",
        "owner",
        "ItemRelations",
        "_id",
        "left_item_id"
    );

        /**
         * INNER JOINs on categories and CategoryLocalization drop tourist items that have no
         * category or no category localization.
         */
        private String TOURISTS_WITH_CATEGORIES_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s" +
                        " INNER JOIN %s as C on T.%s = C.%s" +
                        " INNER JOIN %s as CL on C.%s = CL.%s",
                "TouristInfo",
                "TouristicInfoLocalization", "_id", "owner",
                "categories", "category", "_id",
                "CategoryLocalization", "_id", "owner");

        /**
         * Programs reached through ProgramsTourists and TouristInfo. programsInTourists filters
         * the tourist column to a single id.
         */
        private String PROGRAM_IN_TOURISTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s" +
                        " INNER JOIN %s as P on L.%s = P.%s" +
                        " INNER JOIN %s as T on T.%s = P.%s",
                "Programs",
                "ProgramLocalization", "_id", "owner",
                "ProgramsTourists", "_id", "program",
                "TouristInfo", "_id", "tourist");

        /**
         * Positional arguments leave News without an alias, so its columns must be written as
         * "News.x". For example, the id becomes "News._id" and the join reads "News._id =
         * NL.owner".
         *
         * The News table is not aliased; %1$s is reused so the join refers to it by its full name.
         * Selected columns must use that name or NL/SM to avoid ambiguity on _id.
         */
        private String SUB_MODULES_NEWS_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
                "News", "NewsLocalization", "_id",
                "owner", "Submodule", "_id", "submoduleId");

        /**
         * Locations with their floor. Both localization tables are LEFT JOINed, so each query over
         * this join states the language on LL and FL itself.
         */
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

        /**
         * Used by getVideoAlbums. Its language filter needs a matching localization row, so an
         * album without one is left out.
         */
        private String VIDEO_ALBUMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "VideoAlbums",
                "VideoAlbumsLocalization", "_id", "owner");

        private String VIDEO_ITEMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "VideoItems",
                "VideoItemsLocalization", "_id", "owner");

        private String CONTENT_PAGES_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "ContentPages",
                "ContentPageLocalization", "_id", "owner");
        /**
         * Positional placeholders put GeoLocations.actionId against BeaconActions._id.
         * getGeoLocations drops rows whose action is missing by requiring A._id to be non-null.
         */
        private String GEO_LOCATION_WITH_ACTIONS_TABLE = String.format("%1$s as GL LEFT JOIN %2$s as A on GL.%3$s = A.%4$s",
                "GeoLocations",
                "BeaconActions",
                "actionId",
                "_id");

        /**
         * Built the same way as SUB_MODULES_NEWS_TABLE. Contentlist keeps its full name, and
         * getContentList rewrites a bare _id column to Contentlist._id.
         */
        private String SUB_MODULES_CONTENT_LIST_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
                "Contentlist",
                "ContentListLocalization",
                "_id",
                "owner",
                "Submodule",
                "_id",
                "submoduleId");

        /**
         * Tags with their localization, their optional group and that group's localization.
         * tagsByIds has to accept a null GLOC.language for tags without a group.
         */
        private String ALL_TAGS_TABLE = String.format("%s as T LEFT JOIN %s as TLOC on T.%s = TLOC.%s" +
                        " LEFT JOIN %s as G on T.%s = G.%s" +
                        " LEFT JOIN %s as GLOC on G.%s = GLOC.%s",
                "Tags", "TagsLocalization", "_id", "owner",
                "TagGroups", "groupId", "_id",
                "TagGroupsLocalization", "_id", "owner");

        /**
         * The look-and-feel rows with their localization. The home-button and module queries
         * filter this one join by type, actionType or _id.
         */
        private String HOME_BUTTONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s",
                "LooknFeel",
                "LFLocalization", "_id", "owner");

        /**
         * Each event is joined to the content pages that carry its id in eventId, so an event can
         * come back once per page. getEvents groups by E._id, and either side can supply the title
         * and the times.
         */
        private String EVENTS_TABLE = String.format("%s as E LEFT JOIN %s as EL on E.%s = EL.%s" +
                        " LEFT JOIN %s as C on E.%s = C.%s" +
                        " LEFT JOIN %s as CL on C.%s = CL.%s",
                "PublicEvents",
                "EventLocalization", "_id", "owner",
                "ContentPages", "_id", "eventId",
                "ContentPageLocalization", "_id", "owner");

        /**
         * Used by getGlobalEvents, which filters EL.language and orders by E.startTime and
         * E.endTime.
         */
        private String GLOBAL_EVENTS_TABLE = String.format("%s as E LEFT JOIN %s as EL on E.%s = EL.%s",
                "GlobalEvents",
                "GlobalEventLocalization", "_id", "owner");

        private String POLLS_TABLE = String.format("%1$s as L LEFT JOIN %2$s as R on L.%3$s = R.%4$s",
                "Polls",
                "PollLocalization",
                "_id",
                "owner");

        /**
         * Used by getPollAnswers, whose unprefixed title, language and poll columns resolve
         * against this pair.
         */
        private String POLL_ANSWERS_TABLE = String.format("%1$s as L LEFT JOIN %2$s as R on L.%3$s = R.%4$s",
                "PollAnswers",
                "PollAnswerLocalization",
                "_id",
                "owner");

        /**
         * The placeholders give "MMUserMatches as M LEFT JOIN MMUsers as U on M.other_user = U._id
         * LEFT JOIN MMUserRatings as R on (M.this_user = R.this_user AND M.other_user =
         * R.other_user)". R is therefore the rating this user gave the matched user.
         */
        private String MATCHED_USERS_TABLE = String.format("%1$s as M LEFT JOIN %2$s as U on M.%3$s = U.%4$s" +
                        " LEFT JOIN %5$s as R on (M.%7$s = R.%6$s AND M.%3$s = R.%8$s)",
                "MMUserMatches", "MMUsers", "other_user", "_id",
                "MMUserRatings", "this_user", "this_user", "other_user");

        /**
         * Messages with their author. getTimeLineMessages and getItemsWithGroupTags filter on the
         * author's name columns through U.
         */
        private String TIME_LINE_MESSAGES_TABLE = String.format("%1$s as T LEFT JOIN %2$s as U on T.%3$s = U.%4$s",
                "TimeLineMessages",
                "MMUsers",
                "user_id",
                "_id");

        /**
         * Each like row is joined to the user who gave it, through the like's user column.
         */
        private String TIME_LINE_MESSAGE_LIKES_TABLE = String.format("%1$s as T LEFT JOIN %2$s as U on T.%3$s = U.%4$s",
                "TimeLineMessagesLikes",
                "MMUsers",
                "user",
                "_id");

        /**
         * Reactions are joined to their author by user_id, like the messages themselves.
         */
        private String TIME_LINE_MESSAGE_REACTIONS_TABLE = String.format("%1$s as T LEFT JOIN %2$s as U on T.%3$s = U.%4$s",
                "TimeLineMessageReactie",
                "MMUsers",
                "user_id",
                "_id");

        /**
         * Tourist items with their category and optional map icon. getTouristsForMap orders by
         * C.sequence, which comes from this join.
         */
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
         *
         * Unqualified language and parentId in the hamburger selection resolve against the tables
         * joined here.
         */
        private final String HAMBURGER_ITEMS_TABLE = String.format("%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s"
                , "Submodule", "Contentlist", "_id", "submoduleId", "ContentListLocalization", "_id", "owner");
        /**
         * Separate from the hamburger join, so a change to one of the two strings leaves the other
         * as it is.
         */
        private final String TUTORIAL_ITEMS_TABLE = String.format("%1$s LEFT JOIN %2$s ON %1$s." +
                        "%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s", "Submodule",
                "Contentlist", "_id", "submoduleId",
                "ContentListLocalization", "_id", "owner");

        /**
         * Lists the programs running on one day. A program qualifies when its start date is on or
         * before dayValue and its end date is on or after it. Both are compared as text on the
         * first ten characters, so dayValue must use the same leading date layout as the stored
         * times.
         */
        public Cursor programsForDay(String language, int eventId, String dayValue, boolean onlyFavorites,
                                     Boolean sessionsEnabled, Set<Integer> programWhiteList, String... columns) {

            SQLiteDatabase db = getWritableDatabase();

            StringBuilder whereArgs = new StringBuilder();
            whereArgs.append("localizedProgramsTitle").append(" IS NOT NULL AND ").append("language").append(" = ? ");
            whereArgs.append("and SUBSTR(").append("startTime").append(", 1, 10) <= ? and SUBSTR(");
            whereArgs.append("endTime").append(", 1, 10) >= ? and SUBSTR(");
            // Drops a program whose end is exactly midnight at the start of dayValue. A program
            // that ends at midnight is then not listed again on the following day.
            whereArgs.append("endTime").append(", 1, 19) != ? AND ");
            whereArgs.append("eventId").append(" = ").append(eventId);

            // Favorites mode shows favorite or general programs whatever their private flag. The
            // normal mode shows only public programs.
            if (onlyFavorites) {
                whereArgs.append(" AND (").append("favorite").append(" = 1 OR ").append("general").append(" = 1)");
            } else {
                whereArgs.append(" AND ").append("private").append(" = ").append(0).append(" ");
            }

            // A null sessionsEnabled leaves session programs and plain programs mixed. true or
            // false keeps only one kind.
            if (sessionsEnabled != null) {
                whereArgs.append(" AND ").append("sessionsEnabled").append(" = ").append(sessionsEnabled ? 1 : 0);
            }

            if (programWhiteList != null && !programWhiteList.isEmpty()) {
                // The whitelist is spliced as literal ids, e.g. {4, 9} gives "_id in (4, 9)". An
                // empty set adds no filter at all.
                whereArgs.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", programWhiteList)).append(")");
            }

            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");

            // The four placeholders in order are language, dayValue twice for the date bounds, and
            // dayValue plus " 00:00:00" for the midnight check.
            return db.query(PROGRAMS_TABLE, columns, whereArgs.toString(),
                    new String[]{language, dayValue, dayValue, dayValue + " 00:00:00"}, null, null, orderBy);
        }

        /**
         * Returns one row per program of the event rather than one row per day, ordered by start
         * time. The language is the only bound argument, and every other filter is spliced in.
         */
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

            // Characters 12 to 19 are the time part of a "date time" value. A program whose end
            // time reads 00:00:00 is treated as having no end time and is left out.
            if (excludeNoEndTimePrograms) {
                whereArgs.append(" AND SUBSTR(").append("endTime").append(", 12, 8) != '00:00:00'");
            }

            if (programWhiteList != null && !programWhiteList.isEmpty()) {
                whereArgs.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", programWhiteList)).append(")");
            }

            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");

            return db.query(PROGRAMS_TABLE, columns, whereArgs.toString(),
                    new String[]{language}, null, null, orderBy);
        }

        /**
         * query is used as a LIKE pattern as given, so the caller supplies any % wildcards.
         * Private programs are always excluded here.
         */
        public Cursor searchPrograms(String language, int eventId, String query, String... columns) {

            SQLiteDatabase db = getWritableDatabase();

            String whereArgs = "language = ? AND (localizedProgramsFullDescription LIKE ? OR " +
                    " localizedProgramsTitle LIKE ?) AND private = 0 AND eventId = " + eventId;

            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");

            // The same pattern string is bound twice, once for the description and once for the
            // title.
            return db.query(PROGRAMS_TABLE, columns, whereArgs, new String[]{language, query, query}, null, null, orderBy);
        }

        /**
         * Sessions of one program visible to the user: those that are public, or private but
         * marked as favorite.
         */
        public Cursor getProgramSessions(String language, int programId, String...columns) {

            StringBuilder whereArgs = new StringBuilder();
            whereArgs.append("language").append(" = ? AND ").append("localizedProgramsTitle").append(" IS NOT NULL AND ");
            whereArgs.append("program").append(" = ? AND (").append("private").append(" = 0 OR ").append("favorite").append(" = 1)");


            // CAST(title AS int) takes the leading number of a title, and text without one becomes
            // 0. Within one start time, titles "2 A", "10 B" and "C" sort as C (0), 2 A, then 10
            // B, with the text collation as the last tie-break.
            String orderBy = String.format("%1$s, CAST(%2$s AS int), %2$s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");

            return getWritableDatabase().query(SESSIONS_TABLE, columns, whereArgs.toString(),
                    new String[]{language, String.valueOf(programId)}, null, null, orderBy);
        }

        /**
         * Follows program, then location, then floor. A name is returned only when both the
         * location and its floor are localized in the language, and the floor has overview set to
         * 0. It returns the first such location title, or null.
         */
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
            whereArgs.append("LLOC.").append("language").append(" = ? AND FLOC.").append("language").append(" = ? ")
                        .append("AND S.").append("_id").append(" = ? AND F.").append("overview").append(" = 0");

            // Reads through getReadableDatabase, where most of this class uses
            // getWritableDatabase. The result is the same for a plain query.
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

        /**
         * Returns the floor of a location, or -1 when no Locations row has that id.
         */
        public int getFloorIdByLocation(int locationId) {
            String whereArgs = String.format("%s = ?", "_id");
            String[] columns = new String[] {"floor"};
            Cursor scrapCursor = getWritableDatabase().query("Locations", columns, whereArgs,
                    new String[]{String.valueOf(locationId)}, null, null, null);
            try {
                return scrapCursor.moveToFirst() ? scrapCursor.getInt(scrapCursor.getColumnIndex("floor")) : -1;

            } finally {
                scrapCursor.close();
            }
        }

        /**
         * True when the location's floor has a localization row in the given language. A missing
         * location gives floor -1, which no localization owner matches, so the result is false.
         */
        public boolean isFloorLocalizedByLocationId(int locationId, String language) {
            String whereArgs = String.format("%s = ? AND %s = ?", "owner", "language");
            String[] columns = new String[] {"localizedFloorTitle"};
            String[] args = new String[] {String.valueOf(getFloorIdByLocation(locationId)), language};
            Cursor scrapCursor = getWritableDatabase().query("FloorLocalization", columns, whereArgs, args, null, null, null);
            try {
                return scrapCursor.moveToFirst();

            } finally {
                scrapCursor.close();
            }
        }


        /**
         * Notifications visible in a language for an event, newest first by push_timestamp. They
         * use the same title and event rules as the unread count. A non-empty id set narrows them
         * further, and an empty or null set adds no filter.
         */
        public Cursor getPushNotifications(String lang, Set<Integer> ids, int eventId, String... columns) {
            StringBuilder whereSb = new StringBuilder();
            whereSb.append("(").append("title").append(" IS NOT NULL OR(")
                    .append("localizedTitle").append(" IS NOT NULL AND ")
                    .append("language").append(" = ?))");
            if (eventId != 0) {
                whereSb.append(" AND (").append("eventId").append(" = ").append(eventId).append(" OR ")
                        .append("eventId").append(" = 0)");
            } else {
                whereSb.append(" AND ").append("eventId").append(" = 0");
            }
            if (ids != null && !ids.isEmpty()) {
                whereSb.append(" AND ").append("_id");
                whereSb.append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }
            Cursor c = getWritableDatabase().query(NOTIFICATIONS_TABLE, columns, whereSb.toString(), new String[]{lang},
                    null, null, "push_timestamp DESC");
            return c;
        }

        public Cursor getExhibitors(String lang, int eventId, boolean favorites, Set<Integer> ids, String searchValue,
                                    boolean sortWithLocationOrder, String... columns) {
            StringBuilder from = new StringBuilder();
            StringBuilder order = new StringBuilder();
            StringBuilder where = new StringBuilder()
                    .append(sortWithLocationOrder ? "ILOC." : "").append("title").append(" IS NOT NULL AND ")
                    .append(sortWithLocationOrder ? "ILOC." : "").append("language").append(" = ?");
            if (favorites) {
                where.append(" AND ").append("favorite").append(" = 1");
            }
            // Explicit ids replace the event filter instead of adding to it, so exhibitors from
            // any event can be listed by id.
            if (ids != null && !ids.isEmpty()) {
                where.append(" AND ").append(sortWithLocationOrder ? "I." : "").append("_id");
                where.append(" in (").append(TextUtils.join(", ", ids)).append(")");
            } else {
                where.append(" AND ").append("eventId").append(" = ").append(eventId);
            }
            if (!TextUtils.isEmpty(searchValue)) {
                where.append(" AND (")
                        .append("title").append(" like ? OR ")
                        .append("localizedExhibitorBriefDescription").append(" like ? OR ")
                        .append("localizedExhibitorFullDescription").append(" like ?)");
            }
            // No GROUP BY is used here, so an exhibitor related to two locations appears once per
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
                from.append("Exhibitors").append(" AS L LEFT JOIN ").append("ExhibitorLocalization").append(" AS R ON L.")
                        .append("_id").append(" = R.").append("owner");
                order.append("title").append(" COLLATE LOCALIZED");
            }
            // The search value is bound three times, one for each LIKE column, right after the
            // language.
            String[] selectionArgs = TextUtils.isEmpty(searchValue) ? new String[]{lang} : new String[]{lang, searchValue, searchValue, searchValue};
            if (sortWithLocationOrder) {
                // The location and floor language filters are bound after the search arguments.
                selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 2);
                // The last two slots match the two "= ?" language filters appended in the location
                // branch. With a search value the argument order is lang, three search values,
                // lang, lang.
                selectionArgs[selectionArgs.length - 2] = lang;
                selectionArgs[selectionArgs.length - 1] = lang;
            }
            Cursor c = getWritableDatabase().query(from.toString(), columns, where.toString(),
                    selectionArgs,
                    null, null, order.toString());
            return c;
        }

        /**
         * Works like getExhibitors, with three differences: only sponsors with inList = 1 are
         * shown, there is no event filter, and the relation's left type is 6.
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
            Cursor c = getWritableDatabase().query(from.toString(), columns, where.toString(),
                    selectionArgs,
                    sortWithLocationOrder ? "I._id" : null, null, order.toString());
            return c;
        }

        /**
         * Speakers of one event, optionally only favorites, a set of ids, or a search hit. The
         * caller's orderBy is used as given, with no default order.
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
         * Builds a comma-separated line of speaker names for one schedule. For example, first name
         * "F", insertion "I" and full name "N" give "F I N", and a second speaker adds ", " and
         * their name. A missing first name or insertion is skipped together with its space.
         */
        public String getSpeakersListForSchedule(String lang, int scheduleId) {
            Cursor c = null;
            StringBuilder sb = new StringBuilder();
            try {

                String[] columns = {"localizedSpeakerFirstName",
                        "localizedSpeakerFullName",
                        "insertion"};
                // isLeft is true with left type 1 and right type 4. getItemRelations therefore
                // returns the speakers on the right side of relations whose left item is this
                // schedule, in relation order.
                c = getItemRelations(true, 0, lang, scheduleId,
                        1, 4, columns);
                if (c.moveToFirst()) {
                    do {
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
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            return sb.toString();
        }

        /**
         * Teams, with their titles taken from the shared Localizations table under action type 76.
         * Only teams that appear on the left of a relation of that type are listed, ordered by
         * most likes first.
         */
        public Cursor getTeams(String lang, boolean favorites, Set<Integer> ids, String searchValue,
                               String... columns) {
            StringBuilder from = new StringBuilder().append("Teams").append(" AS I")
                    .append(" LEFT JOIN ").append("Localizations").append(" AS ILOC ON I.").append("_id")
                    .append(" = ILOC.").append("itemId")
                    .append(" LEFT JOIN ").append("ItemRelations").append(" AS IR ON I.").append("_id")
                    .append(" = IR.").append("left_item_id");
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
            String order = String.format("%s DESC, %s COLLATE LOCALIZED", "likes", "title");
            String boundLang = String.valueOf(lang);
            // Grouping by I._id collapses the one row per relation that the join produces.
            // String.valueOf keeps a null language from being passed as a bind argument.
            Cursor c = getWritableDatabase().query(from.toString(), columns, where.toString(),
                    TextUtils.isEmpty(searchValue) ? new String[]{boundLang} : new String[]{boundLang, searchValue, searchValue},
                    "I._id", null, order);
            return c;
        }

        /**
         * Event albums ordered by sequence, then by title. The event id is spliced into the WHERE
         * clause, and nothing is bound.
         */
        public Cursor getAlbums(int eventId, String... columns) {
            String order = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
            return getWritableDatabase().query("Albums", columns, "eventId = " + eventId,
                    null, null, null, order);
        }

        /**
         * Album order comes from sequence, with the localized collation of title as the tie-break.
         */
        public Cursor getVideoAlbums(String language, String... columns) {
            String where = String.format("%s = ?", "language");
            String order = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
            return getWritableDatabase().query(VIDEO_ALBUMS_TABLE, columns, where, new String[]{language},
                    null, null, order);
        }

        /**
         * The album id is bound as text against the album column; SQLite converts it for the
         * comparison.
         */
        public Cursor getVideoItems(String language, int albumId, String... columns) {
            String where = String.format("%s = ? AND %s = ?", "album", "language");
            String order = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
            return getWritableDatabase().query(VIDEO_ITEMS_TABLE, columns, where, new String[]{String.valueOf(albumId), language},
                    null, null, order);
        }

        /**
         * Albums of one user, sorted by title only.
         */
        public Cursor getUserAlbums(int userId, String... columns) {
            String where = String.format("%s = %s", "user_id", userId);
            String order = String.format("%s COLLATE LOCALIZED", "title");
            return getWritableDatabase().query("UsersAlbums", columns, where, null,
                    null, null, order);
        }

        /**
         * Participants need both a first name and a full name in the language. Nine columns are
         * searched, so the search value is bound nine times after the language.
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
         * News of one action type. showOnly keeps items flagged from the back end, favorites keeps
         * the user's own favorites, and addNullActionType also lets in news with no action type.
         * Explicit ids replace the event filter.
         */
        public Cursor getNews(int actionType, int eventId, boolean favorites, boolean addNullActionType, boolean showOnly,
                              String language, Set<Integer> ids, String searchValue, String... columns) {
            StringBuilder builder = new StringBuilder();
            builder.append("(").append("localizedNewsTitle").append(" is NOT NULL) AND ")
                    .append("language").append(" = ?");
            if (showOnly) {
                builder.append(" AND ").append("favoriteSetFromBackEnd").append(" = 1");
            }
            if (favorites) {
                builder.append(" AND ").append("favorite").append(" = 1");
            }
            if (ids != null && !ids.isEmpty()) {
                // The id filter names the News table in full, because the joined localization and
                // Submodule tables have columns of the same name.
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
                if ("_id".equals(columns[i])) {
                    StringBuilder columnName = new StringBuilder(10 * columns.length);
                    columnName.append("News").append(".").append(columns[i]);
                    columns[i] = columnName.toString();
                }
            }
            // Newest date first, then title. The order uses the News date column, not anything
            // from the submodule.
            String order = String.format("%s DESC, %s COLLATE LOCALIZED", "date_column", "localizedNewsTitle");
            return getWritableDatabase().query(SUB_MODULES_NEWS_TABLE, columns, builder.toString(),
                    TextUtils.isEmpty(searchValue) ? new String[]{language} : new String[]{language, searchValue, searchValue, searchValue},
                    null, null,
                    order);
        }

        /**
         * Localized locations among the given ids. An empty collection gives "in ()", which SQLite
         * accepts and which matches nothing.
         */
        public Cursor locationsByIds(String language, Collection<? extends Integer> ids, String ... columns) {
            SQLiteDatabase db = getWritableDatabase();
            String where = "localizedLocationTitle" + " IS NOT NULL AND " +
                    "_id" + " in (" + TextUtils.join(", ", ids) + ") AND " +
                    "language" + " = ?";
            final String order = String.format("%s, %s COLLATE LOCALIZED", "locations_order", "localizedLocationTitle");
            return db.query(LOCATIONS_TABLE, columns, where, new String[]{language},
                    null, null, order);
        }

        /**
         * Follows the same rules as locationsByIds, but over the time-line locations, ordered by
         * sequence instead of location order.
         */
        public Cursor timeLineLocationsByIds(String language, Collection<? extends Integer> ids, String ... columns) {
            String where = "localizedTimeLineLocationTitle" + " IS NOT NULL AND " +
                    "_id" + " in (" + TextUtils.join(", ", ids) + ") AND " +
                    "language" + " = ?";

            final String order = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedTimeLineLocationTitle");

            return getWritableDatabase().query(TIME_LINE_LOCATIONS_TABLE, columns, where, new String[]{language},
                    null, null, order);

        }

        /**
         * Возвращает все точки по этажам в соответствии с фильтром
         *
         * @param language language
         * @param floorsId идентификаторы для фильтра
         * @param columns  Колонки которые требуется указать
         * @return курсор
         */
        public Cursor floorsWithLocationsByIds(String language, Collection<? extends Integer> floorsId, String... columns) {
            // The ids are matched against L._id, the location rows. Only locations with fictive =
            // 0 that have both a location and a floor title in the language are returned.
            String where = String.format("%s IS NOT NULL AND %s IS NOT NULL AND %s in (%s) AND LL.%s = ? AND FL.%s = ? AND L.%s = 0",
                    "localizedLocationTitle", "localizedFloorTitle", "L._id", TextUtils.join(", ", floorsId), "language", "language", "fictive"
            );

            // Sorted by floor order and floor title, then location order, then the location title,
            // read as a number when it contains no letters.
            String orderBy = String.format("%3$s, %1$s, %4$s, CASE WHEN (%2$s GLOB '*[A-Za-z]*') THEN %2$s ELSE CAST(%2$s AS int) END",
                    "localizedFloorTitle", "localizedLocationTitle", "floors_order", "locations_order");

            SQLiteDatabase database = getWritableDatabase();
            return database.query(FLOOR_LOCATIONS_TABLE, columns, where, new String[]{language, language}, null, null, orderBy);
        }

        public Cursor touristsInProgram(String language, Set<Integer> programIds, String... columns) {
            SQLiteDatabase database = getWritableDatabase();

            // The program ids are spliced into IN; an empty set matches nothing.
            String where = String.format("%s IS NOT NULL AND %s in (%s) AND %s = ?", "localizedTitle",
                    "program", TextUtils.join(", ", programIds), "language");

            ArrayList<String> columnsList = new ArrayList<>();
            // P.tourist is put in front of the caller's columns, so it is always column 0 of the
            // cursor.
            columnsList.add("P.tourist");

            columnsList.addAll(Arrays.asList(columns));

            columns = columnsList.toArray(new String[columnsList.size()]);

            // Сортировка
            String orderBy = String.format("P.%s, %s COLLATE LOCALIZED", "pt_order", "localizedTitle");

            return database.query(
                    TOURISTS_IN_PROGRAM_TABLE, columns,
                    where, new String[]{
                            language
                    }, null, null, orderBy);
        }

        /**
         * Возвращает все достопримечательности с их категориями
         *
         * @param language язык
         * @param columns  колонки
         * @param touristInfoItems     туристические достопримечательности для отображения
         * @return курсор
         */
        public Cursor touristsWithCategories(String language, Set<Integer> touristInfoItems, String... columns) {
            SQLiteDatabase database = getWritableDatabase();

            StringBuilder whereSB = new StringBuilder();
            // Each localization has its own language check. A tourist item must be localized, and
            // so must its category.
            whereSB.append("localizedTitle").append(" IS NOT NULL AND ")
                    .append("localizedCategoryTitle").append(" IS NOT NULL AND ")
                    .append("TL.language").append(" = ? AND ")
                    .append("CL.language").append(" = ?")
                    .append(" AND ")
                    .append("T._id").append(" in (")
                    .append(TextUtils.join(", ", touristInfoItems))
                    .append(")");

            // Сортировка категорий
            String orderBy = String.format("C.%1$s, CL.%2$s COLLATE LOCALIZED, T.%1$s, TL.%3$s COLLATE LOCALIZED",
                    "sequence", "localizedCategoryTitle", "localizedTitle");

            return database.query(TOURISTS_WITH_CATEGORIES_TABLE, columns, whereSB.toString(),
                    new String[]{language, language}, null, null, orderBy);
        }

        /**
         * Возвращает все непубличные программы, в которые входит туристическая достопримечательность
         *
         * @param language       язык
         * @param touristId     идентификатор достопримечательности
         * @param columns        список колонок
         * @return курсор
         */
        public Cursor programsInTourists(String language, int touristId, String... columns) {
            SQLiteDatabase database = getWritableDatabase();

            // The tourist id is formatted into a one-element IN list. Private programs are
            // dropped.
            String where = String.format("%s IS NOT NULL AND %s = ? AND %s in (%s) and %s = 0",
                    "localizedProgramsTitle", "language", "tourist", String.valueOf(touristId), "private");

            // Сортировка
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");

            return database.query(
                    PROGRAM_IN_TOURISTS_TABLE, columns,
                    where, new String[]{
                            language
                    }, null, null, orderBy);
        }

        /**
         * Only the number of rows is needed, so just _id is selected.
         */
        public int countOfBuildings(String language) {
            Cursor cursor = allBuildings(language, "_id");

            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        public Cursor allBuildings(String language, String... columns) {
            SQLiteDatabase database = getWritableDatabase();

            // Условие выборки
            String where = String.format("%s IS NOT NULL AND %s = ?",
                    "localizedBuildingTitle", "language");

            // Сортировка
            String orderBy = String.format("%s, %s COLLATE LOCALIZED",
                    "buildings_order", "localizedBuildingTitle");

            // Отправка запроса в БД
            return database.query(
                    BUILDINGS_TABLE, columns,
                    where, new String[]{
                            language
                    }, null, null, orderBy);
        }

        /**
         * Возвращает все этажи
         *
         * @param language язык выбора
         * @param buildingId здание, к которому прикреплены этажи (-1 - все здания)
         * @param columns  колонки, которые будут доступны для выбора
         * @return курсор
         */
        public Cursor getFloors(String language, int buildingId, String... columns) {
            // Floors localized in the language. A building id other than -1 keeps only that
            // building's floors.
            SQLiteDatabase database = getWritableDatabase();

            StringBuilder where = new StringBuilder();
            where.append("localizedFloorTitle").append(" IS NOT NULL AND ")
                    .append("language").append(" = ?");

            if (buildingId != -1) {
                where.append(" AND ").append("building").append(" in (").append(String.valueOf(buildingId)).append(")");
            }

            // Сортировка
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "floors_order", "localizedFloorTitle");

            return database.query(
                    FLOORS_TABLE, columns,
                    where.toString(), new String[]{
                            language
                    }, null, null, orderBy);
        }

        /**
         * Получение новинок
         *
         * @param language     язык выбора
         * @param isNeedFavorite нужно ли что бы было избранное
         * @param isNeedVisited  нужно ли что бы было просмотренное
         * @param noveltyId    идентификаторы новинок для фильтра
         * @param searchData   строка поиска
         * @param sortColumn   колонка, по которой сортируется
         * @param columns      список колонок
         * @return курсор
         */
        public Cursor getNovelties(String language, boolean isNeedFavorite, Boolean isNeedVisited, Set<Integer> noveltyId, String searchData, String sortColumn, String... columns) {
            // Novelties with optional filters. isNeedVisited null means both visited and
            // unvisited, and sortColumn is handed to the query as its ORDER BY.
            SQLiteDatabase database = getWritableDatabase();

            StringBuilder where = new StringBuilder();
            where.append("title").append(" IS NOT NULL AND ")
                    .append("language").append(" = ?");

            if (isNeedFavorite) {
                where.append(" AND ").append("favorite").append(" = 1");
            }

            if (isNeedVisited != null) {
                where.append(" AND ").append("visited").append(" = ").append((isNeedVisited) ? 1 : 0);
            }

            if (!TextUtils.isEmpty(searchData)) {
                where.append(" AND ")
                        .append("(")
                        .append("title")
                        .append(" like ?")
                        .append(" OR ")
                        .append("briefDescription")
                        .append(" like ?")
                        .append(" OR ")
                        .append("fullDescription")
                        .append(" like ?")
                        .append(")");
            }

            if (noveltyId != null && !noveltyId.isEmpty()) {
                where.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", noveltyId)).append(")");
            }

            return database.query(NOVELTY_TABLE, columns, where.toString(), TextUtils.isEmpty(searchData) ?
                    new String[]{language} : new String[]{language, searchData, searchData, searchData}, null, null, sortColumn);
        }

        /**
         * Calls getNovelties with isNeedVisited set to false and sorted by n_sequence. It returns
         * the lowest n_sequence among unvisited localized novelties, or 0 when there are none.
         */
        public int getAvailableNoveltyOrder(String language) {
            Cursor cursor = null;
            try {
                cursor = getNovelties(language, false, false, null, null, "n_sequence", "n_sequence");

                return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("n_sequence")) : 0;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        /**
         * Возвращает все категории в достопримечательностях
         *
         * @param language язык выбора
         * @param columns  колонки, которые будут доступны для выбора
         * @return курсор
         */
        public Cursor categoriesInTourists(String language, String[] columns,
                                           Set<Integer> categoriesIds, boolean enumerableFavoritesOnly, Set<Integer> touristIds,
                                           String queryText, boolean noItems) {
            // Categories of tourist items, one row per category. Both the category and the item
            // must be localized, and the item must have displayInInfoList = 1.
            SQLiteDatabase database = getWritableDatabase();

            StringBuilder where = new StringBuilder();
            where.append("CL.language").append(" = ? AND ")
                    .append("TL.language").append(" = ?")
                    .append(" AND ").append("displayInInfoList").append(" = 1");

            // noItems forces an empty result that still has the requested columns.
            if (noItems) {
                where.append(" AND 1 = 0");
            }

            if (categoriesIds != null && !categoriesIds.isEmpty()) {
                where.append(" AND C.").append("_id").append(" in (").append(TextUtils.join(", ", categoriesIds)).append(")");
            }

            if (enumerableFavoritesOnly) {
                where.append(" AND ").append("favorite").append(" = 1");
            }

            if (!TextUtils.isEmpty(queryText)) {
                where.append(" AND ")
                        .append("(")
                        .append("localizedFullDescription")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedTitle")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("address")
                        .append(" LIKE ?")
                        .append(")");
            }

            if (touristIds != null && !touristIds.isEmpty()) {
                where.append(" AND T.").append("_id").append(" in (").append(TextUtils.join(", ", touristIds)).append(")");
            }

            ArrayList<String> columnsList = new ArrayList<>();
            // C._id and the category image, aliased as category_logo, are always the first two
            // columns, before the caller's own.
            columnsList.add("C._id");
            columnsList.add("C.image as category_logo");
            columnsList.addAll(Arrays.asList(columns));

            columns = columnsList.toArray(new String[columnsList.size()]);

            // Сортировка
            String orderBy = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");

            return database.query(CATEGORIES_EXIST_IN_TOURISTS, columns, where.toString(),
                    TextUtils.isEmpty(queryText) ? new String[]{language, language} : new String[]{language, language, queryText, queryText, queryText}, "C._id", null, orderBy);
        }

        /**
         * Получение туристических достопримечательностей по категории
         *
         * @param language     язык выбора
         * @param categoryId   категория
         * @param itemIds     идентификаторы туристических достопримечательностей
         * @param isNeedFavorite нужно ли что бы достопримечательности были избранными
         * @param searchData   строка поиска
         * @return курсор
         */
        public Cursor touristsByCategory(String language, int categoryId, Set<Integer> itemIds, boolean isNeedFavorite,
                                         String searchData) {
            // Tourist items of one category with a fixed set of columns. The image and title are
            // aliased to item_logo and item_title, the same aliases that facilitiesByCategory and
            // faqByCategory use.
            SQLiteDatabase database = getWritableDatabase();

            StringBuilder where = new StringBuilder();
            where.append("language").append(" = ? AND ").append("category").append(" = ?")
                    .append(" AND ").append("displayInInfoList").append(" = 1");

            if (itemIds != null && !itemIds.isEmpty()) {
                where.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", itemIds)).append(")");
            }

            if (isNeedFavorite) {
                where.append(" AND ").append("favorite").append(" = 1");
            }

            if (!TextUtils.isEmpty(searchData)) {
                where.append(" AND ")
                        .append("(")
                        .append("localizedFullDescription")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedTitle")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("address")
                        .append(" LIKE ?")
                        .append(")");
            }

            ArrayList<String> columnsList = new ArrayList<>();
            columnsList.add("_id");
            columnsList.add("category");
            columnsList.add("favorite");
            columnsList.add("T.image as item_logo");
            columnsList.add("localizedTitle as item_title");
            columnsList.add("status");

            String[] columns = columnsList.toArray(new String[columnsList.size()]);

            // Сортировка
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedTitle");

            return database.query(TOURIST_TABLE, columns, where.toString(), TextUtils.isEmpty(searchData) ?
                    new String[]{language, String.valueOf(categoryId)} : new String[]{language, String.valueOf(categoryId), searchData, searchData, searchData}, null, null, orderBy);

        }

        /**
         * Возвращает все достопримечательности для карты
         * @param language язык
         * @param columns  колонки
         * @param touristsForMapItems     туристические достопримечательности для отображения
         * @return курсор
         */
        public Cursor getTouristsForMap(String language, Set<Integer> touristsForMapItems,
                                        boolean favorites, boolean needSort, String queryText, String... columns) {

            // Tourist items for the map in one language, optionally narrowed by ids, favorites and
            // a search text.
            SQLiteDatabase database = getWritableDatabase();
            StringBuilder where = new StringBuilder();
            where.append("language").append(" = ? AND ")
                    .append("displayInInfoList").append(" = 1");

            if (touristsForMapItems != null && !touristsForMapItems.isEmpty()) {
                where.append(" AND ").append("T.").append("_id").append(" in (").append(TextUtils.join(", ", touristsForMapItems)).append(")");
            }

            if (favorites) {
                where.append(" AND ").append("favorite").append(" = 1");
            }

            if (!TextUtils.isEmpty(queryText)) {
                where.append(" AND ")
                        .append("(")
                        .append("localizedFullDescription")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedTitle")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("address")
                        .append(" LIKE ?")
                        .append(")");
            }

            // Categories with the highest sequence come first, then items in sequence order.
            // Titles are ordered with NOCASE here rather than the localized collation.
            String orderBy = String.format("C.%s DESC, T.%s, %s COLLATE NOCASE",
                    "sequence", "sequence", "localizedTitle");

            Cursor cursor = database.query(TOURIST_FOR_MAP_TABLE, columns, where.toString(),
                    TextUtils.isEmpty(queryText) ? new String[]{language} : new String[]{language, queryText, queryText, queryText}, null, null, orderBy);

            return cursor;
        }

        /**
         * Возвращает все категории в услугах
         *
         * @param language   язык выбора
         * @param categoriesId Категории, по которым требуется выбрать
         * @param itemIds    услуги, по которым требуется выбрать
         * @param columns    колонки, которые будут доступны для выбора
         * @return курсор
         */
        public Cursor categoriesInFacilities(String language, Set<Integer> categoriesId, Set<Integer> itemIds,
                                              String queryText, boolean noItems, String[] columns) {

            // Выбор по идентификатору и языку
            StringBuilder where = new StringBuilder();
            where.append("CL.language").append(" = ? AND ")
                    .append("FL.language").append(" = ?");

            // Same forced-empty rule as categoriesInTourists.
            if (noItems) {
                where.append(" AND 1 = 0");
            }

            if (!TextUtils.isEmpty(queryText)) {
                where.append(" AND ")
                        .append("(")
                        .append("localizedFacilityFullDescr")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedFacilityTitle")
                        .append(" LIKE ?")
                        .append(")");
            }

            if (categoriesId != null && !categoriesId.isEmpty()) {
                where.append(" AND C.").append("_id").append(" in (").append(TextUtils.join(", ", categoriesId)).append(")");
            }

            if (itemIds != null && !itemIds.isEmpty()) {
                where.append(" AND F.").append("_id").append(" in (").append(TextUtils.join(", ", itemIds)).append(")");
            }

            ArrayList<String> columnsList = new ArrayList<>();
            columnsList.add("C._id");
            columnsList.add("C.image as category_logo");
            columnsList.addAll(Arrays.asList(columns));

            columns = columnsList.toArray(new String[columnsList.size()]);

            // Сортировка
            String orderBy = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");

            return SQLiteDataHelper.this.getWritableDatabase().query(CATEGORIES_EXIST_IN_FACILITIES, columns, where.toString(),
                    TextUtils.isEmpty(queryText) ? new String[]{language, language} : new String[]{language, language, queryText, queryText}, "C._id", null, orderBy);
        }

        /**
         * Facilities of one category with the same item_logo and item_title aliases as
         * touristsByCategory. The search covers the full description and the title.
         */
        public Cursor facilitiesByCategory(String language, int categoryId, Set<Integer> itemIds,
                                            String searchData) {
            SQLiteDatabase database = getWritableDatabase();

            StringBuilder where = new StringBuilder();
            where.append("language").append(" = ? AND ")
                    .append("category").append(" = ?");

            if (!TextUtils.isEmpty(searchData)) {
                where.append(" AND ")
                        .append("(")
                        .append("localizedFacilityFullDescr")
                        .append(" LIKE ?")
                        .append(" OR ")
                        .append("localizedFacilityTitle")
                        .append(" LIKE ?")
                        .append(")");
            }

            if (itemIds != null && !itemIds.isEmpty()) {
                where.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", itemIds)).append(")");
            }

            ArrayList<String> columnsList = new ArrayList<>();
            columnsList.add("_id");
            columnsList.add("category");
            columnsList.add("F.image as item_logo");
            columnsList.add("localizedFacilityTitle as item_title");

            String[] columns = columnsList.toArray(new String[columnsList.size()]);

            // Сортировка
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedFacilityTitle");
            return database.query(
                    FACILITIES_TABLE, columns,
                    where.toString(), TextUtils.isEmpty(searchData) ? new String[]{language, String.valueOf(categoryId)} : new String[]{language, String.valueOf(categoryId), searchData, searchData},
                    null, null, orderBy);

        }

        /**
         * Возвращает все пункты, теги которых удовлетворяют условиям
         *
         * @param showType               Тип отображения, к которому нужно получить данные
         * @param language               язык
         * @param filteredProgramIds  Выбранные теги, хотя бы один из которых должен быть у элемента
         * @param conditionalElementIds Выбранные теги с условием "И"
         * @return набор идентификаторов подходящих элементов
         */
        public HashSet<Integer> getItemsWithConditionalTags(int showType, String language,
                                                     Set<Integer> filteredProgramIds,
                                                     Set<Integer> conditionalElementIds) {

            // Collects the ids of tourist items (showType 15) or facilities (showType 29) whose
            // tags satisfy the filter. Each row is checked through getTagsIdsForItem, which
            // includes and-conditional tags from every group.
            HashSet<Integer> conditionalIds = new HashSet<>();

            String tableName = null;
            String commonLanguageColumn = null;
            String idsColumn = null;

            switch (showType) {
                // достопримечательности
                case 15:
                    tableName = TOURIST_TABLE;
                    commonLanguageColumn = "language";
                    idsColumn = "_id";
                    break;
                // услуги
                case 29:
                    tableName = FACILITIES_TABLE;
                    commonLanguageColumn = "language";
                    idsColumn = "_id";
                    break;
            }

            StringBuilder where = new StringBuilder();
            where.append(commonLanguageColumn ).append(" = ?");

            Cursor cursorWithIds = null;

            try {

                HashSet<Integer> parentTags;

                cursorWithIds = SQLiteDataHelper.this.getWritableDatabase().query(tableName, new String[]{idsColumn},
                        where.toString(), new String[]{language},
                        null, null, null);

                if (cursorWithIds.moveToFirst()) {
                    do {
                        int idIndex = cursorWithIds.getColumnIndex(idsColumn);
                        int id = cursorWithIds.getInt(idIndex);
                        parentTags = getPreparedQueries().getTagsIdsForItem(language, id, showType, true, -1, false);
                        // An item with no tags in this language gives null here and is never
                        // added.
                        if (parentTags != null && !parentTags.isEmpty()) {

                            boolean containRequiredTag = false;
                            boolean containRequiredAndConditionals = false;

                            if (filteredProgramIds != null) {
                                for (int tag : filteredProgramIds) {
                                    if (parentTags.contains(tag)) {
                                        containRequiredTag = true;
                                        break;
                                    }
                                }
                            }
                            if (conditionalElementIds != null) {
                                for (int tagAnd : conditionalElementIds) {
                                    if (parentTags.contains(tagAnd)) {
                                        containRequiredAndConditionals = true;
                                        break;
                                    }
                                }
                            }

                            // When either set is missing or empty, one tag from either set is
                            // enough. For example, filtered {1, 2} with an empty conditional set
                            // accepts an item tagged {2, 7}.
                            if (conditionalElementIds == null || conditionalElementIds.isEmpty() ||
                                    filteredProgramIds == null || filteredProgramIds.isEmpty()) {
                                if (containRequiredAndConditionals || containRequiredTag) {
                                    conditionalIds.add(id);
                                }
                            } else {
                                // With both sets given, an item needs a tag from each. filtered
                                // {1, 2} and conditional {5} accept {1, 5} but reject {2, 7}.
                                if (containRequiredTag && (containRequiredAndConditionals || conditionalElementIds.isEmpty())) {
                                    conditionalIds.add(id);
                                }
                            }
                        }
                    } while (cursorWithIds.moveToNext());
                }

            } finally {
                if (cursorWithIds != null && !cursorWithIds.isClosed()) cursorWithIds.close();
            }

            return conditionalIds;
        }

        /**
         * FAQ sections of one category that have both a title and a description in the language.
         * item_logo and item_title come before the caller's columns.
         */
        public Cursor faqByCategory(String language, int categoryId,
                                     String... columns) {
            SQLiteDatabase database = getWritableDatabase();

            String whereString = String.format("%s = ? AND %s = ? AND %s IS NOT NULL AND %s IS NOT NULL"
                    , "language", "category", "localizedSectionTitle", "localizedSectionDescription");

            ArrayList<String> columnsList = new ArrayList<>();
            columnsList.add("F.image as item_logo");
            columnsList.add("localizedSectionTitle as item_title");
            columnsList.addAll(Arrays.asList(columns));

            columns = columnsList.toArray(new String[columnsList.size()]);

            // Сортировка
            String orderBy = String.format("F.%s, %s COLLATE LOCALIZED", "sequence", "localizedSectionTitle");
            return database.query(
                    FAQ_TABLE, columns, whereString, new String[]{
                            language,
                            String.valueOf(categoryId),
                    }, null, null, orderBy);
        }

        /**
         * Возвращает все категории в FAQ
         *
         * @param language   язык выбора
         * @param columns    колонки, которые будут доступны для выбора
         * @return курсор
         */
        public Cursor categoriesInFaq(String language, String[] columns) {
            // Categories that hold at least one fully localized section, grouped to one row per
            // category. C._id and category_logo are always the first two columns.
            SQLiteDatabase database = getWritableDatabase();

            // Выбор по языку
            String where = String.format("CL.%s = ? AND FL.%s = ? AND %s IS NOT NULL AND %s IS NOT NULL",
                    "language", "language", "localizedSectionTitle", "localizedSectionDescription");

            ArrayList<String> columnsList = new ArrayList<>();
            columnsList.add("C._id");
            columnsList.add("C.image as category_logo");
            columnsList.addAll(Arrays.asList(columns));

            columns = columnsList.toArray(new String[columnsList.size()]);

            // Сортировка
            String orderBy = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");

            return database.query(CATEGORIES_EXIST_IN_FAQ, columns, where, new String[]{language, language}, "C._id", null, orderBy);
        }

        /**
         * Content list items of one event in the language, for one action type. With
         * includeNoActionTypeItems set, items without any action type are included too.
         */
        public Cursor getContentList(int actionType, boolean includeNoActionTypeItems, int eventId, String language, String... columns) {
            SQLiteDatabase database = getReadableDatabase();

            StringBuilder where = new StringBuilder();

            where.append("(")
                    .append("localized_title")
                    .append(" is NOT NULL) and (")
                    .append("language")
                    .append(" = ?) AND ")
                    .append("eventId")
                    .append(" = ")
                    .append(eventId);

            if (includeNoActionTypeItems) {
                where.append(" AND ((").append("actionType").append(" = ").append(actionType).append(") OR (")
                        .append("actionType").append(" IS NULL))");
            } else {
                where.append(" AND (").append("actionType").append(" = ").append(actionType).append(")");
            }

            //sorting
            String orderBy = String.format("%1$s, %2$s  COLLATE LOCALIZED",
                    "_order", "localized_title");

            // _id есть в нескольких таблицах, поэтому уточняем таблицу
            for (int i = 0; i < columns.length; i++) {
                // Changes the caller's array in place, in the same way as getNews.
                if ("_id".equals(columns[i])) columns[i] = "Contentlist." + columns[i];
            }

            return database.query(
                    SUB_MODULES_CONTENT_LIST_TABLE, columns,
                    where.toString(), new String[]{language},
                    null, null, orderBy);
        }

        /**
         * Надо ли отображать строку по подпунктам таблицы tags
         *
         * @param actionType      тип действия
         * @param eventId         идентификатор мероприятия
         * @param language        язык
         * @param sessionsVisible отображаются ли сессии
         * @return Есть ли какие то записи в таблице по условию с переданными данными
         */
        public boolean tagsIsVisible(int actionType, int eventId, String language, boolean sessionsVisible) {
                // True when at least one tag exists for the action type, event and language under
                // the default filters of tagsByActionType.
                return tagsByActionType(actionType, null, null, eventId, language, false, false, sessionsVisible).size() != 0;
        }

        /**
         * Shorthand that leaves both the and-conditional filter and the group filter off.
         */
        public HashSet<Integer> tagsByActionType(int actionType, final Set<Integer> ids, Set<Integer> tagsId, int eventId, final String language, boolean savedOnly, boolean distinctItems, boolean sessionsVisible) {
            return tagsByActionType(actionType, ids, tagsId, eventId, language, savedOnly, distinctItems, sessionsVisible, null, null);
        }

        /**
         * Returns tag ids, or item ids when distinctItems is set, from the tag relations of one
         * action type. The switch chooses which item table, and which localization table if any,
         * is joined to the relations. That is how the language, event, category and date filters
         * below can reach the item's own columns.
         */
        public HashSet<Integer> tagsByActionType(int actionType, final Set<Integer> ids, Set<Integer> tagsId, int eventId, final String language, boolean savedOnly, boolean distinctItems, boolean sessionsVisible, Boolean tagsConditionalType, Boolean withGroupsOnly) {
            // Tag relation
            final String tagRelationTableName = "TagsRelations";
            final String tagRelationTableAlias = "L";
            final String tagId = "tagId";
            final String itemId = "itemId";
            // Tag localization
            final String tagsLocalizationTableName = "TagsLocalization";
            final String tagsLocalizationTableAlias = "R";
            final String tagsLocalizationOwner = "owner";
            final String tagsLocalizationLanguage = "language";
            // Tags
            final String tagsTableName = "Tags";
            final String tagsTableAlias = "T";
            final String tagsOwner = "_id";
            // Saved tags
            final String savedTagsTableName = "SavedTags";
            final String savedTagsTableAlias = "ST";
            final String savedTagsTagId = "tagId";
            final String savedTagsEventId = "eventId";
            final String savedTagsActionType = "actionType";
            // Tags group
            final String tagsGroupTableName = "TagGroups";
            final String tagsGroupTableAlias = "TG";
            final String tagsGroupOwner = "_id";

            String eventIdColumn = "";
            String notLocalizableTableName = "";
            String notLocalizableOwner = "";
            String notLocalizableTableAlias = "I";
            String LocalizableTableName = "";
            String LocalizableTableAlias = "LC";
            String LocalizableTableOwner = "";
            String LocalizableTableLanguage = "language";
            String CategoryColumn="";
            // Only some cases set eventIdColumn, so only their items are filtered by event further
            // down. An unlisted action type leaves the table names empty.
            switch (actionType) {
                case 1:
                    eventIdColumn = "I.eventId";
                    notLocalizableTableName = "Programs";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "ProgramLocalization";
                    LocalizableTableOwner = "owner";
                    break;
                case 2:
                    eventIdColumn = "I.eventId";
                    notLocalizableTableName = "Exhibitors";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "ExhibitorLocalization";
                    LocalizableTableOwner = "owner";
                    break;
                case 5:
                    eventIdColumn = "I.eventId";
                    notLocalizableTableName = "News";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "NewsLocalization";
                    LocalizableTableOwner = "owner";
                    break;
                case 6:
                    notLocalizableTableName = "Sponsors";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "SponsorLocalization";
                    LocalizableTableOwner = "owner";
                    break;
                case 4:
                    eventIdColumn = "I.eventId";
                    notLocalizableTableName = "Speakers";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "SpeakerLocalization";
                    LocalizableTableOwner = "owner";
                    break;
                case 13:
                    notLocalizableTableName = "Novelties";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "NoveltiesLocalization";
                    LocalizableTableOwner = "owner";
                    break;
                case 15:
                    notLocalizableTableName = "TouristInfo";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "TouristicInfoLocalization";
                    LocalizableTableOwner = "owner";
                    CategoryColumn="category";
                    break;
                // Users and timeline messages have no localization table here. The localization
                // join and its language check are skipped for them.
                case 62:
                    notLocalizableTableName = "MMUsers";
                    notLocalizableOwner = "_id";
                    break;
                case 27:
                    notLocalizableTableName = "PublicEvents";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "EventLocalization";
                    LocalizableTableOwner = "owner";
                    break;
                case 1003:
                    eventIdColumn = "I.eventId";
                    notLocalizableTableName = "ContentPages";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "ContentPageLocalization";
                    LocalizableTableOwner = "owner";
                    break;
                case 29:
                    notLocalizableTableName = "Facilities";
                    notLocalizableOwner = "_id";
                    LocalizableTableName = "FacilityLocalization";
                    LocalizableTableOwner = "owner";
                    CategoryColumn="category";
                    break;
                case 66:
                    notLocalizableTableName = "TimeLineMessages";
                    notLocalizableOwner = "_id";
                    eventIdColumn = "I.eventId";
                    break;

                default:
                    break;
            }

            HashSet<Integer> result = new HashSet<>();
            String query = tagRelationTableName
                    + " as " + tagRelationTableAlias
                    + " LEFT JOIN " + tagsLocalizationTableName
                    + " as " + tagsLocalizationTableAlias
                    + " on " + tagRelationTableAlias + "." + tagId
                    + " = " + tagsLocalizationTableAlias
                    + "." + tagsLocalizationOwner
                    + " LEFT JOIN " + tagsTableName
                    + " as " + tagsTableAlias
                    + " on "
                    + tagsTableAlias + "." + tagsOwner + " = "
                    + tagRelationTableAlias + "." + tagId
                    + " LEFT JOIN " + notLocalizableTableName
                    + " as " + notLocalizableTableAlias + " on "
                    + notLocalizableTableAlias + "." + notLocalizableOwner + " = "
                    + tagRelationTableAlias + "." + itemId
                    + " LEFT JOIN " + tagsGroupTableName
                    + " as " + tagsGroupTableAlias + " on "
                    + tagsTableAlias + "." + "groupId" + " = "
                    + tagsGroupTableAlias + "." + tagsGroupOwner;
            // The item's localization joins only when the case named one, so items must be
            // localized in the language as well as their tags.
            if(!TextUtils.isEmpty(LocalizableTableName))
                query += " LEFT JOIN " + LocalizableTableName
                        + " as " + LocalizableTableAlias + " on "
                        + LocalizableTableAlias + "." + LocalizableTableOwner + " = "
                        + tagRelationTableAlias + "." + itemId;
            // Tourist items and facilities also need a category localized in the language, through
            // the categories join.
            if(actionType==29||actionType==15){
                query+= " LEFT JOIN " + "categories"
                        + " AS C on I."+ CategoryColumn + " = C._id"
                + " LEFT JOIN " + "CategoryLocalization"
                        + " as CL on CL." + "owner" +" = C._id";

            }
            String[] projectionIn = new String[]{
                    tagRelationTableAlias + "." + tagId,
                    itemId};


            // The language is spliced in quotes, not bound. The only bound argument is the current
            // time for action types 27 and 1003.
            String language_selection = tagsLocalizationTableAlias + "." + tagsLocalizationLanguage + " = '" + language + "'";
            String selectionQuery = language_selection
                    + " AND " + tagRelationTableAlias + "." + "actionType" + " = " + actionType;

            if(!TextUtils.isEmpty(LocalizableTableName))
                selectionQuery += " AND " + LocalizableTableAlias + "." + LocalizableTableLanguage + " = '" + language + "'";
            // When personalNewsEnabled reads "true" (in any case) or "1", news tags count only for
            // news flagged from the back end.
            if (actionType == 5) {
                String value = getConfigValue("personalNewsEnabled");
                if ("true".equalsIgnoreCase(value) || "1".equals(value))
                    selectionQuery += " AND " + "favoriteSetFromBackEnd" + " = 1";
            }
            if (tagsConditionalType != null)
                selectionQuery += " AND " + "and_conditional" + " = " + (tagsConditionalType ? 1 : 0);
            // For action type 1003, an eventId of -2 means content pages attached to any event,
            // that is, with a non-zero event id.
            if (actionType == 1003 && eventId == -2) {
                selectionQuery += " AND " + eventIdColumn + " != 0";
            }
            // Only items that have not ended yet
            if (actionType==27||actionType==1003)
                selectionQuery += " AND I." + "startTime" + " IS NOT NULL AND (SUBSTR(I." + "endTime" + ",1,16) >= ? OR I." + "endTime" + " IS NULL)";

            // The saved-tags join matches on tag and action type. Requiring a non-null
            // ST.actionType turns it into "saved tags only".
            if (savedOnly) {
                query += " LEFT JOIN " + savedTagsTableName + " as " + savedTagsTableAlias
                        + " on (" + tagRelationTableAlias + "." + tagId + " = " + savedTagsTableAlias + "." + savedTagsTagId
                        + " AND " + savedTagsTableAlias + "." + savedTagsActionType + " = " + actionType + ")";
                selectionQuery += " AND " + savedTagsTableAlias + "." + savedTagsActionType + " IS NOT NULL";
            }
            // Types 27 and 1003 skip the event filter, because they are filtered by end time
            // instead.
            if(!TextUtils.isEmpty(eventIdColumn)&&actionType!=27&&actionType!=1003) {
                selectionQuery += " AND " + eventIdColumn + " = " + eventId;
                if (savedOnly)
                    selectionQuery += " AND " + savedTagsTableAlias + "." + savedTagsEventId + " = " + eventId; //to select only tags saved to selected item types and event
            }

            if (ids != null && !ids.isEmpty()) {
                selectionQuery += " AND " + itemId + " in (" + TextUtils.join(", ", ids) + ")";
            }
            if (tagsId != null && !tagsId.isEmpty()) {
                selectionQuery += " AND " + tagRelationTableAlias + "." + tagId + " in (" + TextUtils.join(", ", tagsId) + ")";
            }
            // For programs, private ones are always dropped. Session programs are dropped unless
            // sessionsVisible is set.
            if (actionType == 1) {
                selectionQuery += " AND " + "private" + " = 0";
                if (!sessionsVisible)
                selectionQuery += " AND " + "sessionsEnabled" + " = 0 ";
            }
            if ((actionType == 29||actionType==15)) {
                selectionQuery += " AND I." + CategoryColumn + " IS NOT NULL";
                selectionQuery +=" AND CL." + "localizedCategoryTitle" + " IS NOT NULL";
                selectionQuery +=" AND CL." + "language" + " = '"+language+"'";

            }
            if (actionType == 62) {
                selectionQuery += " AND " + "hidden" + " = 0";
            }
            // null means no group filter. true keeps tags whose group is marked for users (type
            // 62) or for the timeline (type 66). false keeps only tags without a group.
            if  (withGroupsOnly!=null){
                if(withGroupsOnly) {
                    if (actionType == 62)
                        selectionQuery += " AND " + "userGroup" + " = 1";
                    if (actionType == 66)
                        selectionQuery += " AND " + "timelineGroup" + " = 1";
                }
                else
                    selectionQuery += " AND " + tagsGroupTableAlias + "." + tagsGroupOwner + " IS NULL";
            }

            // Only the end-time clause has a placeholder. Its current time is compared as text
            // against the first 16 characters of endTime, so both must share the same leading
            // date-time layout.
            String[] selectionArgs = (actionType==27||actionType==1003? new String[]{DateUtils.getNow()}:null);

            Cursor cursor = getWritableDatabase().query(query, projectionIn, selectionQuery, selectionArgs, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    // The projection is "L.tagId" and "itemId". The cursor names the first column
                    // tagId, so either name is found.
                    int itemsIndex = cursor.getColumnIndex(distinctItems ? itemId : tagId);
                    do {
                        result.add(cursor.getInt(itemsIndex));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            return result;
        }

        /**
         * Saved tag ids of one action type across all events. For a single event use isTagSaved.
         */
        public HashSet<Integer> getSavedTags(int actionType) {
            HashSet<Integer> tags = new HashSet<>();

            Cursor cursor =
                    getWritableDatabase().query(
                            "SavedTags",
                            new String[]{"tagId"},
                            "actionType" + " = " + actionType,
                            null, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("tagId");
                    do {
                        tags.add(cursor.getInt(columnIndex));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            return tags;
        }
        /**
         * Tags with their group and their localizations. ids null means all tags, and an empty set
         * means none. groupId -1 means any group, 0 means tags without a group, and any other
         * value means that group.
         */
        public Cursor tagsByIds(int actionType, final String language, Set<Integer> ids, int groupId, boolean sortByAndConditional, boolean sortByGroup, boolean withGroupsOnly, boolean withoutGroupOnly, String... projection) {

            // Tag localizations
            final String tagsLocalizationTableAlias = "TLOC";
            final String tagsLocalizationLanguage = "language";

            // Tags
            final String tagsTableAlias = "T";
            final String tagsId = "_id";

            // Tags group
            final String tagsGroupTableAlias = "G";
            final String tagsGroupOwner = "_id";
            final String tagsGroupLocalizationTableAlias = "GLOC";


            // A tag without a group has no GLOC row, so a NULL GLOC.language is accepted next to
            // the requested language.
            String language_selection =
                    tagsLocalizationTableAlias + "." + tagsLocalizationLanguage + " = '" + language + "'" +
                            " AND (" + tagsGroupLocalizationTableAlias + "." + tagsLocalizationLanguage + " = '" + language + "'" +
                            " OR " + tagsGroupLocalizationTableAlias + "." + tagsLocalizationLanguage + " iS NULL)";

            String selectionQuery = language_selection;

            if (ids != null) {
                if (!ids.isEmpty())
                    selectionQuery += " AND " + tagsTableAlias + "." + tagsId + " in (" + TextUtils.join(", ", ids) + ")";
                else selectionQuery += " AND 1 = 0";
            }
            if (groupId != -1) {
                selectionQuery += " AND "+tagsGroupTableAlias+"."+tagsGroupOwner;
                if(groupId==0)
                    selectionQuery+= " IS NULL";
                else
                    selectionQuery+=" = "+groupId;
            }
            if (withGroupsOnly) {
                if (actionType==62)
                    selectionQuery += " AND " + "userGroup" + " = 1";
                if (actionType==66)
                    selectionQuery += " AND " + "timelineGroup" + " = 1";
            }
            if (withoutGroupOnly)
                selectionQuery += " AND " + tagsGroupTableAlias + "." + tagsGroupOwner + " IS NULL";

            String tagsOrder;
            if (sortByAndConditional)
                tagsOrder = String.format("%s, %s.%s, %s COLLATE LOCALIZED", "and_conditional", tagsTableAlias, "tags_order", "localizedTagsTitle");
            else
                tagsOrder = String.format("%s.%s, %s COLLATE LOCALIZED", tagsTableAlias, "tags_order", "localizedTagsTitle");

            // Group order and group title come in front of the tag order, so the tags of one group
            // stay together.
            if (sortByGroup)
                tagsOrder = String.format("%s.%s, %s.%s COLLATE LOCALIZED,%s", tagsGroupTableAlias, "tags_order", tagsGroupLocalizationTableAlias, "localizedTagGroupTitle", tagsOrder);

            // Grouping by T._id collapses the duplicate rows that several group localizations
            // would produce.
            return getWritableDatabase().query(
                    ALL_TAGS_TABLE,
                    projection,
                    selectionQuery,
                    null,
                    tagsTableAlias + "." + tagsId, // "group by"
                    null, // "having"
                    tagsOrder);
        }

        /**
         * Stops at the first action type that has tags. Only programs (type 1) are checked with
         * sessions visible.
         */
        public boolean allTagsIsVisible(String language){
            return tagsIsVisible(2,0,language,false) ||
                    tagsIsVisible(4,0, language,false) ||
                    tagsIsVisible(1,0,language,true)||
                    tagsIsVisible(6,0, language,false) ||
                    tagsIsVisible(5,0,language,false) ||
                    tagsIsVisible(13,0,language,false) ||
                    tagsIsVisible(29,0,language,false) ||
                    tagsIsVisible(15,0,language,false)||
                    tagsIsVisible(62,0,language,false);
        }

        /**
         * True when a row exists for this tag, action type and event.
         */
        public boolean isTagSaved(int tag, int actionType, int eventId){
            Cursor cursor=getWritableDatabase().query("SavedTags", new String[]{"tagId"},
                    "tagId"+" = "+tag+
                            " AND "+"actionType"+" = "+actionType+
                            " AND "+"eventId"+" = "+eventId, null, null, null, null);
            try
            {return cursor.moveToFirst();}
            finally
            {cursor.close();}
        }
        /**
         * true stores the tag for its action type and event, and false deletes that same row. The
         * insert uses CONFLICT_REPLACE, so storing an existing combination again replaces it
         * whenever SavedTags has a key over those columns.
         */
        public void saveTag(int tag, int actionType, int eventId, boolean favorite) {
            if (favorite) {
                SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();
                try {
                    final ContentValues values = new ContentValues();
                    values.put("eventId", eventId);
                    values.put("actionType", actionType);
                    values.put("tagId", tag);
                    db.insertWithOnConflict("SavedTags", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else {
                getWritableDatabase().delete("SavedTags",
                        "tagId" + " = " + tag+
                                " AND "+"actionType"+" = "+actionType+
                                " AND "+"eventId"+" = "+eventId, null);
            }
        }
        /**
         * Ids of all rows in tableName whose columnFavorite column is 1. Both names are spliced as
         * given.
         */
        public HashSet<Integer> getFavorites(String tableName, String columnFavorite) {
            HashSet<Integer> downloaded = new HashSet<>();
            Cursor cursor =
                    getWritableDatabase().query(
                            tableName,
                            new String[]{"_id"},
                            columnFavorite + " = 1",
                            null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("_id");
                    do {
                        downloaded.add(cursor.getInt(columnIndex));
                    } while (cursor.moveToNext());
                }
                return downloaded;
            } finally {
                cursor.close();
            }
        }

        /**
         * False when the row is missing or its flag is anything other than 1.
         */
        public boolean isFavorite(int itemId, String tableName, String columnFavorite) {
            Cursor cursor =
                    getWritableDatabase()
                            .query(tableName,
                                    new String[]{columnFavorite},
                                    "_id = " + itemId,
                                    null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(columnFavorite);
                    return cursor.getInt(columnIndex) == 1;
                }
                return false;
            } finally {
                cursor.close();
            }
        }

        /**
         * Writes 1 or 0 into the given flag column of one row, e.g. "UPDATE Speakers SET
         * favorite='1' WHERE _id='5'".
         */
        public void setFavorite(int itemId, String tableName, String columnFavorite, boolean favorite) {
            String query = String.format("UPDATE %s SET %s='%d' WHERE %s='%d'",
                    tableName, columnFavorite, favorite ? 1 : 0, "_id", itemId);
            getWritableDatabase().execSQL(query);
        }

        public void saveUsersFilter(String value, UsersFilterModel.Type type, boolean save, boolean temp) {
            if (save) {
                SavedUsersFilter usersFilter=new SavedUsersFilter();
                usersFilter.setValue(value);
                usersFilter.setType(type);
                usersFilter.setTemp(temp);
                // ORMLite's createOrUpdate decides between insert and update by the model's id.
                getSavedUserFiltersDAO().createOrUpdate(usersFilter);
            } else {
                // Value and type are bound as arguments so quotes in a filter value do not break the statement
                StringBuilder where = new StringBuilder();
                where.append("value").append(" = ? AND ");
                where.append("type").append(" = ? AND ");
                where.append("temp").append(" = ").append(temp?1:0);
                getWritableDatabase().delete("SavedUsersFilter", where.toString(),
                        new String[]{String.valueOf(value), String.valueOf(type)});
            }

        }

        /**
         * Drops every saved filter of one kind, temporary or kept, at once.
         */
        public void deleteSavedUserFilters(boolean temp) {
            StringBuilder where = new StringBuilder();
            where.append("temp").append(" = ").append(temp?1:0);
            getWritableDatabase().delete("SavedUsersFilter", where.toString(), null);
        }

        /**
         * Returns all columns. Ordering by type puts filters of the same type next to each other,
         * which getNetworkingUsers relies on when it ORs values within one type.
         */
        public Cursor getSavedUserFilters(UsersFilterModel.Type type, boolean temp) {
            StringBuilder where = new StringBuilder();
            where.append("temp").append(" = ").append(temp?1:0);
            // The type is written as its enum name in quotes, e.g. type COMPANY gives "type =
            // 'COMPANY'".
            if(type != null) where.append(" AND ").append("type").append(" = '").append(type).append("'");
            String orderTemplate = "%s";
            String order = String.format(orderTemplate, "type");

            return getWritableDatabase().query(
                    "SavedUsersFilter",
                    null,
                    where.toString(),
                    null, null, null, order);
        }
        /**
         * Returns null, not an empty set, when no filter of that kind is stored.
         */
        public HashSet<String> getSavedUserFiltersList(UsersFilterModel.Type type, boolean temp) {
            HashSet<String> userFilters = new HashSet<>();
            StringBuilder where = new StringBuilder();
            where.append("temp").append(" = ").append(temp?1:0);
            if(type != null) where.append(" AND ").append("type").append(" = '").append(type).append("'");
            Cursor cursor=getSavedUserFilters(type, temp);
            try{
                if(cursor.moveToFirst()) {
                    do{userFilters.add(cursor.getString(cursor.getColumnIndex("value")));
                    } while (cursor.moveToNext());

                }else return null;
            }finally{
                if(!cursor.isClosed()) cursor.close();
            }
            return userFilters;
        }

        /**
         * Reads the stored rating for one rating, item and action type, or 0 when none is stored.
         */
        public int getSavedRating(int ratingId, int itemId, int actionType) {
            Cursor cursor =
                    getWritableDatabase().query(
                            "SavedRatings",
                            new String[]{"rating"},
                            "_id" + " = " + ratingId +
                                    " AND " + "itemId" + " = " + itemId +
                                    " AND " + "actionType" + " = " + actionType,
                            null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("rating");
                    return cursor.getInt(columnIndex);
                }
                return 0;
            } finally {
                cursor.close();
            }
        }
        /**
         * Returns the stored message, or null when no row matches or the message is empty.
         */
        public String getSavedRatingMessage(int ratingId, int itemId, int actionType) {
            Cursor cursor =
                    getWritableDatabase().query(
                            "SavedRatings",
                            new String[]{"message"},
                            "_id" + " = " + ratingId +
                                    " AND " + "itemId" + " = " + itemId +
                                    " AND " + "actionType" + " = " + actionType,
                            null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("message");
                    return cursor.getString(columnIndex);
                }
            }
                finally {
                    cursor.close();
                }
            return null;
        }
        /**
         * One row per rating, item and action type. The SavedRatings primary key in PLAIN_TABLES
         * makes CONFLICT_REPLACE overwrite an earlier rating for the same three values.
         */
        public void saveRating(int ratingId, int itemId, int actionType, int rating, boolean sent, String message) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                final ContentValues values = new ContentValues();
                values.put("actionType", actionType);
                values.put("itemId", itemId);
                values.put("_id", ratingId);
                values.put("rating", rating);
                // ContentValues stores the boolean, and SQLite keeps it as 1 or 0.
                values.put("sent", sent);
                values.put("message",message);
                db.insertWithOnConflict("SavedRatings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // Tags attached to a single item
        public Cursor getTagsForItem(String language, int itemId, int actionType, boolean byTagTitle, boolean onlyTagsWithGroups, String... projection){
            // -----------------------------------------  Table names and aliases --------------------------------------------------------------------
            // Tag relation
            final String tagRelationTableName = "TagsRelations";
            final String tagRelationTableAlias = "L";
            final String tagId = "tagId";
            final String itemId_ = "itemId";
            final String tagRelationActionType = "actionType";
            final String tagRelationOrder = "ord";

            // Tag localization
            final String tagsLocalizationTableName = "TagsLocalization";
            final String tagsLocalizationTableAlias = "R";
            final String tagsLocalizationOwner = "owner";
            final String tagsLocalizationLanguage = "language";

            // Tags
            final String tagsTableName = "Tags";
            final String tagsTableAlias = "T";
            final String tagsOwner = "_id";
            final String tagsOrder = "tags_order";

            // Tags group
            final String tagsGroupTableName = "TagGroups";
            final String tagsGroupTableAlias = "G";
            final String tagsGroupOwner = "_id";

            // Tags group localizations
            final String tagsGroupLocalizationTableName = "TagGroupsLocalization";
            final String tagsGroupLocalizationTableAlias = "GLOC";
            final String tagsGroupLocalizationOwner = "owner";

            // Same language rule as tagsByIds: the tag localization must match, and the group
            // localization may be missing.
            String selectionQuery =
                    tagsLocalizationTableAlias + "." + tagsLocalizationLanguage + " = '" + language + "'" +
                            " AND (" + tagsGroupLocalizationTableAlias + "." + tagsLocalizationLanguage + " = '" + language + "'" +
                            " OR " + tagsGroupLocalizationTableAlias + "." + tagsLocalizationLanguage + " iS NULL)";


            // Setup query table
            String query = tagRelationTableName
                    + " as " + tagRelationTableAlias
                    + " LEFT JOIN " + tagsLocalizationTableName
                    + " as " + tagsLocalizationTableAlias
                    + " on " + tagRelationTableAlias + "." + tagId
                    + " = " + tagsLocalizationTableAlias
                    + "." + tagsLocalizationOwner
                    + " LEFT JOIN " + tagsTableName
                    + " as " + tagsTableAlias
                    + " on "
                    + tagsTableAlias + "." + tagsOwner + " = "
                    + tagRelationTableAlias + "." + tagId
                    + " LEFT JOIN " + tagsGroupTableName
                    + " as " + tagsGroupTableAlias + " on "
                    + tagsTableAlias + "." + "groupId" + " = "
                    + tagsGroupTableAlias + "." + tagsGroupOwner
                    + " LEFT JOIN " + tagsGroupLocalizationTableName
                    + " as " + tagsGroupLocalizationTableAlias + " on "
                    + tagsGroupTableAlias + "." + tagsGroupOwner +
                    " = " + tagsGroupLocalizationTableAlias + "." + tagsGroupLocalizationOwner;

            // Add selection query to get a tags for a certain item
            selectionQuery += " AND " + itemId_+" = "+itemId
                    + " AND "  + tagRelationActionType+" = "+actionType;

            // true keeps grouped tags of user groups (type 62) or timeline groups (type 66). false
            // keeps only tags with no group.
            if (onlyTagsWithGroups)
            {
                if (actionType == 62)
                    selectionQuery += " AND " + "userGroup" + " = 1";
                if (actionType==66)
                    selectionQuery += " AND " + "timelineGroup" + " = 1";
            }
            else
            {
                selectionQuery += " AND " + tagsGroupTableAlias+"."+tagsGroupOwner + " IS NULL";
            }

            String sortOrder;
            if (byTagTitle) sortOrder = String.format("%s COLLATE LOCALIZED"
                    , "localizedTagsTitle");
            else sortOrder = String.format("%s.%s, %s COLLATE LOCALIZED"
                    , tagRelationTableAlias, tagRelationOrder, "localizedTagsTitle");
            // The group order is always the first sort key, whatever byTagTitle chose for the
            // order within a group.
            sortOrder = String.format("%s.%s, %s COLLATE LOCALIZED, %s"
                    , tagsGroupTableAlias, tagsOrder, "localizedTagGroupTitle", sortOrder);

            return getWritableDatabase().query(
                    query,
                    projection,
                    selectionQuery,
                    null,
                    null,// "group by"
                    null, // "having"
                    sortOrder);
        }

        /**
         * Turns the tags of one item into a single line such as "A, B, C". It uses the relation
         * order, or title order when ignoreOrder is set, and returns null when the item has no
         * tags in the language.
         */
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
                    return null;
                }
                int size = cursor.getCount();
                builder = new SpannableStringBuilder();
                // The loop is driven by the count and steps with moveToNext, so every row is read
                // exactly once.
                for (int i = 0; i < size; i++) {
                    String tag = cursor.getString(cursor.getColumnIndex("localizedTagsTitle"));
                    builder.append(tag);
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

        /**
         * One row per group that contains at least one of the given tags. A null or empty set puts
         * no limit on the tags. getItemsWithGroupTags counts these rows.
         */
        public Cursor getTagGroups(String language, Set<Integer> tagIds, boolean onlyUserGroups,
                boolean onlyTimeLineGroup, String... columns) {
            StringBuilder table = new StringBuilder().append("TagGroups").append(" AS G LEFT JOIN ")
                    .append("TagGroupsLocalization").append(" as GLOC on G.").append("_id").append(" = GLOC.")
                    .append("owner").append(" LEFT JOIN ").append("Tags").append(" as T on G.").append("_id")
                    .append(" = T.").append("groupId").append(" LEFT JOIN ").append("TagsLocalization")
                    .append(" as TLOC on T.").append("_id").append(" = TLOC.").append("owner");
            StringBuilder where = new StringBuilder().append("GLOC.").append("language").append(" = ? AND TLOC.")
                    .append("language").append(" = ?");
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
            return SQLiteDataHelper.this.getWritableDatabase()
                    .query(table.toString(), columns, where.toString(),
                    new String[]{String.valueOf(language), String.valueOf(language)}, "G._id", null, orderBy);
        }

        /**
         * Tag ids of one item. andConditionalVisible false drops and-conditional tags.
         * groupByGroups keeps one tag per group instead of all of them.
         */
        public Cursor getTagsForItem(String language, int itemId, int actionType, boolean andConditionalVisible,
                int groupId, boolean groupByGroups) {
            StringBuilder table = new StringBuilder().append("TagsRelations").append(" as L LEFT JOIN ")
                    .append("TagsLocalization").append(" as R on L.").append("tagId").append(" = R.").append("owner")
                    .append(" LEFT JOIN ").append("Tags").append(" as T on T.").append("_id").append(" = L.")
                    .append("tagId").append(" LEFT JOIN ").append("TagGroups").append(" as G on T.").append("groupId")
                    .append(" = G.").append("_id").append(" LEFT JOIN ").append("TagGroupsLocalization")
                    .append(" as GLOC on G.").append("_id").append(" = GLOC.").append("owner");
            StringBuilder where = new StringBuilder().append("R.").append("language").append(" = ? AND ")
                    .append("itemId").append(" = ").append(itemId).append(" AND ").append("actionType")
                    .append(" = ").append(actionType).append(" AND (GLOC.").append("language").append(" = ?")
                    .append(" OR GLOC.").append("language").append(" iS NULL)");
            // Without this filter, tags with and_conditional set would appear alongside the plain
            // ones.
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

        /**
         * Returns null rather than an empty set when the item has no matching tags.
         * getItemsWithConditionalTags checks for that null.
         */
        public HashSet<Integer> getTagsIdsForItem(String language, int itemId, int actionType,
                boolean andConditionalVisible, int groupId, boolean groupByGroups) {
            HashSet<Integer> result = new HashSet<>();
            Cursor cursor = getTagsForItem(language, itemId, actionType, andConditionalVisible, groupId, groupByGroups);
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                do {
                    // The query selects "T._id", and the cursor names that column _id, so the
                    // lookup finds it.
                    result.add(cursor.getInt(cursor.getColumnIndex("_id")));
                } while (cursor.moveToNext());
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return result;
        }

        /**
         * True when at least one tag exists in the language under the group flags. A tag without a
         * group passes both flag checks, because its G columns are NULL.
         */
        public boolean isDefaultTagsAvailable(String language, Boolean andConditionalOnly, boolean includeForUser,
                boolean includeForTimeline) {
            StringBuilder table = new StringBuilder().append("Tags").append(" as T LEFT JOIN ")
                    .append("TagsLocalization").append(" as TLOC on T.").append("_id").append(" = TLOC.")
                    .append("owner").append(" LEFT JOIN ").append("TagGroups").append(" as G on T.").append("groupId")
                    .append(" = G.").append("_id");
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
            Cursor cursor = SQLiteDataHelper.this.getWritableDatabase()
                    .query(table.toString(), null, where.toString(), new String[]{String.valueOf(language)}, null,
                    null, null);
            try {
                return cursor.getCount() != 0;
            } finally {
                cursor.close();
            }
        }

        /**
         * Item ids whose tags cover exactly groupsCount of the user groups (type 62) or timeline
         * groups (type 66). For example, with groupsCount 2, an item tagged in two different
         * groups is kept and one tagged in one group is not.
         */
        public HashSet<Integer> getItemsWithGroupTags(int actionType, String language, int groupsCount) {
            String table = null;
            String itemIdColumn = null;
            StringBuilder where = new StringBuilder();
            switch (actionType) {
                case 62:
                    {
                        // For users, hidden ones are left out. Both kinds need a first or last
                        // name on the user.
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
                        // The cursor names the column _id. Android's getColumnIndex drops the "L."
                        // or "T." before the dot, so the qualified name still finds it.
                        int itemId = cursor.getInt(cursor.getColumnIndex(itemIdColumn));
                        HashSet<Integer> tags = getTagsIdsForItem(language, itemId, actionType, false, -1, false);
                        // keep only items whose tags cover the requested number of groups
                        Cursor groups = SQLiteDataHelper.this.getPreparedQueries()
                                .getTagGroups(language, tags, actionType == 62, actionType == 66);
                        try {
                            if (groups.getCount() == groupsCount) {
                                result.add(itemId);
                            }
                        } finally {
                            groups.close();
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

        /**
         * Enabled home buttons of type 401 whose version text is at most "1.1", in sequence order.
         * All three values are bound.
         */
        public Cursor getHomeButtonsIds(String language, String... columns) {
            String where = String.format("%s = ? AND %s = 1 AND %s <= ? AND %s = ?", "type", "enabled", "version",
                    "language");
            String orderBy = String.format("%s", "sequence");
            return SQLiteDataHelper.this.getWritableDatabase()
                    .query(HOME_BUTTONS_TABLE, columns, where, new String[]{String.valueOf(401), "1.1", language}, null,
                    null, orderBy);
        }

        /**
         * Look-and-feel rows in the language, optionally only the given ids, in sequence order.
         */
        public Cursor getLooknFeelButtons(String language, Set<Integer> ids, String... columns) {
            StringBuilder where = new StringBuilder().append("language").append(" = ?");
            if (ids != null && !ids.isEmpty()) {
                where.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }
            String orderBy = String.format("%s", "sequence");
            return SQLiteDataHelper.this.getWritableDatabase()
                    .query(HOME_BUTTONS_TABLE, columns, where.toString(), new String[]{language}, null, null, orderBy);
        }

        /**
         * Reads the stored color text for an owner and type and turns it into a color int.
         */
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
                // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB". Its
                // IllegalArgumentException, or the failure on a null value, falls into the catch
                // below.
                return Color.parseColor(cursor.getString(cursor.getColumnIndex("color")));
            } catch (Exception e) {
                return -1;
            } finally {
                cursor.close();
            }
        }

        /**
         * Returns the parameter text, or "" when none is stored, so callers need no null check.
         */
        public String getLooknFeelParameter(String owner, int type) {
            String where = String.format("%s = ? AND %s = ?", "owner", "type");
            Cursor cursor = SQLiteDataHelper.this.getWritableDatabase()
                    .query("LooknFeelParameters", new String[]{"parameter"}, where,
                    new String[]{owner, String.valueOf(type)}, null, null, null);
            try {
                if (!cursor.moveToFirst()) {
                    return "";
                }
                return cursor.getString(cursor.getColumnIndex("parameter"));
            } finally {
                cursor.close();
            }
        }

        /**
         * Picks the image column that matches the screen density and returns its stored value for
         * the owner and type, or 0 when no row exists.
         */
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
                    return 0;
                }
                return cursor.getInt(cursor.getColumnIndex(image));
            } finally {
                cursor.close();
            }
        }

        /**
         * Returns false only when some album image already uses this image id and
         * DeleteEventTask.shouldWeRemoveImage also answers true. In every other case the image is
         * downloaded.
         */
        public boolean needToDownloadImage(int imageId, SQLiteDataHelper dbHelper) {
            Cursor cursor = null;
            try {
                cursor = SQLiteDataHelper.this.getWritableDatabase()
                        .query("AlbumsImages", new String[]{"_id"}, "image = " + imageId, null, null, null, null);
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

        /**
         * Defaults to public when no row exists for the action type. Only a stored isPublic other
         * than 1 makes it private.
         */
        public boolean isModulePublic(String language, int actionTpe) {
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

        /**
         * Defaults to disabled when no row exists for the action type.
         */
        public boolean isModuleEnabled(int actionTpe) {
            String where = String.format("%s = %d", "actionType", Integer.valueOf(actionTpe));
            Cursor cursor = SQLiteDataHelper.this.getWritableDatabase()
                    .query("LooknFeel", new String[]{"enabled"}, where, null, null, null, null);
            try {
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

        /**
         * True when at least one content list row has this content type.
         */
        public boolean isContentListContains(int actionTpe) {
            String where = String.format("%s = %d", "content_type", Integer.valueOf(actionTpe));
            Cursor cursor = SQLiteDataHelper.this.getWritableDatabase()
                    .query("Contentlist", new String[]{"_id"}, where, null, null, null, null);
            try {
                return cursor.moveToFirst();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        /**
         * Lists public events together with content pages that carry their own times. Either an
         * event title or a content page title must exist in the language, and at least one of the
         * two must have a start time.
         */
        public Cursor getEvents(String language, EventsListFragment.Mode mode, Set<Integer> eventIds,
                Set<Integer> contentPageIds, String[] columns) {
            String date = DateUtils.getNow();
            String languageArg = String.valueOf(language);
            StringBuilder where = new StringBuilder().append("((EL.").append("localizedPublicEventTitle")
                    .append(" IS NOT NULL AND EL.").append("language").append(" = ?")
                    .append(") OR (CL.").append("localizedContentPageTitle").append(" IS NOT NULL AND CL.")
                    .append("language").append(" = ?").append(")) AND (E.").append("startTime")
                    .append(" IS NOT NULL OR C.").append("startTime").append(" IS NOT NULL)");
            if (mode != null) {
                switch (mode) {
                    // FULL keeps public items that have not ended. An event without an end time
                    // counts as running. The two "?" take the current time.
                    case FULL:
                        {
                            where.append(" AND ((SUBSTR(E.");
                            where.append("endTime").append(",1,16) >= ? OR E.");
                            where.append("endTime").append(" IS NULL) OR (SUBSTR(C.");
                            where.append("endTime").append(",1,16) >= ?)) AND ");
                            where.append("isPublic").append(" = 1");
                            break;
                        }
                    // FILTERS uses the same end-time rule as FULL but also includes items that are
                    // not public.
                    case FILTERS:
                        {
                            where.append(" AND ((SUBSTR(E.");
                            where.append("endTime").append(",1,16) >= ? OR E.");
                            where.append("endTime").append(" IS NULL) OR (SUBSTR(C.");
                            where.append("endTime").append(",1,16) >= ?))");
                            break;
                        }
                    // FAVORITES has no time rule and no placeholder, so only the two language
                    // arguments are bound.
                    case FAVORITES:
                        {
                            where.append(" AND (");
                            where.append("isDownload").append(" = 1 OR ");
                            where.append("favorite").append(" = 1)");
                            break;
                        }
                    // PAST keeps public items whose event or page ended before now.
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
            // With both id sets present, either kind of match qualifies. With only one set, that
            // set must match.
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
            // Downloaded events are moved to the top of the favorites list.
            if (mode != null && mode == EventsListFragment.Mode.FAVORITES) {
                orderBy = String.format("%s DESC, %s", "isDownload", orderBy);
            }
            return SQLiteDataHelper.this.getWritableDatabase()
                    .query(EVENTS_TABLE, columns, where.toString(),
                    mode != null && mode != EventsListFragment.Mode.FAVORITES
                            ? new String[]{languageArg, languageArg, date, date}
                            : new String[]{languageArg, languageArg},
                    "E._id", null, orderBy);
        }

        /**
         * Global events localized in the language, with the same time modes as getEvents except
         * FILTERS.
         */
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
            // The stored sequence always comes first, and PAST puts the times in descending order.
            String orderBy = String.format("%1$s, %2$s %5$s, %3$s %5$s, %4$s", "sequence", "E.startTime", "E.endTime",
                    "EL.localizedGlobalEventTitle", mode == GlobalEventsListFragment.Mode.PAST ? "DESC" : "");
            return SQLiteDataHelper.this.getWritableDatabase()
                    .query(GLOBAL_EVENTS_TABLE, columns, where.toString(),
                    mode != null && mode != GlobalEventsListFragment.Mode.FAVORITES
                            ? new String[]{languageArg, date}
                            : new String[]{languageArg},
                    null, null, orderBy);
        }

        /**
         * Returns the action bar color of a public event, or of the first content page of a
         * private one. It returns 0 when neither exists.
         */
        public int getEventActionBarColor(int eventId) {
            int color = 0;

            EventModel eventModel = getEventsDAO().queryForId(eventId);

            if (eventModel != null) {
                if (eventModel.isPublic()) {
                    // Color.parseColor throws for text it cannot read, and nothing here catches
                    // that.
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
         * True when the event has a localized content page, or a localized title of its own or
         * through a page.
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

                availableContentPage = c.moveToFirst();
                // Closed before the variable is reused. The finally block only closes the second
                // cursor.
                c.close();

                c = getWritableDatabase().query(EVENTS_TABLE, new String[]{"E._id"},
                        String.format("((EL.%s IS NOT NULL AND EL.%s = ?) OR (CL.%s IS NOT NULL AND " +
                                        "CL.%s = ?)) AND E.%s = ?",
                                "localizedPublicEventTitle", "language",
                                "localizedContentPageTitle", "language",
                                "_id"),
                        new String[]{language, language, String.valueOf(eventId)}, null, null, null);
                availableEvent = c.moveToFirst();
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return availableContentPage || availableEvent;
        }

        /**
         * Deletes every notification tied to one event.
         */
        public void deleteNotificationsForEvent(int id) {
            String where = String.format("%s = %s", "eventId", id);
            getWritableDatabase().delete("PushNotification", where, null);
        }

        /**
         * Programs of an event with their localization rows, with no language filter, so every
         * localization of each program comes back.
         */
        public Cursor allProgramForDeleteEvent(int eventID, String... columns) {
            String selection = String.format("%s = %d", "eventId", eventID);
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            return sqLiteDatabase.query(PROGRAMS_TABLE, columns, selection, null, null, null, null);
        }

        /**
         * This and the following event-cleanup queries return the chosen columns of every row with
         * the given eventId, unordered.
         */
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

        /**
         * The event id is written in quotes here, so SQLite compares it as text unless the
         * column's affinity converts it.
         */
        public Cursor allContentListForEvent(int eventID, String... columns) {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            String selection = String.format("%s = '%s'", "eventId", eventID);
            return sqLiteDatabase.query("Contentlist", columns, selection, null, null, null, null);
        }

        public Cursor allPollsForEvent(int eventID, String... columns){
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            String selection = String.format("%s = '%s'", "eventId", eventID);
            return sqLiteDatabase.query("Polls", columns, selection, null, null, null, null);
        }

        /**
         * True when no row of the given table uses this image id any more.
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

        /**
         * Same check as shouldWeRemoveImage, against album covers.
         */
        public boolean shouldWeRemoveAlbumImage(int image_id) {
            String selection = String.format("%s = %d", "image", image_id);
            Cursor cursor = getWritableDatabase().query("Albums", new String[]{"image"}, selection, null, null, null, null);

            try {
                return cursor.getCount() == 0;
            } finally {
                cursor.close();
            }
        }

        /**
         * Same check, against the images inside albums.
         */
        public boolean shouldWeRemoveAlbumImageImage(int image_id) {
            String selection = String.format("%s = %d", "image", image_id);
            Cursor cursor = getWritableDatabase().query("AlbumsImages", new String[]{"image"}, selection, null, null, null, null);

            try {
                return cursor.getCount() == 0;
            } finally {
                cursor.close();
            }
        }

        /**
         * Same check, against video album images.
         */
        public boolean shouldWeRemoveVideoAlbumImage(int image_id) {
            String selection = String.format("%s = %d", "image", image_id);
            Cursor cursor = getWritableDatabase().query("VideoAlbums", new String[]{"image"}, selection, null, null, null, null);

            try {
                return cursor.getCount() == 0;
            } finally {
                cursor.close();
            }
        }

        /**
         * Same check, against video item images.
         */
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
         * Finds events whose push registration still has to be removed and refreshes the events
         * list once if there are any. It then starts one deregistration task per event. Each task
         * clears the event's flag and saves it only when it succeeds.
         */
        public void deleteAllConnectionBetweenEventsAndPush(Context context) {
            try {
                final RuntimeExceptionDao<EventModel, Integer> eventsDao = getEventsDAO();
                // ORMLite's in with one value works as a plain equality on the flag.
                final List<EventModel> events = getEventsDAO().queryBuilder().where()
                        .in("isConnectionBetweenEventAndPushNotDeleted", true).query();
                if (events.size() > 0) {
                    new UpdateEventsListTask(context, false).execute();
                }

                for (int i = 0; i < events.size(); i++) {
                    // A final copy of the loop index, because the anonymous task reads it later in
                    // onPostExecute.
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
         * Joins the codes of downloaded events with ", ". The result is "" when there are none and
         * null when the query fails.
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

        /**
         * Networking users built from many optional filters. text is bound into nine LIKE columns.
         * The topic, position, sector and expertise values are quoted into the SQL with ' doubled.
         */
        public Cursor getNetworkingUsers(int currentUserId, boolean favoriteUsersOnly, boolean disableNotMyContact,
                                         Set<Integer> ids, String text, String orderBy, String topicFilter,
                                         String positionFilter, String expertiseFilter, String sectorFilter,
                                         boolean showALL, boolean forceSetupResult, boolean enableFilters, String... columns) {
            // nothingToDo starts true when there is no search text, and every real filter below
            // sets it to false.
            boolean nothingToDo = TextUtils.isEmpty(text);
            StringBuilder selection = new StringBuilder();
            // The rating join below matches only the current user's rating row; a user without one
            // is kept with null rating columns.
            selection.append("(")
                    .append("full_name")
                    .append(" IS NOT NULL OR ")
                    .append("last_name")
                    .append(" IS NOT NULL)");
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

            if (!TextUtils.isEmpty(sectorFilter)) {
                // The sector column holds values joined by " + ". The four patterns match the
                // value as a middle, last, first or only entry. For example, "A + B + C" matches B
                // through "%+ B +%".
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

            if (ids != null && !ids.isEmpty()) {
                nothingToDo = false;
                selection.append(" AND ")
                        .append("_id")
                        .append(" in (")
                        .append(TextUtils.join(", ", ids))
                        .append(")");
            }

            // With no filter chosen, the list is empty unless disableNotMyContact is set.
            // forceSetupResult always empties it.
            if ((!disableNotMyContact && nothingToDo) || forceSetupResult) {
                selection.append(" AND 1 = 0");
            }

            if (enableFilters) {
                Cursor cursor = null;
                try {

                    // Uses the temporary filters of all types, ordered by type.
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
                            // The stored text must be the name of an enum constant, as
                            // getSavedUserFilters writes it.
                            UsersFilterModel.Type currentType = UsersFilterModel.Type.valueOf(cursor.getString(columnType));

                            if (i == 0) {
                                previousItem = currentType;
                            }

                            boolean isNotTheSameType = currentType != previousItem;

                            previousItem = currentType;
                            // Values of one type are OR-ed, groups of different types are AND-ed
                            if (isNotTheSameType || i == 0) {
                                // For example, COMPANY X, COMPANY Y and SECTOR S give " AND
                                // ((company = 'X' OR company = 'Y') AND ((sector ...)))", with
                                // each comparison using COLLATE LOCALIZED.
                                if (firstEnter) {
                                    selection.append("(");
                                    firstEnter = false;
                                } else {
                                    selection.append(") AND (");
                                }
                            } else {
                                selection.append(" OR ");
                            }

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

                            // The loop runs on the count and moves the cursor itself after each
                            // row.
                            cursor.moveToNext();
                        }

                        selection.append("))");
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            // Appending to the table string extends the ON of the last join (the UR rating join),
            // not the WHERE, so users without a rating row still come back.
            return getWritableDatabase().query(NETWORKING_USERS + " AND UR." + "this_user" + " = " + currentUserId,
                    columns, selection.toString(),
                    TextUtils.isEmpty(text) ? new String[]{} : new String[]{text, text, text, text, text, text, text, text, text}, null, null, orderBy);
        }

        /**
         * Visible, named users, optionally only the given ids. Only plain MMUsers columns are
         * available, with no rating join.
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
         * An auction is kept when it has a localized title and its exhibitor or its facility is
         * localized. The language is bound three times.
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
         * Menu entries of submodules with action type 51 under one parent, in content list order.
         * Both the parent id and the action type are spliced.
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
         * Tutorial entries of action type 67 that are content pages. The content type text comes
         * from ContentListModel and is quoted into the SQL.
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
                    .append("'").append(ContentListModel.ContentType.CONTENT_PAGE.get());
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
         * One row per floor that has at least one localized location used for meetings, thanks to
         * the GROUP BY on F._id.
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

        /**
         * Localized meeting locations, limited to one floor unless floorId is -1.
         */
        public Cursor getLocationsForMeetings(String language, int floorId, String... additionalColumns) {
            String where =
                    "localizedLocationTitle" + " IS NOT NULL AND "
                    + "localizedFloorTitle" + " IS NOT NULL AND "
                    + "LL." + "language" + " = ? AND "
                    + "FL." + "language" + " = ? AND "
                    + "L." + "usedForMeetings" + " = 1";
            if (floorId != -1) where += " AND F." + "_id" + " = " + floorId;
            // Same numeric-aware title order as elsewhere, except that titles with letters also
            // use the localized collation.
            String orderBy = String.format("%1$s, CASE WHEN (%2$s GLOB '*[A-Za-z]*') THEN %2$s  COLLATE LOCALIZED ELSE CAST(%2$s AS int) END",
                    "locations_order",
                    "localizedLocationTitle");
            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, additionalColumns, where, new String[]{language, language}, null, null, orderBy);
        }

        public boolean haveLocationsForMeetings(String language) {
            // No column names are passed, so the empty array makes Android select all columns.
            // Only whether a row exists matters.
            Cursor cursor = getLocationsForMeetings(language, -1);
            try { return cursor.moveToFirst(); }
            finally { cursor.close(); }
        }

        /**
         * The floor and location of one location, both localized in the language.
         */
        public Cursor getOneFloorWithLocationForMeetings(String language, int locationId, String... additionalColumns) {
            String where = String.format("L.%1$s = %2$d AND LL.%3$s = ? AND FL.%4$s = ?",
                    "_id",
                    locationId,
                    "language",
                    "language");
            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, additionalColumns, where, new String[]{language, language}, null, null, null);
        }

        /**
         * Invitations whose meeting has a title and whose author has a name. Only the UNKNOWN
         * state is kept. Floor and location localizations may be missing.
         */
        public Cursor getInvitations(String language, int invitationId, int currentUserId, boolean isUnseenOnly, String... additionalColumns) {
            // R is joined on the author and the current user, so its rating columns describe how
            // the current user rated the invitation's author.
            String INVITATIONS_TABLE = String.format("%1$s as I LEFT JOIN %2$s as M on I.%3$s = M.%4$s LEFT JOIN %5$s as U on I.%6$s = U.%7$s LEFT JOIN %8$s as R on U.%9$s = R.%10$s AND R.%20$s = %21$d LEFT JOIN %11$s as L on M.%12$s = L.%13$s LEFT JOIN %14$s as LL on L.%15$s = LL.%16$s LEFT JOIN %17$s as FL on L.%18$s = FL.%19$s",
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
                    "owner",
                    "this_user",
                    currentUserId);

            String where = "M." + "title" + " IS NOT NULL AND "
                    + "state" + " = '" + InvitationModel.State.UNKNOWN + "' AND ("
                    + "U." + "full_name" + " IS NOT NULL OR U." + "last_name" + " IS NOT NULL)"
                    + " AND (FL." + "language" + " = ? OR FL." + "language" + " IS NULL)"
                    + " AND (LL." + "language" + " = ? OR LL." + "language" + " IS NULL)";

            // -1 means every invitation. isUnseenOnly keeps those with is_new = 1.
            if (isUnseenOnly) where += " AND " + "is_new" + " = 1";
            if (invitationId != -1) where += " AND I." + "_id" + " = " + invitationId;

            String orderBy = String.format("%s, %s, %s",
                    "startTime",
                    "endTime",
                    MMUserModel.ORDER_BY_CURRENT_NAME);

            return getWritableDatabase().query(INVITATIONS_TABLE, additionalColumns, where, new String[]{language, language}, null, null, orderBy);
        }

        /**
         * One line per unavailable period, each "date | start - end", joined with newlines. It
         * returns null when the user has no such periods.
         */
        public String getNotAvailableMeetingTimeForUser(int userId) {
            String where = String.format("%s = %d", "userId", userId);
            String orderBy = String.format("%s, %s", "startTime", "endTime");
            Cursor cursor = getWritableDatabase().query("MeetingNotAvailable",
                    new String[]{"startTime", "endTime"},
                    where, null, null, null, orderBy);
            try {
                if (!cursor.moveToFirst()) return null;
                StringBuilder result = new StringBuilder();
                do {
                    String dirtyStartTime = cursor.getString(cursor.getColumnIndex("startTime"));
                    String dirtyEndTime = cursor.getString(cursor.getColumnIndex("endTime"));
                    try {
                        Date pureStartTime = DateUtils.parseSqlDate(dirtyStartTime);
                        Date pureEndTime = DateUtils.parseSqlDate(dirtyEndTime);
                        getConfigValue("eventsTimeZone");
                        result.append(String.format("%s | %s - %s",
                                DateUtils.PROGRAMS_TO_DATE.format(pureStartTime),
                                DateUtils.format(context, DateUtils.Type.SCHEDULE, pureStartTime, false, null, Global.currentLanguage),
                                DateUtils.format(context, DateUtils.Type.SCHEDULE, pureEndTime, false, null, Global.currentLanguage)));
                        if (!cursor.isLast()) result.append("\n");
                    } catch (Exception e) { e.printStackTrace(); }
                }
                while (cursor.moveToNext());
                return result.toString();
            } finally { cursor.close(); }
        }

        /**
         * The stored rating this user gave the other user, or 0 when none exists.
         */
        public int getScoreForOneUser(int otherUserId, int thisUserId) {
            String where = String.format("%s = %d AND %s = %d",
                    "this_user", thisUserId,
                    "other_user", otherUserId);
            Cursor cursor = getWritableDatabase().query("MMUserRatings",
                    new String[]{"rating"}, where, null, null, null, null);
            try {
                if (!cursor.moveToFirst()) return 0;
                return cursor.getInt(cursor.getColumnIndex("rating"));
            }
            finally { cursor.close(); }
        }

        /**
         * Changes the like status only while the rating is uncommitted. It returns true only when
         * exactly one row changed.
         */
        public boolean updateLikeStatusForSuggestion(int thisUserId, int otherUserId, MMUserRatingsModel.LikeDislikeStatus newStatus) {
            SQLiteDatabase database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("like_status", newStatus.toString());
            String where = String.format("%1$s = %4$d AND %2$s = %5$d AND %3$s = 0",
                    "this_user",
                    "other_user",
                    "committed",
                    thisUserId,
                    otherUserId);
            int nAffected = database.update("MMUserRatings", cv, where, null);
            return nAffected == 1;
        }

        /**
         * Marks committed ratings for the given users as uploaded. For example, user 1 with others
         * 4 and 9 gives "((this_user = 1) AND (committed = 1) AND (other_user IN (4, 9)))". It
         * returns the number of changed rows.
         */
        public int setUploadedForSuggestions(int thisUserId, int... otherUserIds) {
            SQLiteDatabase database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("status_uploaded", 1);
            String query = String.format("((%1$s = %4$d) AND (%2$s = 1) AND (%3$s IN (",
                    "this_user",
                    "committed",
                    "other_user",
                    thisUserId);
            boolean isFirst = true;
            StringBuilder temp = new StringBuilder(query);
            // With no ids, the list is "IN ()", which updates nothing.
            for(int otherUserId: otherUserIds) {
                if(!isFirst) temp.append(", ");
                else isFirst = false;
                temp.append(otherUserId);
            }
            temp.append(")))");
            return database.update("MMUserRatings", cv, temp.toString(), null);
        }

        /**
         * The order of calls is: updateLikeStatusForSuggestion on uncommitted rows, then this
         * method, then setUploadedForSuggestions, which looks only at committed rows. This step
         * commits every LIKED or DISLIKED row and returns how many changed.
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
         * Counts exactly the rows that commitAllPreparedSuggestion would commit now.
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

        /**
         * This user's matches, highest rating first, then by name.
         */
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
            // The hidden flag and the current user are part of the join condition, so a user
            // without a rating row still appears, with NULL rating columns.
            String table = String.format("%1$s as U LEFT JOIN %2$s as UR on U.%3$s = UR.%4$s AND U.%5$s = 0 AND UR.%6$s = %7$d",
                    "MMUsers",
                    "MMUserRatings",
                    "_id",
                    "other_user",
                    "hidden",
                    "this_user",
                    thisUserId);
            // Rated users come first, highest rating first, then names. The HashSet below does not
            // keep this order, so it only decides which users fit under the limit.
            String orderBy = String.format("UR.%1$s IS NULL, UR.%1$s DESC, %2$s",
                    "rating",
                    MMUserModel.ORDER_BY_CURRENT_NAME);
            Cursor cursor = getReadableDatabase().query(
                    table,
                    new String[]{"_id"},
                    "_id" + " != " + thisUserId
                            + " AND (" + "committed" + " = 0 OR "
                            + "committed" + " IS NULL)"
                            + " AND (U." + "full_name" + " IS NOT NULL OR "
                            + "U." + "last_name" + " IS NOT NULL) AND U." + "hidden" + " = 0",
                    null, null, null, orderBy,
                    limit == -1 ? null : String.valueOf(limit));
            try {
                Set<Integer> result = new HashSet<>();
                if(cursor.moveToFirst())
                    do { result.add(cursor.getInt(cursor.getColumnIndex("_id"))); }
                    while(cursor.moveToNext());
                return result;
            }
            finally { cursor.close(); }
        }

        /**
         * Geofences with a positive radius, latitude strictly between -89 and 89, and longitude
         * strictly between -180 and 180, whose action exists. A single id other than -1 narrows
         * the result to that fence.
         */
        public Cursor getGeoLocations(int singleLocationId, String... additionalColumns) {
            StringBuilder where = new StringBuilder();
            where.append("radius").append(" > 0 AND ");
            where.append("latitude").append(" > ").append(-89.0F).append(" AND ");
            where.append("latitude").append(" < ").append(89.0F).append(" AND ");
            where.append("longitude").append(" > ").append(-180).append(" AND ");
            where.append("longitude").append(" < ").append(180).append(" AND ");
            where.append("A.").append("_id").append(" IS NOT NULL");
            if(singleLocationId != -1)
                where.append(" AND GL.").append("_id").append(" in ").append("(").append(singleLocationId).append(")");
            return getWritableDatabase().query(
                    GEO_LOCATION_WITH_ACTIONS_TABLE,
                    additionalColumns,
                    where.toString(),
                    null, null, null, null);
        }

        /**
         * Counts the same geofences without reading their data.
         */
        public int getGeoLocationsCount() {
            Cursor cursor = getGeoLocations(-1, "GL." + "_id");
            try { return cursor.getCount(); }
            finally { cursor.close(); }
        }

        /**
         * Polls in the language. isNotSent is always applied, and isVoted only when not null. A
         * single poll id wins over the series, and the event filter applies only when neither is
         * given.
         */
        public Cursor getPolls(String language, int singlePollId, int seriesId, int limit, Boolean isVoted, boolean isNotSent, boolean forSpecificDate, boolean isFuture, int eventId, String... columns) {
            String currentTime = DateUtils.getNow();
            StringBuilder where = new StringBuilder();
            where.append("title").append(" IS NOT NULL AND ");
            where.append("language").append(" LIKE ?")
                .append(" AND ").append("not_sent").append(" = ").append(isNotSent ? 1 : 0);
            if(isVoted != null) where.append(" AND ").append("voted").append(" = ").append(isVoted ? 1 : 0);
            // forSpecificDate keeps polls open now. isFuture keeps polls that have not started,
            // and it also sorts them by start date first.
            if(forSpecificDate) {
                where.append(" AND SUBSTR(");
                where.append("startDate").append(",1,16) <= ? AND SUBSTR(");
                where.append("endDate").append(",1,16) >= ?");
            }
            if (isFuture) {
                where.append(" AND SUBSTR(");
                where.append("startDate").append(",1,16) >= ? ");
            }
            if(singlePollId != -1) {
                where.append(" AND ").append("_id").append(" in ").append("(").append(singlePollId).append(")");
            } else if (seriesId == -1) {
                where.append(" AND ").append("eventId").append(" = ").append(eventId);
            }
            if (seriesId != -1) {
                where.append(" AND ").append("seriesId").append(" in ").append("(").append(seriesId).append(")");
            }

            StringBuilder orderBy = new StringBuilder();
            if (isFuture) {
                orderBy.append("startDate").append(", ");
                orderBy.append("sequence").append(", ");
            } else {
                orderBy.append("sequence").append(", ");
            }
            orderBy.append("title").append(" COLLATE LOCALIZED");

            // The arguments follow the placeholders: the language, then the current time twice for
            // an open window, or once for future polls.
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

        /**
         * Answers in the language. They can be narrowed to checked answers, one answer id, or the
         * answers of one poll.
         */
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

        /**
         * Retries votes that were not sent. It takes up to 24 voted, unsent polls of event 0,
         * sends the first checked answer of each, and stores whether the send failed. A poll with
         * no checked answer is simply marked as sent.
         */
        public void sendNotSendPollsToServer(final Context context, final int currentUserId) {
            if (SQLiteDataHelper.this.getPollDao().queryForAll().size() == 0) return;
            Cursor cursor = getPolls(Global.currentLanguage, -1, -1, 24, true, true, false, false, 0, "_id");
            try {
                if (cursor.moveToFirst()) do {
                    final int pollId = cursor.getInt(cursor.getColumnIndex("_id"));
                    Cursor cursor2 = getPollAnswers(Global.currentLanguage, -1, pollId, true, "_id");
                    try {
                        if (cursor2.moveToFirst()) {
                            final int pollAnswerId = cursor2.getInt(cursor2.getColumnIndex("_id"));
                            new SendVoteTask(context, currentUserId, pollId, pollAnswerId) {
                                @Override
                                protected void onPostExecute(Boolean success) {
                                    super.onPostExecute(success);
                                    PollModel poll = SQLiteDataHelper.this.getPollDao().queryForId(pollId);
                                    // A null or false result keeps the poll marked as not sent, so
                                    // the next run retries it.
                                    if (success != null && success) poll.setNotSent(false);
                                    else poll.setNotSent(true);
                                    SQLiteDataHelper.this.getPollDao().createOrUpdate(poll);
                                }
                            }.execute();
                        } else {
                            PollModel poll = SQLiteDataHelper.this.getPollDao().queryForId(pollId);
                            poll.setNotSent(false);
                            SQLiteDataHelper.this.getPollDao().createOrUpdate(poll);
                        }
                    } finally {
                        if (cursor2 != null && !cursor2.isClosed()) cursor2.close();
                    }
                } while (cursor.moveToNext());
            } finally {
                if (cursor != null && !cursor.isClosed()) cursor.close();
            }
        }

        /**
         * Buckets of a user, either completed or open depending on the mode. User 0 is matched by
         * token too, which adds a second bound argument.
         */
        public Cursor getBuckets(int singleBucketId, int userId, String userToken, boolean isPublicOnly, BucketsFragment.Mode mode, String... additionalColumns) {
            StringBuilder where = new StringBuilder();
            where.append("user_id").append(" LIKE ?");
            where.append(" AND ").append("isCompleted").append(" = ").append(mode == BucketsFragment.Mode.COMPLETED ? 1 : 0);
            if (userId == 0)
                where.append(" AND ").append("userToken").append(" LIKE ?");
            if(isPublicOnly)
                where.append(" AND ").append("isPrivate").append(" = 0");
            if(singleBucketId != -1)
                where.append(" AND ").append("_id").append(" in ").append("(").append(singleBucketId).append(")");

            // Completed buckets come newest achieved first, open ones by status descending, and
            // then by title.
            String orderBy = String.format("%s DESC, %s COLLATE LOCALIZED",
                    mode == BucketsFragment.Mode.COMPLETED ? "achievedDate" : "status",
                    "title");

            // The argument count follows the user id: one for a signed-in user, two (id and token)
            // for user 0.
            String[] arguments = userId != 0 ?
                    new String[] {String.valueOf(userId)} :
                    new String[] {String.valueOf(userId), userToken};

            return getWritableDatabase().query(
                    "Buckets", additionalColumns,
                    where.toString(),
                    arguments,
                    null, null, orderBy);
        }

        /**
         * Messages of one event whose author has a name. They can be narrowed by search text, ids,
         * cheers or the user's own messages, and come newest first.
         */
        public Cursor getTimeLineMessages(int currentUserId, boolean favoritesOnly, boolean myMessagesOnly, Set<Integer> messageIds, String query, int eventId, String... additionalColumns) {
            StringBuilder where = new StringBuilder();
            where.append("(").append("full_name").append(" IS NOT NULL OR ").append("last_name").append(" IS NOT NULL) AND ");
            where.append("eventId").append(" = ").append(eventId);

            if(!TextUtils.isEmpty(query))
                where.append(" AND (").append("message").append(" LIKE ?)");

            if(messageIds != null && !messageIds.isEmpty())
                where.append(" AND T.").append("_id").append(" in ").append("(").append(TextUtils.join(", ", messageIds)).append(")");

            if(favoritesOnly)
                where.append(" AND ").append("cheers").append(" = 1 ");

            if(myMessagesOnly)
                where.append(" AND ").append("user_id").append(" = ").append(currentUserId);

            String orderBy = String.format("%s DESC, %s",
                    "postedAt",
                    MMUserModel.ORDER_BY_CURRENT_NAME);

            // Only the search text is bound; an empty array is used when there is no search.
            String[] args = TextUtils.isEmpty(query) ? new String[0] : new String[] {query};

            return getWritableDatabase().query(
                    TIME_LINE_MESSAGES_TABLE, additionalColumns,
                    where.toString(),
                    args,
                    null, null, orderBy);
        }

        /**
         * Users who liked one message, ordered by name.
         */
        public Cursor getTimeLineMessageLikes(int messageId, String... additionalColumns) {
            String orderBy = String.format("%s", MMUserModel.ORDER_BY_CURRENT_NAME);

            return getWritableDatabase().query(
                    TIME_LINE_MESSAGE_LIKES_TABLE, additionalColumns,
                    "(" + "full_name" + " IS NOT NULL OR " + "last_name" + " IS NOT NULL) AND "
                            + "message" + " = " + messageId, null, null, null, orderBy);
        }

        /**
         * Reactions to one message, newest first, then by author name.
         */
        public Cursor getTimeLineMessageReacties(int parrentMessageId, String... additionalColumns) {
            String orderBy = String.format("%s DESC, %s",
                    "postedAt",
                    MMUserModel.ORDER_BY_CURRENT_NAME);

            return getWritableDatabase().query(
                    TIME_LINE_MESSAGE_REACTIONS_TABLE, additionalColumns,
                    "(" + "full_name" + " IS NOT NULL OR " + "last_name" + " IS NOT NULL) AND "
                            + "parent_message_id" + " = " + parrentMessageId, null, null, null, orderBy);
        }
    /**
     * Documents attached to one item of an action type that have a title, ordered by title.
     */
    public Cursor getPdfs(int itemId, int actionType, String... columns) {
      StringBuilder where = new StringBuilder();
      where.append("title").append(" IS NOT NULL AND ");
      where.append("itemId").append(" = ").append(itemId).append(" AND ");
      where.append("actionType").append(" = ").append(actionType);

      String orderBy = String.format("%s COLLATE LOCALIZED", "title");
      return getWritableDatabase().query(
          PDFS_RELATIONS_TABLE,
          columns,
          where.toString(),
          null,
          null,
          null,
          orderBy
      );
    }

    /**
     * Ids of visible nearby items of one action type.
     */
    public HashSet<Integer> getNearBy(int actionType) {
      HashSet<Integer> result = new HashSet<>();

      final String where = String.format("%s = 1 AND %s = %d",
          "isVisible",
          "actionType",
          actionType
      );
      Cursor cursor = getWritableDatabase().query(
          "NearBy",
          new String[] {"itemId"},
          where, null, null, null, null
      );
      try {
        if (cursor.moveToFirst()) {
          do {
            result.add(cursor.getInt(cursor.getColumnIndex("itemId")));
          } while (cursor.moveToNext());
        }
      } finally {
        if (!cursor.isClosed()) {
          cursor.close();
        }
      }
      return result;
    }

    /**
     * The nearby rows for one action, with the requested columns.
     */
    public Cursor getActionNearBy(int actionId, String... columns) {
      final String where = String.format("%s = %d",
          "actionId",
          actionId
      );
      return getWritableDatabase().query(
          "ActionNearBy",
          columns,
          where, null, null, null, null
      );
    }

    /**
     * Getting location list for item (exhibitors, sponsors or novelties).
     * A limit or id of -1 means no limit or any item.
     */
    public Cursor getItemLocations(boolean isLeft, int actionType, String language, int id, int limit, boolean addSortByFloor, boolean withoutLocation, String... columns) {
      // Item rows joined through relations to locations and floors, each with their localizations.
      // Action types 2, 13 and 6 each choose their table and title column.
      StringBuilder table = new StringBuilder();
      StringBuilder where = new StringBuilder();
      StringBuilder orderBy = new StringBuilder();

      String itemTable = null;
      String itemLocalizationTable = null;
      String itemIdColumn = null;
      String itemLocalizationOwnerColumn = null;
      String itemLocalizationTitleColumn = null;
      String itemLocalizationLanguageColumn = null;

      switch (actionType) {
        case 2:
          itemTable = "Exhibitors";
          itemLocalizationTable = "ExhibitorLocalization";
          itemIdColumn = "_id";
          itemLocalizationOwnerColumn = "owner";
          itemLocalizationTitleColumn = "title";
          itemLocalizationLanguageColumn = "language";
          break;

        case 13:
          itemTable = "Novelties";
          itemLocalizationTable = "NoveltiesLocalization";
          itemIdColumn = "_id";
          itemLocalizationOwnerColumn = "owner";
          itemLocalizationTitleColumn = "title";
          itemLocalizationLanguageColumn = "language";
          break;

        case 6:
          itemTable = "Sponsors";
          itemLocalizationTable = "SponsorLocalization";
          itemIdColumn = "_id";
          itemLocalizationOwnerColumn = "owner";
          itemLocalizationTitleColumn = "localizedSponsorTitle";
          itemLocalizationLanguageColumn = "language";
          break;
      }

      table
          .append(itemTable).append(" AS I");

      table
          .append(" LEFT JOIN ").append(itemLocalizationTable)
          .append(" AS ILOC ON I.").append(itemIdColumn)
          .append(" = ILOC.").append(itemLocalizationOwnerColumn);

      table
          .append(" LEFT JOIN ").append("ItemRelations")
          .append(" AS R ON I.").append(itemIdColumn)
          .append(" = R.").append("left_item_id");

      table
          .append(" LEFT JOIN ").append("Locations")
          .append(" AS L ON L.").append("_id")
          .append(" = R.").append("right_item_id");

      table
          .append(" LEFT JOIN ").append("Floors")
          .append(" AS F ON F.").append("_id")
          .append(" = L.").append("floor");

      table
          .append(" LEFT JOIN ").append("LocationLocalization")
          .append(" AS LLOC ON LLOC.").append("owner")
          .append(" = L.").append("_id");

      table
          .append(" LEFT JOIN ").append("FloorLocalization")
          .append(" AS FLOC ON FLOC.").append("owner")
          .append(" = F.").append("_id");




      // isLeft true filters by the item (left side). false filters by the location (right side)
      // and so finds the items at that location.
      if (id != -1) {
        where
            .append(isLeft ? "left_item_id" : "right_item_id").append(" = ").append(id).append(" AND ");
      }

      // withoutLocation keeps items with no relation row at all. Otherwise the relation must link
      // this action type to type 3, and both the location and the floor must be localized in the
      // language.
      if (withoutLocation) {
        where
            .append("left_action_type").append(" IS NULL AND ");

      } else {
        where
            .append("left_action_type").append(" = ").append(actionType).append(" AND ")
            .append("right_action_type").append(" = ").append(3);
        where.append(" AND ").append("localizedLocationTitle").append(" IS NOT NULL AND LLOC.").append("language").append(" = '").append(language).append("'");

        where.append(" AND ").append("localizedFloorTitle").append(" IS NOT NULL AND FLOC.").append("language").append(" = '").append(language).append("'").append(" AND ");
      }

      where
          .append(itemLocalizationTitleColumn).append(" IS NOT NULL AND ILOC.").append(itemLocalizationLanguageColumn).append(" = '").append(language).append("'");


      // addSortByFloor puts floor order before location order, and floors without an order come
      // last.
      if (addSortByFloor) {
        orderBy
            .append("F.").append("floors_order").append(" IS NULL, ")
            .append("F.").append("floors_order").append(", ");
      }
      orderBy.append("locations_order").append(" IS NULL, ").append("locations_order").append(", ")
          .append("localizedFloorTitle").append(" IS NULL, ")
          .append("localizedLocationTitle").append(" IS NULL, ")
          .append("CASE WHEN (").append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*') THEN ")
          .append("localizedLocationTitle").append(" ELSE CAST(")
          .append("localizedLocationTitle").append(" AS int) END, ")
          .append(itemLocalizationTitleColumn).append(" COLLATE LOCALIZED");

      // A limit of -1 becomes no LIMIT.
      return getWritableDatabase().query(
          table.toString(),
          columns,
          where.toString(),
          null,
          null,
          null,
          orderBy.toString(),
          (limit != -1 ? String.valueOf(limit) : null)
      );
    }

    /**
     * Getting locations list for item.
     */
    public String getItemLocationsList(boolean isLeft, int actionType, String language, int id, boolean addSortByFloor) {
      // Comma-separated location titles for one item, or "" when it has none.
      StringBuilder result = new StringBuilder();
      final String[] COLUMNS = {
          String.format("LLOC.%s", "localizedLocationTitle")
      };
      Cursor cursor = null;
      try {
        cursor = getItemLocations(isLeft, actionType, language, id, -1, addSortByFloor, false, COLUMNS);
        if (cursor.moveToFirst()) {
          // The projection is "LLOC.localizedLocationTitle"; the cursor names it without the
          // prefix.
          final int locationTitleIndex = cursor.getColumnIndex("localizedLocationTitle");
          do {
            if (result.length() > 0) {
              result.append(", ");
            }
            result.append(cursor.getString(locationTitleIndex));
          } while (cursor.moveToNext());
        }
      } finally {
        if (cursor != null && !cursor.isClosed()) {
          cursor.close();
        }
      }
      return result.toString();
    }

    /**
     * True when at least one item of the action type has a localized location. The columns
     * parameter is not passed on, so all columns are selected for the check.
     */
    public boolean moduleHaveLocations(int actionType, String language, String... columns) {
      Cursor cursor = getItemLocations(true, actionType, language, -1, -1, false, false);
      try {
        return cursor.moveToFirst();
      } finally {
        cursor.close();
      }
    }

    /**
     * Get items, related with first item with order by relation order
     */
    public Cursor getItemRelations(boolean isLeft, int eventId, String language, int leftItemId, int leftActionType, int rightActionType, String... columns) {
      // Items on the other side of relations with one item, sorted by the relation's ir_order
      // first. It returns null when both action types are equal, because no query is run then.
      Cursor cursor = null;
      if (leftActionType != rightActionType) {

        boolean newLocalization = false;

        StringBuilder table = new StringBuilder();
        StringBuilder where = new StringBuilder();

        String leftTable = null;
        String leftLocalizationTable = null;
        String leftIdColumn = null;
        String leftLocalizationOwnerColumn = null;
        String orderBy = null;

        // isLeft selects the right-hand items, so the right type chooses the table; otherwise the
        // left type does. For example, left 1, right 4 with isLeft true gives speakers.
        switch (isLeft ? rightActionType : leftActionType) {
          case 1:
            leftTable = "Programs";
            leftLocalizationTable = "ProgramLocalization";
            leftIdColumn = "_id";
            leftLocalizationOwnerColumn = "owner";
            where
                .append("localizedProgramsTitle").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'")
                .append(" AND ").append("private").append(" = 0");
            orderBy = String.format("%s, %s COLLATE LOCALIZED",
                "startTime",
                "localizedProgramsTitle"
            );
            break;

          case 4:
            leftTable = "Speakers";
            leftLocalizationTable = "SpeakerLocalization";
            leftIdColumn = "_id";
            leftLocalizationOwnerColumn = "owner";
            where
                .append("localizedSpeakerFullName").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
            orderBy = String.format("%s COLLATE LOCALIZED, %s COLLATE LOCALIZED",
                "localizedSpeakerFirstName",
                "localizedSpeakerFullName"
            );
            break;

          case 29:
            leftTable = "Facilities";
            leftLocalizationTable = "FacilityLocalization";
            leftIdColumn = "_id";
            leftLocalizationOwnerColumn = "owner";
            where
                .append("localizedFacilityTitle").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
            orderBy = String.format("%s, %s COLLATE LOCALIZED",
                "sequence",
                "localizedFacilityTitle"
            );
            break;

          case 2:
            leftTable = "Exhibitors";
            leftLocalizationTable = "ExhibitorLocalization";
            leftIdColumn = "_id";
            leftLocalizationOwnerColumn = "owner";
            where
                .append("title").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
            orderBy = String.format("%s COLLATE LOCALIZED",
                "title"
            );
            break;

          case 13:
            leftTable = "Novelties";
            leftLocalizationTable = "NoveltiesLocalization";
            leftIdColumn = "_id";
            leftLocalizationOwnerColumn = "owner";
            where
                .append("title").append(" IS NOT NULL AND ").append("language").append(" = '").append(language).append("'");
            orderBy = String.format("%s COLLATE UNICODE",
                "title"
            );
            break;

          // Type 71 has no localization table of its own. Its titles live in Localizations, keyed
          // by itemId and the action type.
          case 71:
            newLocalization = true;
            leftTable = "MyContent";
            leftLocalizationTable = "Localizations";
            leftIdColumn = "_id";
            where
                .append("ILOC.").append("title").append(" IS NOT NULL AND ILOC.").append("language").append(" = '").append(language).append("'");
            orderBy = String.format("I.%s, ILOC.%s COLLATE LOCALIZED",
                "mycontent_order",
                "title"
            );
            break;

          // Users have no localization join, so the WHERE starts with their name check.
          case 62:
            leftTable = "MMUsers";
            leftIdColumn = "_id";
            where
                .append("(").append("full_name").append(" IS NOT NULL OR ").append("last_name").append(" IS NOT NULL)");
            orderBy = String.format("%s", MMUserModel.ORDER_BY_CURRENT_NAME);
            break;

        }

        table.append(leftTable).append(" AS I");
        if (leftLocalizationTable != null) {
          if (newLocalization) {
            table
                .append(" LEFT JOIN ").append(leftLocalizationTable).append(" AS ILOC ON I.").append(leftIdColumn).append(" = ILOC.").append("itemId");
            where
                .append(" AND ILOC.").append("actionType").append(" = ").append((isLeft ? rightActionType : leftActionType));
          } else {
            table
                .append(" LEFT JOIN ").append(leftLocalizationTable).append(" AS ILOC ON I.").append(leftIdColumn).append(" = ILOC.").append(leftLocalizationOwnerColumn);
          }
        }
        // The INNER JOIN drops items that have no relation with the given item.
        table
            .append(" INNER JOIN ").append("ItemRelations").append(" AS R ON I.").append(leftIdColumn).append(" = R.").append(isLeft ? "right_item_id" : "left_item_id");


        where.append(" AND ");
        where.append(isLeft ? "left_item_id" : "right_item_id").append(" = ").append(leftItemId).append(" AND ").append("left_action_type").append(" = ");
        where.append(leftActionType).append(" AND ").append("right_action_type").append(" = ").append(rightActionType);

        // Only the relation from type 1 to type 2 is limited to the event's items.
        if (leftActionType == 1 && rightActionType == 2) {
          where.append(" AND I.").append("eventId").append(" = ").append(eventId);
        }
        orderBy = String.format("R.%s, %s", "ir_order", orderBy);

        cursor = getWritableDatabase().query(
            table.toString(),
            columns,
            where.toString(),
            null,
            null,
            null,
            orderBy
        );
      }
      return cursor;
    }

    /**
     * Tourist items related to this one in either direction, returned with their categories
     * through touristsWithCategories.
     */
    public Cursor touristsInTourist(String language, int id, String[] columns) {
      Set<Integer> ids = new HashSet<>();
      ids.addAll(touristsInTouristIds(language, id, true));
      ids.addAll(touristsInTouristIds(language, id, false));
      return touristsWithCategories(language, ids, columns);
    }

    public Set<Integer> touristsInTouristIds(
        String language,
        int id,
        boolean left,
        String... columns) {
      // Tourist items on the other side of relations where both sides have type 15. The item
      // itself is left out, e.g. for id 5 a relation from 5 to 5 adds nothing.
      Set<Integer> ids = new HashSet<>();
      Cursor cursor;
      final int actionTyre = 15;

      final SQLiteDatabase db = getWritableDatabase();

      // The id is formatted in as a number. Only the language is bound.
      final String where = String.format("%s IS NOT NULL AND %s = %s AND TL.%s = ? AND %s = %d AND %s = %d",
          "localizedTitle",
          left ? "left_item_id" : "right_item_id",
          id,
          "language",
          "left_action_type", actionTyre,
          "right_action_type", actionTyre
      );

      cursor = db.query(
          left ? TOURISTS_IN_TOURIST_RIGHT_TABLE : TOURISTS_IN_TOURIST_LEFT_TABLE,
          columns,
          where,
          new String[]{language},
          null,
          null,
          null
      );
      try {
        if (cursor.moveToFirst()) {
          do {
            int tempId = cursor.getInt(cursor.getColumnIndex("_id"));
            if (id != tempId) {
              ids.add(tempId);
            }
          } while (cursor.moveToNext());
        }
      } finally {
        cursor.close();
      }

      return ids;
    }


    /**
     * Ratings with their titles from Localizations under action type 1004, in rating order. The
     * same list comes back whatever item or action type is passed.
     */
    public Cursor getRatings(String language, int itemId, int actionType, String... columns) {
      StringBuilder table = new StringBuilder();
      table
          .append("Ratings").append(" AS R")
          .append(" LEFT JOIN ").append("Localizations")
          .append(" as L on R.").append("_id").append(" = L.").append("itemId");

      StringBuilder where = new StringBuilder();
      where
          .append("L.").append("language").append(" = '").append(language).append("'")
          .append(" AND L.").append("actionType").append(" = ").append(1004);

      String orderBy = String.format("R.%s, L.%s COLLATE LOCALIZED", "ratings_order", "title");
      return getWritableDatabase().query(
          table.toString(),
          columns,
          where.toString(),
          null,
          null,
          null,
          orderBy
      );
    }

    /**
     * Relation rows whose left side is this item and action type.
     */
    public Cursor getImages(String language, int itemId, int actionType, String... columns) {
      StringBuilder where = new StringBuilder();
      where.append("left_action_type").append(" = ").append(actionType).append(" ");
      where.append("AND ").append("left_item_id").append(" = ").append(itemId);

      return getWritableDatabase().query(
          "ItemRelations",
          columns,
          where.toString(),
          null,
          null,
          null,
          null
      );
    }

    /**
     * MAX always yields one row, and a NULL maximum reads as 0 through getInt.
     */
    public int getMaxRatingStarsCount(String language, int itemId, int actionType) {
      Cursor cursor = null;
      try {
        cursor = getRatings(language, itemId, actionType, String.format("MAX(%s)", "starsCount"));
        if (cursor.moveToFirst()) {
          return cursor.getInt(0);
        }
      } finally {
        if (cursor != null && !cursor.isClosed()) {
          cursor.close();
        }
      }
      return 0;
    }

    /**
     * True when at least one rating has a title in the language.
     */
    public boolean ratingsEnabled(String language, int itemId, int actionType) {
      Cursor cursor = null;
      try {
        cursor = getRatings(language, itemId, actionType, "R." + "_id");
        return cursor.moveToFirst();
      } finally {
        if (cursor != null && !cursor.isClosed()) {
          cursor.close();
        }
      }
    }

    /**
     * Marks the chat messages between both users as read and returns them ordered by creation.
     */
    public Cursor getChats(int currentUserId, int otherUserId) {
      // The same WHERE clause serves both the UPDATE that marks messages read and the query. The
      // ids are compared in quotes.
      StringBuilder where = new StringBuilder();
      where.append("((").append("author_id").append(" = '").append(currentUserId).append("' AND ").append("recipient_id").append(" = '").append(otherUserId).append("') OR (").append("author_id").append(" = '").append(otherUserId).append("' AND ").append("recipient_id").append(" = '").append(currentUserId).append("'))");

      getWritableDatabase().execSQL(String.format("UPDATE %s SET %s='%d' WHERE %s", "MMChatModel", "already_read", 1, where.toString()));

      String orderBy = String.format("%s", "created");

      return getWritableDatabase().query(
          "MMChatModel",
          null,
          where.toString(),
          null,
          null,
          null,
          orderBy
      );
    }

    /**
     * key names a column of Localizations. The method returns that column's text for one item,
     * action type and language, or null when no row exists.
     */
    public String getLocalizationValue(int id, int actionType, String key, String language) {
      Cursor cursor = null;
      try {
        cursor = getWritableDatabase().query(
            "Localizations",
            new String[]{key},
            "language" + " = '" + language + "' AND " + "actionType" + " = " + actionType + " AND " + "itemId" + " = " + id,
            null,
            null,
            null,
            null
        );
        if (cursor.moveToFirst()) {
          return cursor.getString(cursor.getColumnIndex(key));
        }
      } finally {
        if (cursor != null && !cursor.isClosed()) {
          cursor.close();
        }
      }
      return null;
    }

    /**
     * The interaction with the given code, titled under action type 73. Only the code is bound.
     */
    public Cursor getInteraction(String language, String code, String... columns) {
      StringBuilder table = new StringBuilder();
      table
          .append("Interactions").append(" AS I")
          .append(" LEFT JOIN ").append("Localizations")
          .append(" AS ILOC ON I.").append("_id").append(" = ILOC.").append("itemId");

      StringBuilder where = new StringBuilder();
      where.append("ILOC.").append("title").append(" IS NOT NULL AND ILOC.").append("language").append(" = '").append(language).append("' AND ILOC.").append("actionType").append(" = ").append(73);
      where.append(" AND ").append("code").append(" = ?");
      return getWritableDatabase().query(
          table.toString(),
          columns,
          where.toString(),
          new String[]{String.valueOf(code)},
          null,
          null,
          null
      );
    }

    /**
     * The user's content in the language under action type 71. It can be narrowed to the user's
     * own items, one id (-1 for any), one event (0 for any) or a QR code.
     */
    public Cursor getMyContent(String language, boolean myOnly, int id, int eventId, String qrCode, String... columns) {
      StringBuilder table = new StringBuilder();
      table
          .append("MyContent").append(" AS I LEFT JOIN ").append("Localizations")
          .append(" AS ILOC ON I.").append("_id").append(" = ILOC.").append("itemId");

      StringBuilder where = new StringBuilder();
      where
          .append("ILOC.").append("title").append(" IS NOT NULL AND ILOC.").append("language").append(" = '").append(language).append("' AND ILOC.").append("actionType").append(" = ").append(71);

      // Only the QR code is bound, so the arguments stay null when no code is given.
      String[] selectionArgs = null;
      if (!TextUtils.isEmpty(qrCode)) {
        where.append(" AND ").append("qrCode").append(" = ?");
        selectionArgs = new String[]{qrCode};
      }
      if (myOnly) {
        where.append(" AND ").append("isMy").append(" = ").append(1);
      }

      if (id != -1) {
        where.append(" AND ").append("_id").append(" = ").append(id);
      }

      if (eventId != 0) {
        where.append(" AND ").append("eventId").append(" = ").append(eventId);
      }

      String orderBy = String.format("I.%s, ILOC.%s COLLATE LOCALIZED", "mycontent_order", "title");
      return getWritableDatabase().query(
          table.toString(),
          columns,
          where.toString(),
          selectionArgs,
          null,
          null,
          orderBy
      );
    }
    }
}
