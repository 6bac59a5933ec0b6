package helper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.co.meldavex.BLUE.JniLib;
import jp.co.meldavex.BLUE.MainActivity;

/**
 * Looks up the advertising id off the UI thread and hands it to native code. A failed look-up
 * sends nothing.
 */
public final class BackgroundRunnable implements Runnable {
	public final MainActivity activity;

	public BackgroundRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(this.activity.getApplicationContext());
			JniLib.nativeSetAdvertisingID(info.getId());
		}
		catch (Exception e) {
		}
	}
}
