// Stand-in for Google Play services sign-in, which is not rebuilt here: only the members this
// client calls. No account is signed in unless a test's own call sets one.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    /** The account the user signed in with on this device; null until a test sets one. */
    public static GoogleSignInAccount account = null;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The sign-in screen's result: the signed-in account, or SIGN_IN_REQUIRED without one. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return signedIn();
    }

    static Task<GoogleSignInAccount> signedIn() {
        GoogleSignInAccount signedIn = account;
        return signedIn != null ? new Task<>(signedIn, null)
                : new Task<GoogleSignInAccount>(null, new ApiException(ConnectionResult.SIGN_IN_REQUIRED));
    }
}
