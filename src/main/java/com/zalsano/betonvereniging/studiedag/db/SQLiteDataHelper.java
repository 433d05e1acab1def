package com.zalsano.betonvereniging.studiedag.db;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.AlbumImageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.AuctionModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.BucketModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentPageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.EventModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ExhibitorModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.FacilityModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.FloorModel;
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
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TagModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TimeLineMessageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TimeLineMessageReactionModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TouristInfoModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.UserAlbumModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.UserContentModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.VideoAlbumModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.VideoItemModel;
import com.zalsano.betonvereniging.studiedag.models.relations.Localizations;
import com.zalsano.betonvereniging.studiedag.models.relations.MeetingModel;
import com.zalsano.betonvereniging.studiedag.models.relations.MeetingNotAvailable;
import com.zalsano.betonvereniging.studiedag.models.relations.PdfRelations;
import com.zalsano.betonvereniging.studiedag.models.relations.ProgramSession;
import com.zalsano.betonvereniging.studiedag.models.relations.ProgramsTourists;
import com.zalsano.betonvereniging.studiedag.models.relations.SavedUsersFilter;
import com.zalsano.betonvereniging.studiedag.models.relations.TagsRelations;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.util.Locale;

/**
 * One helper holds the whole local schema, with one DAO field per table, for both main models and
 * relation tables.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * The file name inside the app's database directory. Renaming it opens a new, empty database
     * and leaves the old file in place.
     */
    public static final String DB_NAME = "studiedag.db";
    /**
     * SQLiteOpenHelper compares this number with the one stored in the file and runs the upgrade
     * path when the stored one is lower, so raising it is what makes existing installs migrate
     * their tables.
     */
    public static final int DB_VERSION = 1;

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
     * The matches and ratings tables use String ids, unlike every other DAO here, which use
     * Integer, so lookups on these two must pass string keys.
     */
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
     */
    private PreparedQueries preparedQueries = new PreparedQueries();

    /**
     * Stored for the helper's whole lifetime, so whatever Context is passed in stays reachable as
     * long as this helper does.
     */
    private Context context;

    public SQLiteDataHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        // Opening the writable database here makes construction do disk work on the calling
        // thread, and any create or upgrade step runs before the constructor returns. The English
        // locale is then fixed for this connection, so LOCALIZED collation sorts the same way
        // whatever language the device uses.
        getWritableDatabase().setLocale(new Locale("en"));
    }

    /**
     * Takes its file name, cursor factory and schema version from the caller instead of DB_NAME
     * and DB_VERSION, so each distinct name opens its own database file.
     */
    public SQLiteDataHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory cursorFactory, int databaseVersion) {
        super(context, databaseName, cursorFactory, databaseVersion);
        this.context = context;
        // Repeats the locale setup of the default constructor, so a helper built with a custom
        // name or version sorts text the same way.
        getWritableDatabase().setLocale(new Locale("en"));
    }

}
