// Stand-in for Google+ sign-in, which is not served or rebuilt here: only the members this client
// calls.
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final class AccountApi {
        /** Forgets the signed-in account, as GoogleSignInClient.signOut does. */
        public static void clearDefaultAccount(GoogleApiClient client) {
            GoogleSignIn.account = null;
        }
    }
}
