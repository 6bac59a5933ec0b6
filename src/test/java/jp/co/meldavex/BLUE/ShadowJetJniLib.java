/*
 * Robolectric shadow for JetJniLib's static natives. Each call becomes one line in
 * ShadowJniLib.calls through record, so tests compare what the activity and PlatformUtility sent
 * the engine as plain strings. Two results are kept aside instead: step only bumps the steps
 * counter, and networkFinished also saves the response headers in lastHeaders.
 */
package jp.co.meldavex.BLUE;

import android.view.Surface;

import com.meldavex.jet.JetJniLib;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static jp.co.meldavex.BLUE.ShadowJniLib.record;

/**
 * libGameClient is not here: records into ShadowJniLib.calls what reaches the engine through
 * JetJniLib. Frames are counted, not recorded, and each takes a millisecond, as the engine waits
 * for the display.
 */
@Implements(JetJniLib.class)
public class ShadowJetJniLib {
    /**
     * Atomic, as lastHeaders is volatile, so a test thread sees counts and headers written by
     * whatever thread calls these methods.
     */
    public static final AtomicInteger steps = new AtomicInteger();
    /** The last networkFinished's header names and values, "name: value" each. */
    public static volatile String lastHeaders = "";

    @Implementation
    protected static void init() {
        record("init");
    }

    @Implementation
    protected static void step(int state) throws InterruptedException {
        // Frames are counted rather than recorded, so calls does not fill with one line per frame.
        steps.incrementAndGet();
        Thread.sleep(1);
    }

    @Implementation
    protected static void setSurface(Surface surface) {
        // Only whether a surface was given is recorded: "setSurface true" or "setSurface false".
        record("setSurface", surface != null);
    }

    @Implementation
    protected static void resize(int width, int height) {
        record("resize", width, height);
    }

    @Implementation
    protected static void onPause() {
        record("onPause");
    }

    @Implementation
    protected static void onResume() {
        record("onResume");
    }

    @Implementation
    protected static void onDestroy() {
        record("onDestroy");
    }

    @Implementation
    protected static void setCPUInfo(float hz, int num) {
        // The float goes through Float.toString inside record, the same form PlatformTest uses to
        // build its expected setCPUInfo line.
        record("setCPUInfo", hz, num);
    }

    @Implementation
    protected static void setBatteryStatus(boolean isCharging, float status) {
        record("setBatteryStatus", isCharging, status);
    }

    @Implementation
    protected static void setPadConnect(boolean isConnect) {
        record("setPadConnect", isConnect);
    }

    @Implementation
    protected static void setPadPlatformType(int platformId) {
        record("setPadPlatformType", platformId);
    }

    @Implementation
    protected static void setPadInputDeviceId(int inputDeviceId) {
        record("setPadInputDeviceId", inputDeviceId);
    }

    @Implementation
    protected static void setPadVibrateStatus(int mode, boolean hasVibrator, boolean hasAmplitude) {
        record("setPadVibrateStatus", mode, hasVibrator, hasAmplitude);
    }

    @Implementation
    protected static void onTouch(int id, int type, int x, int y) {
        record("onTouch", id, type, x, y);
    }

    @Implementation
    protected static void retSoftwareKeyboard(String str) {
        record("retSoftwareKeyboard", str);
    }

    @Implementation
    protected static void networkFinished(int loaderId, int responseCode, int elapsedMilliSeconds, byte[] data, int contentLength,
                                          int bytesDownloaded, int headerCount, Object[] headerNames, Object[] headerValues) {
        StringBuilder headers = new StringBuilder();
        // Only the first headerCount entries of each array are read; with a count of 0,
        // lastHeaders becomes the empty string.
        for (int i = 0; i < headerCount; i++) {
            headers.append(headerNames[i]).append(": ").append(headerValues[i]).append('\n');
        }
        lastHeaders = headers.toString();
        // record writes the body bytes as text. contentLength, bytesDownloaded and the elapsed
        // time are not recorded.
        record("networkFinished", loaderId, responseCode, data);
    }
}
