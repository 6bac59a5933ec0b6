/*
 * Creates and destroys window surfaces for the custom GL surface view. An IllegalArgumentException
 * from eglCreateWindowSurface becomes a null return. EglHelper.makeCurrent treats that null like
 * EGL_NO_SURFACE and retries after 10 ms.
 */
package com.meldavex.jet;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class EglWindowSurfaceFactory implements CustomGLSurfaceView.EGLWindowSurfaceFactory {
    @Override
    public final EGLSurface createSurface(final EGL10 egl,
                                          final EGLDisplay display,
                                          final EGLConfig config,
                                          final SurfaceHolder nativeWindow) {
        EGLSurface eglWindow = null;
        // The null attribute list asks EGL for the default window surface attributes.
        try {
            // NOTE: 作成に失敗した場合は null を返す
            eglWindow = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
        } catch (final IllegalArgumentException ignored) {
        }
        return eglWindow;
    }

    @Override
    public final void destroySurface(final EGL10 egl, final EGLDisplay display, final EGLSurface surface) {
        egl.eglDestroySurface(display, surface);
    }
}
