/*
 * Launches MainActivity once under the default locale and once under Japanese, checking the native
 * setup calls, locale and battery reports, the view hierarchy, and the render thread's pause flag
 * through the lifecycle.
 */
package jp.co.meldavex.BLUE;

import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.meldavex.jet.VkMainSurfaceView;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchesAndLivesThroughItsLifecycle() {
        ActivityController<MainActivity> controller = App.launch();
        MainActivity activity = controller.get();

        assertSame(activity, MainActivity.instance);
        // The setup call must appear with exactly these three arguments.
        assertTrue(ShadowJniLib.calls.contains("nativeSetup 1 0 0"));
        // The files and cache paths go to the engine in one call, and both directories exist
        // afterwards.
        assertTrue(ShadowJniLib.calls.contains("nativeSetFilesDirectory " + activity.getFilesDir().getPath() + " " + activity.getCacheDir().getPath()));
        assertTrue(new File(activity.getFilesDir().getPath()).isDirectory());
        assertTrue(new File(activity.getCacheDir().getPath()).isDirectory());
        // Under this test's default locale, country, language and currency arrive as US, en and
        // USD.
        assertTrue(ShadowJniLib.calls.contains("nativeSetLocaleCodes US en USD"));
        // From App's battery intent: discharging gives false, and level 80 over scale 100 gives
        // 0.8.
        assertTrue(ShadowJniLib.calls.contains("setBatteryStatus false 0.8"));

        FrameLayout mainLayout = (FrameLayout) activity.surfaceView.getParent();
        assertEquals(Color.BLACK, ((ColorDrawable) mainLayout.getBackground()).getColor());
        // The activity's own listener is what the view calls each frame.
        assertSame(activity.surfaceListener, VkMainSurfaceView.perFrameCallback);
        assertTrue(activity.signInClient != null);

        controller.pause();
        // The lifecycle reaches the render thread: pause sets its flag and resume clears it.
        assertTrue(activity.surfaceView.renderThread.paused);
        controller.resume();
        assertTrue(!activity.surfaceView.renderThread.paused);
        controller.pause().stop().destroy();
        assertTrue(ShadowJniLib.calls.contains("onDestroy"));

        // No country, no currency.
        Locale.setDefault(Locale.JAPANESE);
        App.launch().pause().stop().destroy();
        // Empty country and currency leave a double space after the command and a trailing space.
        assertTrue(ShadowJniLib.calls.contains("nativeSetLocaleCodes  ja "));
    }
}
