package com.zalsano.betonvereniging.studiedag.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.ToastActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends NetworkRequests over HttpURLConnection, downloads images and files, and tells whether a
 * network is available. All requests block, so they run off the main thread.
 */
public class Network {

    private static final String TAG = "Network";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * Sends the request and waits for the status line. The body is read later through the
     * response.
     */
    public static NetworkResponse doRequest(NetworkRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setRequestMethod(request.getMethod().getHttpMethod());
        if (request.getMethod() == NetworkRequest.Method.RESET) {
            connection.setRequestProperty("X-HTTP-Method-Override", NetworkRequest.Method.RESET.name());
        }
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }

        byte[] data = request.getData();
        if (data != null) {
            // No streaming mode: with it the connection drops the body of an authentication
            // error, which the callers read.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
        }

        Log.d(TAG, request.getMethod() + " " + request.getUrl() + " -> " + connection.getResponseCode());
        return new NetworkResponse(connection);
    }

    /**
     * Downloads the image into the file, replacing what was there. A failed download leaves no
     * file behind, so a later check for the file downloads it again.
     */
    public static void downloadImage(File file, NetworkRequest request) throws IOException {
        downloadImage(false, file, request);
    }

    /**
     * With keepOldUntilDone the image is first loaded into a temporary file beside the
     * destination and moved into place only when complete, so a file that may be on screen (a
     * floor map) is never half written and a failed download keeps the previous image.
     */
    public static void downloadImage(boolean keepOldUntilDone, File file, NetworkRequest request) throws IOException {
        if (!keepOldUntilDone) {
            downloadFile(file, request);
            return;
        }
        File temp = new File(file.getParentFile(), file.getName() + ".part");
        downloadFile(temp, request);
        if (!temp.renameTo(file)) {
            // renameTo does not replace an existing file on every file system.
            file.delete();
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Could not move " + temp + " to " + file);
            }
        }
    }

    /**
     * Writes the body of a 2xx answer into the file. Any other answer or a broken transfer throws,
     * and the partly written file is deleted.
     */
    public static void downloadFile(File file, NetworkRequest request) throws IOException {
        NetworkResponse response = doRequest(request);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = response.openBody();
        boolean complete = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                complete = true;
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (!complete) {
                file.delete();
            }
        }
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The Accept-Language value for a language code such as "nl". Before the configuration has
     * given a default language the code can be empty; the device's language goes out then.
     */
    public static String getAcceptLanguageHeader(String language) {
        return TextUtils.isEmpty(language) ? Locale.getDefault().getLanguage() : language.toLowerCase(Locale.US);
    }

    /**
     * Shows the message of a server error body ({"error_id": ..., "text": "..."}) to the user.
     * It is called from background threads and from services, so the message opens in
     * ToastActivity in its own task rather than in a view of the caller. A body without text
     * shows the general error message.
     */
    public static void handleAndShowError(Context context, JSONObject error) {
        String text = error.optString("text");
        if (TextUtils.isEmpty(text)) {
            text = context.getString(R.string.unknown_error);
        }
        Log.w(TAG, "Server error: " + error);
        context.startActivity(new Intent(context, ToastActivity.class)
                .putExtra(ToastActivity.ARG_MESSAGE, text)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
