/*
 * Runs one user-gallery operation against the server off the main thread and mirrors the outcome
 * into the local ORMLite database. doInBackground builds headers and a body for the chosen Type
 * and takes the endpoint from getUrl. It sends the request through Network, then either passes
 * returned JSON to fetchAlbums, which deletes and upserts album and image rows, or removes a
 * single row by id. The two fetch types send the timestamp saved by their last successful fetch,
 * so the server can answer 304 when nothing changed. Result carries the success flag and echoes
 * the id only on success.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ParseException;
import android.net.Uri;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.UserAlbumModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.UserContentModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGalleryTask extends BaseAsyncTask<UserGalleryTask.Result> {

	/**
	 * Read only for CREATE_ALBUM and UPDATE_ALBUM, where it becomes the "title" field of the JSON
	 * body.
	 */
	private String title;
	/**
	 * Its meaning depends on type: the album for UPDATE_ALBUM, DELETE_ALBUM and CREATE_CONTENT,
	 * the image for DELETE_CONTENT, and the body "id" for SHARE_CONTENT.
	 */
	private int id;
	/**
	 * Read only for CREATE_CONTENT, as the image to upload.
	 */
	private Uri logoUri;

	public enum Type {
		GET_MY, GET_SHARED, CREATE_ALBUM, UPDATE_ALBUM, DELETE_ALBUM, CREATE_CONTENT, SHARE_CONTENT, DELETE_CONTENT
	}

	private Type type;

	/**
	 * needDialog is handed straight to the base task. Arguments that the chosen type never reads
	 * may be given as 0 or null.
	 */
	public UserGalleryTask(Context context, Type type, int id, String title, Uri logoUri, boolean needDialog) {
		super(context, needDialog);

		this.title = title;
		this.id = id;
		this.logoUri = logoUri;
		this.type = type;
	}

	@Override
	protected Result doInBackground(Void... params) {
		boolean isSuccess = false;

		HashMap<String, String> headers = new HashMap<>();
		headers.put("Accept", "json");
		// CREATE_CONTENT sends raw JPEG bytes. Every other type is declared as JSON, even when it
		// sends no body.
		headers.put("Content-Type", type == Type.CREATE_CONTENT ? "application/octet-stream" : "application/json");
		headers.put("EO-Event-Code", Global.EO_EVENT_CODE);
		headers.put("Deny-Cache", "true");
		headers.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

		// The helper is taken before the try so the finally block always releases it, including
		// after the early return on an image failure.
		SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try {
			// Placed inside the try, so a failure to add authorization ends as a failed Result
			// rather than an uncaught exception.
			ViewUtils.addAuthorization(headers);

			JSONObject postData = new JSONObject();

			if (type == Type.CREATE_ALBUM || type == Type.UPDATE_ALBUM) {
				postData.put("title", title);
			} else if (type == Type.SHARE_CONTENT) {
				postData.put("id", id);
			}

			NetworkRequest.Method requestMethod = null;

			String url = getUrl(databaseHelper);

			if (type == Type.GET_MY) {
				requestMethod = NetworkRequest.Method.GET;

				// With no saved timestamp, as on the first run, the URL has no query and the
				// server returns the whole gallery. Otherwise "?t=" plus the saved value is
				// appended.
				String lastCheck = Settings.get().getString("user_gallery", null);
				url = String.format("%s%s", url, lastCheck == null ? "" : ("?t=" + lastCheck));
			} else if (type == Type.GET_SHARED) {
				requestMethod = NetworkRequest.Method.GET;

				String lastCheck = Settings.get().getString("user_shared_gallery", null);
				url = String.format("%s%s", url, lastCheck == null ? "" : ("?t=" + lastCheck));
			} else if (type == Type.CREATE_ALBUM || type == Type.CREATE_CONTENT) {
				requestMethod = NetworkRequest.Method.PUT;
			} else if (type == Type.DELETE_ALBUM || type == Type.DELETE_CONTENT) {
				requestMethod = NetworkRequest.Method.DELETE;
			} else if (type == Type.UPDATE_ALBUM || type == Type.SHARE_CONTENT) {
				requestMethod = NetworkRequest.Method.POST;
			}

			NetworkRequest request = new NetworkRequest(url, null, requestMethod, headers);
			// Only album create and update and image share carry a JSON body. Delete requests go
			// out without one.
			if (type == Type.CREATE_ALBUM || type == Type.UPDATE_ALBUM || type == Type.SHARE_CONTENT) {
				request.setData(postData.toString());
			}
			// If logoUri is null, the PUT still goes out, but with no body.
			if (type == Type.CREATE_CONTENT && logoUri != null) {
				String realPath = ImageUtils.getRealPathFromURI(getContext(), logoUri);
				// When the Uri cannot be resolved to a file path, its own path is used instead.
				if (TextUtils.isEmpty(realPath)) {
					realPath = logoUri.getPath();
				}
				File file = new File(realPath);
				ImageUtils.ScaledImage scaledImage;
				try {
					// The image is scaled to fit within 1200 by 1200, turned to match the
					// orientation stored for the Uri, and compressed as JPEG at quality 75. Any
					// failure here returns a failed Result with id 0 before the request is sent.
					scaledImage = ImageUtils.getScaledImage(file, 1200, 1200);
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					Bitmap bmp = ImageUtils.getBitmapInCorrectOrientation(getContext(), scaledImage.getScaledBitmap(), logoUri);
					bmp.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);

					request.setData(byteArrayOutputStream.toByteArray());
				} catch (Exception e) {
					e.printStackTrace();
					return new Result(false, 0);
				}
			}

			NetworkResponse response = Network.doRequest(request);

			int responseCode = response.getResponseCode();
			switch (type) {
			case GET_MY:
				// A 304 means nothing changed since the "?t" timestamp. It counts as success and
				// leaves both the database and the saved timestamp untouched. The timestamp is
				// stored only after fetchAlbums finishes, so a parse or database error keeps the
				// old value and the next fetch asks again.
				if (response.getResponseCode() != 304) {
					JSONObject infoData = new JSONObject(response.readResponse());

					fetchAlbums(infoData, databaseHelper);

					Settings.get().putString("user_gallery", response.connection.getHeaderField("EO-Timestamp"));
					isSuccess = true;
				} else {
					isSuccess = true;
				}
				break;
			case GET_SHARED:
				if (response.getResponseCode() != 304) {
					JSONObject infoData = new JSONObject(response.readResponse());

					fetchAlbums(infoData, databaseHelper);

					Settings.get().putString("user_shared_gallery", response.connection.getHeaderField("EO-Timestamp"));
					isSuccess = true;
				} else {
					isSuccess = true;
				}
				break;
			case CREATE_ALBUM:
				if (responseCode >= 200 && responseCode < 300) {
					// The server returns one album object, which is wrapped in the same envelope a
					// gallery fetch returns. For example, {"id":5,"title":"A"} becomes
					// albums.updated [{"id":5,"title":"A"}] with the other three arrays empty, so
					// fetchAlbums upserts just that album.
					JSONObject infoData = new JSONObject(String.format("{\"albums\": {\"updated\": [%s], \"deleted\": []} , \"images\": {\"updated\": [], \"deleted\": []}}", response.readResponse()));

					fetchAlbums(infoData, databaseHelper);

					isSuccess = true;
				} else {
					// The error body is parsed as JSON. A body that is not JSON throws, and the
					// outer catch turns that into a failed Result.
					JSONObject data = new JSONObject(response.readResponse());
					Network.handleAndShowError(getContext(), data);
					isSuccess = false;
				}
				break;
			case UPDATE_ALBUM:
				if (responseCode >= 200 && responseCode < 300) {
					JSONObject infoData = new JSONObject(String.format("{\"albums\": {\"updated\": [%s], \"deleted\": []} , \"images\": {\"updated\": [], \"deleted\": []}}", response.readResponse()));

					fetchAlbums(infoData, databaseHelper);

					isSuccess = true;
				} else {
					JSONObject data = new JSONObject(response.readResponse());
					Network.handleAndShowError(getContext(), data);
					isSuccess = false;
				}
				break;
			case CREATE_CONTENT:
				if (responseCode >= 200 && responseCode < 300) {
					// Same wrapping as for albums, but the returned image object goes into
					// images.updated.
					JSONObject infoData = new JSONObject(String.format("{\"albums\": {\"updated\": [], \"deleted\": []} , \"images\": {\"updated\": [%s], \"deleted\": []}}", response.readResponse()));

					fetchAlbums(infoData, databaseHelper);

					isSuccess = true;
				} else {
					JSONObject data = new JSONObject(response.readResponse());
					Network.handleAndShowError(getContext(), data);
					isSuccess = false;
				}
				break;
			case DELETE_ALBUM:
				if (responseCode >= 200 && responseCode < 300) {
					// The local row is removed only after the server confirms the delete with a
					// 2xx.
					databaseHelper.getUserAlbumDAO().deleteById(id);
					isSuccess = true;
				} else {
					JSONObject data = new JSONObject(response.readResponse());
					Network.handleAndShowError(getContext(), data);
					isSuccess = false;
				}
				break;
			case DELETE_CONTENT:
				if (responseCode >= 200 && responseCode < 300) {
					databaseHelper.getUserContentDAO().deleteById(id);
					isSuccess = true;
				} else {
					JSONObject data = new JSONObject(response.readResponse());
					Network.handleAndShowError(getContext(), data);
					isSuccess = false;
				}
				break;
			// SHARE_CONTENT ends up here and succeeds on a 2xx response.
			default:
				isSuccess = responseCode >= 200 && responseCode < 300;
				break;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			isSuccess = false;
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		// On failure the id is always 0. On success it is the id passed in, even for the fetch
		// types, which never use it.
		return new Result(isSuccess, isSuccess ? id : 0);
	}

	/**
	 * Missing "albums" or "images" keys, or their arrays, throw JSONException before anything is
	 * written. Within each kind, deletes run before upserts, so an id listed in both deleted and
	 * updated ends up stored. Albums are handled before images.
	 */
	private void fetchAlbums(JSONObject infoData, SQLiteDataHelper databaseHelper) throws JSONException, ParseException, SQLException {
		JSONArray updatedAlbums = infoData.getJSONObject("albums").getJSONArray("updated");
		JSONArray deletedAlbums = infoData.getJSONObject("albums").getJSONArray("deleted");
		JSONArray updatedContent = infoData.getJSONObject("images").getJSONArray("updated");
		JSONArray deletedContent = infoData.getJSONObject("images").getJSONArray("deleted");

		RuntimeExceptionDao<UserAlbumModel, Integer> userAlbumDAO = databaseHelper.getUserAlbumDAO();
		RuntimeExceptionDao<UserContentModel, Integer> userContentDAO = databaseHelper.getUserContentDAO();

		if (deletedAlbums.length() > 0) {
			Integer[] idArray = new Integer[deletedAlbums.length()];
			for (int i = 0; i < idArray.length; i++) {
				idArray[i] = deletedAlbums.getInt(i);
			}

			DeleteBuilder<UserAlbumModel, Integer> deleteBuilder = userAlbumDAO.deleteBuilder();
			// Matches rows on the "_id" column against every id the server reported as deleted, in
			// one statement.
			deleteBuilder.where().in("_id", idArray);
			deleteBuilder.delete();
		}

		for (int i = 0; i < updatedAlbums.length(); i++) {
			JSONObject object = updatedAlbums.getJSONObject(i);

			UserAlbumModel albumModel = new UserAlbumModel();
			// Missing fields fall back to optInt's 0 and optString's empty string rather than
			// failing.
			albumModel.setId(object.optInt("id"));
			albumModel.setTitle(object.optString("title"));
			albumModel.setUserId(object.optInt("userId"));

			// Keyed by id: an existing row is replaced using only the three fields set here, and a
			// new id inserts a row.
			userAlbumDAO.createOrUpdate(albumModel);
		}

		if (deletedContent.length() > 0) {
			Integer[] idArray = new Integer[deletedContent.length()];
			for (int i = 0; i < idArray.length; i++) {
				idArray[i] = deletedContent.getInt(i);
			}

			DeleteBuilder<UserContentModel, Integer> deleteBuilder = userContentDAO.deleteBuilder();
			deleteBuilder.where().in("_id", idArray);
			deleteBuilder.delete();
		}

		for (int i = 0; i < updatedContent.length(); i++) {
			JSONObject object = updatedContent.getJSONObject(i);

			UserContentModel contentModel = new UserContentModel();
			// Image rows get only id, album id and the "link" URL. Other fields of an existing row
			// are not copied over.
			contentModel.setId(object.optInt("id"));
			contentModel.setAlbumId(object.optInt("albumId"));
			contentModel.setUrl(object.optString("link"));

			userContentDAO.createOrUpdate(contentModel);
		}
	}

	/**
	 * Resolves the endpoint for the current type through ApiUrls. Album update and delete append
	 * "/id", and image create and delete fill the "{id}" placeholder. For example, UPDATE_ALBUM
	 * with id 7 gives the album URL followed by "/7".
	 */
	private String getUrl(SQLiteDataHelper databaseHelper) {
		String url = null;

		switch (type) {
		case GET_MY:
			url = ApiUrls.get(databaseHelper, "meetandmatchsecure.svc/user/gallery");
			break;
		case GET_SHARED:
			url = ApiUrls.get(databaseHelper, "meetandmatchsecure.svc/user/sharedgallery");
			break;
		case CREATE_ALBUM:
			url = ApiUrls.get(databaseHelper, "meetandmatchsecure.svc/user/album");
			break;
		case UPDATE_ALBUM:
			// baseUrl is declared in this case and reused by DELETE_ALBUM, since all cases of a
			// switch share one scope.
			String baseUrl = ApiUrls.get(databaseHelper, "meetandmatchsecure.svc/user/album");
			url = String.format("%s/%s", baseUrl, id);
			break;
		case CREATE_CONTENT:
			url = ApiUrls.get(databaseHelper, "meetandmatchsecure.svc/user/album/{id}/image").replace("{id}", String.valueOf(id));
			break;
		case DELETE_ALBUM:
			baseUrl = ApiUrls.get(databaseHelper, "meetandmatchsecure.svc/user/album");
			url = String.format("%s/%s", baseUrl, id);
			break;
		case DELETE_CONTENT:
			url = ApiUrls.get(databaseHelper, "meetandmatchsecure.svc/user/image/{id}").replace("{id}", String.valueOf(id));
			break;
		case SHARE_CONTENT:
			url = ApiUrls.get(databaseHelper, "meetandmatchsecure.svc/user/image/share");
			break;
		}
		return url;
	}

	/**
	 * Delivered to the caller when the task finishes. The setters let a caller change the flag or
	 * id after the task returns.
	 */
	public static class Result {

		private boolean isSuccess = false;
		private int id = 0;

		public Result(boolean isSuccess, int id) {
			this.isSuccess = isSuccess;
			this.id = id;
		}

		public boolean isSuccess() {
			return isSuccess;
		}

		public void setSuccess(boolean isSuccess) {
			this.isSuccess = isSuccess;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}
	}
}
