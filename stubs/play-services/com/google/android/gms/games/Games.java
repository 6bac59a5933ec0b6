// Stand-in for Google Play Games services, which are not served or rebuilt here: only the members
// this client calls.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Games {
    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }

    /** Forgets the signed-in account, as GoogleSignInClient.signOut does. */
    public static void signOut(GoogleApiClient client) {
        GoogleSignIn.account = null;
    }

    public static final class Achievements {
        /** The action of the stand-in's achievements screen; no activity answers it here. */
        public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
        /** The ids unlocked so far. */
        public static final Set<String> unlocked = ConcurrentHashMap.newKeySet();

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(ACTION_SHOW);
        }

        public static void unlock(GoogleApiClient client, String id) {
            unlocked.add(id);
        }
    }
}
