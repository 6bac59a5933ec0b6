// Stand-in for Google Play Games services, which are not served or rebuilt here: only the members
// this client calls.
package com.google.android.gms.games;

public final class Player {
    private final String displayName;

    Player(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
