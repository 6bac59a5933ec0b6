/*
 * Selects the EGL framebuffer config for the custom GL surface view. The constructor stores the
 * attribute list, and extends it to require ES 2 rendering when the view's client version is 2.
 * chooseConfig asks EGL for the matching configs in two passes: the first only counts them, and
 * the second fills an array of that size. It returns the first config whose depth meets the
 * minimum, whose red, green and blue sizes match exactly, and which has no alpha channel.
 */
package com.meldavex.jet;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import support.SizeConfigChooser;

/**
 * An EGL config chooser. The EGL surface view will call
 * {@link #chooseConfig(EGL10, EGLDisplay)} during startup to
 * choose the EGL config to use during rendering.
 */
public abstract class EglConfigChooser implements CustomGLSurfaceView.EGLConfigChooser {
    public final CustomGLSurfaceView view;
    public final int[] configSpec;

    /**
     * configSpec must hold at least its terminating EGL_NONE and end with it. For version 2 that
     * terminator is overwritten by the new pair and then appended again.
     */
    public EglConfigChooser(final CustomGLSurfaceView view, final int[] configSpec) {
        this.view = view;
        if (this.view.eglContextClientVersion == 2) {
            // NOTE: 指定したOpenGLのバージョンの対応を確認する
            final int[] filteredConfigSpec = new int[configSpec.length + 2];
            // Example: a spec of five ints (two key/value pairs plus EGL_NONE) gives
            // renderableIndex 4. The result is a seven-int copy that ends RENDERABLE_TYPE, ES2
            // bit, EGL_NONE.
            final int renderableIndex      = configSpec.length - 1;
            // NOTE: 終端のEGL_NONEを除いてコピーする
            System.arraycopy(configSpec, 0, filteredConfigSpec, 0, renderableIndex);
            filteredConfigSpec[renderableIndex] = EGL10.EGL_RENDERABLE_TYPE;
            filteredConfigSpec[renderableIndex + 1] = EGL14.EGL_OPENGL_ES2_BIT;
            filteredConfigSpec[renderableIndex + 2] = EGL10.EGL_NONE;
            this.configSpec = filteredConfigSpec;
        } else {
            this.configSpec = configSpec;
        }
    }

    @Override
    public final EGLConfig chooseConfig(final EGL10 egl, final EGLDisplay display) {
        final int[] num_config  = new int[1];
        // With a null array and size 0, this call only reports how many configs match.
        if (!egl.eglChooseConfig(display, this.configSpec, null, 0, num_config)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }
        final int numConfigs = num_config[0];
        if (numConfigs <= 0) {
            throw new IllegalArgumentException(
                "No configs match configSpec"
            );
        }
        final EGLConfig[] configs    = new EGLConfig[numConfigs];
        // This second call fills an array sized from that count. The cast below throws
        // ClassCastException unless this instance is a SizeConfigChooser, which supplies the
        // wanted sizes and the attribute lookup.
        if (!egl.eglChooseConfig(display, this.configSpec, configs, numConfigs, num_config)) {
            throw new IllegalArgumentException("eglChooseConfig#2 failed");
        }
        // NOTE: 指定された色深度・デプスに一致し、アルファを持たない設定を探す
        final SizeConfigChooser chooser = (SizeConfigChooser) this;
        EGLConfig eglconfig = null;
        for (int i = 0; i < numConfigs; i++) {
            final EGLConfig config = configs[i];
            final int depthSize   = chooser.getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
            final int stencilSize = chooser.getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
            // Any stencil size passes; only depth has a lower bound.
            if (depthSize >= chooser.depthSize && stencilSize >= 0) {
                final int redSize   = chooser.getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
                final int greenSize = chooser.getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
                final int blueSize  = chooser.getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
                final int alphaSize = chooser.getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
                if (redSize == chooser.redSize && greenSize == chooser.greenSize
                    && blueSize == chooser.blueSize && alphaSize == 0) {
                    eglconfig = config;
                    break;
                }
            }
        }
        if (eglconfig == null) {
            throw new IllegalArgumentException("No config chosen");
        }

        return eglconfig;
    }
}
