// Stand-in for Google Play services' legacy client, which is not rebuilt here: only the members
// this client calls. connect() succeeds while GoogleSignIn.account is set and otherwise fails
// with SIGN_IN_REQUIRED, whose resolution opens the stand-in's sign-in screen (the action
// GoogleSignInClient.getSignInIntent gives); either is reported at once.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.ConnectionResult;

public final class GoogleApiClient {
    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connected = false;

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    /**
     * Unlike Play services, whose connect() returns before connecting and calls back later on the
     * main thread, this stub runs onConnected or onConnectionFailed inside connect(), so callers
     * get the outcome before it returns.
     */
    public void connect() {
        connected = GoogleSignIn.account != null;
        if (connected) {
            callbacks.onConnected(null);
        } else {
            PendingIntent signIn = PendingIntent.getActivity(context, 0,
                    new Intent(GoogleSignInClient.ACTION_SIGN_IN), PendingIntent.FLAG_IMMUTABLE);
            failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks, failedListener);
        }
    }
}
