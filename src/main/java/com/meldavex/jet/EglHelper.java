/*
 * Wraps one EGL display, config, context and window surface for the custom GL surface view,
 * reaching the view through a weak reference. initialize must run first: it opens the default
 * display, then picks the config and creates the context through the view's chooser and factory.
 * makeCurrent builds a surface for the view's holder and binds it with that context.
 * releaseSurface unbinds and destroys the surface, and terminate destroys the context and closes
 * the display. Whenever the view has been collected, the factory calls are skipped and only the
 * references are cleared.
 */
package com.meldavex.jet;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EGLの呼び出しのヘルパークラス
 */
public final class EglHelper {
    /**
     * Weak, so this helper does not keep a collected view alive; each use rechecks get() before
     * touching the view's factories.
     */
    public final WeakReference<CustomGLSurfaceView> viewRef;
    public EGL10 egl;
    public EGLDisplay display;
    public EGLSurface surface;
    public EGLConfig config;
    public EGLContext context;

    public EglHelper(final WeakReference<CustomGLSurfaceView> viewRef) {
        this.viewRef = viewRef;
    }

    /**
     * Turns an EGL error code into "command failed: NAME". A code not listed here is printed in
     * hex, so an unlisted 255 gives "x failed: 0xff".
     */
    public static String describeError(final int error, final String command) {
        final String name;
        if (error == EGL10.EGL_SUCCESS) {
            name = "EGL_SUCCESS";
        } else if (error == EGL10.EGL_NOT_INITIALIZED) {
            name = "EGL_NOT_INITIALIZED";
        } else if (error == EGL10.EGL_BAD_ACCESS) {
            name = "EGL_BAD_ACCESS";
        } else if (error == EGL10.EGL_BAD_ALLOC) {
            name = "EGL_BAD_ALLOC";
        } else if (error == EGL10.EGL_BAD_ATTRIBUTE) {
            name = "EGL_BAD_ATTRIBUTE";
        } else if (error == EGL10.EGL_BAD_CONTEXT) {
            name = "EGL_BAD_CONTEXT";
        } else if (error == EGL10.EGL_BAD_CONFIG) {
            name = "EGL_BAD_CONFIG";
        } else if (error == EGL10.EGL_BAD_CURRENT_SURFACE) {
            name = "EGL_BAD_CURRENT_SURFACE";
        } else if (error == EGL10.EGL_BAD_DISPLAY) {
            name = "EGL_BAD_DISPLAY";
        } else if (error == EGL10.EGL_BAD_SURFACE) {
            name = "EGL_BAD_SURFACE";
        } else if (error == EGL10.EGL_BAD_MATCH) {
            name = "EGL_BAD_MATCH";
        } else if (error == EGL10.EGL_BAD_PARAMETER) {
            name = "EGL_BAD_PARAMETER";
        } else if (error == EGL10.EGL_BAD_NATIVE_PIXMAP) {
            name = "EGL_BAD_NATIVE_PIXMAP";
        } else if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
            name = "EGL_BAD_NATIVE_WINDOW";
        } else if (error == EGL11.EGL_CONTEXT_LOST) {
            name = "EGL_CONTEXT_LOST";
        } else {
            name = "0x" + Integer.toHexString(error);
        }
        return command + " failed: " + name;
    }

    /**
     * Returns true only when a surface exists and eglMakeCurrent succeeds. The three checks
     * require that initialize has run. Any surface from an earlier call is unbound and destroyed
     * first, so the helper holds at most one surface.
     */
    public final boolean makeCurrent() {
        if (this.egl == null) {
            throw new RuntimeException("egl not initialized");
        }
        if (this.display == null) {
            throw new RuntimeException("eglDisplay not initialized");
        }
        if (this.config == null) {
            throw new RuntimeException("mEglConfig not initialized");
        }
        // NOTE: 以前の状態をクリアする。
        this.releaseSurface();
        final CustomGLSurfaceView view = this.viewRef.get();
        // With no view, no surface is made. Otherwise creation is retried every 10 ms for as long
        // as it yields null, until an interrupt, which stays flagged. EGL_NO_SURFACE or an
        // interrupt ends the loop and leads to a false return. eglGetError clears the pending
        // error so later checks do not see it.
        if (view == null) {
            this.surface = null;
        } else {
            // NOTE: surfaceの生成
            while (this.surface == null) {
                this.surface = view.eglWindowSurfaceFactory.createSurface(this.egl, this.display, this.config, view.getHolder());
                if (this.surface == null
                    || this.surface == EGL10.EGL_NO_SURFACE
                ) {
                    this.egl.eglGetError();
                    try {
                        Thread.sleep(10L);
                    } catch (final InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        if (this.surface == null || this.surface == EGL10.EGL_NO_SURFACE) {
            this.egl.eglGetError();
            return false;
        } else {
            // The same surface serves as both draw and read target, bound to the context made by
            // initialize.
            final boolean result = egl.eglMakeCurrent(this.display, this.surface, this.surface, this.context);
            if (!result) {
                describeError(egl.eglGetError(), "eglMakeCurrent");
            }
            return result;
        }
    }

    /**
     * The surface is unbound from the current thread before it is destroyed. EGL_NO_SURFACE is
     * dropped without either. Any other surface reference is dropped, even when the view is gone
     * and the factory cannot destroy it.
     */
    public final void releaseSurface() {
        if (this.surface != null) {
            if (this.surface != EGL10.EGL_NO_SURFACE) {
                this.egl.eglMakeCurrent(this.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT
                );
                final CustomGLSurfaceView view = this.viewRef.get();
                if (view != null) {
                    view.eglWindowSurfaceFactory.destroySurface(this.egl,
                        this.display, this.surface
                    );
                }
            }
            this.surface = null;
        }
    }

    /**
     * Destroys the context before terminating the display it belongs to, and leaves the surface to
     * releaseSurface. Fields are nulled even when the view is gone, so a second call does nothing.
     */
    public final void terminate() {
        if (this.context != null) {
            final CustomGLSurfaceView view = this.viewRef.get();
            if (view != null) {
                view.eglContextFactory.destroyContext(
                    this.egl,
                    this.display,
                    this.context
                );
            }
            this.context = null;
        }
        if (this.display != null) {
            this.egl.eglTerminate(this.display);
            this.display = null;
        }
    }

    public final void initialize() {
        this.egl = (EGL10) EGLContext.getEGL();
        this.display = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (this.display == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed");
        }
        // eglInitialize writes the major and minor EGL version here; they are not used afterwards.
        final int[] version = new int[2];
        if (!egl.eglInitialize(this.display, version)) {
            throw new RuntimeException("eglInitialize failed");
        } else {
            final CustomGLSurfaceView view = this.viewRef.get();
            // With the view collected there is no chooser or factory, so context stays null and
            // the check below throws.
            if (view == null) {
                this.config = null;
                this.context = null;
            } else {
                this.config = view.eglConfigChooser.chooseConfig(
                    this.egl, this.display
                );
                this.context = view.eglContextFactory.createContext(
                    this.egl, this.display, this.config
                );
            }
            // EGL_NO_CONTEXT also counts as failure. context is nulled so that terminate will not
            // try to destroy it.
            if (this.context == null || this.context == EGL10.EGL_NO_CONTEXT) {
                this.context = null;
                throw new RuntimeException(describeError(this.egl.eglGetError(), "createContext"));
            }
            // No surface exists yet; makeCurrent creates it.
            this.surface = null;
        }
    }
}
