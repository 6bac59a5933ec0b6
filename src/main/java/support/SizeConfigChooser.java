package support;

import com.meldavex.jet.CustomGLSurfaceView;
import com.meldavex.jet.EglConfigChooser;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Asks EGL for configs with at least the given colour and depth sizes; EglConfigChooser then
 * picks the first with exactly these colour sizes, enough depth and no alpha.
 */
public class SizeConfigChooser extends EglConfigChooser {
    public final int redSize;
    public final int greenSize;
    public final int blueSize;
    public final int depthSize;

    public SizeConfigChooser(final CustomGLSurfaceView view, final int redSize, final int greenSize, final int blueSize, final int depthSize) {
        super(view, new int[]{
            EGL10.EGL_RED_SIZE, redSize,
            EGL10.EGL_GREEN_SIZE, greenSize,
            EGL10.EGL_BLUE_SIZE, blueSize,
            EGL10.EGL_DEPTH_SIZE, depthSize,
            EGL10.EGL_NONE
        });
        this.redSize = redSize;
        this.greenSize = greenSize;
        this.blueSize = blueSize;
        this.depthSize = depthSize;
    }

    /**
     * An attribute EGL does not report reads as 0.
     */
    public final int getConfigAttrib(final EGL10 egl, final EGLDisplay display, final EGLConfig config, final int attribute) {
        final int[] value = new int[1];
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }
}
