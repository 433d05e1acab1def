/*
 * Removes the locally stored content of one event on a background thread, then cleans up images
 * and starts UpdateEventsForInBeaconUserTask. For each content kind a prepared query returns the
 * event's rows, and each row is deleted by id together with its localizations, relations or tags,
 * while referenced image ids are gathered into imagesIds. Program rows also drop their PDF
 * relation rows and, after the loop, their PDF files. Once the content blocks are done,
 * deleteUnusedImages deletes each gathered image that passes every shouldWeRemove check, skipping
 * the event's own image.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.BaseLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.ContentListLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.ContentPageLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.ExhibitorLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.NewsLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.ParticipantLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.PollLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.ProgramLocalization;
import com.zalsano.betonvereniging.studiedag.models.localization.SpeakerLocalization;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentPageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.EventModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ExhibitorModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MyContent;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.NewsModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ParticipantModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.PollModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ProgramModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SpeakerModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TimeLineMessageModel;
import com.zalsano.betonvereniging.studiedag.models.relations.PdfRelations;
import com.zalsano.betonvereniging.studiedag.utils.FilesUtils;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteEventTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Table names passed one by one to the prepared shouldWeRemoveImage query; an image is deleted
	 * only if the check passes for all 19 of them, so adding a name here gives that table a veto.
	 */
	public static final String[] CLASSES_TO_REVIEW = {"ContentPages", "categories", "Contentlist", "PublicEvents",
			"Facilities", "News", "Participants", "Programs", "Speakers", "Sponsors", "TouristInfo",
			"MapIcons", "Exhibitors", "Auctions", "Novelties", "Ranges", "MMUsers", "PollAnswers", "labels"};

	private Context context;
	private int eventId = -1;
	/**
	 * Stays -1 if the event row is not found, in which case the eventImageId comparison excludes
	 * no collected id unless one of them is -1.
	 */
	private int eventImageId = -1;
	/**
	 * Gathers image ids from several content kinds during one run; duplicates are kept, so an
	 * image shared by two rows is checked once per occurrence.
	 */
	private List<Integer> imagesIds = new ArrayList<>();

	public DeleteEventTask(Context context, int eventId) {
		this.context = context;
		this.eventId = eventId;
	}

	@Override
	protected Void doInBackground(Void... params) {

		// Released in the outer finally; every content block below shares this one helper and
		// closes only its own cursor.
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
		try {
			RuntimeExceptionDao<ProgramModel, Integer> programsDAO = dbHelper.getProgramsDAO();
			RuntimeExceptionDao<SpeakerModel, Integer> speakerDAO = dbHelper.getSpeakersDAO();
			RuntimeExceptionDao<ExhibitorModel, Integer> exhibitorsDao = dbHelper.getExhibitorsDAO();
			RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO = dbHelper.getParticipantsDAO();
			RuntimeExceptionDao<ContentPageModel, Integer> contentPageDAO = dbHelper.getContentPagesDAO();
			RuntimeExceptionDao<PollModel, Integer> pollDAO = dbHelper.getPollDao();
			RuntimeExceptionDao<TimeLineMessageModel, Integer> timeLineDAO = dbHelper.getTimeLineMessagesDAO();
			RuntimeExceptionDao<MyContent, Integer> myContentDAO = dbHelper.getMyContentDAO();
			RuntimeExceptionDao<NewsModel, Integer> newsDao = dbHelper.getNewsDAO();
			RuntimeExceptionDao<PdfRelations, Integer> pdfRelationDao = dbHelper.getPdfRelationsDao();
			List<PdfRelations> pdfToDelete;

			// Collects PDF relations across all program rows so the files can be removed once,
			// after the cursor loop.
			pdfToDelete = new ArrayList<PdfRelations>();

			dbHelper.getPreparedQueries().deleteNotificationsForEvent(eventId);

			// Delete all related program items.
			Cursor cursor = dbHelper.getPreparedQueries().allProgramForDeleteEvent(eventId, "_id", "image");
			// Only this block has a catch: an exception here is printed and the task moves on to
			// speakers, while a failure in any later block closes that block's cursor and leaves
			// doInBackground, skipping the remaining steps.
			try {
				if (cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						imagesIds.add(cursor.getInt(cursor.getColumnIndex("image")));
						programsDAO.deleteById(id);

						// Only PDF relations with actionType 1 for this program id are taken; they
						// are kept in pdfToDelete before their rows are deleted, because the files
						// are removed later from that list.
						List<PdfRelations> delPdfModels = pdfRelationDao.queryBuilder().where().in("itemId", id).and().eq("actionType", 1).query();
						pdfToDelete.addAll(delPdfModels);
						pdfRelationDao.delete(delPdfModels);

						// Remove relational data.
						dbHelper.deleteItemRelations(1, 4, String.valueOf(id), true);
						dbHelper.deleteItemRelations(1, 62, String.valueOf(id), true);
						removeLocalization(ProgramLocalization.class, id, dbHelper);
					} while (cursor.moveToNext());

					// Runs once after all program rows, inside the moveToFirst branch, so with no
					// program rows no file is touched; missing files are skipped by the exists
					// check.
					for (PdfRelations pdfModel : pdfToDelete) {
						File file = FilesUtils.getPdfFile(context, pdfModel.getPdfId());
						if(file.exists()) {
							file.delete();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}

			// Delete all related Speakers items.
			cursor = dbHelper.getPreparedQueries().allSpeakersForDeleteEvent(eventId, "_id", "image");
			try {
				if (cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						imagesIds.add(cursor.getInt(cursor.getColumnIndex("image")));
						speakerDAO.deleteById(id);
						removeLocalization(SpeakerLocalization.class, id, dbHelper);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}

			// Delete all related News items.
			cursor = dbHelper.getPreparedQueries().allNewsForDeleteEvent(eventId, "_id", "image");
			try {
				if (cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						imagesIds.add(cursor.getInt(cursor.getColumnIndex("image")));
						newsDao.deleteById(id);
						removeLocalization(NewsLocalization.class, id, dbHelper);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}

			// Delete all related Exhibitors items.
			cursor = dbHelper.getPreparedQueries().allExhibitorsForDeleteEvent(eventId, "_id", "image");
			try {
				if (cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						imagesIds.add(cursor.getInt(cursor.getColumnIndex("image")));
						exhibitorsDao.deleteById(id);
						removeLocalization(ExhibitorLocalization.class, id, dbHelper);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}

			// Delete all related participants items.
			cursor = dbHelper.getPreparedQueries().allParticipantsForDeleteEvent(eventId, "_id", "image");
			try {
				if (cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						imagesIds.add(cursor.getInt(cursor.getColumnIndex("image")));
						participantsDAO.deleteById(id);
						removeLocalization(ParticipantLocalization.class, id, dbHelper);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}

			// Delete all related contentpage items.
			cursor = dbHelper.getPreparedQueries().allContentPageForDeleteEvent(eventId, "_id", "image");
			try {
				if (cursor.moveToFirst()) {
					do {
						// Content page rows read an image column but do not add it to imagesIds,
						// so their images never reach deleteUnusedImages.
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						contentPageDAO.deleteById(id);
						removeLocalization(ContentPageLocalization.class, id, dbHelper);
						dbHelper.deleteTagsRelations(String.valueOf(id), 1003);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}

			// Delete all related contentlist items.
			cursor = dbHelper.getPreparedQueries().allContentListForEvent(eventId, "_id", "image");
			try {
				if (cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						imagesIds.add(cursor.getInt(cursor.getColumnIndex("image")));
						// Content list rows are removed by table name and key column through
						// deleteItems rather than a DAO.
						dbHelper.deleteItems(String.valueOf(id), "Contentlist", "_id");
						removeLocalization(ContentListLocalization.class, id, dbHelper);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}

			// Delete all related TimeLineMessages items.
			cursor = dbHelper.getPreparedQueries().allTimeLineMessagesForDeleteEvent(eventId, "_id");
			try {
				if (cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						// Time line messages get no localization cleanup; only their tag relations
						// are removed.
						timeLineDAO.deleteById(id);

						dbHelper.deleteTagsRelations(String.valueOf(id), 66);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}

			// Delete all related Polls items.
			cursor = dbHelper.getPreparedQueries().allPollsForEvent(eventId, "_id");
			try {
				if (cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						pollDAO.deleteById(id);
						removeLocalization(PollLocalization.class, id, dbHelper);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}

			// Delete all related My Content items.
			cursor = dbHelper.getPreparedQueries().allMyContentForDeleteEvent(eventId, "_id");
			try {
				if (cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						myContentDAO.deleteById(id);
						// My Content PDFs are stored under the row id plus 1000000, e.g. row 42
						// maps to PDF id 1000042; the file is deleted only when it exists.
						if(FilesUtils.isPdfFileExists(getContext(), 1000000+id)) {
							FilesUtils.deletePdfFile(getContext(), 1000000+id);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}

			// Reset the time line timestamp stored for this event.
			String timeStampKey = "time_line_check_timestamp";
			// The key is the fixed prefix followed by the event code, e.g. code X gives
			// time_line_check_timestampX; storing null resets it, and with no event row nothing is
			// reset.
			EventModel eventRow = dbHelper.getEventsDAO().queryForId(eventId);
			if (eventRow != null) {
				timeStampKey += eventRow.getCode();
				Settings.get().putString(timeStampKey, null);
			}
			// The same row is read a second time to take its image id, which deleteUnusedImages
			// must not delete.
			EventModel eventModel = dbHelper.getEventsDAO().queryForId(eventId);
			if (eventModel != null) {
				this.eventImageId = eventModel.getImageId();
			}

			// Called only after every content block, so imagesIds is complete and eventImageId is
			// set, and the checks run against the database after these deletions.
			deleteUnusedImages(dbHelper);

			dbHelper.clearSelectedTags(0, eventId);

			// Update events for in-beacon users.
			new UpdateEventsForInBeaconUserTask(getContext()).execute();

		} finally {
			// Matches the getHelper at the top even when a content block throws.
			if (dbHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}
		return null;
	}

	/**
	 * For each collected id, the image is deleted only if it is not the event's image and all four
	 * album and video checks plus every table in CLASSES_TO_REVIEW pass; && stops at the first
	 * failed check, so later queries are skipped. Example: with eventImageId 7, a collected id 7
	 * is kept without any query.
	 */
	private void deleteUnusedImages(SQLiteDataHelper dbHelper) {
		int currentId;
		for (int i = 0; i < imagesIds.size(); i++) {
			currentId = imagesIds.get(i);
			if (eventImageId != currentId
					&& dbHelper.getPreparedQueries().shouldWeRemoveAlbumImage(currentId)
					&& dbHelper.getPreparedQueries().shouldWeRemoveAlbumImageImage(currentId)
					&& dbHelper.getPreparedQueries().shouldWeRemoveVideoAlbumImage(currentId)
					&& dbHelper.getPreparedQueries().shouldWeRemoveVideoItemImage(currentId)) {
				if (DeleteEventTask.shouldWeRemoveImage(currentId, dbHelper)) {
					ImageUtils.deleteImage(currentId);

				}
			}
		}
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Returns false as soon as one table in CLASSES_TO_REVIEW fails the prepared check, without
	 * querying the rest, and true only when every table passes.
	 */
	public static boolean shouldWeRemoveImage(int imageId, SQLiteDataHelper dbHelper) {
		for (String className : CLASSES_TO_REVIEW) {
			if (!dbHelper.getPreparedQueries().shouldWeRemoveImage(className, imageId))
				return false;
		}
		return true;
	}

	/**
	 * Deletes all localization rows of the given type whose owner column equals the original item
	 * id; an item without localizations leads to a delete of an empty list.
	 */
	private <T extends BaseLocalization> void removeLocalization(Class<T> type,
			int originalId, SQLiteDataHelper dbHelper) {
		RuntimeExceptionDao<T, Integer> dao = dbHelper.getRuntimeExceptionDao(type);
		List<T> localizations = dao.queryForEq("owner", originalId);
		dao.delete(localizations);
	}
}
