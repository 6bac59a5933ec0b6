/*
 * Application subclass whose onCreate adds nothing to the base behavior.
 */
package jp.co.meldavex.BLUE;

import android.app.Application;

public class MyApplication extends Application {
    @Override
    public final void onCreate()
    {
        super.onCreate();
    }
}
