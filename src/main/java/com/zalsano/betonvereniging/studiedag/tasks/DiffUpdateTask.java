/*
 * Pulls event content from the server into the local SQLite database in the background, then
 * starts follow-up work on the UI thread. doInBackground reads curVersion and may refresh the
 * key/value config. Then, depending on Mode, it either asks update-info whether the server holds a
 * newer version and applies a diff, or downloads one event's sections using that event's account
 * code. Each response is a list of titled sections, and each section holds updated records under
 * fields plus deleted ids. fetchUpdate and fetchEvent route each title to a fetch method, which
 * clears the child rows of the touched ids (localizations, tags, item and PDF relations) and
 * writes the records back with replace-on-conflict. Instance fields carry state between steps:
 * dbHelper is opened in doInBackground and closed at the end of onPostExecute, and flags set while
 * parsing decide which broadcasts and follow-up tasks onPostExecute starts.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.BaseActivity;
import com.zalsano.betonvereniging.studiedag.activities.SplashActivity;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.AuctionLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.ContentPageLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.ExhibitorLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.FacilityLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.NewsLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.NoveltiesLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.ParticipantLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.PollAnswerLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.PollLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.ProgramLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.SectionLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.SpeakerLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.SponsorLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.TouristicInfoLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentListModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentPageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.EventModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ExhibitorModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.InvitationModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LocationMapShape;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MyContent;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NewsModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NoveltiesModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ParticipantModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.PollModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SpeakerModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TouristInfoModel;
import com.zalsano.betonvereniging.studiedag.models.relations.Localizations;
import com.zalsano.betonvereniging.studiedag.models.relations.PdfRelations;
import com.zalsano.betonvereniging.studiedag.models.relations.ProgramSession;
import com.zalsano.betonvereniging.studiedag.models.relations.ProgramsTourists;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.service.CancelDiffUpdateNotificationService;
import com.zalsano.betonvereniging.studiedag.service.FavoritesSendService;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.FilesUtils;
import com.zalsano.betonvereniging.studiedag.utils.FloorMapParser;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result type carries a success flag and an event id. The static isUpdateRun and
 * lastUpdateTime are shared by every instance, while all other fields belong to a single run.
 */
