/*
 * Declares the static native entry points that MainActivity uses to exchange state with native
 * code. Setters push version, device, locale, storage path, network and sign-in data in, and
 * getters return identifiers, keys, event IDs and a texture format string. The
 * nativeFinishPurchase methods report the outcome of purchase steps, either as an object or as a
 * success flag. In MainActivity, nativeSetup is the first JniLib call made during onCreate.
 */
package jp.co.meldavex.BLUE;

import android.content.Context;
import android.content.res.AssetManager;

public class JniLib {
    /**
     * Takes the app context, the activity as an untyped Object, the asset manager and the package
     * version split into three ints, so a version name of 2.5 arrives as 2, 5, 0.
     */
    public static native void nativeSetup(Context context, Object activity, AssetManager resourceManager, int version_major, int version_minor, int version_patch);

    public static native void nativeRelease();

    public static native void nativeSetDeviceToken(String deviceToken);

    /**
     * Paths arrive as bytes from MainActivity.encodeToBytes. The user variant receives per-account
     * subdirectories after sign-in, and the shared pair is sent again when sign-in fails.
     */
    public static native void nativeSetFilesDirectory(byte[] filesDir, byte[] cacheDir);
    public static native void nativeSetUserFilesDirectory(byte[] filesDir, byte[] cacheDir);

    public static native void nativeSetUtcMilliSeconds(int utcMilliSeconds);

    public static native void nativeSetTerminalID(byte[] terminalID);
    public static native void nativeSetIsDevPackage(boolean isDevPackage);

    public static native void nativeSetAdvertisingID(String advertisingID);
    public static native void nativeSetUserName(String userName);

    public static native void nativeSetServerAuthCode(String authCode);
    /**
     * MainActivity clears this flag before each sign-in request and sets it after sending the auth
     * code.
     */
    public static native void nativeSetIsCompletedGetServerAuthCode(boolean complete);

    public static native void nativeSetLocaleCodes(String country, String language, String currencyCode);
    public static native void nativeSetOSMemoryInfo(long totalMem);

    public static native void nativeSetDeviceModelName(String deviceModelName);
    public static native void nativeSetDeviceOSVersion(String deviceOSVersion);
    public static native void nativeSetDeviceBuildID(String deviceBuildID);

    public static native void nativeSetLocalIPAddress(String localIP);
    public static native void nativeSetConnectingLineType(int inLineType);

    public static native void nativeSetConnectionState(boolean isConnection);

    public static native int nativeGetAdvertiseAppID();
    public static native String nativeGetAdvertiseSecretKey();
    public static native String nativeGetAdjustPurchaseEventID();
    public static native String nativeGetGrowthPushPurchaseEventID();

    public static native String nativeGetSupportTextureFormat();

    public static native void nativeFinishPurchaseCheckTransaction(Object transaction);
    public static native void nativeFinishPurchaseBuy(Object purchase);
    public static native void nativeFinishPurchaseItemQuery(Object purchaseItem);
    public static native void nativeFinishPurchaseConsume(boolean isSuccess);
    public static native void nativeFinishPurchaseCheck(boolean isSuccess);
}
