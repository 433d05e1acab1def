/*
 * Sends the user's registration, profile update or login code to the server, then records the
 * returned user on the device. doInBackground fills the shared header map and acquires the
 * database helper. It then calls registerNewUser or returnExistingUser, depending on the
 * registration flag, and inspects the parsed reply. registerNewUser adds its own authorization or
 * token header to that same map, so the base headers must already be present. setUpdate must be
 * called before the task runs. It switches registration to an authorized PUT and stops the reply
 * from being stored locally.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.RegistrationData;
import com.zalsano.betonvereniging.studiedag.models.RequestResult;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.network.NetworkResponse;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers a new user, updates the current user's profile, or logs in an existing user by code.
 * On success it stores the returned user locally. The result carries the user id and code, or
 * ERROR status when the server answers with an error or the request fails.
 */
public class RegisterUserTask extends BaseAsyncTask<RequestResult> {

    /**
     * The same keys are used to read the server reply and to store values in the RequestResult, so
     * callers can read the result with these constants.
     */
    public static final String RESPONSE_CODE_KEY = "code";
    public static final String RESPONSE_ID_KEY = "id";
    private RegistrationData data;
    private boolean update = false;
    /**
     * Filled at the start of doInBackground and extended inside registerNewUser before the request
     * is built. Both helper methods send this one map.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private boolean registration;
    private String deviceId;

    public RegisterUserTask(Context context, RegistrationData data, boolean registration) {
        super(context, true);
        this.data = data;
        this.registration = registration;
        // Read once, at construction, from Settings. It goes out as "deviceId" in both request
        // bodies, so a later change to the setting does not reach a task that was already created.
        deviceId = Settings.get().getString("GCM regId");
    }

    /**
     * Only registerNewUser reads this flag. It picks PUT with authorization instead of POST with a
     * user token, allows "hidden" to be true, and accepts an HTTP 204 reply. doInBackground also
     * reads it to skip storing the user.
     */
    public void setUpdate(boolean update) {
        this.update = update;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        // These base headers are set before either helper runs, because the helpers send the map
        // as it stands.
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        // Released in the outer finally block, so every return path gives the helper back,
        // including the early error return.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {
            final RequestResult result = new RequestResult();
            try {
                JSONObject response;
                // A registration sends the full profile payload. Otherwise only the login code and
                // the device id are posted.
                if (registration) response = registerNewUser(data, deviceId, dbHelper, NetworkingUtils.getCurrentUserId());
                else {
                    response = returnExistingUser(data, deviceId, dbHelper);
                }
                // The server reports failure through an "error_id" field in the body, not only
                // through the HTTP status. The empty object returned for a 204 update has no such
                // field and passes this check.
                if (!response.isNull("error_id")) {
                    result.setStatus(RequestResult.Status.ERROR);
                    final JSONObject errorResponse = response;
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.error_dialog_title)
                                    .setMessage(errorResponse.optString("text"))
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }
                    });
                    // Returns before anything is written locally.
                    return result;
                }
                // After an update, nothing is read from the reply. The result carries no id or
                // code, and the local user table is left unchanged.
                if (!update) {
                    //user created or user found
                    String userData = String.format("{\"updated\": [{\"fields\": %s}], \"deleted\": []}", response);
                    String id = response.optString(RESPONSE_ID_KEY);
                    String code = response.optString(RESPONSE_CODE_KEY);
                    result.setResponse(RESPONSE_ID_KEY, id);
                    result.setResponse(RESPONSE_CODE_KEY, String.valueOf(code));
                    // An empty or non-numeric id throws here and is caught below. The current user
                    // id and the local import are then skipped, and the result is an ERROR.
                    Settings.get().putInt("current_user_id", Integer.valueOf(id));
                    // Imports the single user into the local database through the sync import
                    // path.
                    DiffUpdateTask.fetchNetworkingUsers(dbHelper, new JSONObject(userData), false);
                }
            } catch (Exception e) {
                // Network and JSON failures are logged, and the caller gets the result marked ERROR.
                e.printStackTrace();
                // Network, JSON and parsing failures all lead here.
                result.setStatus(RequestResult.Status.ERROR);
            }
            return result;
        }finally {
            // Pairs with the getHelper call above.
            if(dbHelper != null) OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Builds the JSON body. "name", "deviceId" and "hidden" are always sent; the other text fields
     * are added only when non-empty, so the server never receives empty strings for them. Returns
     * the parsed reply, or an empty object for a 204 update.
     */
    private JSONObject registerNewUser(RegistrationData data, String deviceID, SQLiteDataHelper dbHelper, int userId) throws Exception {
        //Creating parameters for the request in the JSON format

        JSONObject json = new JSONObject();

        json.put("name", data.getName());

        if(!TextUtils.isEmpty(data.getEmail())) json.put("email", data.getEmail());
        json.put("deviceId", deviceID);

        if (!TextUtils.isEmpty(data.getCompany())) json.put("company", data.getCompany());
        if (!TextUtils.isEmpty(data.getPosition())) json.put("position", data.getPosition());

        // There are three image cases. Without a logo URI, "imageBase64" is sent empty. With an
        // unchanged URI, the existing "photoId" is sent. With a changed URI, the new image is sent
        // as Base64 JPEG, and the code falls back to "photoId" if any step throws.
        if (data.getLogoUri() != null) {
            if(data.isImageChanged()) {
                File imageFile = new File(ImageUtils.getRealPathFromURI(getContext(), data.getLogoUri()));
                try {
                    // The scaling is done with 400 by 400 limits before the image is encoded.
                    ImageUtils.ScaledImage scaledImage = ImageUtils.getScaledImage(imageFile, 400, 400);
                    Log.w("RegisterUserTask", "Image scaled: " + scaledImage.getScaledOptions() + " times");
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    // Orientation is corrected using the original URI before compression, so the
                    // uploaded image is upright.
                    Bitmap imageBitmap = ImageUtils.getBitmapInCorrectOrientation(getContext(), scaledImage.getScaledBitmap(), data.getLogoUri());

                    // Uses JPEG quality 75 on the 0–100 scale.
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                    byte[] byteArray = stream.toByteArray();
                    Log.w("RegisterUserTask", "Size of byte array: " + String.valueOf(byteArray.length));

                    // Base64.DEFAULT wraps the output with line breaks every 76 characters.
                    json.put("imageBase64", Base64.encodeToString(byteArray, Base64.DEFAULT));
                } catch (Exception e) {
                    // A failed read, scale or encode does not abort the request; the previous
                    // photo id is sent instead.
                    json.put("photoId", data.getImageId());
                    e.printStackTrace();
                }
            }
            else{
                json.put("photoId", data.getImageId());
            }
        } else json.put("imageBase64", "");

        if(!TextUtils.isEmpty(data.getFirstName())) json.put("first-name", data.getFirstName());
        if(!TextUtils.isEmpty(data.getLastName()))  json.put("last-name", data.getLastName());
        if(!TextUtils.isEmpty(data.getNameInsertion())) json.put("insertion", data.getNameInsertion());
        if(!TextUtils.isEmpty(data.getTitle())) json.put("title", data.getTitle());
        if(!TextUtils.isEmpty(data.getAddress()))  json.put("address", data.getAddress());
        if(!TextUtils.isEmpty(data.getPhone()))  json.put("phone", data.getPhone());
        if(!TextUtils.isEmpty(data.getWebSite()))  json.put("web-site", data.getWebSite());
        if(!TextUtils.isEmpty(data.getSector())) json.put("sector", data.getSector());
        if(!TextUtils.isEmpty(data.getExpertise())) json.put("expertise", data.getExpertise());
        if(!TextUtils.isEmpty(data.getAbout())) json.put("about", data.getAbout());
        if(!TextUtils.isEmpty(data.getPassword())) json.put("password", data.getPassword());

        // Only an update can mark the user as hidden. A new registration always sends false.
        json.put("hidden", update && data.isHidden());

        // When the tag set is null or empty, the "tags" key is left out of the body.
        final HashSet<Integer> tagsIds = data.getTagsIds();
        if (tagsIds != null && !tagsIds.isEmpty()) {
            JSONArray tagsArray = new JSONArray();
            for (int id : data.getTagsIds()) {
                tagsArray.put(id);
            }
            json.put("tags", tagsArray);
        }

        String apiUrl;
        NetworkRequest.Method method;
        // An update authenticates with the authorization headers and PUTs to the user resource.
        // Creation sends the stored user token and POSTs to createandlogin, which is the same
        // endpoint used for login by code.
        if (update) {
            ViewUtils.addAuthorization(httpHeaders);
            apiUrl = ApiUrls.get(dbHelper, "meetandmatchsecure.svc/user");
            method = NetworkRequest.Method.PUT;
        } else {
            httpHeaders.put("User-Token", NetworkingUtils.getUserToken());
            apiUrl = ApiUrls.get(dbHelper, "meetandmatchsecure.svc/createandlogin");
            method = NetworkRequest.Method.POST;
        }

        NetworkRequest request = new NetworkRequest(apiUrl, null, method, httpHeaders);
        request.setData(json.toString());
        final NetworkResponse response = Network.doRequest(request);
        JSONObject respObject;
        // A 204 reply to an update has no body to parse, so an empty object is returned instead.
        if (update && response.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) respObject = new JSONObject();
        else {
            final String respString = response.readResponse();
            // Any other status, including error statuses, is read and parsed as JSON. A body that
            // is not JSON throws, and doInBackground marks the result as ERROR.
            respObject = new JSONObject(respString);
        }
        return respObject;
    }

    /**
     * Logs in an existing user: only the code and device id are posted, with the base headers
     * alone. The reply is parsed whatever its status, so errors come back through "error_id".
     */
    private JSONObject returnExistingUser(RegistrationData data, String deviceId, SQLiteDataHelper dbHelper) throws Exception {
        //Creating parameters for POST request in the JSON format

        JSONObject json = new JSONObject();

        json.put("code", data.getCode());
        json.put("deviceId", deviceId);

        NetworkRequest request = new NetworkRequest(ApiUrls.get(dbHelper, "meetandmatchsecure.svc/createandlogin"), null, NetworkRequest.Method.POST, httpHeaders);
        request.setData(json.toString());
        final String respString = Network.doRequest(request).readResponse();

        return new JSONObject(respString);
    }
}
