package com.meldavex.jet;

/**
 * The activity's lifecycle, handed on to the surface view that owns the render thread.
 */
public interface ISurfaceViewEventHandler {
	void onActivityPause();

	void onActivityResume();

	void onActivityDestroy();
}
