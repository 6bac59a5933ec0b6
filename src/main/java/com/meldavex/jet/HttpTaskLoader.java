/*
 * Bridges Android loader callbacks to native networking: each loader is a DownloadLoader built
 * from the loader id and argument bundle, and its finished result goes to
 * JetJniLib.networkFinished.
 */
package com.meldavex.jet;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import app.net.DownloadLoader;

public class HttpTaskLoader implements LoaderManager.LoaderCallbacks<byte[]> {

    public Context context = null;

    public HttpTaskLoader(Context context) {
        this.context = context;
    }

    @Override
    public final Loader<byte[]> onCreateLoader(int id, Bundle args) {
        return new DownloadLoader(this.context, id, args);
    }

    @Override
    public final void onLoadFinished(Loader<byte[]> loader, byte[] result) {
        DownloadLoader downloadLoader = (DownloadLoader) loader;
        try {
            int loaderId = downloadLoader.getId();
            // Elapsed time is endTime minus startTime cast to int; any Exception from the native
            // call is caught and dropped so the callback returns normally.
            JetJniLib.networkFinished(loaderId, downloadLoader.responseCode, (int) (downloadLoader.endTime - downloadLoader.startTime),
                    result, downloadLoader.contentLength, downloadLoader.bytesDownloaded,
                    downloadLoader.headerCount, downloadLoader.headerNames, downloadLoader.headerValues);
        }
        catch (Exception e) {
        }
    }

    @Override
    public final void onLoaderReset(Loader<byte[]> loader) {

    }


}
