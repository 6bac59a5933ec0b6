/*
 * Launches MainActivity through Robolectric after clearing the recorded JNI calls and posting a
 * sticky battery intent: discharging, level 80 of scale 100.
 */
package jp.co.meldavex.BLUE;

import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a device does: the sticky battery broadcast is there before MainActivity
 * launches.
 */
public final class App {
    public static ActivityController<MainActivity> launch() {
        ShadowJniLib.calls.clear();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100);
        // Being sticky, the intent reaches a receiver registered during setup at once; LaunchTest
        // reads it back as setBatteryStatus false 0.8.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
