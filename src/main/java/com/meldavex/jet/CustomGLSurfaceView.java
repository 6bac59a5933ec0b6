/*
 * Carries EGL setup on a plain SurfaceView as public fields that the owner fills before use. The
 * nested interfaces split that setup into choosing a config, creating and destroying a context,
 * and creating and destroying a window surface.
 */
package com.meldavex.jet;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * A SurfaceView that holds the EGL client version and the three EGL factories EglHelper works
 * through.
 */
public class CustomGLSurfaceView extends SurfaceView {
    /**
     * Starts at 0, and the three factories start at null; nothing in this class sets them.
     */
    public int eglContextClientVersion = 0;
    public EGLConfigChooser eglConfigChooser = null;
    public EGLContextFactory eglContextFactory = null;
    public EGLWindowSurfaceFactory eglWindowSurfaceFactory = null;

    public CustomGLSurfaceView(final Context context) {
        super(context);
    }

    public interface EGLConfigChooser {
        EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
    }

    public interface EGLContextFactory {
        EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config);

        void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
    }

    public interface EGLWindowSurfaceFactory {
        /**
         * The SurfaceHolder is passed in as the native window that the surface is made for.
         */
        EGLSurface createSurface(EGL10 egl, EGLDisplay display, EGLConfig config, SurfaceHolder nativeWindow);

        void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface);
    }
}
