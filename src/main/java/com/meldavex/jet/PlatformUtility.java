/*
 * Holds the activity, context and system services in static fields, with static helpers over them:
 * gyroscope control, browser and store links, Google Play Games sign-in and achievements via the
 * activity's gameHelper, WebView requests queued as Messages, a text dialog, clipboard, phone and
 * pad vibration, alarm-driven local notifications, file paths and PBKDF2. Most helpers dereference
 * these fields directly, so each must be set before use. release undoes sensor and
 * battery-receiver setup and clears the references; two nested receivers report battery state and
 * post notifications.
 */
package com.meldavex.jet;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import app.net.GyroSensorListener;
import app.net.PlatformHelper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Calendar;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PlatformUtility {

	public static int defaultSampleRate = 0;
	public static int defaultFramesPerBurst = 0;
	public static FragmentActivity activity = null;
	public static View view = null;
	public static FrameLayout frameLayout = null;
	public static Context context = null;
	public static AudioManager audioManager = null;
	public static Vibrator vibrator = null;
	public static int lastVibrateStrength = 0;
	/**
	 * Last strength sent per pad vibration type; only index 0 is used, since cppPadVibrate rejects
	 * other types.
	 */
	public static final int[] padVibrateLevels = {0,0,0,0};
	public static ClipboardManager clipboardManager = null;
	public static SensorManager sensorManager = null;
	public static GyroSensorListener gyroSensorListener = null;
	public static boolean gyroSensorRegistered = false;
	public static float[] gyroRotation = null;
	public static BatteryStatusReceiver batteryStatusReceiver = null;
	public static PlatformHelper webViewHandler = null;
	public static WebView webView = null;
	public static int webViewStatus = 0;

	public static int cppGetDefaultSampleRate() {
		return defaultSampleRate;
	}

	public static int cppGetDefaultFramesPerBurst() {
		return defaultFramesPerBurst;
	}

	/**
	 * A second call returns early while sensorManager is set; the rotation buffer allocated here
	 * is dropped by cppTermSensorManager.
	 */
	public static void cppInitSensorManager() {
		if (sensorManager != null) {
			return;
		}
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		gyroRotation = new float[3];
		gyroSensorRegistered = false;
		gyroSensorListener = new GyroSensorListener();
		startGyroSensor();
	}

	public static void cppTermSensorManager() {
		if (sensorManager == null) {
			return;
		}
		// Stops the sensor before sensorManager is cleared, because stopGyroSensor does nothing
		// once it is null.
		stopGyroSensor();
		sensorManager = null;
		gyroSensorListener = null;
		gyroSensorRegistered = false;
		gyroRotation = null;
	}

	public static void stopGyroSensor()
	{
		if (sensorManager != null) {
			if (gyroSensorRegistered) {
				gyroSensorRegistered = false;
				sensorManager.unregisterListener(gyroSensorListener);
			}
		}
	}

	public static void startGyroSensor()
	{
		if (sensorManager != null) {
			if (!gyroSensorRegistered) {
				// The flag is set even when the device has no gyroscope, so later calls do nothing
				// until stopGyroSensor clears it.
				gyroSensorRegistered = true;
				List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
				if (list.size() > 0) {
					Sensor sensor = list.get(0);
					sensorManager.registerListener(gyroSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
				}
			}
		}
	}

	public static float cppGetGyroSensorRotateX() {
		// Reads the field once so the null check and the index use the same array; with no sensor
		// manager the result is 0.
		float[] rotation = gyroRotation;
		return rotation ==  null ? 0.0f : rotation[0];
	}

	public static float cppGetGyroSensorRotateY() {
		float[] rotation = gyroRotation;
		return rotation ==  null ? 0.0f : rotation[1];
	}

	public static float cppGetGyroSensorRotateZ() {
		float[] rotation = gyroRotation;
		return rotation ==  null ? 0.0f : rotation[2];
	}

	public static void cppOpenWebBrowser(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);
	}

	/**
	 * Google Playストアを開く
	 * @param appId 省略時自身のアプリID
	 */
	public static void cppOpenGooglePlayStore(final String appId) {
		try {
			String targetAppId = appId;
			if (targetAppId == null || targetAppId.isEmpty()) {
				targetAppId = activity.getPackageName();
			}
			String uriStr = "https://play.google.com/store/apps/details?id=" + targetAppId;
			Uri uri = Uri.parse(uriStr);
			Intent storeIntent = new Intent(Intent.ACTION_VIEW, uri);
			// Google Playストアだけを起動
			storeIntent.setPackage("com.android.vending");
			activity.startActivity(storeIntent);
		}
		catch (Exception e) {
			// If no app can handle the intent, startActivity throws and the error is only printed.
			e.printStackTrace();
		}
	}

	public static boolean cppGooglePlayIsSignedIn() {
		if (activity instanceof BaseGameActivity) {
			BaseGameActivity baseGameActivity = (BaseGameActivity) activity;
			GameHelper gameHelper = baseGameActivity.gameHelper;
			// Signed in means a client exists and is connected; activities that are not
			// BaseGameActivity report false.
			return gameHelper.googleApiClient != null && gameHelper.googleApiClient.isConnected();
		}
		return false;
	}

	public static boolean cppGooglePlayIsConnecting() {
		if (activity instanceof BaseGameActivity) {
			BaseGameActivity baseGameActivity = (BaseGameActivity) activity;
			GameHelper gameHelper = baseGameActivity.gameHelper;
			return gameHelper.connecting;
		}
		return false;
	}

	public static void cppGooglePlaySignIn() {
		if (activity instanceof BaseGameActivity) {
			BaseGameActivity baseGameActivity = (BaseGameActivity) activity;
			GameHelper gameHelper = baseGameActivity.gameHelper;
			// Resets the stored cancellation count to 0 and marks sign-in as requested and not
			// cancelled before any connect.
			SharedPreferences.Editor editor = gameHelper.appContext.getSharedPreferences("GAMEHELPER_SHARED_PREFS", Context.MODE_PRIVATE).edit();
			editor.putInt("KEY_SIGN_IN_CANCELLATIONS", 0);
			editor.commit();
			gameHelper.signInCancelled = false;
			gameHelper.signInRequested = true;
			// When already connected, only the listener is notified of success; otherwise a
			// connect starts unless one is in progress, resolving a stored connectionResult first
			// if present.
			if (gameHelper.googleApiClient.isConnected()) {
				gameHelper.notifyListener(true);
				return;
			}
			if (!gameHelper.connecting) {
				gameHelper.userInitiatedSignIn = true;
				if (gameHelper.connectionResult != null) {
					gameHelper.connecting = true;
					gameHelper.resolveConnectionResult();
				}
				else {
					gameHelper.connecting = true;
					gameHelper.connect();
				}
			}
		}
	}

	public static void cppGooglePlaySignOut() {
		if (activity instanceof BaseGameActivity) {
			BaseGameActivity baseGameActivity = (BaseGameActivity) activity;
			GameHelper gameHelper = baseGameActivity.gameHelper;
			if (gameHelper.googleApiClient.isConnected()) {
				// Bit 0x2 of requestedClients gates clearing the Plus default account and bit 0x1
				// gates the Games sign-out, both done while the client is still connected.
				if ((gameHelper.requestedClients & 0x2) != 0) {
					Plus.AccountApi.clearDefaultAccount(gameHelper.googleApiClient);
				}
				if ((gameHelper.requestedClients & 0x1) != 0) {
					Games.signOut(gameHelper.googleApiClient);
				}
				gameHelper.signInRequested = false;
				gameHelper.connecting = false;
				gameHelper.googleApiClient.disconnect();
				gameHelper.onSignedOut();
			}
		}
	}

	public static void cppGooglePlayOpenAchievementUI() {
		if (activity instanceof BaseGameActivity) {
			BaseGameActivity baseGameActivity = (BaseGameActivity) activity;
			GoogleApiClient currentClient = baseGameActivity.gameHelper.googleApiClient;
			boolean isConnected = currentClient != null && currentClient.isConnected();
			if (isConnected) {
				int requestCode = 9003;
				baseGameActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(currentClient), requestCode);
			}
		}
	}

	public static void cppGooglePlayUnlockAchievement(String achievementId) {
		if (activity instanceof BaseGameActivity) {
			BaseGameActivity baseGameActivity = (BaseGameActivity) activity;
			GoogleApiClient currentClient = baseGameActivity.gameHelper.googleApiClient;
			boolean isConnected = currentClient != null && currentClient.isConnected();
			// Unlock requests are dropped without notice when not connected.
			if (isConnected) {
				Games.Achievements.unlock(currentClient, achievementId);
			}
		}
	}

	public static void cppOpenWebView(final String url, final float x, final float y, final float w, final float h, final boolean isCleanCache) {
		String targetUrl = url;
		if (url.indexOf(":") == -1) {
			String dataPath = activity.getExternalFilesDir(null).getPath();
			targetUrl = "file:///" + dataPath + "/" + url;
		}

		Message msg = new Message();
		msg.what = 0;	// WebView作成
		Bundle bundle = new Bundle();
		bundle.putString("url", targetUrl);
		bundle.putFloat("x", x);
		bundle.putFloat("y", y);
		bundle.putFloat("w", w);
		bundle.putFloat("h", h);
		bundle.putBoolean("is_clear_cache", isCleanCache);
		msg.setData(bundle);
		// Only queues the request; the WebView is created, closed or recoloured where
		// webViewHandler processes messages 0, 1 and 2.
		webViewHandler.sendMessage(msg);
	}

	public static void cppCloseWebView() {
		Message msg = new Message();
		msg.what = 1;	// WebViewを閉じる
		webViewHandler.sendMessage(msg);
	}

	public static void cppSetWebViewBackgroundColor(final int rgba) {
		Message msg = new Message();
		msg.what = 2;	// WebView背景色
		Bundle bundle = new Bundle();
		bundle.putInt("rgba", rgba);
		msg.setData(bundle);

		webViewHandler.sendMessage(msg);
	}

	public static void cppShowSoftwareKeyboard(int type, int length, String title, String text, boolean isMultiLine, String okTxt, String ngTxt) {
		TextDialogFragment pwDialog = new TextDialogFragment();

		// keyboardListener is set only when the activity implements SoftwareKeyboardListener;
		// otherwise it is left unassigned.
		if (activity instanceof TextDialogFragment.SoftwareKeyboardListener) {
			pwDialog.keyboardListener = (TextDialogFragment.SoftwareKeyboardListener) activity;
		}

		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putInt("length", length);
		args.putString("title", title);
		args.putString("input", text);
		args.putBoolean("multi", isMultiLine);
		args.putString("decision", okTxt);
		args.putString("cancel", ngTxt);
		pwDialog.setArguments(args);
		pwDialog.setCancelable(true);

		pwDialog.show(activity.getSupportFragmentManager(), "dialog");
	}

	public static void cppSetClipboard(String text) {
		ClipData clipData = ClipData.newPlainText("TEXTLABEL", text);
		clipboardManager.setPrimaryClip(clipData);
	}

	/**
	 * Builds a one-shot waveform: a silent delay step, then steps of at most 5000 ms at the given
	 * strength, with delay plus vibration capped at 15000 ms. E.g. duration 12000 and delay 3 give
	 * timings 3, 5000, 5000, 2000 and amplitudes 0, s, s, s. A duration of 0 or less means the
	 * full 14997 ms.
	 */
	public static void vibrateWaveform(Vibrator vibrator, long duration, int strength, long delay) {
		if (vibrator == null) {
			return;
		}
		if (vibrator.hasVibrator()) {
			// A zero or negative strength stops any running vibration instead of playing one.
			if (strength <= 0) {
				vibrator.cancel();
				return;
			}
			final long maxTime = 15000L;	// 15秒
			final long totalDuration = (duration > 0) ? Math.min(duration, maxTime - delay) : (maxTime - delay);
			final long interval = 5000L;
			int timingNum = (int) (totalDuration / interval);
			if (totalDuration % interval != 0) {
				timingNum += 1;
			}
			timingNum += 1;	// Delay
			long[] timings = new long[timingNum];
			int[] amplitudes = new int[timingNum];
			timings[0] = delay;
			amplitudes[0] = 0;
			long rest = totalDuration;
			for (int i = 1; i < timingNum; ++i) {
				// The last step gets the remainder; rest may go negative afterwards but is not
				// read again.
				timings[i] = rest >= interval ? interval : rest;
				rest -= interval;
				amplitudes[i] = strength;
			}
			VibrationEffect vibrationEffect = VibrationEffect.createWaveform(timings, amplitudes, -1 /* no repeat, play once. */);
			vibrator.vibrate(vibrationEffect);
		}
	}

	public static void cppVibrate(long duration, int s) {
		if (audioManager != null
				&& audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
			// The same strength with duration 0 or less is ignored, so repeated continuous
			// requests do not restart the pattern; a new strength or a timed request plays.
			// Nothing happens in silent ringer mode.
			if (lastVibrateStrength != s || duration > 0) {
				lastVibrateStrength = s;
				long delay = 3L;	// 3ms
				vibrateWaveform(PlatformUtility.vibrator, duration, s, delay);
			}
		}
	}

	public static void cppPadVibrate(int deviceId, int type, long duration, int strength) {
		if (deviceId == 0) {
			// unknown device.
			return;
		}
		if (type != 0) {
			// only type 0 is supported.
			return;
		}
		// Same change check as cppVibrate, but tracked per type, played on the pad's own vibrator
		// and with a 0 ms delay step.
		if (type < padVibrateLevels.length) {
			if (padVibrateLevels[type] != strength || duration > 0) {
				padVibrateLevels[type] = strength;
				InputDevice device = InputDevice.getDevice(deviceId);
				Vibrator vibrator = device.getVibrator();
				long delay = 0L;
				vibrateWaveform(vibrator, duration, strength, delay);
			}
		}
	}

	public static void cppLocalNotificationShow(String message, int secDelay, int uid) {
		// Schedules a wake-up alarm secDelay seconds from now that fires the notification
		// broadcast; uid is the PendingIntent request code, so scheduling the same uid again
		// replaces the earlier alarm.
		PendingIntent sender = createNotificationIntent(uid, message);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, secDelay);

		AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}

	public static void cppLocalNotificationCancel(int uid) {
		// Rebuilds an equal PendingIntent; extras are not part of the match, so the null message
		// still finds the alarm set for this uid, which is cancelled along with the intent.
		PendingIntent sender = createNotificationIntent(uid, null);

		AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		sender.cancel();
	}

	public static PendingIntent createNotificationIntent(int uid, String message) {
		Intent intent = new Intent(activity.getApplicationContext(), LocalNotificationReceiver.class);
		intent.putExtra("notification_id", uid);
		intent.putExtra("message", message);

		return PendingIntent.getBroadcast(activity, uid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static String cppGetApplicationFilesDir() {
		return PlatformUtility.context.getFilesDir().toString();
	}

	public static String cppGetApplicationExternalFilesDir() {
		return PlatformUtility.context.getExternalFilesDir(null).toString();
	}

	public static byte[] cppGenerateKeyWithPBKDF2(String password, byte[] salt, int rounds, int length) throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		char[] passwordChar = password.toCharArray();
		// length is in bytes and PBEKeySpec takes bits, so 32 bytes asks for 256 bits and returns
		// a 32-byte key.
		KeySpec keySpec = new PBEKeySpec(passwordChar, salt, rounds, length * 8);

		SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
		return secretKey.getEncoded();
	}

	public static void release() {
		// Order matters: sensor teardown uses sensorManager, and the receiver is unregistered
		// while context is still set. Gyro, WebView and sample-rate fields are not cleared here.
		cppTermSensorManager();
		context.unregisterReceiver(batteryStatusReceiver);
		batteryStatusReceiver = null;
		activity = null;
		view = null;
		frameLayout = null;
		context = null;
		audioManager = null;
		vibrator = null;
		clipboardManager = null;
		webViewHandler = null;
	}

	public static class BatteryStatusReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Charging covers both charging and full; the level is a fraction of the scale, e.g.
			// 45 of 100 gives 0.45, and missing extras give -1 / -1 = 1.0.
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			JetJniLib.setBatteryStatus(
					status == BatteryManager.BATTERY_STATUS_CHARGING ||
					status == BatteryManager.BATTERY_STATUS_FULL,
					(float) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) /
							intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
		}

	}

	public static class LocalNotificationReceiver extends BroadcastReceiver {

		@SuppressWarnings("deprecation")
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Notification表示処理をIntentから取り出してstartできるブロードキャストレシーバ
			boolean isForeground = false;
			final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// The notification is posted only when this app's process is not in the foreground.
			List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
			for (final ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.processName.equals(context.getApplicationContext().getPackageName())) {
					if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						isForeground = true;
					}
				}
			}
			if (!isForeground) {
				int notificationId = intent.getIntExtra("notification_id", 0);
				String message = intent.getStringExtra("message");

				PackageManager packageManager = context.getPackageManager();
				ApplicationInfo applicationInfo;
				String appName = "";
				int iconId = 0;
				try {
					applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
					// Prefers a drawable named icon_push and falls back to the app icon; if the
					// package lookup fails, the title stays empty and the icon id stays 0.
					iconId = context.getResources().getIdentifier("icon_push", "drawable", context.getPackageName());
					if (iconId == 0) {
						iconId = applicationInfo.icon;
					}
					appName = packageManager.getApplicationLabel(applicationInfo).toString();
				} catch (PackageManager.NameNotFoundException e) {
					appName = "";
				}

				Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
				// Tapping the notification opens the app's launch activity, and auto-cancel then
				// removes it.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				Notification.Builder builder = new Notification.Builder(context);
				builder.setContentIntent(contentIntent);
				builder.setTicker(message);
				builder.setSmallIcon(iconId);
				builder.setContentTitle(appName);
				builder.setContentText(message);
				builder.setAutoCancel(true);

				int defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
				builder.setDefaults(defaults);

				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				// Posting again with the same notification id replaces the one already shown.
				notificationManager.notify(notificationId, builder.build());
			}
		}

	}
}
