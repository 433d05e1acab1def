/*
 * Uploads one bucket-list goal in the background and, on a 2xx reply, passes the returned goal to
 * GetBucketListTask.fetchBucketList. The constructor stores the goal, an optional goal id, the
 * image URI and the image-changed flag, and reads the user token at once. doInBackground then
 * builds the headers and a JSON body, which may carry a scaled JPEG as Base64, and posts it to
 * bucketlist.svc/goal. It returns whether the reply was handled without error. An ORMLite helper
 * is held for the whole call and released in finally.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.BucketModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendBucketGoalTask extends BaseAsyncTask<Boolean> {

    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private Uri logoUri;
    private BucketModel model;
    private boolean imageChanged;
    private int goalId;
    private String userToken;

    public SendBucketGoalTask(Context context, BucketModel model, int goalId, Uri logoUri, boolean imageChanged) {
        super(context, true);
        this.model = model;
        this.goalId = goalId;
        this.logoUri = logoUri;
        this.imageChanged = imageChanged;
        // Read here, on the thread that builds the task. It is used for the User-Token header and
        // again when storing the reply for a goal whose user id is 0.
        this.userToken = NetworkingUtils.getUserToken();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Deny-Cache", "true");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        // A user id of 0 selects the token header instead of the Authorization header. The same
        // test later picks the token passed to fetchBucketList.
        if (model.getUserId() == 0) {
            httpHeaders.put("User-Token", userToken);
        } else {
            ViewUtils.addAuthorization(httpHeaders);
        }
        // -1 means there is no goal id, so the Goal-Id header is left out entirely.
        if (goalId != -1) {
            httpHeaders.put("Goal-Id", String.valueOf(goalId));
        }

        // ORMLite's helper is reference counted. The single releaseHelper in the finally block
        // matches this single getHelper.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        boolean result = false;
        try {

            JSONObject json = new JSONObject();
            json.put("title", model.getTitle());
            json.put("status", model.getStatus());
            json.put("isPrivate", model.isPrivate());
            json.put("description", model.getDescription());
            if(model.getDueDate()!=null) {
                // The date is formatted in UTC and a literal " +00:00" is appended, so the sent
                // string carries an explicit zero offset.
                String dateString = DateUtils.getBucketSendWithTimeZone("UTC").format(model.getDueDate())+ " +00:00";
                json.put("dueDate", dateString);
            }
            json.put("priority", model.getPriority());

            // There are three cases. If the image is unchanged, neither image key is sent. If it
            // changed and a URI is set, imageBase64 is sent. If it changed and the URI is null,
            // resetImage true is sent.
            if(imageChanged) {
                if (logoUri != null) {
                    File srcImageFile = new File(ImageUtils.getRealPathFromURI(getContext(), logoUri));
                    // Image failures are caught here, so the goal is still posted, just without
                    // imageBase64.
                    try {
                        // The bitmap is scaled with limits of 600 and 600, then rotated using the
                        // source URI, then compressed as JPEG at quality 75.
                        ImageUtils.ScaledImage scaledImage = ImageUtils.getScaledImage(srcImageFile, 600, 600);
                        Bitmap rotatedBmp = ImageUtils.getBitmapInCorrectOrientation(getContext(), scaledImage.getScaledBitmap(), logoUri);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        rotatedBmp.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                        // Base64.DEFAULT wraps the output with line breaks; JSONObject escapes
                        // them when the body is serialised.
                        String logoBase64 = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
                        json.put("imageBase64", logoBase64);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    json.put("resetImage", true);
                }
            }
            NetworkRequest request = new NetworkRequest(ApiUrls.get(dbHelper, "bucketlist.svc/goal"), null, NetworkRequest.Method.POST, httpHeaders);
            request.setData(json.toString());
            NetworkResponse response = Network.doRequest(request);
            int code =response.getResponseCode();
            // Any 2xx counts as success, for example 200 or 204. A code of 300 or above goes to
            // the error branch.
            if (code >= 200 && code < 300) {

                String responseString = response.readResponse();
                // Wrapping the body in brackets turns a single JSON object into a one-element
                // array, which is the form fetchBucketList takes.
                responseString = String.format("[%s]", responseString);

                JSONArray responseArray = new JSONArray(responseString);
                GetBucketListTask.fetchBucketList(responseArray, getContext(),false,model.getUserId() == 0?userToken:null);
                // This is set only after fetchBucketList returns. An exception while parsing or
                // storing the reply leaves the result false even after a 2xx.
                result = true;
            } else {
                // The error body is parsed as JSON. A body that is not JSON throws and lands in
                // the outer catch, so nothing is shown and false is returned.
                JSONObject errorJSON = new JSONObject(response.readResponse());
                Network.handleAndShowError(getContext(), errorJSON);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return result;
    }
}
