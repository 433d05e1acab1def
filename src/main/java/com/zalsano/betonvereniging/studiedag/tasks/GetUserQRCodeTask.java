/*
 * Fetches the signed-in user's QR code id and URL from the server in the background. It downloads
 * the image to a local file if that file does not exist yet, then stores the id and URL in
 * Settings. Nothing is returned, and failures are only printed.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.network.NetworkRequest;
import com.zalsano.betonvereniging.studiedag.utils.ApiUrls;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class GetUserQRCodeTask extends AsyncTaskCompat<Void, Void, Void> {

    private Context context;
    public GetUserQRCodeTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {


        final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);

        try {
            final HashMap<String, String> httpHeaders = new HashMap<String, String>();
            httpHeaders.put("Accept", "json");
            httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);

            //add user authorization
            ViewUtils.addAuthorization(httpHeaders);

            // The body is read whatever the response code. A non-JSON body throws at the parse
            // below and skips the Settings writes.
            String response = Network.doRequest(new NetworkRequest(
                    ApiUrls.get(dbHelper,"meetandmatchsecure.svc/user"), null, NetworkRequest.Method.GET, httpHeaders)).readResponse();


            JSONObject respObj = new JSONObject(response);

            String qrUrl = respObj.optString("qrCodeUrl", "");
            int qrId = respObj.optInt("qrCodeId", 0);


            // The download needs both a non-empty URL and a positive id. With qrId 0 or an empty
            // URL it is skipped, but the values are still stored below.
            if (!TextUtils.isEmpty(qrUrl) && qrId > 0){
                File qrFile = ImageUtils.getImageFile(qrId);
                // The file path is derived from the id, so an image already downloaded for this id
                // is not fetched again.
                if (!qrFile.exists()) {
                    Network.downloadImage(ImageUtils.getImageFile(qrId),
                            new NetworkRequest(qrUrl));
                }
            }
            // Written even when nothing was downloaded, so a response without QR fields overwrites
            // earlier values with 0 and "".
            Settings.get().putInt("current_user_qr_id", qrId);
            Settings.get().putString("current_user_qr_url_id", qrUrl);

        } catch (Exception e) {
            // An exception before the Settings writes leaves the previously stored id and URL
            // unchanged.
            e.printStackTrace();
        } finally {
            if (dbHelper != null){
                OpenHelperManager.releaseHelper();
            }
        }
        return null;
    }
}
