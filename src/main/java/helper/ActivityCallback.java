package helper;

import android.os.Bundle;

import com.meldavex.jet.CreateNetworkLoaderCallback;
import com.meldavex.jet.GamePadListener;
import com.meldavex.jet.HttpTaskLoader;
import com.meldavex.jet.PerFrameProcessCallback;

import jp.co.meldavex.BLUE.MainActivity;

/**
 * MainActivity's answer to the engine: the per-frame hook of the render thread, and the loaders
 * JetJniLib.cppCreateNetworkLoader asks for.
 */
public final class ActivityCallback implements PerFrameProcessCallback, CreateNetworkLoaderCallback {
	public final MainActivity activity;

	public ActivityCallback(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Runs on the render thread every frame.
	 */
	@Override
	public final void processFrame() {
		GamePadListener.refreshPadConnection();
	}

	/**
	 * Restarts the loader on the UI thread, so a request under a busy id replaces the old one.
	 */
	@Override
	public final void createNetworkLoader(final int loaderId, final Bundle args) {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.getLoaderManager().restartLoader(loaderId, args, new HttpTaskLoader(activity));
			}
		});
	}
}
