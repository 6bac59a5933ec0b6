/*
 * Declares the engine's native entry points plus one Java helper that turns raw request bytes into
 * a loader request. cppCreateNetworkLoader decodes UTF-8 request fields into a Bundle and hands
 * it, with the loader id, to createNetworkLoaderCallback, which must be assigned first. The native
 * methods cover lifecycle, device info, pad and vibration state, input, soft keyboard results and
 * network or WebView completion. GamePadListener and HttpTaskLoader call the pad setters and
 * networkFinished.
 */
package com.meldavex.jet;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.Surface;

public class JetJniLib {

    public static void cppCreateNetworkLoader(
            int loaderId,
            int requestOption,
            int retryNum,
            int timeoutSecond,
            final byte[] urlString,
            final byte[] pathString,
            final byte[] basicUserName,
            final byte[] basicPassword,
            final byte[] secretKey,
            final byte[] requestParam,
            final byte[] binaryParamName,
            final byte[] authHeader,
            Object[] requestHeaderNames,
            Object[] requestHeaderValues) {
        try {
            // 11 is only an initial capacity hint; the bundle grows past it when headers are
            // added.
            Bundle loaderBundle = new Bundle(11);
            loaderBundle.putString("urlString", new String(urlString, "UTF-8"));
            // Stored as a long although passed as int, so readers must fetch it with getLong.
            loaderBundle.putLong("requestOption", requestOption);
            loaderBundle.putString("pathString", new String(pathString, "UTF-8"));
            loaderBundle.putString("basicUserName", new String(basicUserName, "UTF-8"));
            loaderBundle.putString("basicPassword", new String(basicPassword, "UTF-8"));
            loaderBundle.putString("secretKey", new String(secretKey, "UTF-8"));
            loaderBundle.putByteArray("requestParam", requestParam);
            loaderBundle.putString("binaryParamName", new String(binaryParamName, "UTF-8"));
            loaderBundle.putString("authHeader", new String(authHeader, "UTF-8"));
            // Headers are flattened into indexed keys, e.g. two headers give requestHeaderNames0
            // and requestHeaderNames1 with matching value keys; requestHeaderValues needs at least
            // as many entries as the names, each a byte array.
            loaderBundle.putInt("requestHeaderNum", requestHeaderNames.length);
            for (int i = 0; i < requestHeaderNames.length; ++i) {
                loaderBundle.putString("requestHeaderNames" + i, new String((byte[]) requestHeaderNames[i], "UTF-8"));
                loaderBundle.putString("requestHeaderValues" + i, new String((byte[]) requestHeaderValues[i], "UTF-8"));
            }
            loaderBundle.putInt("retryNum", retryNum);
            loaderBundle.putInt("timeoutSecond", timeoutSecond);
            loaderBundle.putBoolean("enableNetwork", true);
            JetJniLib.createNetworkLoaderCallback.createNetworkLoader(loaderId, loaderBundle);
        }
        catch (Exception e) {
            // Exceptions are otherwise swallowed; a stack trace is printed only when the exception
            // has no message.
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Native - プロセス管理
     */
    public static native void setActivity(Activity a);
    public static native void setSurface(Surface s);
    public static native void init();
    public static native void resize(int width, int height);
    public static native void step(int state);
    public static native void onTrimMemory(int level);
    public static native void onResume();
    public static native void onPause();
    public static native void onDestroy();

    /**
     * Native - 追加情報の設定
     */
    public static native void setSDKVersion(int version);	// AndroidのSDKバージョン
    public static native void setCPUInfo(float hz, int num);
    /**
     * status is battery level divided by scale, a fraction such as 0.45 for 45 of 100.
     */
    public static native void setBatteryStatus(boolean is_charging,	float status);
    public static native void setDispDpi(int dpi);		// システムのDPI値
    public static native void setAssetManager(AssetManager a);

    /**
     * Native - ロード状態
     */
    public static native void setLoadingFlag(boolean flag);

    /**
     * Native - パッド・振動情報
     */
    public static native void setPadConnect(boolean isConnect);
    public static native void setPadPlatformType(int platformId);
    public static native void setPadInputDeviceId(int inputDeviceId);
    /**
     * GamePadListener passes mode 0 with the vibrator capabilities of the chosen pad.
     */
    public static native void setPadVibrateStatus(int mode, boolean hasVibrator, boolean hasAmplitude);
    public static native void setVibrateStatus(boolean hasVibrator, boolean hasAmplitude);

    /**
     * Native - 入力イベントを通達
     */
    public static native void onTouch(int id, int type, int x, int y);
    public static native void onGenericMotionEvent(int deviceId, float x, float y);
    public static native void onKeyDown(int keyCode);
    public static native void onKeyUp(int keyCode);

    /**
     * Native - ソフトウェアキーボードの結果
     */
    public static native void retSoftwareKeyboard(String str);

    /**
     * Native - ネットワーク・WebViewのコールバック
     */
    public static native void networkProgress(int loaderId, int networkLength, int contentsLength);
    /**
     * elapsedMilliSeconds is the loader's end time minus start time; the header count, names and
     * values are passed as the loader holds them.
     */
    public static native void networkFinished(int loaderId, int responseCode, int elapsedMilliSeconds,
                                              final byte[] data, int contentLength, int bytesDownloaded, int headerCount,
                                              Object[] headerNames, Object[] headerValue);
    public static native void networkPooling();
    public static native void onCloseWebView(int key);

    /**
     * Must be set before cppCreateNetworkLoader runs; it receives each request bundle built there.
     */
    public static CreateNetworkLoaderCallback createNetworkLoaderCallback = null;

}
