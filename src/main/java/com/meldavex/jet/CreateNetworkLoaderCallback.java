package com.meldavex.jet;

import android.os.Bundle;

/**
 * Starts the loader that JetJniLib.cppCreateNetworkLoader describes in args.
 */
public interface CreateNetworkLoaderCallback {
	void createNetworkLoader(int loaderId, Bundle args);
}
