package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' API client (Play services is not on these machines). The
 * stand-in services live in the app, so there is no connection that can fail: the client holds the
 * APIs and options it was built with, and the activity and listener of auto-management until
 * stopAutoManage or disconnect lets them go.
 */
public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult connectionResult);
    }

    private final Context context;
    private final Map<Api<?>, Object> apis;
    private FragmentActivity autoManageActivity;
    private OnConnectionFailedListener connectionFailedListener;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = new HashMap<>(builder.apis);
        autoManageActivity = builder.autoManageActivity;
        connectionFailedListener = builder.connectionFailedListener;
    }

    public Context getContext() {
        return context;
    }

    public void stopAutoManage(FragmentActivity activity) {
        if (autoManageActivity == activity) {
            autoManageActivity = null;
        }
    }

    public void disconnect() {
        autoManageActivity = null;
        connectionFailedListener = null;
    }

    public static class Builder {
        private final Context context;
        private final Map<Api<?>, Object> apis = new HashMap<>();
        private FragmentActivity autoManageActivity;
        private OnConnectionFailedListener connectionFailedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManageActivity = activity;
            connectionFailedListener = listener;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
