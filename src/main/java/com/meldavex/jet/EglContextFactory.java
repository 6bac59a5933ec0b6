/*
 * Creates and destroys the EGL rendering context for the custom GL surface view. It requests the
 * client version that the view holds, and turns a failed destroy into an exception that carries
 * the EGL error name.
 */
package com.meldavex.jet;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public final class EglContextFactory implements CustomGLSurfaceView.EGLContextFactory {
    public final CustomGLSurfaceView view;

    public EglContextFactory(final CustomGLSurfaceView view) {
        this.view = view;
    }

    @Override
    @SuppressWarnings("UnusedAssignment")
    public final EGLContext createContext(final EGL10 egl,
                                          final EGLDisplay display,
                                          final EGLConfig config) {
        int[] attrib_list = {EGL14.EGL_CONTEXT_CLIENT_VERSION, this.view.eglContextClientVersion, EGL10.EGL_NONE};
        // Version 0 sends no attribute list, so EGL creates a context of its default version
        // without a client-version request.
        if (this.view.eglContextClientVersion == 0) {
            attrib_list = null;
        }
        // EGL_NO_CONTEXT as the share context means no objects are shared with other contexts.
        return egl.eglCreateContext(
            display, config, EGL10.EGL_NO_CONTEXT, attrib_list
        );
    }

    @Override
    public final void destroyContext(final EGL10 egl,
                                     final EGLDisplay display,
                                     final EGLContext eglContext) {
        if (!egl.eglDestroyContext(display, eglContext)) {
            throw new RuntimeException(EglHelper.describeError(egl.eglGetError(), "eglDestroyContex"));
        }
    }
}
