/*
 * Declares a single no-argument, no-result method, processFrame, for implementers to supply.
 */
package com.meldavex.jet;

public interface PerFrameProcessCallback {
	void processFrame();
}
