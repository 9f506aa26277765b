// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient): there is no
// device service to connect to, so connect() just reports onConnected on the main thread, once per
// connect() while the client stays connected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract Context getContext();

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** Kept for the caller; the stand-in never fails to connect. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The API is dropped. Play services' build() throws IllegalArgumentException when no API
         * was added; this build() never checks.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new Client(context, callbacks);
        }
    }

    private static final class Client extends GoogleApiClient {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean connected;
        private int connection;

        Client(Context context, List<ConnectionCallbacks> callbacks) {
            this.context = context;
            this.callbacks = callbacks;
        }

        @Override
        public void connect() {
            if (connected) {
                return;
            }
            connected = true;
            final int current = ++connection;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connected && current == connection) {
                        for (ConnectionCallbacks callback : callbacks) {
                            callback.onConnected(null);
                        }
                    }
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public Context getContext() {
            return context;
        }
    }
}
