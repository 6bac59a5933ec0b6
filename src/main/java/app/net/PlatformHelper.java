/*
 * Lets any thread post web view work as a Message: what picks the action and the Bundle carries
 * its arguments. All three cases act on the WebView kept in PlatformUtility.webView, which case 0
 * sets and case 1 clears.
 */
package app.net;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.meldavex.jet.PlatformUtility;

/**
 * Runs PlatformUtility's web view requests on the main thread. what 0 opens a WebView at x, y,
 * w, h in PlatformUtility.frameLayout and loads the url, 1 closes it, and 2 sets its background
 * from an RGBA value.
 */
public final class PlatformHelper extends Handler {
    public PlatformHelper() {
        // The main looper makes handleMessage run on the UI thread, where views must be changed.
        super(Looper.getMainLooper());
    }

    @Override
    public final void handleMessage(final Message msg) {
        final Bundle data = msg.getData();
        switch (msg.what) {
            case 0: {
                final WebView webView = new WebView(PlatformUtility.activity);
                if (data.getBoolean("is_clear_cache")) {
                    webView.clearCache(true);
                }
                // Casting truncates the float sizes, so a w of 320.9 becomes 320 pixels.
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) data.getFloat("w"), (int) data.getFloat("h"));
                params.leftMargin = (int) data.getFloat("x");
                params.topMargin = (int) data.getFloat("y");
                PlatformUtility.frameLayout.addView(webView, params);
                webView.loadUrl(data.getString("url"));
                PlatformUtility.webView = webView;
                break;
            }
            case 1: {
                final WebView webView = PlatformUtility.webView;
                if (webView != null) {
                    // Cleared before the view is removed, so a later case 2 finds no view.
                    PlatformUtility.webView = null;
                    PlatformUtility.frameLayout.removeView(webView);
                    webView.destroy();
                }
                break;
            }
            case 2: {
                final int rgba = data.getInt("rgba");
                if (PlatformUtility.webView != null) {
                    // rgba keeps red in the top byte and alpha in the lowest, so 0xFF000080 gives
                    // alpha 0x80 and red 0xFF. The >>> shift keeps red from going negative when
                    // the top bit is set.
                    PlatformUtility.webView.setBackgroundColor(Color.argb(rgba & 0xFF, rgba >>> 24, (rgba >> 16) & 0xFF, (rgba >> 8) & 0xFF));
                }
                break;
            }
            default:
                break;
        }
    }
}
