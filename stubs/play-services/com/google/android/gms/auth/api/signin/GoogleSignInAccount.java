// Stand-in for Google Play services sign-in, which is not rebuilt here: only the members this
// client calls. A test makes the account from its own values.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String id;
    private final String serverAuthCode;
    private final String displayName;

    public GoogleSignInAccount(String id, String serverAuthCode, String displayName) {
        this.id = id;
        this.serverAuthCode = serverAuthCode;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    public String getDisplayName() {
        return displayName;
    }
}
