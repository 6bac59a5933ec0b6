/*
 * Robolectric tests of the Play Games sign-in paths in MainActivity and PlatformUtility, run
 * against Play services classes whose answers come from static fields the tests set.
 * GoogleSignIn.account decides whether sign-in succeeds, and AdvertisingIdClient.advertisingId
 * decides which id is found. Both are set before each launch and reset after it, so no test sees
 * another's account. Results are read from ShadowJniLib.calls, from the activities started for a
 * result, and from Games.Achievements.unlocked.
 */
package jp.co.meldavex.BLUE;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.Games;
import com.meldavex.jet.GameHelper;
import com.meldavex.jet.PlatformUtility;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static jp.co.meldavex.BLUE.ShadowJniLib.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Play Games sign-in, the legacy GameHelper connection with achievements, and the advertising id,
 * against the Play services stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The app's files and cache paths, used to build the directory lines the engine should
     * receive.
     */
    private String files;
    private String cache;

    @Before
    public void launch() {
        // Set before App.launch so that anything the launch asks of them already sees these
        // values.
        GoogleSignIn.account = null;
        AdvertisingIdClient.advertisingId = "ad-id-from-test";
        controller = App.launch();
        activity = controller.get();
        files = activity.getFilesDir().getPath();
        cache = activity.getCacheDir().getPath();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        GoogleSignIn.account = null;
        AdvertisingIdClient.advertisingId = null;
    }

    @Test
    public void withoutAnAccountSignInFailsOrOpensTheSignInScreen() {
        calls.clear();
        MainActivity.cppExecuteGooglePlayGamesSilentSignIn();
        // Without an account, the silent path sets the shared folders rather than per-user ones
        // and sends an empty auth code, which record writes with a trailing space. The completed
        // flag is set false first and true last.
        assertEquals(Arrays.asList("nativeSetIsCompletedGetServerAuthCode false", "nativeSetFilesDirectory " + files + " " + cache,
                "nativeSetServerAuthCode ", "nativeSetIsCompletedGetServerAuthCode true"), calls);

        calls.clear();
        MainActivity.cppExecuteGooglePlayGamesSignIn();
        // With no account, the interactive path opens the sign-in screen for request code 9001 and
        // has sent only the false flag so far.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, started.requestCode);
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, started.intent.getAction());
        assertEquals(Arrays.asList("nativeSetIsCompletedGetServerAuthCode false"), calls);

        // Cancelling still ends the attempt with an empty code and the completed flag set to true.
        activity.onActivityResult(9001, Activity.RESULT_CANCELED, new Intent());
        assertTrue(calls.contains("nativeSetServerAuthCode "));
        assertTrue(calls.contains("nativeSetIsCompletedGetServerAuthCode true"));
    }

    @Test
    public void anAccountSignsInWithItsOwnFoldersAuthCodeAndPlayerName() {
        // The id names the per-user folders, the auth code is passed on as is, and the display
        // name becomes the user name.
        GoogleSignIn.account = new GoogleSignInAccount("4711", "code-4711", "Player Four");
        calls.clear();
        MainActivity.cppExecuteGooglePlayGamesSignIn();
        assertEquals(Arrays.asList("nativeSetIsCompletedGetServerAuthCode false",
                "nativeSetUserFilesDirectory " + files + "/4711 " + cache + "/4711", "nativeSetUserName Player Four",
                "nativeSetServerAuthCode code-4711", "nativeSetIsCompletedGetServerAuthCode true"), calls);
        // The per-user folders are created on disk, not only named.
        assertTrue(new File(files, "4711").isDirectory());
        assertTrue(new File(cache, "4711").isDirectory());

        calls.clear();
        // The sign-in screen's OK result sends the account's code again.
        activity.onActivityResult(9001, Activity.RESULT_OK, new Intent());
        assertTrue(calls.contains("nativeSetServerAuthCode code-4711"));

        // Signing out clears GoogleSignIn.account, so the next silent sign-in has no account and
        // sends an empty code.
        MainActivity.cppExecuteGooglePlayGamesSignOut();
        calls.clear();
        MainActivity.cppExecuteGooglePlayGamesSilentSignIn();
        assertTrue(calls.contains("nativeSetServerAuthCode "));
    }

    @Test
    public void theLegacyConnectionResolvesSignInShowsAndUnlocksAchievementsAndSignsOut() {
        // With no account, the legacy path starts its resolution screen at once.
        PlatformUtility.cppGooglePlaySignIn();
        // The resolution's PendingIntent starts the sign-in screen for 9002.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GameHelper.RC_RESOLVE, started.requestCode);
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, started.intent.getAction());
        // Connecting stays true until the activity result comes back.
        assertTrue(PlatformUtility.cppGooglePlayIsConnecting());
        activity.onActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_CANCELED, null);
        assertFalse(PlatformUtility.cppGooglePlayIsConnecting());
        assertFalse(PlatformUtility.cppGooglePlayIsSignedIn());
        PlatformUtility.cppGooglePlayOpenAchievementUI();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Cleared so that only unlocks made in this test count. While signed out, opening
        // achievements starts nothing and unlocking records nothing.
        Games.Achievements.unlocked.clear();
        PlatformUtility.cppGooglePlayUnlockAchievement("first_clear");
        assertTrue(Games.Achievements.unlocked.isEmpty());

        PlatformUtility.cppGooglePlaySignIn();
        assertEquals(GameHelper.RC_RESOLVE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // The account is set before the OK result arrives, since the connection only looks for it
        // when that result comes in.
        GoogleSignIn.account = new GoogleSignInAccount("42", "code-42", "Player Two");
        activity.onActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_OK, null);
        assertTrue(PlatformUtility.cppGooglePlayIsSignedIn());
        assertFalse(PlatformUtility.cppGooglePlayIsConnecting());

        PlatformUtility.cppGooglePlayOpenAchievementUI();
        started = shadowOf(activity).getNextStartedActivityForResult();
        // 9003 is the request code used for the achievements screen.
        assertEquals(9003, started.requestCode);
        assertEquals(Games.Achievements.ACTION_SHOW, started.intent.getAction());
        PlatformUtility.cppGooglePlayUnlockAchievement("first_clear");
        assertEquals(Arrays.asList("first_clear"), Arrays.asList(Games.Achievements.unlocked.toArray()));

        PlatformUtility.cppGooglePlaySignOut();
        assertFalse(PlatformUtility.cppGooglePlayIsSignedIn());
    }

    @Test
    public void theAdvertisingIdReachesTheEngine() throws InterruptedException {
        // The id reaches the engine from another thread, so the test polls with await instead of
        // checking calls once.
        assertTrue(ShadowJniLib.await(() -> calls.contains("nativeSetAdvertisingID ad-id-from-test")));
    }
}
