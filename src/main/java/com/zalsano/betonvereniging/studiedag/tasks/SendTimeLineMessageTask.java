/*
 * Creates or edits a timeline post, then stores the server's copy of it in the local database. The
 * JSON body holds the message text, optional tag ids and a logos array that mixes existing image
 * ids with newly encoded images. Two optional headers are added: Timeline-Message-Id when
 * messageId is not -1, and Account-Code, read from the local events table, when eventId is not 0.
 * On a 2xx reply the response is reshaped and passed to
 * GetTimeLineMessagesTask.fetchTimeLineMessages. The helper below is released in finally, and
 * getBase64 turns each picked image Uri into scaled, JPEG-compressed Base64 text.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.EventModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asynctask that posts a message to the timeline
 *
 */

public class SendTimeLineMessageTask extends BaseAsyncTask<Boolean> {

    private final HashMap<String, String> httpHeaders = new HashMap<String, String>();
    /**
     * Each entry is either an Integer id of an image already on the server or a Uri of a local
     * image; anything that is not an Integer is cast to Uri.
     */
    private ArrayList<Object> logoUris;
    private String message;
    private HashSet<Integer> checkedTags;
    private int messageId;
    private int eventId;

    /**
     * A messageId of -1 sends no Timeline-Message-Id header, and an eventId of 0 sends no
     * Account-Code header.
     */
    public SendTimeLineMessageTask(Context ctx, int messageId, String message, ArrayList<Object> logoUris,
                                   HashSet<Integer> checkedTags, int eventId) {
        super(ctx, false);
        this.messageId = messageId;
        this.logoUris = logoUris;
        this.message = message;
        this.checkedTags = checkedTags;
        this.eventId = eventId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = false;

        //add headers
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Deny-Cache", "true");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        ViewUtils.addAuthorization(httpHeaders);

        // With -1, the header is left out of the request.
        if (messageId != -1)
            httpHeaders.put("Timeline-Message-Id", String.valueOf(messageId));

        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {

            // The event's code is looked up locally by eventId. This lookup sits outside the inner
            // try, so its exceptions are not caught here, though the finally block still releases
            // the helper.
            if (eventId != 0) {
                EventModel event = databaseHelper.getEventsDAO().queryForId(eventId);
                httpHeaders.put("Account-Code", event.getCode());
            }

            try {
                //fill post data
                JSONObject jObject = new JSONObject();
                jObject.put("message", message);

                // The tags key is written only when at least one tag is checked; null or empty
                // sets omit it from the body.
                if (checkedTags != null && !checkedTags.isEmpty()) {
                    JSONArray jArray = new JSONArray();

                    //fill checked tags
                    for (int tagid : checkedTags) {
                        jArray.put(tagid);
                    }

                    //fill array
                    jObject.put("tags", jArray);
                }

                //add optional images
                if (!logoUris.isEmpty()) {
                    //fill image
                    JSONArray imagesArray = new JSONArray();

                    // Removes duplicate new images by their encoded content, so picking the same
                    // file twice sends it once. Integer image ids are not checked for duplicates.
                    HashSet<String> listOfaBase64 = new HashSet<>();

                    for (Object uri : logoUris) {
                        if (uri instanceof Integer) {
                            imagesArray.put(new JSONObject().put("imageId", (int) uri));
                        } else {
                            String base64 = getBase64((Uri) uri);

                            // A null or empty string, which getBase64 returns when encoding fails,
                            // means that image is skipped without error.
                            if (!TextUtils.isEmpty(base64)) {
                                if (!listOfaBase64.contains(base64)) {
                                    listOfaBase64.add(base64);

                                    //fill imagebaske64
                                    imagesArray.put(new JSONObject().put("imageBase64", base64));
                                }
                            }
                        }
                    }

                    //fill image
                    jObject.put("logos", imagesArray);
                    //resetImage set false means, add the new images
                    jObject.put("resetImage", false);
                } else {
                    // With no images at all, an empty logos array is sent together with resetImage
                    // true.
                    jObject.put("logos", new JSONArray()); //no images new
                    jObject.put("resetImage", true); //resetImage set true means delete old images
                }

                //do request
                String url = ApiUrls.get(databaseHelper, "timeline.svc/timeline");
                NetworkRequest request = new NetworkRequest(url, null,
                        NetworkRequest.Method.POST, httpHeaders);
                request.setData(jObject.toString());

                //read result
                NetworkResponse response = Network.doRequest(request);

                // On a 2xx reply, the response body becomes the only element of an "updated"
                // array, beside an empty "deleted" array. For example, a body of {"id":5} becomes
                // {"updated": [{"id":5}], "deleted": []}, the shape that fetchTimeLineMessages
                // parses.
                int code = response.getResponseCode();
                if (code >= 200 && code < 300) {
                    //if no errors, set success
                    String fixResponse = String.format("{\"updated\": [%s], \"deleted\": []}", response.readResponse());

                    //fetch data
                    GetTimeLineMessagesTask.fetchTimeLineMessages(new JSONObject(fixResponse), databaseHelper, true, eventId);

                    // Set only after the local update returns; if parsing or storing throws, the
                    // catch block leaves the result false.
                    result = true;
                } else {
                    Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));

                    result = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (databaseHelper != null)
                OpenHelperManager.releaseHelper();
        }

        return result;
    }

    /**
     * Resolves the Uri to a file path and requests a scaled image with 600 by 600 as bounds. The
     * bitmap is then rotated into the correct orientation and compressed as JPEG at quality 75.
     * The bytes are encoded with Base64.DEFAULT, which inserts line breaks. Any exception along
     * the way is printed, and null is returned.
     */
    private String getBase64(Uri uri) {
        String encodedImage = null;
        try {
            ImageUtils.ScaledImage scaledImage = ImageUtils.getScaledImage(new File(ImageUtils.getRealPathFromURI(getContext(), uri)),
                    600, 600);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Bitmap imageBitmap = ImageUtils.getBitmapInCorrectOrientation(getContext(), scaledImage.getScaledBitmap(), uri);
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            byte[] b = baos.toByteArray();
            encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encodedImage;
    }

}
