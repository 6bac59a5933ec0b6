// Stand-in for the device's EGL entry point, on the test class path only: a GPU is a device, and
// the platform's EGLContext starts the GPU driver's EGL when it loads, which no machine here has.
// getEGL hands out the stand-in EGL10 that a test sets.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    public static EGL egl = null;

    public static EGL getEGL() {
        return egl;
    }

    public abstract GL getGL();
}
