package com.meldavex.jet;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The legacy Play Games connection that PlatformUtility's cppGooglePlay* methods drive. An
 * attempt runs while connecting is true; notifyListener ends it.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * The request code a connection failure's resolution reports back under.
     */
    public static final int RC_RESOLVE = 9002;

    public final Activity activity;
    public final Context appContext;
    /**
     * Bit 0x1 asks for Games, bit 0x2 for Plus.
     */
    public final int requestedClients;
    public final GoogleApiClient googleApiClient;
    public boolean connecting = false;
    public boolean signInRequested = false;
    public boolean signInCancelled = false;
    public boolean userInitiatedSignIn = false;
    /**
     * The last failure, kept until a connect succeeds or the user signs out.
     */
    public ConnectionResult connectionResult = null;

    public GameHelper(final Activity activity, final int requestedClients) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.requestedClients = requestedClients;
        this.googleApiClient = new GoogleApiClient.Builder(activity, this, this).build();
    }

    public final void connect() {
        this.googleApiClient.connect();
    }

    @Override
    public final void onConnected(final Bundle connectionHint) {
        this.connectionResult = null;
        this.notifyListener(true);
    }

    /**
     * Only a sign-in the user asked for tries to resolve the failure; any other attempt ends here.
     */
    @Override
    public final void onConnectionFailed(final ConnectionResult result) {
        this.connectionResult = result;
        if (this.userInitiatedSignIn) {
            this.resolveConnectionResult();
        } else {
            this.notifyListener(false);
        }
    }

    /**
     * Starts the failure's resolution if it has one; a resolution that cannot start connects
     * again. Without one the attempt ends.
     */
    public final void resolveConnectionResult() {
        if (this.connectionResult.hasResolution()) {
            try {
                this.connectionResult.startResolutionForResult(this.activity, RC_RESOLVE);
            } catch (final IntentSender.SendIntentException ex) {
                this.connect();
            }
        } else {
            this.notifyListener(false);
        }
    }

    /**
     * The resolution's result: RESULT_OK connects again; any other result ends the attempt.
     */
    public final void onActivityResult(final int requestCode, final int resultCode) {
        if (requestCode != RC_RESOLVE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            this.connect();
        } else {
            this.notifyListener(false);
        }
    }

    /**
     * Ends the attempt. No listener is registered, so nothing else is told.
     */
    public final void notifyListener(final boolean success) {
        this.connecting = false;
        this.userInitiatedSignIn = false;
    }

    public final void onSignedOut() {
        this.connectionResult = null;
    }
}
