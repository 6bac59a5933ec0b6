// Stand-in for the platform's EGL context handle, on the test class path only: the platform's own
// binds GL through the GPU driver when it is made, and EGL10.EGL_NO_CONTEXT is made when EGL10
// loads. No machine here has that driver, so this handle binds nothing.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long context) {
    }

    @Override
    public GL getGL() {
        return null;
    }
}