public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {
	/**
	 * Notification id, used together with the tag Global.EO_EVENT_CODE both when showNotification
	 * first posts the notification and when fetchUpdate posts progress. Both calls must use the
	 * same tag and id pair, so that each progress update replaces the existing notification
	 * instead of adding a new one.
	 */
	public static final int DIFF_UPDATE_NOTIFICATION = 2020;

	/**
	 * Static flag set in onPreExecute and cleared at the start of onPostExecute, so that other
	 * code can tell whether a run is in progress.
	 */
	public static boolean isUpdateRun = false;
	/**
	 * Wall-clock time in milliseconds when the last run that was not config-only finished. It
	 * stays 0 until such a run completes, whether that run succeeded or not.
	 */
	public static long lastUpdateTime = 0;

	/**
	 * Chooses the branch that doInBackground takes and whether onPostExecute does the diff-only
	 * follow-up work.
	 */
	private Mode mode;
	/**
	 * Opened fresh in doInBackground and closed at the end of onPostExecute. Every non-static
	 * fetch method writes through this helper, so none of them may run outside doInBackground.
	 */
	private SQLiteDataHelper dbHelper;
	/**
	 * Both this field and the next are assigned on the thread that showNotification starts.
	 * fetchUpdate reads them and skips progress updates while the builder is still null.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Set by fetchContentPages to whether its section listed any updated page. In the event modes
	 * this value is the result's success flag, and it decides whether the device is registered and
	 * the event is stored.
	 */
	private boolean hasContentPageForEvent;
	/**
	 * Account id of the last content page that fetchContentPages processed. The private-event
	 * branch stores its EventModel under this id and returns it in the result.
	 */
	private int eventId;
	/**
	 * Event code sent in the Account-Code header in both event modes. The private-event branch
	 * also writes it into the stored EventModel.
	 */
	private String eventCode;
	/**
	 * Raised by fetchContentList when a list item is deleted or a submodule with actionType 51 is
	 * seen. After a successful diff, onPostExecute then broadcasts the navigation-menu refresh.
	 */
	private boolean updateNavigationContentList = false;
	/**
	 * True when the diff response contained no sections. onPostExecute then skips both the
	 * current-user check and the menu refresh.
	 */
	private boolean isDiffUpdateSectionsEmpty = false;
	/**
	 * When true, only the config is fetched. The mode switch is skipped, and onPostExecute neither
	 * stamps lastUpdateTime nor starts any follow-up tasks.
	 */
	private boolean updateOnlyConfig = false;
	/**
	 * The curVersion read from config at the start of doInBackground. It is appended to the
	 * update-info and update URLs and compared with server-data-version.
	 */
	private int updateVersion = 0;

	/**
	 * Only stores the arguments. eventCode matters only in the two event modes, and
	 * updateOnlyConfig skips the mode switch entirely.
	 */
	public DiffUpdateTask(Context context, Mode mode, String eventCode, boolean updateOnlyConfig) {
		super(context);
		this.mode = mode;
		this.eventCode = eventCode;
		this.updateOnlyConfig = updateOnlyConfig;
	}

	/**
	 * Runs on the UI thread before doInBackground. It starts CancelDiffUpdateNotificationService
	 * and then marks the run as active through isUpdateRun.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		getContext().startService(new Intent(getContext(), CancelDiffUpdateNotificationService.class));
		isUpdateRun = true;
	}

	/**
	 * Runs on the UI thread with the result of doInBackground and clears isUpdateRun first. A
	 * successful event download starts a follow-up events task. For a run that is not config-only,
	 * it stamps lastUpdateTime; in DIFF_UPDATE mode it also checks the current networking user,
	 * refreshes the menu and starts the favorites, news and my-content fetches, and it then
	 * broadcasts notifications_broadcast. The helper created in doInBackground is closed last,
	 * whatever happened before.
	 */
	@Override
	protected void onPostExecute(DiffUpdateTask.UpdateResult updateResult) {
		super.onPostExecute(updateResult);
		isUpdateRun = false;
		// doInBackground returns a result object on every path, so isSuccess can be read here
		// directly.
		if ((mode == Mode.PRIVATE_EVENT || mode == Mode.PUBLIC_EVENT) && updateResult.isSuccess()) {
			new UpdateEventsForInBeaconUserTask(getContext()).execute();
		}

		if (!updateOnlyConfig) {
			lastUpdateTime = System.currentTimeMillis();
			if (mode == Mode.DIFF_UPDATE) {
				// The user check and the menu refresh need a non-empty and successful diff. A run
				// where update-info reported no newer version returns isSuccess false, so it skips
				// them as well.
				if (!isDiffUpdateSectionsEmpty) {
					if (updateResult.isSuccess()) {
						final int currentUserId = NetworkingUtils.getCurrentUserId();
						// getCurrentUserId returns -1 when no networking user is set, and that
						// value skips the whole check.
						if (currentUserId != -1) {
							// fetchNetworkingUsers raises networkingCurrentUserDownloaded once the
							// current user's record has been stored. Without this flag, a missing
							// record may only mean the record was never downloaded, so no logout
							// is attempted.
							if (Settings.get().getBoolean("networkingCurrentUserDownloaded")) {
								// The user's record was downloaded earlier but is gone after this
								// diff, so the user is unregistered from notifications. On
								// success, the local user data is wiped and SplashActivity is
								// started with CLEAR_TOP. The cast below needs the task's context
								// to be a BaseActivity whenever this path can run.
								if (!NetworkingUtils.checkUserExist(getContext(), currentUserId)) {
									new UnRegisterUserNotifications(getContext(), currentUserId, false, false) {
										@Override
										protected void onPostExecute(Boolean aBoolean) {
											if (aBoolean) {
												NetworkingUtils.deleteCurrentUserData(getContext(), currentUserId);
												((BaseActivity) getContext()).startActivityForResult(new Intent(getContext(), SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
											}
										}
									}.execute();
								}
							}
						}
						// Set by fetchContentList when list items were deleted or a submodule with
						// actionType 51 arrived; tells the navigation menu to reload.
						if (updateNavigationContentList) {
							getContext().sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(getContext(), "action_update_navigation_menu")));

						}
					}
				}

				// A separate helper is taken from OpenHelperManager for the MyContent query and
				// released in the finally block. The config lookups below still go through
				// this.dbHelper, which stays open until the end of this method.
				SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
				try {
					final String externalLoginUrl = ApiUrls.get(this.dbHelper, "meetandmatchsecure.svc/login");
					// The follow-up fetches run only when an external login URL is configured and
					// the user logged in externally. Each fetch is then gated by its own config
					// flag, and my-content is refreshed only if MyContent already holds rows.
					if (!TextUtils.isEmpty(externalLoginUrl) && Settings.get().getBoolean("externallyLoggedIn")) {
						if (ConfigUnits.getBoolean(this.dbHelper, "externalFavoritesEnabled")) {
							FetchFavoriteSchedulesTask fetchFavoriteSchedulesTask = new FetchFavoriteSchedulesTask(getContext(), false);
							fetchFavoriteSchedulesTask.execute();
						}
						if (ConfigUnits.getBoolean(this.dbHelper, "personalNewsEnabled")) {
							FetchFavoriteNewsTask fetchFavoriteNewsTask = new FetchFavoriteNewsTask(getContext(), false);
							fetchFavoriteNewsTask.execute();
						}
						if (dbHelper.getMyContentDAO().queryForAll().size() > 0) {
							GetMyContentTask getMyContentTask = new GetMyContentTask(getContext(), false);
							getMyContentTask.execute();
						}
					}
				} finally {
					if (dbHelper != null) {
						OpenHelperManager.releaseHelper();
					}
				}
			}

			// Sent after every run that is not config-only, in every mode and whether or not the
			// run succeeded.
			getContext().sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(getContext(), "notifications_broadcast")));
		}
		// Closes the helper that doInBackground created. Any exception, for instance if the helper
		// was never opened, is only logged.
		try {
			dbHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs off the UI thread. It opens the helper, reads curVersion and may refresh the config. It
	 * then either applies a diff (DIFF_UPDATE) or downloads one event's content (PRIVATE_EVENT,
	 * PUBLIC_EVENT). Any exception that escapes these steps is logged and turned into a failed
	 * result. Sections already written before the failure stay in the database.
	 */
	@Override
	protected DiffUpdateTask.UpdateResult doInBackground(Void... params) {
		// Kept in a field because the fetch methods and onPostExecute both use it; onPostExecute
		// closes it.
		dbHelper = new SQLiteDataHelper(getContext());
		try {
			updateVersion = ConfigUnits.getInt(dbHelper, "curVersion");
			HashMap<String, String> httpHeaders = new HashMap<>();
			// Every request built below sends Accept and EO-Event-Code. Later branches add
			// authorization, Account-Code or the last chat id to this same map, so the later
			// requests carry everything added before them.
			httpHeaders.put("Accept", "json");
			httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
			String api = Global.CONFIG_URL;
			NetworkRequest request;
			NetworkResponse response;
			// The config is fetched when only the config was requested or while the database is
			// being filled for the first time. A normal diff run skips this step.
			if (updateOnlyConfig || Global.isDBInitialization) {
				// During initialisation no timestamp is sent, which leaves the t parameter out.
				// Otherwise the stored config_timestamp is appended; a stored value T gives
				// CONFIG_URL?t=T. A null stored timestamp also leaves the parameter out.
				String timestamp = Global.isDBInitialization ? null : ConfigUnits.getString(dbHelper, "config_timestamp");
				request = new NetworkRequest(String.format("%s%s", api, timestamp == null ? "" : "?t=" + timestamp), null, NetworkRequest.Method.GET, httpHeaders);
				response = Network.doRequest(request);
				int responseCode = response.getResponseCode();
				// Only a 2xx response replaces the config and its timestamp. Any other status code
				// leaves both as they were, and the run continues.
				if (responseCode >= 200 && responseCode < 300) {
					fetchConfig(new JSONObject(response.readResponse()));
					// The EO-Timestamp response header is stored, and the next config request
					// sends it as t.
					ConfigUnits.saveToConfig(dbHelper, "config_timestamp", response.connection.getHeaderField("EO-Timestamp"), true);
				}
			}

			// Looked up after the optional config refresh, so any config data the lookup reads is
			// already the refreshed data.
			api = ApiUrls.get(dbHelper, "mobile.svc/v3.3/update/");

			if (!updateOnlyConfig) {
				switch (mode) {
					case DIFF_UPDATE: {
						// For a logged-in networking user, the info request carries authorization
						// and the id of the last private message stored locally.
						if (NetworkingUtils.getCurrentUserId() != -1) {
							ViewUtils.addAuthorization(httpHeaders);
							httpHeaders.put("Connect-Last-Private-Message-Id", String.valueOf(ConfigUnits.getString(dbHelper, "lastChatId")));
						}
						// The current version is appended to the URL; a curVersion of 10 gives
						// .../update-info/10.
						String infoUrl = ApiUrls.get(dbHelper, "mobile.svc/v3.2/update-info/") + updateVersion;
						String httpDiffUpdateInfo = Network.doRequest(new NetworkRequest(infoUrl, null, NetworkRequest.Method.GET, httpHeaders)).readResponse();
						JSONObject infoObject = new JSONObject(httpDiffUpdateInfo);
						// The unread count is added to the stored count rather than replacing it:
						// 2 stored plus 3 reported gives 5. lastChatId is then overwritten with
						// the server's latest id, and the next info request sends that id in its
						// header.
						int countOfConnectUnreadPrivateMessages = infoObject.optInt("connect-private-messages-amount");
						ConfigUnits.saveToConfig(dbHelper, "unreadChats", String.valueOf(ConfigUnits.getInt(dbHelper, "unreadChats") + countOfConnectUnreadPrivateMessages), true);
						ConfigUnits.saveToConfig(dbHelper, "lastChatId", String.valueOf(infoObject.optInt("connect-last-private-message-id")), true);
						// A diff is fetched only when server-data-version is above curVersion, for
						// example 12 against 10. An equal or lower version returns a failed result
						// before any notification is shown. A missing key throws, and the outer
						// catch turns that into a failed result too.
						boolean isUpdate = infoObject.getInt("server-data-version") > updateVersion;
						if (!isUpdate) {
							return new UpdateResult(false, 0);
						}
						// The notification is built on its own thread, so it may not exist yet
						// when fetchUpdate starts reporting progress.
						showNotification();
						// Account-Code carries the codes of all downloaded events; the header is
						// left out when there are none.
						String accountCodes = dbHelper.getPreparedQueries().getAllDownloadedEventsCodes(getContext());
						if (!TextUtils.isEmpty(accountCodes)) {
							httpHeaders.put("Account-Code", accountCodes);
						}
						// The diff is requested from the old version; curVersion 10 gives
						// .../update/10.
						String requestUrl = String.format("%s%d", api, updateVersion);
						request = new NetworkRequest(requestUrl, null, NetworkRequest.Method.GET, httpHeaders);
						response = Network.doRequest(request);
						String httpDiffUpdate = response.readResponse();
						JSONObject update = new JSONObject(httpDiffUpdate);
						// fetchUpdate applies all sections and returns last-version. That value
						// becomes curVersion only when every section succeeded, because an
						// exception skips the save below.
						int newVersion = fetchUpdate(update);
						ConfigUnits.saveToConfig(dbHelper, "curVersion", String.valueOf(newVersion), true);
					}
					break;
					// Downloads one event starting from version 0 with onlyPrivate=true,
					// identified by the event code in Account-Code. Any failure in the download or
					// the parse returns a failed result at once.
					case PRIVATE_EVENT:
						httpHeaders.put("Account-Code", this.eventCode);
						try {
							String url = String.format("%s%d/account?onlyPrivate=true", api, 0);
							request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
							NetworkResponse eventResponse = Network.doRequest(request);
							String eventResult = eventResponse.readResponse();
							JSONObject jsonObject = new JSONObject(eventResult);
							fetchEvent(jsonObject);
						} catch (Exception e) {
							e.printStackTrace();
							return new UpdateResult(false, 0);
						}


						// Success here means the event data contained at least one updated content
						// page. The id from the GCM regId setting is then posted to the devices
						// endpoint with the same headers; a failure there is only logged. The
						// event is still stored as downloaded, favorite and not public, under the
						// account id of the last content page.
						if (hasContentPageForEvent) {
							try {
								api = String.format("%s/account", ApiUrls.get(dbHelper, "mobile.svc/integration/devices"));
								String GCMKey = Settings.get().getString("GCM regId");
								NetworkRequest pushRequest = new NetworkRequest(api, null, NetworkRequest.Method.POST, httpHeaders);
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("deviceId", GCMKey);
								pushRequest.setData(jsonObject.toString());
								NetworkResponse pushResponse = Network.doRequest(pushRequest);
								Log.i("PUSH", String.format("%d, deviceId: %s, eventCode: %s", pushResponse.getResponseCode(), GCMKey, eventCode));
							} catch (Exception e) {
								e.printStackTrace();
							}
							EventModel eventModel = new EventModel();
							eventModel.setId(eventId);
							eventModel.setCode(eventCode);
							eventModel.setIsDownload(true);
							eventModel.setFavorite(true);
							eventModel.setIsPublic(false);

							this.dbHelper.getEventsDAO().createOrUpdate(eventModel);
						}
						// Returns eventId as well. With no content pages, the result is false and
						// eventId is still 0, because the field is only set inside the
						// content-page loop.
						return new UpdateResult(hasContentPageForEvent, eventId);
					// The same download as the private case but without onlyPrivate. The event
					// must already exist in the events table, because its row is loaded by id and
					// only its downloaded flag is changed.
					case PUBLIC_EVENT:
						httpHeaders.put("Account-Code", this.eventCode);
						try {
							String url = String.format("%s%d/account", api, 0);
							request = new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders);
							NetworkResponse eventResponse = Network.doRequest(request);
							String eventResult = eventResponse.readResponse();
							JSONObject jsonObject = new JSONObject(eventResult);
							fetchEvent(jsonObject);
						} catch (Exception e) {
							e.printStackTrace();
							return new UpdateResult(false, 0);
						}
						if (hasContentPageForEvent) {
							try {
								api = String.format("%s/account", ApiUrls.get(dbHelper, "mobile.svc/integration/devices"));
								String GCMKey = Settings.get().getString("GCM regId");
								NetworkRequest pushRequest = new NetworkRequest(api, null, NetworkRequest.Method.POST, httpHeaders);
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("deviceId", GCMKey);
								pushRequest.setData(jsonObject.toString());
								NetworkResponse pushResponse = Network.doRequest(pushRequest);
								Log.i("PUSH", String.format("%d, deviceId: %s, eventCode: %s", pushResponse.getResponseCode(), GCMKey, eventCode));
							} catch (Exception e) {
								e.printStackTrace();
							}
							RuntimeExceptionDao<EventModel, Integer> eventsDAO = this.dbHelper.getEventsDAO();
							EventModel eventModel = eventsDAO.queryForId(eventId);
							eventModel.setIsDownload(true);
							eventsDAO.createOrUpdate(eventModel);
						}
						// Unlike the private branch, this result carries 0 as the event id.
						return new UpdateResult(hasContentPageForEvent, 0);
				}
			}

			// Reached by a config-only run and by a diff that completed.
			return new UpdateResult(true, 0);
		} catch (Exception e) {
			Log.e(DiffUpdateTask.class.getSimpleName(), "diff update error - " + e.getMessage());
			e.printStackTrace();
			return new UpdateResult(false, 0);
		}
	}

	/**
	 * Replaces the stored config as a whole. Every key is deleted first, then each server key is
	 * copied under its local name. Keys the server drops therefore disappear, and keys it sends
	 * without a value are stored as the empty string that optString returns. Afterwards
	 * FavoritesSendService is started and the venue map icon is downloaded; a failed download is
	 * only logged.
	 */
	private void fetchConfig(JSONObject data) {
		dbHelper.deleteConfig();
		saveToConfig("imagesDefaultTouristicInfoId", data.optString("images.default-touristicinfos-id"));
		saveToConfig("imagesDefaultSchedulesId", data.optString("images.default-schedules-id"));
		saveToConfig("imagesDefaultContentPageId", data.optString("images.default-contentpageslocalized-id"));
		saveToConfig("imagesDefaultContentListId", data.optString("images.default-contentlists-id"));
		saveToConfig("imagesDefaultNewsId", data.optString("images.default-news-id"));
		saveToConfig("imagesDefaultFacilitiesId", data.optString("images.default-facilities-id"));
		saveToConfig("imagesDefaultNoveltiesId", data.optString("images.default-novelties-id"));
		saveToConfig("imagesDefaultSponsorsId", data.optString("images.default-sponsors-id"));
		saveToConfig("imagesDefaultExhibitorsId", data.optString("images.default-exhibitors-id"));
		saveToConfig("imagesDefaultAuctionsId", data.optString("images.default-actions-id"));
		saveToConfig("apiHost", data.optString("api.host"));
		saveToConfig("api.image-provider-ex", data.optString("api.image-provider-ex"));
		saveToConfig("eventCode", data.optString("api.eventCode"));
		saveToConfig("isUseCodeLogin", data.optString("api.isUseCodeLogin"));
		saveToConfig("mediaGalleryEnabled", data.optString("module.mediaGalleryEnabled"));
		saveToConfig("participantsCode", data.optString("api.participantspassword"));
		saveToConfig("appPassword", data.optString("api.password"));
		saveToConfig("displayExternalLoginOnStartUp", data.optString("api.displayloginpageonstartup"));
		saveToConfig("externalLoginMessageEN", data.optString("api.externalloginmessage.en"));
		saveToConfig("externalLoginMessageNL", data.optString("api.externalloginmessage.nl"));
		saveToConfig("externalLoginMessageFR", data.optString("api.externalloginmessage.fr"));
		saveToConfig("externalLoginMessageDE", data.optString("api.externalloginmessage.de"));
		saveToConfig("codeLoginMessageEN", data.optString("api.codeloginmessage.en"));
		saveToConfig("codeLoginMessageNL", data.optString("api.codeloginmessage.nl"));
		saveToConfig("codeLoginMessageFR", data.optString("api.codeloginmessage.fr"));
		saveToConfig("codeLoginMessageDE", data.optString("api.codeloginmessage.de"));
		saveToConfig("externalLoginErrorEN", data.optString("api.wrongexternallogin.en"));
		saveToConfig("externalLoginErrorNL", data.optString("api.wrongexternallogin.nl"));
		saveToConfig("externalLoginErrorFR", data.optString("api.wrongexternallogin.fr"));
		saveToConfig("externalLoginErrorDE", data.optString("api.wrongexternallogin.de"));
		saveToConfig("loginMessageEN", data.optString("api.loginmessage.en"));
		saveToConfig("loginMessageNL", data.optString("api.loginmessage.nl"));
		saveToConfig("loginMessageFR", data.optString("api.loginmessage.fr"));
		saveToConfig("loginMessageDE", data.optString("api.loginmessage.de"));
		saveToConfig("loginErrorEN", data.optString("api.wronglogin.en"));
		saveToConfig("loginErrorNL", data.optString("api.wronglogin.nl"));
		saveToConfig("loginErrorFR", data.optString("api.wronglogin.fr"));
		saveToConfig("loginErrorDE", data.optString("api.wronglogin.de"));
		saveToConfig("isBucketListButtonEnabled", data.optString("modules.enableBucketlistButton"));
		saveToConfig("timeLineTagsEnabled", data.optString("modules.timelineTagsEnabled"));
		saveToConfig("userProfileTagsEnabled", data.optString("modules.userProfileTagsEnabled"));
		saveToConfig("isBucketDueRequired", data.optString("__system_bucket_list_deadline_not_required"));
		saveToConfig("isBucketPrivateEnabled", data.optString("__system_bucket_list_private_enabled"));
		saveToConfig("externalFavoritesEnabled", data.optString("module.scheduleExternalFavoritesEnable"));
		saveToConfig("personalNewsEnabled", data.optString("module.personalNewsEnabled"));
		saveToConfig("externalSkipButtonEnabled", data.optString("api.externallogin.showskipbutton"));
		saveToConfig("externalRegisterButtonEnabled", data.optString("api.externallogin.showregisterbutton"));
		saveToConfig("rateScheduleHoursLimit", data.optString("api.schedulesRatingDaysLimit"));
		saveToConfig("urlScheduleHoursLimit", data.optString("api.schedulesUrlHoursLimit"));
		saveToConfig("scoreEnabled", data.optString("api.scoreEnabled"));
		saveToConfig("exhibitorsNavigationButtonEnabled", data.optString("modules.exhibitorsNavigationButtonEnabled"));
		saveToConfig("sharingEnabled", data.optString("modules.sharingEnabled"));
		saveToConfig("chatsTabEnabled", data.optString("module.chatsEnabled"));
		saveToConfig("inBeaconClientId", data.optString("api.inBeaconClientId"));
		saveToConfig("inBeaconClientSecret", data.optString("api.inBeaconClientSecret"));
		saveToConfig("inBeaconAuthorizationToken", data.optString("api.inBeaconAuthorizationToken"));
		saveToConfig("isExhibitorsNearByTabEnabled", data.optString("api.inBeaconNearExhibitorsEnable"));
		saveToConfig("isFacilityNearByTabEnabled", data.optString("api.inBeaconNearFacilitiesEnable"));
		saveToConfig("isVisitedNoveltyFunctionalityEnabled", data.optString("api.visitedNoveltyEnable"));
		saveToConfig("isShowNextNovelty", data.optString("api.showNextNovelty"));
		saveToConfig("twitterUrl", data.optString("sn.tweetSourceURL"));
		saveToConfig("twitterOfficialUrl", data.optString("sn.officialTweetSourceURL"));
		saveToConfig("facebookKey", data.optString("sn.facebook-android-key"));
		saveToConfig("facebookSecret", data.optString("sn.facebook-android-secret"));
		saveToConfig("twitterKey", data.optString("sn.twitter-android-key"));
		saveToConfig("twitterSecret", data.optString("sn.twitter-android-secret"));
		saveToConfig("hashTag", data.optString("sn.twitterHashTag"));
		saveToConfig("linkedinKey", data.optString("sn.linkedin-android-key"));
		saveToConfig("linkedinSecret", data.optString("sn.linkedin-android-secret"));
		saveToConfig("shareUrl", data.optString("sn.default-URL-for-sharing"));
		saveToConfig("twitterSharingCallback", data.optString("sn.twitter-sharing-callback"));
		saveToConfig("facebookSharingCallback", data.optString("sn.facebook-sharing-callback"));
		saveToConfig("linkedinSharingCallback", data.optString("sn.linkedin-sharing-callback"));
		saveToConfig("twitterUpdateInterval", data.optString("sn.twitterUpdateInterval"));
		saveToConfig("sponsorSortOrder", data.optString("categories.sponsors.order"));
		saveToConfig("newsSortOrder", data.optString("categories.news.order"));
		saveToConfig("programSortOrder", data.optString("categories.schedules.order"));
		saveToConfig("exhibSortOrder", data.optString("categories.exhibitors.order"));
		saveToConfig("speakersSortOrder", data.optString("categories.speakers.order"));
		saveToConfig("noveltySortOrder", data.optString("categories.novelty.order"));
		saveToConfig("facilitySortOrder", data.optString("categories.facility.order"));
		saveToConfig("touristSortOrder", data.optString("categories.touristInfo.order"));
		saveToConfig("participantsUsersSortOrder", data.optString("categories.participantsUsers.order"));
		saveToConfig("mapLatitude", data.optString("latitude"));
		saveToConfig("mapLongitude", data.optString("longitude"));
		saveToConfig("mapLatitudeDelta", data.optString("android-latitude-delta"));
		saveToConfig("mapLongitudeDelta", data.optString("android-longitude-delta"));
		saveToConfig("routeDestLatitude", data.optString("routeplanner.latitude"));
		saveToConfig("routeDestLongitude", data.optString("routeplanner.longitude"));
		saveToConfig("defaultFloorId", data.optString("fpb.defaultFloorID"));
		saveToConfig("calendarInitialTimeScale", data.optString("calendar.timeScaleLength"));
		saveToConfig("callNumber", data.optString("module.callNumber"));
		saveToConfig("webContainer1", data.optString("module.webContainer1"));
		saveToConfig("webContainer2", data.optString("module.webContainer2"));
		saveToConfig("webContainer3", data.optString("module.webContainer3"));
		saveToConfig("floorFacilityOrder", data.optString("module.facility1.order"));
		saveToConfig("floorScheduleOrder", data.optString("module.schedules.order"));
		saveToConfig("floorExhibitorsOrder", data.optString("module.exhibitors.order"));
		saveToConfig("floorSponsorsOrder", data.optString("module.sponsor.order"));
		saveToConfig("floorNoveltiesOrder", data.optString("module.novelties.order"));
		saveToConfig("floorUsersOrder", data.optString("module.users.order"));
		saveToConfig("scheduleRatingEnabled", data.optString("module.scheduleRatingEnabled"));
		saveToConfig("networkingInvitationsEnabled", data.optString("module.networkingInvitationsEnabled"));
		saveToConfig("networkingShowAllUsersEnabled", data.optString("module.networking.showAllUsersEnabled"));
		saveToConfig("scheduleTimelineLocationEnabled", data.optString("module.scheduleTimelineEnabled"));
		saveToConfig("scheduleCalendarView", data.optString("module.scheduleCalendarView"));
		saveToConfig("myScheduleCalendarView", data.optString("module.myScheduleCalendarView"));
		saveToConfig("newsHtmlDescriptionEnabled", data.optString("module.newsHTMLEnabled"));
		saveToConfig("externalSocialLoginEnabled", data.optString("login.isShowExternalSocialLogin"));
		saveToConfig("networkingEditableFields", data.optString("modules-networking-editable-fields"));
		// Three keys have fallbacks when absent: default-language falls back to nl, and the event
		// start and end dates fall back to 01-01-2000 and 02-01-2000.
		saveToConfig("defaultLanguage", data.optString("default-language", "nl"));
		saveToConfig("eventsTimeZone", data.optString("event.eventsTimeZone"));
		saveToConfig("eventDateStart", data.optString("event.dateStart", "01-01-2000"));
		saveToConfig("eventDateEnd", data.optString("event.dateEnd", "02-01-2000"));
		saveToConfig("eventsLoginHidden", data.optString("module.eventsLoginFieldHidden"));

		getContext().startService(new Intent(getContext(), FavoritesSendService.class));
		String url = data.optString("map.venueicon");
		if (!TextUtils.isEmpty(url)) {
			try {
				NetworkRequest networkRequest = new NetworkRequest(url);
				Network.downloadImage(ImageUtils.getMapVenueIcon(), networkRequest);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Writes one config entry through ConfigUnits with false as the last argument, unlike the
	 * direct calls in doInBackground, which pass true.
	 */
	private void saveToConfig(String key, String value) {
		ConfigUnits.saveToConfig(dbHelper, key, value, false);
	}

	/**
	 * Applies one diff response. It walks the sections in order, hands each one to the fetch
	 * method matching its title, and returns last-version, or 0 if that key is absent. Unknown
	 * titles are skipped. An exception in any section propagates; sections already processed keep
	 * their changes, and doInBackground leaves curVersion unchanged, so the next run requests the
	 * diff from the old version again.
	 */
	private int fetchUpdate(JSONObject diffUpdate) throws Exception {
		JSONArray sections = diffUpdate.getJSONArray("sections");
		// Recorded for onPostExecute, which skips the user check and the menu refresh for an empty
		// diff.
		isDiffUpdateSectionsEmpty = sections.length() == 0;
		// The logos section is held back and applied after every other section, so its image
		// downloads happen last.
		JSONObject logos = null;
		for (int i = 0; i < sections.length(); i++) {
			// showNotification builds the notification on a thread of its own, so progress is
			// shown only once it is there.
			if (i > 0 && notificationBuilder != null) {
				// Progress covers 0 to 70 of 100. With 10 sections, the step for i = 3 shows (3 /
				// 10) * 70 = 21.
				notificationBuilder.setProgress(100, (int) (((double) i / sections.length()) * 70.0), false);
				notificationManager.notify(Global.EO_EVENT_CODE, DIFF_UPDATE_NOTIFICATION, notificationBuilder.build());
			}
			JSONObject json = sections.getJSONObject(i);
			// A section without a title becomes the empty string and matches no branch.
			String section = json.optString("title", "");
			if ("logos".equals(section)) {
				logos = json;
			} else if ("contentpages".equals(section)) {
				fetchContentPages(json);
			} else if ("floors".equals(section)) {
				fetchFloors(json);
			} else if ("sponsors".equals(section)) {
				fetchSponsors(json);
			} else if ("buildings".equals(section)) {
				fetchBuildings(json);
			} else if ("locations".equals(section)) {
				fetchLocations(json);
			} else if ("timelines".equals(section)) {
				fetchTimeLineLocations(json);
			} else if ("tags".equals(section)) {
				fetchTags(json);
			} else if ("tagsGroups".equals(section)) {
				fetchTagsGroups(json);
			} else if ("exhibitors".equals(section)) {
				fetchExhibitors(json);
			} else if ("news".equals(section)) {
				fetchNews(json);
			} else if ("schedules".equals(section)) {
				fetchPrograms(json, getContext(), dbHelper, false);
			} else if ("speakers".equals(section)) {
				fetchSpeakers(json);
			} else if ("participants".equals(section)) {
				fetchParticipants(json);
			} else if ("topics".equals(section)) {
				fetchProgramThemes(json);
			} else if ("actions".equals(section)) {
				fetchAuctions(json);
			} else if ("novelties".equals(section)) {
				fetchNovelties(json);
			} else if ("ranges".equals(section)) {
				fetchRanges(json);
			} else if ("categories".equals(section)) {
				fetchCategories(json);
			} else if ("map-icons".equals(section)) {
				fetchMapIcons(json);
			} else if ("touristic-info".equals(section)) {
				fetchTouristInfo(json);
			} else if ("geolocations".equals(section)) {
				fetchGeoLocations(json);
			} else if ("albums".equals(section)) {
				fetchAlbums(json);
			} else if ("albumsImages".equals(section)) {
				fetchAlbumsImages(json);
			} else if ("videoAlbums".equals(section)) {
				fetchVideoAlbums(json);
			} else if ("videoItems".equals(section)) {
				fetchVideoItems(json);
			} else if ("facilities".equals(section)) {
				fetchFacility(json);
			} else if ("contentlist".equals(section)) {
				fetchContentList(json);
			} else if ("sections".equals(section)) {
				fetchSections(json);
			} else if ("polls".equals(section)) {
				fetchPolls(json);
			} else if ("pollAnswers".equals(section)) {
				fetchPollAnswers(json);
			} else if ("localizedLabels".equals(section)) {
				fetchLabels(json);
			} else if ("beacon_actions".equals(section)) {
				fetchActions(json);
			} else if ("ratingCategories".equals(section)) {
				fetchRatings(json);
			} else if ("myContent".equals(section)) {
				fetchMyContent(json);
			} else if ("interactions".equals(section)) {
				fetchInteractions(json);
			}
		}

		if (logos != null) {
			fetchLogos(logos, dbHelper);
		}

		return diffUpdate.optInt("last-version");
	}

	/**
	 * Applies the sections of a single-event download. It handles a smaller set of titles than
	 * fetchUpdate and applies logos in place rather than last. It returns last-version, or 0 if
	 * that key is absent.
	 */
	private int fetchEvent(JSONObject eventData) throws Exception {
		JSONArray sections = eventData.getJSONArray("sections");
		for (int i = 0; i < sections.length(); i++) {
			JSONObject json = sections.getJSONObject(i);
			String section = json.optString("title");

			if ("contentpages".equals(section)) {
				fetchContentPages(json);
			}
			if ("schedules".equals(section)) {
				fetchPrograms(json, getContext(), dbHelper, false);
			}
			if ("logos".equals(section)) {
				fetchLogos(json, dbHelper);
			}
			if ("speakers".equals(section)) {
				fetchSpeakers(json);
			}
			if ("exhibitors".equals(section)) {
				fetchExhibitors(json);
			}
			if ("participants".equals(section)) {
				fetchParticipants(json);
			}
			if ("contentlist".equals(section)) {
				fetchContentList(json);
			}
			if ("polls".equals(section)) {
				fetchPolls(json);
			}
			if ("pollAnswers".equals(section)) {
				fetchPollAnswers(json);
			}
			if ("myContent".equals(section)) {
				fetchMyContent(json);
			}

			if ("albums".equals(section)) {
				fetchAlbums(json);
			} else if ("albumsImages".equals(section)) {
				fetchAlbumsImages(json);
			} else if ("news".equals(section)) {
				fetchNews(json);
			}
		}

		return eventData.optInt("last-version");
	}

	/**
	 * Most sections here follow this pattern. Inside one transaction the ids in deleted are
	 * removed, then each updated record is written with CONFLICT_REPLACE keyed by _id. One
	 * ContentValues object is reused for all records, and every column is put again for each
	 * record, so no value carries over from the previous one.
	 */
	private void fetchAlbums(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "Albums", "_id");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				values.put("_id", data.optInt("id"));
				values.put("title", data.optString("title"));
				values.put("sequence", data.optInt("order"));
				values.put("image", data.optInt("logo-id"));
				// accountId ties the album to an event; 0 is stored when the record has none.
				values.put("eventId", data.optInt("accountId", 0));
				db.insertWithOnConflict("Albums", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Album images link to an album through album-id and to an image through logo-id. Having no
	 * localization, they only need the deleted ids removed before the replaces.
	 */
	private void fetchAlbumsImages(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "AlbumsImages", "_id");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				values.put("_id", data.optInt("id"));
				values.put("sequence", data.optInt("order"));
				values.put("album", data.optInt("album-id"));
				values.put("image", data.optInt("logo-id"));
				db.insertWithOnConflict("AlbumsImages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Video album titles live in VideoAlbumsLocalization. The localizations of every updated album
	 * are deleted before re-insertion, so a language the server no longer sends does not keep its
	 * old title.
	 */
	private void fetchVideoAlbums(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "VideoAlbums", "_id");
				dbHelper.deleteItems(ids, "VideoAlbumsLocalization", "owner");
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "VideoAlbumsLocalization", "owner");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("sequence", data.optInt("order"));
				values.put("image", data.optInt("logo-id"));
				fetchLocalizations(data, id, db, "VideoAlbumsLocalization", "title", "title");
				db.insertWithOnConflict("VideoAlbums", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Video items store the YouTube link and id, order, album, image and a localized title.
	 * Localizations of updated items are cleared first, the same way as for video albums.
	 */
	private void fetchVideoItems(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "VideoItems", "_id");
				dbHelper.deleteItems(ids, "VideoItemsLocalization", "owner");
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "VideoItemsLocalization", "owner");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("link", data.optString("youtubeUrlLink"));
				values.put("identifier", data.optString("youtubeId"));
				values.put("sequence", data.optInt("order"));
				values.put("album", data.optInt("videoAlbumId"));
				values.put("image", data.optInt("logo-id"));
				fetchLocalizations(data, id, db, "VideoItemsLocalization", "title", "title");
				db.insertWithOnConflict("VideoItems", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores navigation list items with their type, optional submodule and localized title.
	 * Deleting any item, or meeting a submodule with actionType 51, raises
	 * updateNavigationContentList for onPostExecute.
	 */
	private void fetchContentList(JSONObject json) throws JSONException, ParseException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			ContentValues subModules = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "Contentlist", "_id");
				dbHelper.deleteItems(ids, "ContentListLocalization", "owner");
				updateNavigationContentList = true;
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "ContentListLocalization", "owner");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("image", data.optInt("logo-id"));
				values.put("_order", data.optInt("order"));
				values.put("content", data.optString("content"));
				values.put("eventId", data.optInt("accountId", 0));
				values.put("parentId", data.optInt("parentId", -1));
				// The server's type number is mapped to a ContentType: 1 is web container, 2 and 4
				// are content page, 3 is module, 5 is special, 6 is category and 7 is divider. Any
				// other number removes content_type from the reused values, so the previous item's
				// type is not written for this one.
				int type = data.optInt("type", 0);
				switch (type) {
					case 1:
						values.put("content_type", ContentListModel.ContentType.WEB_CONTAINER.get());
						break;
					case 2:
						values.put("content_type", ContentListModel.ContentType.CONTENT_PAGE.get());
						break;
					case 3:
						values.put("content_type", ContentListModel.ContentType.MODULE.get());
						break;
					case 4:
						values.put("content_type", ContentListModel.ContentType.CONTENT_PAGE.get());
						break;
					case 5:
						values.put("content_type", ContentListModel.ContentType.SPECIAL.get());
						break;
					case 6:
						values.put("content_type", ContentListModel.ContentType.CATEGORY.get());
						break;
					case 7:
						values.put("content_type", ContentListModel.ContentType.DIVIDER.get());
						break;
					default:
						values.remove("content_type");
						break;
				}
				// Without a submodule, the key is removed for the same reason: the reused values
				// must not carry the previous item's submoduleId.
				if (data.has("submodule")) {
					JSONObject subModule = data.getJSONObject("submodule");
					int submoduleId = subModule.getInt("id");
					values.put("submoduleId", submoduleId);

					int actionType = subModule.optInt("actionType", 0);
					subModules.put("_id", submoduleId);
					subModules.put("actionType", actionType);
					// CONFLICT_IGNORE leaves an existing Submodule row untouched, so a submodule
					// already stored under this id keeps its first actionType.
					db.insertWithOnConflict("Submodule", null, subModules, SQLiteDatabase.CONFLICT_IGNORE);
					if (actionType == 51) {
						updateNavigationContentList = true;
					}
				} else {
					values.remove("submoduleId");
				}
				fetchLocalizations(data, id, db, "ContentListLocalization", "title", "localized_title");
				db.insertWithOnConflict("Contentlist", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Topics are stored as themes holding only an id and a hex colour; they have no localization.
	 */
	private void fetchProgramThemes(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "Themes", "_id");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				values.put("_id", data.optInt("id"));
				values.put("color", data.optString("color-hex"));
				db.insertWithOnConflict("Themes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Static, taking the helper as a parameter. Each deleted id removes both the image file and
	 * its images row. For each updated image, the file is downloaded only when needToDownloadImage
	 * says so, and the row is then written. If the download throws, that image's row is skipped
	 * and the loop continues.
	 */
	public static void fetchLogos(JSONObject json, SQLiteDataHelper dbHelper) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			for (int i = 0; i < deleted.length(); i++) {
				int id = deleted.getInt(i);
				ImageUtils.deleteImage(id);
				dbHelper.deleteItems(String.valueOf(id), "images", "_id");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				String imageUrl = data.optString("link");
				int imageId = data.getInt("id");
				values.put("_id", imageId);
				values.put("url", imageUrl);
				values.put("originalUrl", data.optString("originalLink"));

				try {
					if (dbHelper.getPreparedQueries().needToDownloadImage(imageId, dbHelper)) {
						NetworkRequest imageRequest = new NetworkRequest(imageUrl);
						Network.downloadImage(ImageUtils.getImageFile(imageId), imageRequest);
					}
					db.insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Rebuilds content pages through the ORM DAO, with no surrounding transaction. Updated pages
	 * are deleted outright, together with their localizations and tag relations, then created
	 * again from fields. A page without an address object makes getJSONObject throw, which fails
	 * the whole section.
	 */
	private void fetchContentPages(JSONObject json) throws JSONException, ParseException {
		// The key under which content pages are filed in the tag relation table.
		int actionType = 1003;
		JSONArray updated = json.getJSONArray("updated");
		JSONArray deleted = json.getJSONArray("deleted");
		RuntimeExceptionDao<ContentPageModel, Integer> dao = dbHelper.getContentPagesDAO();
		// Reflects only this call's updated list. The event modes read it right after fetchEvent
		// returns.
		hasContentPageForEvent = updated.length() != 0;

		if (deleted.length() > 0) {
			String ids = getIdsFromDeletedSection(deleted);
			dbHelper.deleteItems(ids, "ContentPages", "_id");
			dbHelper.deleteItems(ids, "ContentPageLocalization", "owner");
			dbHelper.deleteTagsRelations(ids, actionType);
		}
		if (updated.length() > 0) {
			String ids = getIdsFromUpdatedSection(updated);
			dbHelper.deleteItems(ids, "ContentPages", "_id");
			dbHelper.deleteItems(ids, "ContentPageLocalization", "owner");
			dbHelper.deleteTagsRelations(ids, actionType);
		}

		for (int i = 0; i < updated.length(); i++) {
			JSONObject fields = updated.getJSONObject(i).getJSONObject("fields");

			ContentPageModel model = new ContentPageModel();
			int eventId = fields.optInt("accountId", 0);
			int id = fields.getInt("id");
			model.setId(id);
			model.setCode(fields.optString("code"));
			model.setLinkedIn(fields.optString("linkedinUrl"));
			model.setTwitter(fields.optString("twitterUrl"));
			model.setFacebook(fields.optString("facebookUrl"));
			model.setPhone(fields.optString("phone"));
			model.setEmail(fields.optString("email"));
			model.setWebSite(fields.optString("websiteUrl"));
			model.setPdfUrl(fields.optString("pdfUrl"));
			model.setYoutube(fields.optString("youtube"));
			model.setImage(fields.optInt("logo-id", -1));
			model.setLocation(fields.optInt("locationId"));
			JSONObject address = fields.getJSONObject("address");
			model.setLongitude((float) address.optDouble("longitude", 0));
			model.setLatitude((float) address.optDouble("latitude", 0));
			// Pages without an order get Integer.MAX_VALUE, so they sort after all ordered pages.
			model.setOrder(fields.optInt("order", Integer.MAX_VALUE));
			model.setActionType(fields.optInt("actionType", 0));
			model.setEventId(eventId);
			model.setPrice(fields.optString("price"));
			model.setContactPerson(fields.optString("contactPerson"));
			model.setActionBarColor(fields.optString("actionBarColor"));
			model.setButtonsColor(fields.optString("buttonColor"));
			// Start and end times are set only when present, and they are parsed with the
			// content-page UTC format. A malformed value throws ParseException and fails the
			// section.
			if (!fields.optString("startTimeUtc").isEmpty())
				model.setStartTime(DateUtils.getContentPagesUTC().parse(fields.optString("startTimeUtc")));
			if (!fields.optString("endTimeUtc").isEmpty())
				model.setEndTime(DateUtils.getContentPagesUTC().parse(fields.optString("endTimeUtc")));
			// Each page overwrites this field, so after the loop it holds the account id of the
			// last page.
			this.eventId = eventId;

			String street = address.optString("street");
			String postalCode = address.optString("postalCode");
			String city = address.optString("city");
			String country = address.optString("country");

			// The address joins the non-empty parts. With street S, postal code P, city C and
			// country K, the result is "S - P - C, K"; with only S and K it is "S, K". Without a
			// city, the postal part keeps its trailing space, giving "S - P , K", and the
			// replaceAll below turns that into "S - P, K".
			String addressText = "";
			if (!street.isEmpty()) {
				addressText += street;
			}
			if (!postalCode.isEmpty()) {
				addressText += String.format(street.isEmpty() ? "%s " : " - %s ", postalCode);
			}
			if (!city.isEmpty()) {
				addressText += String.format(street.isEmpty() && postalCode.isEmpty() ? "%s" : postalCode.isEmpty() ? " - %s" : "- %s", city);
			}
			if (!country.isEmpty()) {
				addressText += String.format(street.isEmpty() && postalCode.isEmpty() && city.isEmpty() ? "%s" : ", %s", country);
			}
			model.setAddress(addressText.replaceAll(" ,", ","));

			// The old tag rows were removed above, so after this call the page has exactly the
			// tags listed in this record.
			fetchTagsRelations(actionType, id, fields, dbHelper);

			if (fields.has("localization")) {
				HashMap<String, ContentPageLocalization> localizations = new HashMap<>();
				JSONArray locArray = fields.getJSONArray("localization");
				for (int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);

					String locale = fieldData.optString("locale");
					// Locales that are not in Global.availableLanguages are skipped, so no rows
					// are stored for languages the app does not offer.
					if (!Global.availableLanguages.contains(locale)){
						continue;
					}
					// Entries for the same locale are merged into one object. Title and
					// description arrive as separate entries and fill different fields of it.
					ContentPageLocalization localization = localizations.get(locale);
					if (localization == null) {
						localization = new ContentPageLocalization();
						localization.setOwnerId(id);
						localization.setLanguage(locale);
						localizations.put(locale, localization);
					}

					String value = fieldData.optString("value");
					String field = fieldData.optString("field");
					if (field.equals("title")) {
						localization.setTitle(value);
					} else if (field.equals("description")) {
						localization.setContent(value);
					}
				}
				// saveLocaLization deletes the owner's old rows before it saves these.
				saveLocaLization(ContentPageLocalization.class, localizations.values(), id);
			}

			// createOrUpdate matches on the id, so the page deleted above is inserted again.
			dao.createOrUpdate(model);
		}
	}

	/**
	 * Floors carry the URL of a map page. For each updated floor, that page is fetched and parsed:
	 * its image is saved to the floor's image file and its shapes become LocationMapShape rows.
	 * The shapes and localizations of updated floors are cleared first, so they are rebuilt from
	 * the new map.
	 */
	private void fetchFloors(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			RuntimeExceptionDao<LocationMapShape, Integer> shapesDAO = dbHelper.getLocationMapShapeDAO();
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "Floors", "_id");
				dbHelper.deleteItems(ids, "FloorLocalization", "owner");
				dbHelper.deleteItems(ids, "LocationShapes", "floor");
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "FloorLocalization", "owner");
				dbHelper.deleteItems(ids, "LocationShapes", "floor");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				String map = data.optString("map");
				values.put("_id", id);
				values.put("building", data.optInt("building"));
				values.put("floors_order", data.optInt("order", Integer.MAX_VALUE));
				values.put("code", data.optString("code"));
				values.put("map", map);
				values.put("overview", data.optBoolean("isOverview", false));
				values.put("map_scale", (float) data.optDouble("mapScale", 1));

				// Network and parse failures for the map are only logged, so the floor row is
				// still written, just without the image or the shapes.
				if (!TextUtils.isEmpty(map)) {
					try {
						String html = Network.doRequest(new NetworkRequest(map)).readResponse();
						FloorMapParser mapParser = new FloorMapParser(html);
						String imageUrl = mapParser.getImageLink();
						if (!TextUtils.isEmpty(imageUrl)) {
							File imageFile = ImageUtils.getImageFileForFloor(id);
							Network.downloadImage(true, imageFile, new NetworkRequest(imageUrl));
						}
						for (LocationMapShape s : mapParser.getShapes(id)) {
							shapesDAO.createOrUpdate(s);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				fetchLocalizations(data, id, db, "FloorLocalization", "title", "localizedFloorTitle");
				db.insertWithOnConflict("Floors", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Sponsors also store tag relations and links to locations, read from a plain array of ids.
	 * Both are cleared for the touched sponsors before the loop, so after it they match the new
	 * records.
	 */
	private void fetchSponsors(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			int actionType = 6;

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "Sponsors", "_id");
				dbHelper.deleteItems(ids, "SponsorLocalization", "owner");
				dbHelper.deleteTagsRelations(ids, actionType);
				// The relation cleared here (sponsors on the left, 3 on the right) matches the
				// locations array inserted in the loop.
				dbHelper.deleteItemRelations(actionType, 3, ids, true);
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteTagsRelations(ids, actionType);
				dbHelper.deleteItems(ids, "SponsorLocalization", "owner");
				dbHelper.deleteItemRelations(actionType, 3, ids, true);
			}
			for (int i = 0; i < updated.length(); i++) {

				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("address", data.optString("post-address"));
				values.put("onHome", data.optBoolean("is-on-homescreen"));
				values.put("phone", data.optString("phone"));
				values.put("email", data.optString("email"));
				values.put("sequence", data.optInt("homescreen-order"));
				values.put("website", data.optString("web-site"));
				values.put("website2", data.optString("web-site2"));
				values.put("website3", data.optString("web-site3"));
				values.put("billingAddres", data.optString("billing-address"));
				values.put("image", data.optInt("logo-id"));
				values.put("inList", data.optBoolean("is-on-list"));
				values.put("toDetails", data.optBoolean("isLinkToDetails"));
				values.put("cellPhone", data.optString("cellPhone"));
				values.put("facebook", data.optString("facebookUrl"));
				values.put("twitter", data.optString("twitterUrl"));
				values.put("linkedin", data.optString("linkedinUrl"));
				values.put("youtube", data.optString("youtubeUrlLink"));
				values.put("brochure", data.optString("broshureUrl"));
				values.put("contactPerson", data.optString("contactPerson"));

				fetchTagsRelations(actionType, id, data, dbHelper);
				fetchItemRelationsFromArray("locations", actionType, 3, id, data, true, dbHelper);

				if (data.has("localization")) {
					HashMap<String, SponsorLocalization> localizations = new HashMap<>();
					JSONArray locArray = data.getJSONArray("localization");
					for (int j = 0; j < locArray.length(); j++) {
						JSONObject fieldData = locArray.getJSONObject(j);

						String locale = fieldData.optString("locale");
						if (!Global.availableLanguages.contains(locale)){
							continue;
						}

						SponsorLocalization localization = localizations.get(locale);
						if (localization == null) {
							localization = new SponsorLocalization();
							localization.setOwnerId(id);
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}

						String localizationValue = fieldData.optString("value");
						String field = fieldData.optString("field");
						if (field.equals("title")) {
							localization.setTitle(localizationValue);
						} else if (field.equals("brief-description")) {
							localization.setBriefDescription(localizationValue);
						} else if (field.equals("full-description")) {
							localization.setFullDescription(localizationValue);
						}
					}
					saveLocaLization(SponsorLocalization.class, localizations.values(), id);
				}
				db.insertWithOnConflict("Sponsors", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Buildings store an id, coordinates, an order and a localized title, using the shared
	 * clear-then-replace pattern.
	 */
	private void fetchBuildings(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");

			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "Buildings", "_id");
				dbHelper.deleteItems(ids, "BuildingLocalization", "owner");
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "BuildingLocalization", "owner");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("longitude", data.optInt("longitude"));
				values.put("latitude", data.optInt("latitude"));
				values.put("buildings_order", data.optInt("order"));
				fetchLocalizations(data, id, db, "BuildingLocalization", "title", "localizedBuildingTitle");
				db.insertWithOnConflict("Buildings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Locations belong to a floor. A missing order sorts a location last, and fictive and
	 * usedForMeetings default to false.
	 */
	private void fetchLocations(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "Locations", "_id");
				dbHelper.deleteItems(ids, "LocationLocalization", "owner");
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "LocationLocalization", "owner");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("floor", data.optInt("floor"));
				values.put("_id", id);
				values.put("code", data.optString("code"));
				values.put("locations_order", data.optInt("order", Integer.MAX_VALUE));
				values.put("fictive", data.optBoolean("fictive", false));
				values.put("usedForMeetings", data.optBoolean("usedForMeetings", false));
				fetchLocalizations(data, id, db, "LocationLocalization", "title", "localizedLocationTitle");
				db.insertWithOnConflict("Locations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Timeline locations carry only an order, which defaults to last, and a localized title.
	 */
	private void fetchTimeLineLocations(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "TimeLineLocations", "_id");
				dbHelper.deleteItems(ids, "TimeLineLocationLocalization", "owner");
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "TimeLineLocationLocalization", "owner");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("sequence", data.optInt("order", Integer.MAX_VALUE));
				fetchLocalizations(data, id, db, "TimeLineLocationLocalization", "title", "localizedTimeLineLocationTitle");
				db.insertWithOnConflict("TimeLineLocations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Tags keep their order, group, and-condition flag and a colour, which defaults to fully
	 * transparent #00000000 when absent.
	 */
	private void fetchTags(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "Tags", "_id");
				dbHelper.deleteItems(ids, "TagsLocalization", "owner");
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "TagsLocalization", "owner");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("tags_order", data.optInt("order", Integer.MAX_VALUE));
				values.put("and_conditional", data.optBoolean("andCondition", false));
				values.put("groupId", data.optInt("groupId"));
				values.put("color", data.optString("color", "#00000000"));
				fetchLocalizations(data, id, db, "TagsLocalization", "title", "localizedTagsTitle");
				db.insertWithOnConflict("Tags", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Tag groups record whether they apply to users or to the timeline; both flags default to
	 * false.
	 */
	private void fetchTagsGroups(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "TagGroups", "_id");
				dbHelper.deleteItems(ids, "TagGroupsLocalization", "owner");
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "TagGroupsLocalization", "owner");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("tags_order", data.optInt("order", Integer.MAX_VALUE));
				values.put("userGroup", data.optBoolean("userGroup", false));
				values.put("timelineGroup", data.optBoolean("timelineGroup", false));
				fetchLocalizations(data, id, db, "TagGroupsLocalization", "title", "localizedTagGroupTitle");
				db.insertWithOnConflict("TagGroups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Exhibitors link to speakers, users, facilities and locations through ItemRelations, with the
	 * exhibitor on the left. Those four relation kinds, plus tags and localizations, are removed
	 * for every touched exhibitor before the loop. After the inserts, only the links in the new
	 * record remain.
	 */
	private void fetchExhibitors(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			int actionType = 2;

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			RuntimeExceptionDao<ExhibitorModel, Integer> dao = dbHelper.getExhibitorsDAO();
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "Exhibitors", "_id");
				dbHelper.deleteItems(ids, "ExhibitorLocalization", "owner");
				dbHelper.deleteTagsRelations(ids, actionType);
				dbHelper.deleteItemRelations(actionType, 3, ids, true);
				dbHelper.deleteItemRelations(actionType, 4, ids, true);
				dbHelper.deleteItemRelations(actionType, 62, ids, true);
				dbHelper.deleteItemRelations(actionType, 29, ids, true);
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "ExhibitorLocalization", "owner");
				dbHelper.deleteTagsRelations(ids, actionType);
				dbHelper.deleteItemRelations(actionType, 3, ids, true);
				dbHelper.deleteItemRelations(actionType, 4, ids, true);
				dbHelper.deleteItemRelations(actionType, 62, ids, true);
				dbHelper.deleteItemRelations(actionType, 29, ids, true);
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("address", data.optString("post-address"));
				values.put("phone", data.optString("phone"));
				values.put("cellPhone", data.optString("cell_phone"));
				values.put("email", data.optString("email"));
				values.put("website", data.optString("web-site"));
				values.put("website1", data.optString("web-site2"));
				values.put("website2", data.optString("web-site3"));
				values.put("image", data.optInt("logo-id", -1));
				values.put("facebook", data.optString("facebook_url"));
				values.put("twitter", data.optString("twitter_url"));
				values.put("linkedin", data.optString("linkedinUrl"));
				values.put("youtube", data.optString("youtubeUrlLink"));
				values.put("brochure", data.optString("broshureUrl"));
				values.put("fax", data.optString("fax"));
				values.put("contactPerson", data.optString("contact_person"));
				values.put("latitude", (float) data.optDouble("latitude", 0));
				values.put("longitude", (float) data.optDouble("longitude", 0));
				values.put("eventId", data.optInt("accountId", 0));

				fetchTagsRelations(actionType, id, data, dbHelper);
				fetchItemRelationsFromArray("speakers", actionType, 4, id, data, true, dbHelper);
				fetchItemRelationsFromArray("users", actionType, 62, id, data, true, dbHelper);
				fetchItemRelationsFromArray("facilities", actionType, 29, id, data, true, dbHelper);
				fetchItemRelationsFromArray("locations", actionType, 3, id, data, true, dbHelper);

				if (data.has("localization")) {
					HashMap<String, ExhibitorLocalization> localizations = new HashMap<>();
					JSONArray locArray = data.getJSONArray("localization");
					for (int j = 0; j < locArray.length(); j++) {
						JSONObject fieldData = locArray.getJSONObject(j);

						String locale = fieldData.optString("locale");
						if (!Global.availableLanguages.contains(locale)){
							continue;
						}

						ExhibitorLocalization localization = localizations.get(locale);
						if (localization == null) {
							localization = new ExhibitorLocalization();
							localization.setOwnerId(id);
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}

						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						if (field.equals("title")) {
							localization.setTitle(value);
						} else if (field.equals("brief-description")) {
							localization.setBriefDescription(value);
						} else if (field.equals("full-description")) {
							localization.setFullDescription(value);
						}
					}
					saveLocaLization(ExhibitorLocalization.class, localizations.values(), id);
				}
				// The replace writes the whole row, so the local favorite flag is read from the
				// existing row first and written back. A new exhibitor starts as not favorite.
				ExhibitorModel favoriteModel = dao.queryForId(id);
				values.put("favorite", favoriteModel != null && favoriteModel.isFavorite());
				db.insertWithOnConflict("Exhibitors", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores news items with their date, tags, PDFs, optional submodule and localized texts. PDF
	 * ids that lose their relation are collected in mediaItemsToDelete, so that fetchPdfRelations
	 * can delete their files.
	 */
	private void fetchNews(JSONObject json) throws JSONException, ParseException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			ContentValues subModules = new ContentValues();
			int actionType = 5;

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			RuntimeExceptionDao<NewsModel, Integer> dao = dbHelper.getNewsDAO();
			RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao = dbHelper.getPdfRelationsDao();
			// Holds the PDF ids whose relations were removed, first for deleted news and then for
			// each updated item. fetchPdfRelations takes back out the ids that the new record
			// still lists.
			List<Integer> mediaItemsToDelete = new ArrayList<>();
			for (int i = 0; i < deleted.length(); i++) {
				mediaItemsToDelete.addAll(deletePdfRelations(actionType, deleted.getInt(i), pdfRelationsDao));
			}
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "News", "_id");
				dbHelper.deleteTagsRelations(ids, actionType);
				dbHelper.deleteItems(ids, "NewsLocalization", "owner");
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteTagsRelations(ids, actionType);
				dbHelper.deleteItems(ids, "NewsLocalization", "owner");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("image", data.optInt("logo-id", -1));
				values.put("twitter", data.optString("link_for_twitter"));
				values.put("youtube", data.optString("youtubeUrlLink"));
				values.put("eventId", data.optInt("accountId", 0));
				// Stored as epoch milliseconds. A missing date becomes an empty string, which
				// makes parse throw and fails the section.
				values.put("date_column", DateUtils.NEWS_FROM.parse(data.optString("date")).getTime());

				mediaItemsToDelete.addAll(deletePdfRelations(actionType, id, pdfRelationsDao));
				fetchPdfRelations(getContext(), dbHelper, actionType, id, data, mediaItemsToDelete);
				fetchTagsRelations(actionType, id, data, dbHelper);

				if (data.has("submodule")) {
					JSONObject subModule = data.getJSONObject("submodule");
					int submoduleId = subModule.getInt("id");
					values.put("submoduleId", submoduleId);
					subModules.put("_id", submoduleId);
					subModules.put("actionType", subModule.optInt("actionType", 0));
					db.insertWithOnConflict("Submodule", null, subModules, SQLiteDatabase.CONFLICT_IGNORE);
				} else {
					values.remove("submoduleId");
				}
				if (data.has("localization")) {
					HashMap<String, NewsLocalization> localizations = new HashMap<>();
					JSONArray locArray = data.getJSONArray("localization");
					for (int j = 0; j < locArray.length(); j++) {
						JSONObject fieldData = locArray.getJSONObject(j);

						String locale = fieldData.optString("locale");

						if (!Global.availableLanguages.contains(locale)){
							continue;
						}

						NewsLocalization localization = localizations.get(locale);
						if (localization == null) {
							localization = new NewsLocalization();
							localization.setOwnerId(id);
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}

						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						if (field.equals("title")) {
							localization.setTitle(value);
						} else if (field.equals("brief-description")) {
							localization.setBriefDescription(value);
						} else if (field.equals("full-description")) {
							localization.setFullDescription(value);
						}
					}
					saveLocaLization(NewsLocalization.class, localizations.values(), id);
				}

				// favorite and favoriteSetFromBackEnd are copied from the current row; otherwise
				// the replace would write them as false.
				NewsModel favoriteModel = dao.queryForId(id);
				values.put("favorite", favoriteModel != null && favoriteModel.isFavorite());
				values.put("favoriteSetFromBackEnd", favoriteModel != null && favoriteModel.isFavoriteSetFromBackEnd());
				db.insertWithOnConflict("News", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Static, with the context and helper passed in. isMeetings marks the programs as meetings,
	 * which makes them private and favorite. The method works through DAOs without one surrounding
	 * transaction. It removes the old PDF relations, tourist and session links, tags, item
	 * relations and localizations of the touched programs, then rebuilds each program while
	 * keeping its local favorite flag, more-info toggle and rating.
	 */
	public static void fetchPrograms(JSONObject json, Context context, SQLiteDataHelper dbHelper, boolean isMeetings) throws JSONException, ParseException {
		int actionType = 1;

		JSONArray updated = json.getJSONArray("updated");
		JSONArray deleted = json.getJSONArray("deleted");
		RuntimeExceptionDao<ProgramModel, Integer> dao = dbHelper.getProgramsDAO();
		RuntimeExceptionDao<ProgramSession, Integer> programSessionsDAO = dbHelper.getProgramSessionsDAO();
		RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao = dbHelper.getPdfRelationsDao();
		RuntimeExceptionDao<ProgramsTourists, Integer> programTouristsDAO = dbHelper.getProgramsTouristsDAO();
		List<Integer> mediaItemsToDelete = new ArrayList<>();
		int i;
		for (i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			mediaItemsToDelete.addAll(deletePdfRelations(actionType, id, pdfRelationsDao));
		}
		// The three item-relation kinds cleared here (4, 2, 62) are the ones the loop re-creates
		// from the speakers, exhibitors and users lists.
		if (deleted.length() > 0) {
			String ids = getIdsFromDeletedSection(deleted);
			dbHelper.deleteItems(ids, "Programs", "_id");
			dbHelper.deleteItems(ids, "ProgramsTourists", "program");
			dbHelper.deleteItems(ids, "ProgramSession", "program");
			dbHelper.deleteTagsRelations(ids, actionType);
			dbHelper.deleteItemRelations(actionType, 4, ids, true);
			dbHelper.deleteItemRelations(actionType, 2, ids, true);
			dbHelper.deleteItemRelations(actionType, 62, ids, true);
			dbHelper.deleteItems(ids, "ProgramLocalization", "owner");
		}
		if (updated.length() > 0) {
			String ids = getIdsFromUpdatedSection(updated);
			dbHelper.deleteItems(ids, "ProgramsTourists", "program");
			dbHelper.deleteItems(ids, "ProgramSession", "program");
			dbHelper.deleteTagsRelations(ids, actionType);
			dbHelper.deleteItemRelations(actionType, 4, ids, true);
			dbHelper.deleteItemRelations(actionType, 2, ids, true);
			dbHelper.deleteItemRelations(actionType, 62, ids, true);
			dbHelper.deleteItems(ids, "ProgramLocalization", "owner");
		}

		for (i = 0; i < updated.length(); i++) {
			JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
			int id = data.optInt("id");
			ProgramModel model = new ProgramModel();
			model.setId(id);
			model.setOrganization(data.optString("organization"));
			model.setLocation(data.optInt("location-id"));
			model.setTimeLineLocation(data.optInt("timelineId"));
			model.setImage(data.optInt("logo-id", -1));
			model.setParticipants(data.optString("participants"));
			model.setSessionsEnabled(data.optBoolean("sessionsEnabled"));
			model.setGeneral(data.optBoolean("general"));
			model.setPrivate(isMeetings || data.optBoolean("isPrivate"));
			model.setIsUsedForMeetings(isMeetings);
			model.setRatingEnabled(data.optBoolean("ratingEnabled"));
			model.setTheme(data.optInt("topic-id", -1));
			// Start and end times must be present in the PROGRAMS format; otherwise parse throws
			// and the section fails.
			model.setStartTime(DateUtils.PROGRAMS.parse(data.optString("start-time")));
			model.setEndTime(DateUtils.PROGRAMS.parse(data.optString("end-time")));
			model.setEventId(data.optInt("accountId", 0));
			model.setVirtualUser(data.optInt("virtualUserId", 0));
			model.setUrl(data.optString("url"));
			model.setMoreInfoOption(data.optBoolean("moreInfoOption"));
			// State 0, 1 and 2 map to UNKNOWN, ACCEPTED and DECLINED. Any other number leaves
			// setState uncalled.
			switch (data.optInt("state", 0)) {
				case 0:
					model.setState(InvitationModel.State.UNKNOWN);
					break;
				case 1:
					model.setState(InvitationModel.State.ACCEPTED);
					break;
				case 2:
					model.setState(InvitationModel.State.DECLINED);
					break;
				default:
					break;
			}

			mediaItemsToDelete.addAll(deletePdfRelations(actionType, id, pdfRelationsDao));
			fetchPdfRelations(context, dbHelper, actionType, id, data, mediaItemsToDelete);
			fetchTagsRelations(actionType, id, data, dbHelper);

			// These lists hold objects with an id and an order, so fetchItemRelations is used
			// instead of the plain-array variant.
			fetchItemRelations("speakers", actionType, 4, id, data, true, dbHelper);
			fetchItemRelations("exhibitors", actionType, 2, id, data, true, dbHelper);
			fetchItemRelations("users", actionType, 62, id, data, true, dbHelper);

			// touristicInfosA entries become ProgramsTourists rows with their order.
			// fetchTouristInfo writes the same table from the tourist side.
			if (data.has("touristicInfosA")) {
				JSONArray tempArray = data.optJSONArray("touristicInfosA");

				for (int j = 0; j < tempArray.length(); j++) {
					ProgramsTourists pt = new ProgramsTourists();
					JSONObject tempData = tempArray.getJSONObject(j);

					pt.setProgram(id);
					pt.setTourist(tempData.optInt("id"));
					pt.setSequenceNumber(tempData.optInt("order"));
					programTouristsDAO.createOrUpdate(pt);
				}
			}
			// sessions is a plain array of ids; each id becomes a ProgramSession row for this
			// program.
			if (data.has("sessions")) {
				JSONArray tempArray = data.optJSONArray("sessions");

				for (int j = 0; j < tempArray.length(); j++) {
					ProgramSession ps = new ProgramSession();
					ps.setProgram(id);
					ps.setSession(tempArray.getInt(j));
					programSessionsDAO.createOrUpdate(ps);
				}
			}

			if (data.has("localization")) {
				HashMap<String, ProgramLocalization> localizations = new HashMap<>();
				JSONArray locArray = data.getJSONArray("localization");
				for (int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);

					String locale = fieldData.optString("locale");

					if (!Global.availableLanguages.contains(locale)){
						continue;
					}

					ProgramLocalization localization = localizations.get(locale);
					if (localization == null) {
						localization = new ProgramLocalization();
						localization.setOwnerId(id);
						localization.setLanguage(locale);
						localizations.put(locale, localization);
					}

					String value = fieldData.optString("value");
					String field = fieldData.optString("field");
					if (field.equals("title")) {
						localization.setTitle(value);
					} else if (field.equals("brief-description")) {
						localization.setBriefDescription(value);
					} else if (field.equals("full-description")) {
						localization.setFullDescription(value);
					}
				}
				staticSaveLocaLization(dbHelper, ProgramLocalization.class, localizations.values(), id);
			}

			// Local state survives the rebuild only when a row for this id already existed.
			ProgramModel oldModel = dao.queryForId(id);

			if (oldModel != null) {
				// A program that was general and is no longer general loses its favorite.
				// Otherwise it is favorite when it is general now, was favorite before, or
				// isMeetings is set. Old not general and favorite, new not general, gives true;
				// old general, new not general, gives false.
				model.setFavorite((!oldModel.isGeneral() || data.optBoolean("general")) && (isMeetings || model.isGeneral() || oldModel.isFavorite()));
				model.setMoreInfoOptionOn(oldModel.isMoreInfoOptionOn());
				// A stored rating of 0 or less is not copied, so the new model keeps its default
				// rating.
				if (oldModel.getRating() > 0) {
					model.setRating(oldModel.getRating());
				}
			}
			// Meetings end up favorite even when no earlier row existed.
			if (isMeetings) {
				model.setFavorite(true);
			}

			dao.createOrUpdate(model);
		}
	}

	/**
	 * Speakers keep their tags, a localized first name, last name and descriptions, and the
	 * favorite flag from their existing row.
	 */
	private void fetchSpeakers(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			int actionType = 4;

			JSONArray updated = json.getJSONArray("updated");

			JSONArray deleted = json.getJSONArray("deleted");
			RuntimeExceptionDao<SpeakerModel, Integer> dao = dbHelper.getSpeakersDAO();
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "Speakers", "_id");
				dbHelper.deleteTagsRelations(ids, actionType);
				dbHelper.deleteItems(ids, "SpeakerLocalization", "owner");
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "SpeakerLocalization", "owner");
				dbHelper.deleteTagsRelations(ids, actionType);
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("position", data.optString("position"));
				values.put("_id", id);
				values.put("insertion", data.optString("insertion", ""));
				values.put("phone", data.optString("phone"));
				values.put("address", data.optString("address"));
				values.put("hasEmail", data.optBoolean("hasEmail"));
				values.put("company", data.optString("company"));
				values.put("website", data.optString("web-site"));
				values.put("twitterUrl", data.optString("twitterUrl"));
				values.put("linkedinUrl", data.optString("linkedinUrl"));
				values.put("image", data.optInt("logo-id", -1));
				values.put("nameTitle", data.optString("title"));
				values.put("eventId", data.optInt("accountId", 0));

				fetchTagsRelations(actionType, id, data, dbHelper);

				if (data.has("localization")) {
					HashMap<String, SpeakerLocalization> localizations = new HashMap<>();
					JSONArray locArray = data.getJSONArray("localization");
					for (int j = 0; j < locArray.length(); j++) {
						JSONObject fieldData = locArray.getJSONObject(j);

						String locale = fieldData.optString("locale");
						if (!Global.availableLanguages.contains(locale)){
							continue;
						}

						SpeakerLocalization localization = localizations.get(locale);
						if (localization == null) {
							localization = new SpeakerLocalization();
							localization.setOwnerId(id);
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}

						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						if (field.equals("firstname")) {
							localization.setFirstName(value);
						} else if (field.equals("lastname")) {
							localization.setLastName(value);
						} else if (field.equals("brief-description")) {
							localization.setBriefDescription(value);
						} else if (field.equals("full-description")) {
							localization.setFullDescription(value);
						}
					}
					saveLocaLization(SpeakerLocalization.class, localizations.values(), id);
				}
				SpeakerModel favoriteModel = dao.queryForId(id);
				values.put("favorite", favoriteModel != null && favoriteModel.isFavorite());

				db.insertWithOnConflict("Speakers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Participants follow the speaker layout without tags and also store a Facebook URL. Their
	 * favorite flag is carried over from the existing row.
	 */
	private void fetchParticipants(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			RuntimeExceptionDao<ParticipantModel, Integer> dao = dbHelper.getParticipantsDAO();
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "Participants", "_id");
				dbHelper.deleteItems(ids, "ParticipantLocalization", "owner");
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "ParticipantLocalization", "owner");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("nameTitle", data.optString("title"));
				values.put("position", data.optString("position"));
				values.put("_id", id);
				values.put("insertion", data.optString("insertion", ""));
				values.put("phone", data.optString("phone"));
				values.put("address", data.optString("address"));
				values.put("hasEmail", data.optBoolean("hasEmail"));
				values.put("company", data.optString("company"));
				values.put("website", data.optString("web-site"));
				values.put("image", data.optInt("logo-id", -1));
				values.put("twitterUrl", data.optString("twitterUrl"));
				values.put("linkedinUrl", data.optString("linkedinUrl"));
				values.put("facebook", data.optString("facebookUrl"));
				values.put("eventId", data.optInt("accountId", 0));

				if (data.has("localization")) {
					HashMap<String, ParticipantLocalization> localizations = new HashMap<>();
					JSONArray locArray = data.getJSONArray("localization");
					for (int j = 0; j < locArray.length(); j++) {
						JSONObject fieldData = locArray.getJSONObject(j);

						String locale = fieldData.optString("locale");
						if (!Global.availableLanguages.contains(locale)){
							continue;
						}

						ParticipantLocalization localization = localizations.get(locale);
						if (localization == null) {
							localization = new ParticipantLocalization();
							localization.setOwnerId(id);
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}

						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						if (field.equals("firstname")) {
							localization.setFirstName(value);
						} else if (field.equals("lastname")) {
							localization.setLastName(value);
						} else if (field.equals("brief-description")) {
							localization.setBriefDescription(value);
						} else if (field.equals("full-description")) {
							localization.setFullDescription(value);
						}
					}
					saveLocaLization(ParticipantLocalization.class, localizations.values(), id);
				}
				ParticipantModel favoriteModel = dao.queryForId(id);
				values.put("favorite", favoriteModel != null && favoriteModel.isFavorite());
				db.insertWithOnConflict("Participants", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Auctions link to an exhibitor and a facility by id and have a localized title and
	 * description. getInt on id makes a record without an id fail the section.
	 */
	private void fetchAuctions(JSONObject json) throws Exception {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");

			JSONArray deleted = json.getJSONArray("deleted");
			dbHelper.getAuctionDAO();
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "Auctions", "_id");
				dbHelper.deleteItems(ids, "AuctionLocalization", "owner");
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "AuctionLocalization", "owner");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.getInt("id");
				values.put("_id", id);
				values.put("image", data.optInt("logo-id"));
				values.put("exhibitor", data.optInt("exhibitorId"));
				values.put("facility", data.optInt("facilityId"));
				if (data.has("localization")) {
					HashMap<String, AuctionLocalization> localizations = new HashMap<>();
					JSONArray locArray = data.getJSONArray("localization");
					for (int j = 0; j < locArray.length(); j++) {
						JSONObject fieldData = locArray.getJSONObject(j);

						String locale = fieldData.optString("locale");
						if (!Global.availableLanguages.contains(locale)){
							continue;
						}
						AuctionLocalization localization = localizations.get(locale);
						if (localization == null) {
							localization = new AuctionLocalization();
							localization.setOwnerId(id);
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}

						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						if (field.equals("title")) {
							localization.setTitle(value);
						} else if (field.equals("description")) {
							localization.setDescription(value);
						}
					}
					saveLocaLization(AuctionLocalization.class, localizations.values(), id);
				}
				db.insertWithOnConflict("Auctions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Novelties relate to exhibitors, speakers and schedules through object lists, and to
	 * locations through a plain array of ids. Those relations and the tags are cleared for the
	 * touched ids first. The localization field names here are camelCase (briefDescription), not
	 * the hyphenated names that exhibitors and news use.
	 */
	private void fetchNovelties(JSONObject json) throws Exception {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			int actionType = 13;

			JSONArray updated = json.getJSONArray("updated");

			JSONArray deleted = json.getJSONArray("deleted");
			RuntimeExceptionDao<NoveltiesModel, Integer> dao = dbHelper.getNoveltiesDAO();
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "Novelties", "_id");
				dbHelper.deleteItems(ids, "NoveltiesLocalization", "owner");
				dbHelper.deleteTagsRelations(ids, actionType);
				dbHelper.deleteItemRelations(actionType, 3, ids, true);
				dbHelper.deleteItemRelations(actionType, 2, ids, true);
				dbHelper.deleteItemRelations(actionType, 4, ids, true);
				dbHelper.deleteItemRelations(actionType, 1, ids, true);
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "NoveltiesLocalization", "owner");
				dbHelper.deleteTagsRelations(ids, actionType);
				dbHelper.deleteItemRelations(actionType, 3, ids, true);
				dbHelper.deleteItemRelations(actionType, 2, ids, true);
				dbHelper.deleteItemRelations(actionType, 4, ids, true);
				dbHelper.deleteItemRelations(actionType, 1, ids, true);
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.getInt("id");
				values.put("_id", id);
				values.put("image", data.optInt("logo-id"));
				values.put("link", data.optString("linkToJuryReport"));
				// ratingId defaults to -1 when absent.
				values.put("range", data.optInt("ratingId", -1));
				values.put("n_sequence", data.optInt("order"));
				values.put("youtube", data.optString("youtubeUrlLink"));
				fetchTagsRelations(actionType, id, data, dbHelper);
				fetchItemRelations("exhibitors", actionType, 2, id, data, true, dbHelper);
				fetchItemRelations("speakers", actionType, 4, id, data, true, dbHelper);
				fetchItemRelations("schedules", actionType, 1, id, data, true, dbHelper);
				fetchItemRelationsFromArray("locations", actionType, 3, id, data, true, dbHelper);

				if (data.has("localization")) {
					HashMap<String, NoveltiesLocalization> localizations = new HashMap<>();
					JSONArray locArray = data.getJSONArray("localization");
					for (int j = 0; j < locArray.length(); j++) {
						JSONObject fieldData = locArray.getJSONObject(j);

						String locale = fieldData.optString("locale");
						if (!Global.availableLanguages.contains(locale)){
							continue;
						}

						NoveltiesLocalization nol = localizations.get(locale);
						if (nol == null) {
							nol = new NoveltiesLocalization();
							nol.setOwnerId(id);
							nol.setLanguage(locale);
							localizations.put(locale, nol);
						}

						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						if (field.equals("title")) {
							nol.setTitle(value);
						} else if (field.equals("briefDescription")) {
							nol.setBriefDescription(value);
						} else if (field.equals("fullDescription")) {
							nol.setFullDescription(value);
						}
					}
					saveLocaLization(NoveltiesLocalization.class, localizations.values(), id);
				}
				// Both favorite and visited are local states, copied from the existing row before
				// the replace.
				NoveltiesModel favoriteModel = dao.queryForId(id);
				values.put("favorite", favoriteModel != null && favoriteModel.isFavorite());
				values.put("visited", favoriteModel != null && favoriteModel.isVisited());
				db.insertWithOnConflict("Novelties", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Ranges store a value and an alias. The alias is localized through the per-table helper, and
	 * both the JSON field and the column are named alias.
	 */
	private void fetchRanges(JSONObject json) throws Exception {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");

			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "Ranges", "_id");
				dbHelper.deleteItems(ids, "RangeLocalization", "owner");
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "RangeLocalization", "owner");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.getInt("id");
				values.put("_id", id);
				values.put("image", data.optInt("logo-id"));
				values.put("value", data.optInt("value"));
				fetchLocalizations(data, id, db, "RangeLocalization", "alias", "alias");
				db.insertWithOnConflict("Ranges", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Tourist info rows carry location, contact details, PDFs, tags, links to other tourist items
	 * and links to programs. The ProgramsTourists rows of touched ids are deleted through the
	 * tourist column and rebuilt from the schedules list. fetchPrograms does the same from the
	 * program side.
	 */
	private void fetchTouristInfo(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			ContentValues programsTourists = new ContentValues();
			int actionType = 15;

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			RuntimeExceptionDao<TouristInfoModel, Integer> dao = dbHelper.getTouristDAO();
			RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao = dbHelper.getPdfRelationsDao();
			List<Integer> mediaItemsToDelete = new ArrayList<>();
			for (int i = 0; i < deleted.length(); i++) {
				int id = deleted.getInt(i);
				mediaItemsToDelete.addAll(deletePdfRelations(15, id, pdfRelationsDao));
			}
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "TouristInfo", "_id");
				dbHelper.deleteItems(ids, "ProgramsTourists", "tourist");
				dbHelper.deleteItems(ids, "TouristicInfoLocalization", "owner");
				dbHelper.deleteTagsRelations(ids, actionType);
				// Tourist items relate to other tourist items, so the left and right action types
				// are the same.
				dbHelper.deleteItemRelations(actionType, actionType, ids, true);
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "ProgramsTourists", "tourist");
				dbHelper.deleteTagsRelations(ids, actionType);
				dbHelper.deleteItemRelations(actionType, actionType, ids, true);
				dbHelper.deleteItems(ids, "TouristicInfoLocalization", "owner");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("sequence", data.optInt("order"));
				values.put("image", data.optInt("logo-id", -1));
				values.put("mapIcon", data.optInt("mapIconId"));
				values.put("website", data.optString("website"));
				values.put("email", data.optString("email"));
				values.put("phone", data.optString("phone"));
				values.put("address", data.optString("address"));
				values.put("latitude", (float) data.optDouble("latitude", 0));
				values.put("longitude", (float) data.optDouble("longitude", 0));
				values.put("youtubeurllink", data.optString("youtubeUrlLink"));
				values.put("pdfUrl", data.optString("pdfUrl"));
				values.put("category", data.optInt("categoryId"));
				values.put("altitude", data.optInt("altitude", 0));
				values.put("displayInInfoList", data.optBoolean("displayInInfoList", true));
				values.put("displayInPoiList", data.optBoolean("displayInPoiList", false));
				values.put("status", data.optInt("crowdStatus", 0));

				mediaItemsToDelete.addAll(deletePdfRelations(15, id, pdfRelationsDao));
				fetchPdfRelations(getContext(), dbHelper, 15, id, data, mediaItemsToDelete);
				fetchTagsRelations(actionType, id, data, dbHelper);

				fetchItemRelations("touristicInfosA", actionType, actionType, id, data, true, dbHelper);

				// Each schedule object becomes a ProgramsTourists row with its order in pt_order.
				// All three columns are set again for every row, so the reused values carry
				// nothing over.
				if (data.has("schedules")) {
					JSONArray array = data.optJSONArray("schedules");
					for (int j = 0; j < array.length(); j++) {
						JSONObject o = array.getJSONObject(j);
						programsTourists.put("program", o.optInt("id"));
						programsTourists.put("tourist", id);
						programsTourists.put("pt_order", o.optInt("order"));
						db.insertWithOnConflict("ProgramsTourists", null, programsTourists, SQLiteDatabase.CONFLICT_REPLACE);
					}
				}
				if (data.has("localization")) {
					HashMap<String, TouristicInfoLocalization> localizations = new HashMap<>();
					JSONArray locArray = data.getJSONArray("localization");
					for (int j = 0; j < locArray.length(); j++) {
						JSONObject fieldData = locArray.getJSONObject(j);

						String locale = fieldData.optString("locale");
						if (!Global.availableLanguages.contains(locale)){
							continue;
						}

						TouristicInfoLocalization localization = localizations.get(locale);
						if (localization == null) {
							localization = new TouristicInfoLocalization();
							localization.setOwnerId(id);
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}

						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						if (field.equals("title")) {
							localization.setTitle(value);
						} else if (field.equals("briefDescription")) {
							localization.setBriefDescription(value);
						} else if (field.equals("fullDescription")) {
							localization.setFullDescription(value);
						}
					}
					saveLocaLization(TouristicInfoLocalization.class, localizations.values(), id);
				}
				TouristInfoModel favoriteModel = dao.queryForId(id);
				values.put("favorite", favoriteModel != null && favoriteModel.isFavorite());

				db.insertWithOnConflict("TouristInfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Categories keep an order, an image (-1 when absent) and a localized title.
	 */
	private void fetchCategories(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "categories", "_id");
				dbHelper.deleteItems(ids, "CategoryLocalization", "owner");
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "CategoryLocalization", "owner");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("sequence", data.optInt("order"));
				values.put("image", data.optInt("logo-id", -1));
				fetchLocalizations(data, id, db, "CategoryLocalization", "title", "localizedCategoryTitle");
				db.insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Map icons only map an id to an image id; updated icons are replaced as a whole.
	 */
	private void fetchMapIcons(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");

			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "MapIcons", "_id");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				values.put("_id", data.optInt("id"));
				values.put("image", data.optInt("logo-id"));
				db.insertWithOnConflict("MapIcons", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Geo locations store a point, a radius and a linked action id, each defaulting to 0.
	 */
	private void fetchGeoLocations(JSONObject jObject) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = jObject.getJSONArray("updated");

			JSONArray deleted = jObject.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "GeoLocations", "_id");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				values.put("_id", data.optInt("id"));
				values.put("longitude", (float) data.optDouble("longitude", 0));
				values.put("latitude", (float) data.optDouble("latitude", 0));
				values.put("radius", data.optInt("radius", 0));
				values.put("actionId", data.optInt("action_id", 0));
				db.insertWithOnConflict("GeoLocations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Beacon actions store a message, title, link and module target. They also store ActionNearBy
	 * rows listing item ids per module action type, taken from the modules array. The ActionNearBy
	 * rows of updated actions are deleted before the inserts, so items removed on the server
	 * disappear locally.
	 */
	private void fetchActions(JSONObject json) throws JSONException, SQLException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			ContentValues nearBy = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");

			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "BeaconActions", "_id");
				dbHelper.deleteItems(ids, "ActionNearBy", "actionId");
			}

			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "ActionNearBy", "actionId");
			}

			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("message", data.optString("actionMessage", ""));
				values.put("title", data.optString("actionTitle", ""));
				// The null fallback stores NULL for a missing URL rather than an empty string.
				values.put("link", data.optString("actionUrl", null));
				values.put("contentPageId", data.optInt("contentPageId", -1));
				values.put("repeatable", data.optBoolean("isRepeatable"));
				values.put("repeat_interval", data.optInt("repeatInterval"));
				values.put("save_to_db", data.optBoolean("displayInList"));
				values.put("moduleActionType", data.optInt("moduleActionType", 0));
				values.put("moduleItemId", data.optString("moduleItemId"));
				values.put("type", data.optInt("actionType", -1));

				if (data.has("modules")) {
					JSONArray modules = data.getJSONArray("modules");
					for (int j = 0; j < modules.length(); j++) {
						JSONObject jsonObject = modules.getJSONObject(j);
						int actionType = jsonObject.optInt("actionType");
						JSONArray items = jsonObject.getJSONArray("items");
						for (int k = 0; k < items.length(); k++) {
							nearBy.put("actionType", actionType);
							nearBy.put("actionId", id);
							nearBy.put("itemId", items.getInt(k));
							db.insertWithOnConflict("ActionNearBy", null, nearBy, SQLiteDatabase.CONFLICT_REPLACE);
						}
					}
				}
				db.insertWithOnConflict("BeaconActions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Facilities link to a category and a location and keep their tags and localized texts. No
	 * local state is read back before the replace.
	 */
	private void fetchFacility(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			int actionType = 29;

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "Facilities", "_id");
				dbHelper.deleteItems(ids, "FacilityLocalization", "owner");
				dbHelper.deleteTagsRelations(ids, actionType);
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteTagsRelations(ids, actionType);
				dbHelper.deleteItems(ids, "FacilityLocalization", "owner");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("image", data.optInt("logo-id", -1));
				values.put("category", data.optInt("categoryId"));
				values.put("location", data.optInt("locationId"));
				values.put("sequence", data.optInt("order"));
				values.put("url", data.optString("url"));
				fetchTagsRelations(actionType, id, data, dbHelper);
				if (data.has("localization")) {
					HashMap<String, FacilityLocalization> localizations = new HashMap<>();
					JSONArray locArray = data.getJSONArray("localization");
					for (int j = 0; j < locArray.length(); j++) {
						JSONObject fieldData = locArray.getJSONObject(j);

						String locale = fieldData.optString("locale");
						if (!Global.availableLanguages.contains(locale)){
							continue;
						}

						FacilityLocalization localization = localizations.get(locale);
						if (localization == null) {
							localization = new FacilityLocalization();
							localization.setOwnerId(id);
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}

						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						if ("title".equals(field)) {
							localization.setTitle(value);
						} else if ("briefDescription".equals(field)) {
							localization.setBriefDescription(value);
						} else if ("fullDescription".equals(field)) {
							localization.setFullDescription(value);
						}
					}
					saveLocaLization(FacilityLocalization.class, localizations.values(), id);
				}
				db.insertWithOnConflict("Facilities", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Sections belong to a category and have a localized title and description; a missing order
	 * sorts a section last.
	 */
	private void fetchSections(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "sections", "_id");
				dbHelper.deleteItems(ids, "SectionLocalization", "owner");
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "SectionLocalization", "owner");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("category", data.optInt("category"));
				values.put("sequence", data.optInt("order", Integer.MAX_VALUE));
				if (data.has("localization")) {
					HashMap<String, SectionLocalization> localizations = new HashMap<>();
					JSONArray locArray = data.getJSONArray("localization");
					for (int j = 0; j < locArray.length(); j++) {
						JSONObject fieldData = locArray.getJSONObject(j);

						String locale = fieldData.optString("locale");
						if (!Global.availableLanguages.contains(locale)){
							continue;
						}

						SectionLocalization localization = localizations.get(locale);
						if (localization == null) {
							localization = new SectionLocalization();
							localization.setOwnerId(id);
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}

						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						if ("title".equals(field)) {
							localization.setTitle(value);
						} else if ("description".equals(field)) {
							localization.setDescription(value);
						}
					}
					saveLocaLization(SectionLocalization.class, localizations.values(), id);
				}
				db.insertWithOnConflict("sections", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Polls are written through the DAO without a transaction. Start and end must parse in the UTC
	 * JSON format, or the section fails. The localized texts include a thank-you title and
	 * description.
	 */
	private void fetchPolls(JSONObject json) throws JSONException, ParseException {
		JSONArray updated = json.getJSONArray("updated");
		JSONArray deleted = json.getJSONArray("deleted");
		RuntimeExceptionDao<PollModel, Integer> dao = dbHelper.getPollDao();
		if (deleted.length() > 0) {
			String ids = getIdsFromDeletedSection(deleted);
			dbHelper.deleteItems(ids, "Polls", "_id");
			dbHelper.deleteItems(ids, "PollLocalization", "owner");
		}
		if (updated.length() > 0) {
			String ids = getIdsFromUpdatedSection(updated);
			dbHelper.deleteItems(ids, "PollLocalization", "owner");
		}
		for (int i = 0; i < updated.length(); i++) {
			JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
			PollModel model = new PollModel();
			int id = data.optInt("id");
			model.setId(id);
			model.setStartDate(DateUtils.getUTCFormJSON().parse(data.optString("startUtc")));
			model.setEndDate(DateUtils.getUTCFormJSON().parse(data.optString("endUtc")));
			model.setOrder(data.optInt("order"));
			model.setEventId(data.optInt("accountId", 0));
			model.setSeriesId(data.optInt("seriesId", 0));
			if (data.has("localization")) {
				HashMap<String, PollLocalization> localizations = new HashMap<>();
				JSONArray locArray = data.getJSONArray("localization");
				for (int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);

					String locale = fieldData.optString("locale");
					if (!Global.availableLanguages.contains(locale)){
						continue;
					}
					PollLocalization localization = localizations.get(locale);
					if (localization == null) {
						localization = new PollLocalization();
						localization.setOwnerId(id);
						localization.setLanguage(locale);
						localizations.put(locale, localization);
					}

					String value = fieldData.optString("value");
					String field = fieldData.optString("field");
					if ("title".equals(field)) {
						localization.setTitle(value);
					} else if ("description".equals(field)) {
						localization.setDescription(value);
					} else if ("thankYouTitle".equals(field)) {
						localization.setThanksTitle(value);
					} else if ("thankYouDescription".equals(field)) {
						localization.setThanksDescription(value);
					}
				}
				saveLocaLization(PollLocalization.class, localizations.values(), id);
			}
			dao.createOrUpdate(model);
		}
	}

	/**
	 * Answers point to their poll through pollId. The answer and detailedAnswer fields fill the
	 * title and description of the localization.
	 */
	private void fetchPollAnswers(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "PollAnswers", "_id");
				dbHelper.deleteItems(ids, "PollAnswerLocalization", "owner");
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "PollAnswerLocalization", "owner");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("image", data.optInt("logo-id", -1));
				values.put("poll", data.optInt("pollId"));
				values.put("sequence", data.optInt("order"));
				if (data.has("localization")) {
					HashMap<String, PollAnswerLocalization> localizations = new HashMap<>();
					JSONArray locArray = data.getJSONArray("localization");
					for (int j = 0; j < locArray.length(); j++) {
						JSONObject fieldData = locArray.getJSONObject(j);

						String locale = fieldData.optString("locale");
						if (!Global.availableLanguages.contains(locale)){
							continue;
						}

						PollAnswerLocalization localization = localizations.get(locale);
						if (localization == null) {
							localization = new PollAnswerLocalization();
							localization.setOwnerId(id);
							localization.setLanguage(locale);
							localizations.put(locale, localization);
						}

						String value = fieldData.optString("value");
						String field = fieldData.optString("field");
						if ("answer".equals(field)) {
							localization.setTitle(value);
						} else if ("detailedAnswer".equals(field)) {
							localization.setDescription(value);
						}
					}
					saveLocaLization(PollAnswerLocalization.class, localizations.values(), id);
				}
				db.insertWithOnConflict("PollAnswers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Static; stores networking users. With fromDiffUpdate false, the record is treated as the
	 * current user's: a QR code that is not cached yet is downloaded, the jwt and QR details go
	 * into Settings, and the photo is downloaded and recorded in images. Exhibitor links are
	 * stored with the exhibitor on the left, the reverse of the other sections.
	 */
	public static void fetchNetworkingUsers(SQLiteDataHelper dbHelper, JSONObject json, boolean fromDiffUpdate) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			int actionType = 62;

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			RuntimeExceptionDao<MMUserModel, Integer> dao = dbHelper.getMMUserDAO();
			int currentUserId = NetworkingUtils.getCurrentUserId();
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "MMUsers", "_id");
				dbHelper.deleteItems(ids, "MMUserLocalization", "owner");
				dbHelper.deleteTagsRelations(ids, actionType);
				// This delete uses the same left/right order (2 on the left, users on the right)
				// and the same false flag as the reversed insert in the loop.
				dbHelper.deleteItemRelations(2, actionType, ids, false);
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "MMUserLocalization", "owner");
				dbHelper.deleteTagsRelations(ids, actionType);
				dbHelper.deleteItemRelations(2, actionType, ids, false);
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("full_name", data.optString("name"));
				values.put("first_name", data.optString("first-name"));
				values.put("last_name", data.optString("last-name"));
				values.put("name_insertion", data.optString("insertion"));
				values.put("title", data.optString("title"));
				values.put("address", data.optString("address"));
				values.put("sector", data.optString("sector"));
				values.put("expertise", data.optString("expertise"));
				values.put("expertiseShort", data.optString("expertiseShort"));
				values.put("phone", data.optString("phone"));
				values.put("web_site", data.optString("web-site"));
				values.put("position", data.optString("position"));
				values.put("company", data.optString("company"));
				if (fromDiffUpdate) {
					values.put("image", data.optInt("logo-id"));
				} else {
					String qrCodeUrl = data.optString("qrCodeUrl", "");
					int qrCodeId = data.optInt("qrCodeId", 0);
					if (!TextUtils.isEmpty(qrCodeUrl) && qrCodeId > 0) {
						File qr = ImageUtils.getImageFile(qrCodeId);
						if (!qr.exists()) {
							try {
								Network.downloadImage(ImageUtils.getImageFile(qrCodeId), new NetworkRequest(qrCodeUrl));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						Settings.get().putInt("current_user_qr_id", qrCodeId);
						Settings.get().putString("current_user_qr_url_id", qrCodeUrl);
					}
					// On this path, jwt and photo-id are required: getString and getInt throw when
					// either is missing, which fails the whole call.
					Settings.get().putString("jwt", data.getString("jwt"));
					int imageId = data.getInt("photo-id");
					values.put("image", imageId);
					String imageUrl = data.optString("photo-url");
					ContentValues irValues = new ContentValues();
					irValues.put("_id", imageId);
					irValues.put("url", imageUrl);
					irValues.put("originalUrl", data.optString("originalLogoLink"));
					// A failed photo download skips the images row but still writes the user row.
					try {
						NetworkRequest imageRequest = new NetworkRequest(imageUrl);
						Network.downloadImage(ImageUtils.getImageFile(imageId), imageRequest);
						db.insertWithOnConflict("images", null, irValues, SQLiteDatabase.CONFLICT_REPLACE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				values.put("location_id", data.optInt("location-id"));
				values.put("hidden", data.optBoolean("hidden", false));
				values.put("about", data.optString("about"));
				values.put("industry", data.optString("industry"));
				values.put("hasEmail", data.optBoolean("hasEmail"));
				values.put("linkedInUrl", data.optString("linkedin-url"));
				values.put("linkedInFullName", data.optString("linkedinFullname"));
				values.put("linkedInId", data.optString("linkedinId"));
				values.put("location", data.optString("location"));
				values.put("twitterUrl", data.optString("twitter-url"));
				values.put("facebookUrl", data.optString("facebook-url"));
				values.put("googlePlusUrl", data.optString("googleplusUrl"));
				values.put("description", data.optString("description"));
				values.put("twitterScreenName", data.optString("twitter-screen-name"));

				fetchTagsRelations(actionType, id, data, dbHelper);

				fetchItemRelationsFromArray("exhibitors", 2, actionType, id, data, false, dbHelper);
				// Marks that the current networking user's record is stored. onPostExecute checks
				// this before treating a missing user as removed.
				if (currentUserId == id) {
					Settings.get().putBoolean("networkingCurrentUserDownloaded", true);
				}
				MMUserModel oldModel = dao.queryForId(id);
				values.put("favorite", oldModel != null && oldModel.isFavorite());
				db.insertWithOnConflict("MMUsers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Rating categories keep an order and a star count (1 when absent). Their title goes into the
	 * shared Localizations table under action type 1004.
	 */
	private void fetchRatings(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			int actionType = 1004;

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			RuntimeExceptionDao<Localizations, Integer> localizationsDao = dbHelper.getLocalizationsDAO();
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "Ratings", "_id");
				dbHelper.deleteLocalizationsItems(ids, actionType);
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteLocalizationsItems(ids, actionType);
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("ratings_order", data.optInt("order", Integer.MAX_VALUE));
				values.put("_id", id);
				values.put("starsCount", data.optInt("starsCount", 1));

				fetchLocalizations(actionType, id, data, "title", null, localizationsDao);

				db.insertWithOnConflict("Ratings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Labels are keyed text snippets. The text field of each localization is stored in
	 * localizedLabel.
	 */
	private void fetchLabels(JSONObject json) throws JSONException, SQLException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();

			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "labels", "_id");
				dbHelper.deleteItems(ids, "LabelsModelLocalization", "owner");
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItems(ids, "LabelsModelLocalization", "owner");
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("image", data.optInt("logo-id", -1));
				values.put("key", data.optString("key", ""));
				fetchLocalizations(data, id, db, "LabelsModelLocalization", "text", "localizedLabel");
				db.insertWithOnConflict("labels", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores user content items with a URL, file, QR code and an optional link to one related
	 * module item. The cached PDF is kept under id + 1000000. It is removed for deleted items, and
	 * for updated items whose file URL is now empty or differs from the stored one.
	 */
	private void fetchMyContent(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			ContentValues ir = new ContentValues();
			int actionType = 71;
			// Only these module action types may be linked through a my-content item's actionType
			// and value pair; any other type creates no relation.
			int[] RELATED_MODULES = {4, 1, 2};
			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			RuntimeExceptionDao<MyContent, Integer> dao = dbHelper.getMyContentDAO();
			RuntimeExceptionDao<Localizations, Integer> localizationsDao = dbHelper.getLocalizationsDAO();
			// PDF files of my content are stored under the item id offset by 1000000
			for (int i = 0; i < deleted.length(); i++) {
				int id = deleted.getInt(i);
				if (FilesUtils.isPdfFileExists(getContext(), 1000000 + id)) {
					FilesUtils.deletePdfFile(getContext(), 1000000 + id);
				}
			}
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "MyContent", "_id");
				dbHelper.deleteLocalizationsItems(ids, actionType);
				dbHelper.deleteItemRelations(actionType, actionType, ids, true);
				for (int module : RELATED_MODULES) {
					dbHelper.deleteItemRelations(actionType, module, ids, true);
				}
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteLocalizationsItems(ids, actionType);
				dbHelper.deleteItemRelations(actionType, actionType, ids, true);
				for (int module : RELATED_MODULES) {
					dbHelper.deleteItemRelations(actionType, module, ids, true);
				}
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				String url = data.optString("url");
				String fileUrl = data.optString("file");
				values.put("_id", id);
				values.put("url", url);
				values.put("fileUrl", fileUrl);
				values.put("qrCode", data.optString("qrCode"));
				values.put("eventId", data.optInt("accountId", 0));
				values.put("mycontent_order", data.optInt("order", Integer.MAX_VALUE));
				if (FilesUtils.isPdfFileExists(getContext(), 1000000 + id)) {
					MyContent oldModel = dao.queryForId(id);

					// A stored fileUrl A with a new fileUrl B deletes the file, while the same A
					// keeps it. With no earlier row, the file is kept unless the new URL is empty.
					if (TextUtils.isEmpty(fileUrl) || (oldModel != null && !fileUrl.equals(oldModel.getFileUrl()))) {
						FilesUtils.deletePdfFile(getContext(), 1000000 + id);
					}
				}
				fetchLocalizations(actionType, id, data, "title", null, localizationsDao);
				fetchItemRelations("myContent", actionType, actionType, id, data, true, dbHelper);
				if (data.has("actionType")) {
					// actionType arrives as a string. A non-numeric actionType or value makes
					// Integer.valueOf throw NumberFormatException, which fails the section. With
					// actionType "1" and value "42", item id gets the relation (id, 71) to (42,
					// 1).
					int moduleActionType = Integer.valueOf(data.getString("actionType"));
					for (int module : RELATED_MODULES) {
						if (module == moduleActionType) {
							ir.put("left_item_id", id);
							ir.put("right_item_id", Integer.valueOf(data.optString("value")));
							ir.put("left_action_type", actionType);
							ir.put("right_action_type", module);
							db.insertWithOnConflict("ItemRelations", null, ir, SQLiteDatabase.CONFLICT_REPLACE);
							break;
						}
					}
				}

				// isMy is a local flag, copied from the existing row.
				MyContent oldModel = dao.queryForId(id);
				values.put("isMy", oldModel != null && oldModel.isMy());
				db.insertWithOnConflict("MyContent", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Static; stores teams with their likes, order and the favorite flag read from the stored row.
	 * Each team also gets a logo stored as an item relation, a localized title and description,
	 * and its member user ids from userIds.
	 */
	public static void fetchTeams(SQLiteDataHelper dbHelper, JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			ContentValues images = new ContentValues();
			int actionType = 76;
			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			RuntimeExceptionDao<Localizations, Integer> localizationsDao = dbHelper.getLocalizationsDAO();
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "Teams", "_id");
				dbHelper.deleteItemRelations(actionType, 1007, ids, true);
				dbHelper.deleteItemRelations(actionType, 62, ids, true);
				dbHelper.deleteLocalizationsItems(ids, actionType);
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteItemRelations(actionType, 1007, ids, true);
				dbHelper.deleteItemRelations(actionType, 62, ids, true);
				dbHelper.deleteLocalizationsItems(ids, actionType);
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("likes", data.optInt("likes"));
				values.put("sequence", data.optInt("order"));
				values.put("favorite",
						dbHelper.getPreparedQueries().isFavorite(id, "Teams", "favorite"));
				int imageId = data.optInt("logoId");
				// the team image is stored as an item relation
				images.put("left_item_id", id);
				images.put("right_item_id", imageId);
				images.put("left_action_type", actionType);
				images.put("right_action_type", 1007);
				db.insertWithOnConflict("ItemRelations", null, images, SQLiteDatabase.CONFLICT_REPLACE);
				fetchLocalizations(actionType, id, data, "title", "description", localizationsDao);
				fetchItemRelationsFromArray("userIds", actionType, 62, id, data, true, dbHelper);
				db.insertWithOnConflict("Teams", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Interactions store a URL, a code and a localized title, the title going into the shared
	 * Localizations table under action type 73.
	 */
	private void fetchInteractions(JSONObject json) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			int actionType = 73;
			JSONArray updated = json.getJSONArray("updated");
			JSONArray deleted = json.getJSONArray("deleted");
			RuntimeExceptionDao<Localizations, Integer> localizationsDao = dbHelper.getLocalizationsDAO();
			if (deleted.length() > 0) {
				String ids = getIdsFromDeletedSection(deleted);
				dbHelper.deleteItems(ids, "Interactions", "_id");
				dbHelper.deleteLocalizationsItems(ids, actionType);
			}
			if (updated.length() > 0) {
				String ids = getIdsFromUpdatedSection(updated);
				dbHelper.deleteLocalizationsItems(ids, actionType);
			}
			for (int i = 0; i < updated.length(); i++) {
				JSONObject data = updated.getJSONObject(i).getJSONObject("fields");
				int id = data.optInt("id");
				values.put("_id", id);
				values.put("url", data.optString("url"));
				values.put("code", data.optString("code"));
				fetchLocalizations(actionType, id, data, "title", null, localizationsDao);
				db.insertWithOnConflict("Interactions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Writes one TagsRelations row per tag of the item, with order defaulting to 0, and does
	 * nothing when the record has no tags key. Callers clear the old tag rows first. When this
	 * runs inside a caller's transaction, Android's SQLiteDatabase nests it, so it commits only
	 * together with the outer transaction.
	 */
	public static void fetchTagsRelations(int actionType, int itemId, JSONObject data, SQLiteDataHelper dbHelper) throws JSONException {
		if (data.has("tags")) {
			JSONArray tags = data.getJSONArray("tags");
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				for (int i = 0; i < tags.length(); i++) {
					JSONObject tagData = tags.getJSONObject(i);
					values.put("ord", tagData.optInt("order", 0));
					values.put("itemId", itemId);
					values.put("tagId", tagData.optInt("id"));
					values.put("actionType", actionType);
					db.insertWithOnConflict("TagsRelations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Writes ItemRelations rows from a list of objects with id and order. leftToRight puts the
	 * current item on the left: item 5 with related id 9 gives (5, 9), otherwise (9, 5). The
	 * action types stay in the given order either way.
	 */
	private static void fetchItemRelations(
			String sectionName,
			int leftActionType, int rightActionType,
			int leftItemId, JSONObject data, boolean leftToRight, SQLiteDataHelper dbHelper
	) throws JSONException {
		if (data.has(sectionName)) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				JSONArray relations = data.getJSONArray(sectionName);
				for (int i = 0; i < relations.length(); i++) {
					JSONObject relationData = relations.getJSONObject(i);
					values.put("ir_order", relationData.optInt("order", 0));
					values.put("left_item_id", leftToRight ? leftItemId : relationData.optInt("id"));
					values.put("right_item_id", leftToRight ? relationData.optInt("id") : leftItemId);
					values.put("left_action_type", leftActionType);
					values.put("right_action_type", rightActionType);
					db.insertWithOnConflict("ItemRelations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Same as fetchItemRelations but for a plain array of ids; no ir_order is written.
	 */
	private static void fetchItemRelationsFromArray(
			String sectionName,
			int leftActionType, int rightActionType,
			int leftItemId, JSONObject data,
			boolean leftToRight, SQLiteDataHelper dbHelper
	) throws JSONException {
		if (data.has(sectionName)) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				JSONArray relations = data.getJSONArray(sectionName);
				for (int i = 0; i < relations.length(); i++) {
					values.put("left_item_id", leftToRight ? leftItemId : relations.getInt(i));
					values.put("right_item_id", leftToRight ? relations.getInt(i) : leftItemId);
					values.put("left_action_type", leftActionType);
					values.put("right_action_type", rightActionType);
					db.insertWithOnConflict("ItemRelations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Stores each PDF listed in the record and its relation to the item. It then deletes the
	 * cached files of the PDFs still in mediaItemsToDelete, meaning those the record did not list
	 * again.
	 */
	private static void fetchPdfRelations(Context context, SQLiteDataHelper dbHelper, int actionType, int itemId, JSONObject data, List<Integer> mediaItemsToDelete) throws JSONException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			ContentValues ir = new ContentValues();
			if (data.has("pdfs")) {
				JSONArray array = data.getJSONArray("pdfs");
				for (int j = 0; j < array.length(); j++) {
					JSONObject object = array.getJSONObject(j);
					int id = object.getInt("id");
					values.put("_id", id);
					values.put("title", object.getString("title"));
					values.put("pdfLink", object.getString("link"));
					ir.put("pdfId", id);
					ir.put("itemId", itemId);
					ir.put("actionType", actionType);
					db.insertWithOnConflict("Pdfs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
					db.insertWithOnConflict("PdfRelations", null, ir, SQLiteDatabase.CONFLICT_REPLACE);
					// remove is given the position from indexOf. Passing the int id directly would
					// pick the remove(int index) overload and remove whatever element sits at that
					// position.
					if (mediaItemsToDelete.indexOf(id) != -1) {
						mediaItemsToDelete.remove(mediaItemsToDelete.indexOf(id));
					}
				}
			}
			// The list can still hold ids collected for earlier items of the same section, so
			// their files are deleted here as well.
			for (int pdfId : mediaItemsToDelete) {
				File file = FilesUtils.getPdfFile(context, pdfId);
				if (file.exists()) {
					file.delete();
				}
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns the PDF ids linked to the item under this action type and deletes those relation
	 * rows. A SQL error is logged, and the ids collected up to that point are returned.
	 */
	private static List<Integer> deletePdfRelations(int actionType, int itemId, RuntimeExceptionDao<PdfRelations, Integer> dao) {
		List<Integer> deletedItemsIds = new ArrayList<>();
		try {
			List<PdfRelations> models = dao.queryBuilder()
					.where()
					.in("itemId", itemId)
					.and()
					.eq("actionType", actionType)
					.query();
			for (PdfRelations model : models) {
				deletedItemsIds.add(model.getPdfId());
			}

			DeleteBuilder<PdfRelations, Integer> delete = dao.deleteBuilder();
			delete.where()
					.in("itemId", itemId)
					.and()
					.eq("actionType", actionType);
			delete.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return deletedItemsIds;
	}

	/**
	 * Public static variant for the shared Localizations table: one row per supported locale,
	 * keyed by item id and action type. An entry whose field equals titleField sets the title, and
	 * one equal to descriptionField sets the description. A null or empty name disables that part.
	 * Rows are saved with createOrUpdate, and callers remove old rows beforehand.
	 */
	public static void fetchLocalizations(int actionType, int itemId, JSONObject data, String titleField, String descriptionField, RuntimeExceptionDao<Localizations, Integer> dao) throws JSONException {
		if (data.has("localization")) {
			HashMap<String, Localizations> localizations = new HashMap<>();
			JSONArray localizationsData = data.getJSONArray("localization");
			for (int j = 0; j < localizationsData.length(); j++) {
				JSONObject object = localizationsData.getJSONObject(j);
				String locale = object.optString("locale");
				if (!Global.availableLanguages.contains(locale)){
					continue;
				}
				String value = object.optString("value");
				String field = object.optString("field");
				Localizations localization = localizations.get(locale);
				if (localization == null) {
					localization = new Localizations();
					localization.setItemId(itemId);
					localization.setActionType(actionType);
					localization.setLanguage(locale);
					localizations.put(locale, localization);
				}
				if (!TextUtils.isEmpty(titleField) && titleField.equals(field)) {
					localization.setTitle(value);
				}
				if (!TextUtils.isEmpty(descriptionField) && descriptionField.equals(field)) {
					localization.setDescription(value);
				}
			}
			for (Localizations localization : localizations.values()) {
				dao.createOrUpdate(localization);
			}
		}
	}

	/**
	 * Per-table variant. For every supported localization entry it performs one insert with
	 * CONFLICT_REPLACE, writing owner, language and, when the entry's field matches title, the
	 * value in titleColumn. JSON errors are logged here, so the owning record is still written
	 * afterwards.
	 */
	private void fetchLocalizations(JSONObject data, int id, SQLiteDatabase db, String table, String title, String titleColumn) {
		try {
			if (data.has("localization")) {
				JSONArray locArray = data.getJSONArray("localization");
				ContentValues localizations = new ContentValues();
				for (int j = 0; j < locArray.length(); j++) {
					JSONObject fieldData = locArray.getJSONObject(j);

					String locale = fieldData.optString("locale");

					if (!Global.availableLanguages.contains(locale)){
						continue;
					}

					localizations.put("owner", id);
					localizations.put("language", locale);

					String val = fieldData.optString("value");
					String field = fieldData.optString("field");

					if (field.equals(title))
						localizations.put(titleColumn, val);

					db.insertWithOnConflict(table, null, localizations, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the deleted array into a comma-separated id string for the helper's delete calls.
	 * Duplicates collapse in the HashSet, whose order is unspecified: [5, 3, 5] gives "5, 3" or
	 * "3, 5". An empty array gives an empty string, which callers avoid by checking the length
	 * first.
	 */
	private static String getIdsFromDeletedSection(JSONArray array) throws JSONException {
		HashSet<Integer> ids = new HashSet<>();
		for (int i = 0; i < array.length(); i++) {
			ids.add(array.getInt(i));
		}
		return TextUtils.join(", ", ids);
	}

	/**
	 * Same for updated records, reading fields.id; a missing id becomes 0.
	 */
	private static String getIdsFromUpdatedSection(JSONArray array) throws JSONException {
		HashSet<Integer> ids = new HashSet<>();
		for (int i = 0; i < array.length(); i++) {
			ids.add(array.getJSONObject(i).getJSONObject("fields").optInt("id"));
		}
		return TextUtils.join(", ", ids);
	}

	/**
	 * Replaces every localization of one owner: the rows whose owner column equals id are deleted,
	 * then the given objects are saved. An empty collection only clears the owner's rows.
	 */
	private <T extends BaseLocalization> void saveLocaLization(Class<T> cls, Collection<T> localizations, int id) {
		RuntimeExceptionDao<T, Integer> dao = dbHelper.getRuntimeExceptionDao(cls);
		dao.delete(dao.queryForEq("owner", id));
		for (T model : localizations) {
			dao.createOrUpdate(model);
		}
	}

	/**
	 * Static copy of saveLocaLization for callers without a task instance, such as fetchPrograms.
	 */
	public static <T extends BaseLocalization> void staticSaveLocaLization(SQLiteDataHelper dbHelper, Class<T> cls, Collection<T> localizations, int id) {
		RuntimeExceptionDao<T, Integer> dao = dbHelper.getRuntimeExceptionDao(cls);
		dao.delete(dao.queryForEq("owner", id));
		for (T model : localizations) {
			dao.createOrUpdate(model);
		}
	}

	/**
	 * Selects the doInBackground branch: a version-based diff of all content, or a single download
	 * of a private or public event by its code.
	 */
	public enum Mode {
		DIFF_UPDATE, PRIVATE_EVENT, PUBLIC_EVENT
	}

	/**
	 * Builds and posts the progress notification on a new thread and stores the manager and
	 * builder in fields. fetchUpdate starts using them as soon as they are set.
	 */
	private void showNotification() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				String message = getContext().getString(R.string.diff_in_progress);
				notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

				notificationBuilder = new NotificationCompat.Builder(getContext())
						.setSmallIcon(R.drawable.ic_notification)
						.setContentTitle(getContext().getString(R.string.diff_updating, getContext().getString(R.string.app_name)))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
						.setContentText(message)
						.setAutoCancel(true);
				// Starts at 0 of 100; fetchUpdate raises it as the sections are processed.
				notificationBuilder.setProgress(100, 0, false);
				notificationManager.notify(Global.EO_EVENT_CODE, DIFF_UPDATE_NOTIFICATION, notificationBuilder.build());
			}
		}).start();
	}

	/**
	 * Outcome of a run: whether it succeeded and, for a private event, the event id. The
	 * constructor is private, so only this task creates results.
	 */
	public static class UpdateResult {
		private boolean isSuccess = false;
		private int eventId = 0;

		private UpdateResult(boolean isSuccess, int eventId) {
			this.isSuccess = isSuccess;
			this.eventId = eventId;
		}

		public boolean isSuccess() {
			return isSuccess;
		}

		public void setSuccess(boolean success) {
			isSuccess = success;
		}

		public int getEventId() {
			return eventId;
		}

		public void setEventId(int eventId) {
			this.eventId = eventId;
		}
	}
}
