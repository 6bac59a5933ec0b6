// Stand-in for Google Play services sign-in, which is not rebuilt here: only the members this
// client calls. It answers from GoogleSignIn.account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient {
    /** The action of the stand-in's sign-in screen; no activity answers it here. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";

    public Task<GoogleSignInAccount> silentSignIn() {
        return GoogleSignIn.signedIn();
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Forgets the signed-in account, so later sign-ins fail until one is set again. */
    public Task<Void> signOut() {
        GoogleSignIn.account = null;
        return new Task<>(null, null);
    }
}
