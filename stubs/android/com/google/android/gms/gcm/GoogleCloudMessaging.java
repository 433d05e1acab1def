package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging (its library is not served and Play services is not on these
 * machines). Registration makes a registration id once per install and keeps it in
 * SharedPreferences, so every later registration returns the same id. Push messages reach the app
 * as intents whose "message_type" extra getMessageType reads.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "message";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String PREFERENCES = "gcm_stand_in";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /**
     * Returns this install's registration id, made on the first call. The sender id does not
     * change it: one install has one id.
     */
    public synchronized String register(String senderId) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_REGISTRATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            if (!preferences.edit().putString(KEY_REGISTRATION_ID, id).commit()) {
                throw new IOException("Could not store the registration id");
            }
        }
        return id;
    }

    /**
     * The type of a received push intent. An intent without a type is an ordinary message.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
