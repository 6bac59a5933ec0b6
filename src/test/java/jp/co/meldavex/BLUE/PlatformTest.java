/*
 * Robolectric tests that drive PlatformUtility's cpp entry points the way the engine would, then
 * check what reaches the device and the engine. That covers dialogs and views on the activity,
 * alarms and notifications, started intents, the clipboard, and the lines recorded in
 * ShadowJniLib.calls. Each test gets a fresh activity from App.launch and tears it down
 * afterwards. Tests call idle after any entry point whose effect must run on the main looper
 * before it is checked.
 */
package jp.co.meldavex.BLUE;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.meldavex.jet.PlatformUtility;
import com.meldavex.jet.TextDialogFragment;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import static jp.co.meldavex.BLUE.ShadowJniLib.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The keyboard dialog, the web view, local notifications and the other platform calls the engine
 * makes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        controller = App.launch();
        activity = controller.get();
    }

    @After
    public void close() {
        // Runs the activity through to destroy so that no live activity is left behind when the
        // next test launches its own.
        controller.pause().stop().destroy();
    }

    /**
     * Runs every task queued on the main looper so far. Without it, the keyboard fragment, the web
     * view's changes and the battery receiver's callback would not yet have happened when the
     * asserts look.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog showKeyboard(int type, String text) {
        // The dialog gets title "Name" and buttons "OK" and "Back". The 8 matches the eight
        // characters the first test gets back from the dialog.
        PlatformUtility.cppShowSoftwareKeyboard(type, 8, "Name", text, false, "OK", "Back");
        idle();
        return (AlertDialog) keyboard().getDialog();
    }

    private TextDialogFragment keyboard() {
        // The dialog is found by its fragment tag, so this returns null when no dialog fragment is
        // showing.
        return (TextDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void theKeyboardDialogSendsTheTextOrNull() {
        AlertDialog dialog = showKeyboard(0, "Taro");
        assertEquals("Name", shadowOf(dialog).getTitle().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Back", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Taro", keyboard().editText.getText().toString());
        keyboard().editText.append(" Yamada");
        // Cleared first so that only what the positive button sends is left in the list.
        calls.clear();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Four starting characters plus seven appended make eleven, and the engine receives only
        // the first eight.
        assertEquals(Arrays.asList("retSoftwareKeyboard Taro Yam"), calls);

        // Both the Back button and cancelling the dialog send null, which record writes as the
        // word null.
        showKeyboard(0, "").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        showKeyboard(0, "").cancel();
        idle();
        assertEquals(Arrays.asList("retSoftwareKeyboard Taro Yam", "retSoftwareKeyboard null", "retSoftwareKeyboard null"), calls);

        // Type 3 keeps only digits, so "1" plus "a2b3" becomes "123". Type 2 drops the accented
        // letter, so the appended text ends as "pass".
        dialog = showKeyboard(3, "1");
        keyboard().editText.append("a2b3");
        assertEquals("123", keyboard().editText.getText().toString());
        dialog = showKeyboard(2, "");
        keyboard().editText.append("pa\u00e9ss");
        assertEquals("pass", keyboard().editText.getText().toString());
    }

    @Test
    public void theWebViewOpensTakesItsColourAndCloses() {
        // The numbers are the left and top margins, width and height of the view, which is added
        // to the same parent as the surface view.
        PlatformUtility.cppOpenWebView("page.html", 10, 20, 300, 400, true);
        idle();
        WebView webView = PlatformUtility.webView;
        assertSame(activity.surfaceView.getParent(), webView.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 300, 400), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///") && url.endsWith(activity.getExternalFilesDir(null).getPath() + "/page.html"));

        // The engine passes RGBA. In 0x11223380 the alpha 0x80 is in the low byte and is moved to
        // the front, giving Android's ARGB 0x80112233.
        PlatformUtility.cppSetWebViewBackgroundColor(0x11223380);
        idle();
        assertEquals(Color.argb(0x80, 0x11, 0x22, 0x33), shadowOf(webView).getBackgroundColor());

        // Closing detaches the view and destroys it; the old reference kept in webView is what the
        // asserts inspect.
        PlatformUtility.cppCloseWebView();
        idle();
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());

        // With an https address and the flag false, the URL loads unchanged and the cache is left
        // alone; PlatformUtility.webView now holds a new view.
        PlatformUtility.cppOpenWebView("https://example.com/news", 0, 0, 100, 100, false);
        idle();
        assertEquals("https://example.com/news", shadowOf(PlatformUtility.webView).getLastLoadedUrl());
        assertFalse(shadowOf(PlatformUtility.webView).wasClearCacheCalled());
    }

    private void setForeground(boolean foreground) {
        // Sets the one running process the ActivityManager reports for this package, as foreground
        // or cached, so the notification receiver sees the app as in the foreground or not.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** Fires the next alarm as the device does: its broadcast goes to the receiver the manifest declares. */
    private void fireNextAlarm(AlarmManager alarms) {
        // getNextScheduledAlarm takes the alarm off the schedule, unlike peekNextScheduledAlarm.
        // That is why the notification test ends with an empty schedule.
        Intent broadcast = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // Exactly one receiver in the manifest must match the alarm's broadcast, so a real alarm
        // would reach it and nothing else.
        assertEquals(1, activity.getPackageManager().queryBroadcastReceivers(broadcast, 0).size());
        // The matched receiver is run directly with the saved intent and the application context,
        // as the device would deliver it.
        new PlatformUtility.LocalNotificationReceiver().onReceive(activity.getApplicationContext(), broadcast);
    }

    @Test
    public void aScheduledNotificationIsPostedOnlyInTheBackground() {
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        long now = ShadowSystem.currentTimeMillis();
        // 60 is seconds and 7 the notification id. The alarm is set, as RTC_WAKEUP, for now plus
        // 60 × 1000 = 60000 ms.
        PlatformUtility.cppLocalNotificationShow("Stamina is full", 60, 7);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(now + 60000, alarm.triggerAtTime);
        setForeground(true);
        fireNextAlarm(alarms);
        // In the foreground the receiver posts nothing under id 7.
        assertNull(shadowOf(notifications).getNotification(7));

        setForeground(false);
        // Scheduled again because the first firing took the alarm off the schedule.
        PlatformUtility.cppLocalNotificationShow("Stamina is full", 60, 7);
        fireNextAlarm(alarms);
        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("Stamina is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Cancelling id 8 removes its alarm; id 7's alarm was already taken by fireNextAlarm, so
        // nothing is left.
        PlatformUtility.cppLocalNotificationShow("Later", 600, 8);
        PlatformUtility.cppLocalNotificationCancel(8);
        assertEquals(Collections.emptyList(), shadowOf(alarms).getScheduledAlarms());
    }

    @Test
    public void platformCallsAnswerFromTheDevice() throws Exception {
        PlatformUtility.cppOpenWebBrowser("https://example.com/help");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/help", browser.getDataString());
        // An empty package name opens the store page of this app itself, addressed to the Play
        // Store app's package.
        PlatformUtility.cppOpenGooglePlayStore("");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        PlatformUtility.cppOpenGooglePlayStore("com.example.other");
        assertEquals("https://play.google.com/store/apps/details?id=com.example.other", shadowOf(activity).getNextStartedActivity().getDataString());

        PlatformUtility.cppSetClipboard("copied text");
        assertEquals("copied text", PlatformUtility.clipboardManager.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(activity.getFilesDir().toString(), PlatformUtility.cppGetApplicationFilesDir());
        assertEquals(activity.getExternalFilesDir(null).toString(), PlatformUtility.cppGetApplicationExternalFilesDir());
        // 48000 and 192 are what ShadowAudioProperties answers for the output sample rate and the
        // frames per buffer.
        assertEquals(48000, PlatformUtility.cppGetDefaultSampleRate());
        assertEquals(192, PlatformUtility.cppGetDefaultFramesPerBurst());

        calls.clear();
        // Status full counts as charging, and level over scale gives the fraction sent: 45 / 100 =
        // 0.45.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle();
        assertEquals(Arrays.asList("setBatteryStatus true 0.45"), calls);

        // RFC 6070: PBKDF2-HMAC-SHA1 of "password" and "salt", 4096 rounds, 20 bytes.
        assertEquals("4b007901b765489abead49d926f721d065a429c1",
                String.format("%040x", new BigInteger(1, PlatformUtility.cppGenerateKeyWithPBKDF2("password", "salt".getBytes(), 4096, 20))));
    }

    @Test
    public void theLaunchSendsTheCpuClockAndCores() throws Exception {
        // Reads the sysfs files of the machine running the test. Each cpuN folder counts as one
        // core, and the highest cpuinfo_max_freq is kept.
        int cores = 0;
        int maxClock = 0;
        for (File cpu : new File("/sys/devices/system/cpu").listFiles()) {
            if (cpu.getName().matches("cpu\\d+")) {
                cores++;
                File maxFreq = new File(cpu, "cpufreq/cpuinfo_max_freq");
                if (maxFreq.isFile()) {
                    maxClock = Math.max(maxClock, Integer.parseInt(new String(java.nio.file.Files.readAllBytes(maxFreq.toPath())).trim()));
                }
            }
        }
        // The frequency is in kHz, so dividing by 1e6 gives GHz: 2400000 becomes 2.4. calls is not
        // cleared here, so it still holds what launch recorded. The float is written with
        // Float.toString, just as record writes it.
        assertTrue(calls.contains("setCPUInfo " + (maxClock / 1e6f) + " " + cores));
    }
}
