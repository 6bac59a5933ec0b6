/*
 * Robolectric shadow for JniLib's natives. It logs each call as one line of text in calls, the
 * list both shadows share, and offers helpers for tests to build and wait on those lines. Tests
 * clear calls, drive the app, then compare the whole list or check that it contains a line.
 */
package jp.co.meldavex.BLUE;

import android.content.Context;
import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * libGameClient is not here: records, one line per call, what reaches the engine through JniLib.
 * ShadowJetJniLib records into the same list.
 */
@Implements(JniLib.class)
public class ShadowJniLib {
    /**
     * Synchronized because engine calls can arrive from threads other than the test's, as with the
     * advertising id that await waits for.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /**
     * Parts are joined with single spaces and turned to text with String.valueOf. So null becomes
     * "null", and an empty string leaves a trailing space, as in "nativeSetServerAuthCode ".
     * byte[] parts are decoded with the platform default charset, so a path passed as bytes reads
     * as the path.
     */
    public static void record(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            line.append(line.length() == 0 ? "" : " ").append(part instanceof byte[] ? new String((byte[]) part) : part);
        }
        calls.add(line.toString());
    }

    /** Waits up to 10 s for what another thread hands the engine. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        // One last check after the loop means a condition met during the final sleep still counts.
        // On timeout this returns false rather than throwing.
        return condition.getAsBoolean();
    }

    @Implementation
    protected static void nativeSetup(Context context, Object activity, AssetManager assets, int major, int minor, int patch) {
        // Only the three version numbers are recorded; the context, activity and assets are
        // dropped.
        record("nativeSetup", major, minor, patch);
    }

    @Implementation
    protected static void nativeSetFilesDirectory(byte[] filesDir, byte[] cacheDir) {
        record("nativeSetFilesDirectory", filesDir, cacheDir);
    }

    @Implementation
    protected static void nativeSetUserFilesDirectory(byte[] filesDir, byte[] cacheDir) {
        record("nativeSetUserFilesDirectory", filesDir, cacheDir);
    }

    @Implementation
    protected static void nativeSetAdvertisingID(String advertisingID) {
        record("nativeSetAdvertisingID", advertisingID);
    }

    @Implementation
    protected static void nativeSetUserName(String userName) {
        record("nativeSetUserName", userName);
    }

    @Implementation
    protected static void nativeSetServerAuthCode(String authCode) {
        record("nativeSetServerAuthCode", authCode);
    }

    @Implementation
    protected static void nativeSetIsCompletedGetServerAuthCode(boolean complete) {
        record("nativeSetIsCompletedGetServerAuthCode", complete);
    }

    @Implementation
    protected static void nativeSetLocaleCodes(String country, String language, String currencyCode) {
        record("nativeSetLocaleCodes", country, language, currencyCode);
    }

    @Implementation
    protected static void nativeSetLocalIPAddress(String localIP) {
        record("nativeSetLocalIPAddress", localIP);
    }

    @Implementation
    protected static void nativeSetConnectingLineType(int lineType) {
        record("nativeSetConnectingLineType", lineType);
    }

    @Implementation
    protected static void nativeSetConnectionState(boolean isConnection) {
        record("nativeSetConnectionState", isConnection);
    }
}
