/*
 * Drives a CustomGLSurfaceView's config chooser, context factory and EglHelper against a
 * dynamic-proxy EGL10 whose answers come from this test's fields. The proxy logs each method name
 * into asked, reports the current configs array from eglChooseConfig, and reads config attributes
 * from the attributes map. It also keeps the last config spec and context attribute list for
 * assertions. makeView builds a fresh view with client version 2 and its three EGL collaborators
 * before each test, then installs the proxy in EGLContext.egl. windowFailures and noSurface steer
 * eglCreateWindowSurface so the helper's retry and failure paths can be reached.
 */
package com.meldavex.jet;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

import android.opengl.EGL14;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.SizeConfigChooser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The EGL helpers on a CustomGLSurfaceView. A GPU is a device, so EGL here is a stand-in that
 * answers from the configs a test gives it and records what it is asked; EGLContext.getEGL, from
 * stubs/device, hands it to EglHelper.initialize.
 */
@RunWith(RobolectricTestRunner.class)
public class EglTest {
    /**
     * Method names in call order, one entry per proxy call including eglGetError; tests clear it
     * right before the span they check.
     */
    private final List<String> asked = new ArrayList<>();
    /**
     * Keyed by config identity; each list alternates attribute name and value, and
     * eglGetConfigAttrib walks it two at a time.
     */
    private final Map<EGLConfig, int[]> attributes = new HashMap<>();
    /**
     * Empty until a test fills it, so a chooser sees zero matches by default.
     */
    private EGLConfig[] configs = new EGLConfig[0];
    private int[] lastSpec;
    /**
     * Stays null when the factory passes no attribute list.
     */
    private int[] lastContextAttributes;
    /**
     * Post-decremented per window-surface call: at 1 the call throws and leaves 0, at 0 it
     * succeeds and leaves -1, and it keeps succeeding from then on.
     */
    private int windowFailures = 1;
    /**
     * When set, a window-surface call that gets past windowFailures returns EGL_NO_SURFACE instead
     * of a surface.
     */
    private boolean noSurface;
    private final EGLDisplay display = new EGLDisplay() {};
    private CustomGLSurfaceView view;

    /**
     * Each call makes a distinct config object with stencil fixed at 0, so two configs with equal
     * sizes still differ by identity and assertSame can single out the wanted one.
     */
    private EGLConfig config(int red, int green, int blue, int alpha, int depth) {
        EGLConfig config = new EGLConfig() {};
        attributes.put(config, new int[]{EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue,
                EGL10.EGL_ALPHA_SIZE, alpha, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, 0});
        return config;
    }

    /**
     * Every call is logged before dispatch, so asked also records calls whose result the handler
     * ignores.
     */
    private final EGL10 egl = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[]{EGL10.class}, (proxy, method, args) -> {
        asked.add(method.getName());
        switch (method.getName()) {
            case "eglChooseConfig":
                // The spec is kept whether or not configs are requested; args[2] is null on the
                // counting call and holds the output array on the filling call.
                lastSpec = (int[]) args[1];
                if (args[2] != null) {
                    System.arraycopy(configs, 0, args[2], 0, configs.length);
                }
                ((int[]) args[4])[0] = configs.length;
                return true;
            case "eglGetConfigAttrib":
                int[] all = attributes.get(args[1]);
                // An attribute absent from the pair list returns false and leaves the out value
                // untouched.
                for (int i = 0; i < all.length; i += 2) {
                    if (all[i] == (Integer) args[2]) {
                        ((int[]) args[3])[0] = all[i + 1];
                        return true;
                    }
                }
                return false;
            case "eglCreateContext":
                lastContextAttributes = (int[]) args[3];
                // A new context object on each call, whose GL is null.
                return new EGLContext() {
                    @Override
                    public GL getGL() {
                        return null;
                    }
                };
            case "eglCreateWindowSurface":
                // Throws while the counter was above zero before decrementing.
                if (windowFailures-- > 0) {
                    throw new IllegalArgumentException("no window yet");
                }
                return noSurface ? EGL10.EGL_NO_SURFACE : new EGLSurface() {};
            case "eglGetDisplay":
                return display;
            case "eglGetError":
                return EGL10.EGL_SUCCESS;
            // Anything else, such as eglMakeCurrent, eglDestroySurface or eglTerminate, returns
            // true when its result is boolean and null otherwise.
            default:
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }
    });

    @Before
    public void makeView() {
        view = new CustomGLSurfaceView(RuntimeEnvironment.getApplication());
        view.eglContextClientVersion = 2;
        // Asks for 8-bit red, green and blue with a depth of at least 16.
        view.eglConfigChooser = new SizeConfigChooser(view, 8, 8, 8, 16);
        view.eglContextFactory = new EglContextFactory(view);
        view.eglWindowSurfaceFactory = new EglWindowSurfaceFactory();
        EGLContext.egl = egl;
    }

    @Test
    public void theChooserPicksTheFirstExactColourConfigWithEnoughDepthAndNoAlpha() {
        EGLConfig wanted = config(8, 8, 8, 0, 16);
        // Candidates in order: has alpha, depth 8 too shallow, 5-6-5 colour, the exact wanted
        // config, then an exact one with depth 24; the chooser must take the fourth, so a later
        // config with more depth does not displace an earlier acceptable one.
        configs = new EGLConfig[]{config(8, 8, 8, 8, 24), config(8, 8, 8, 0, 8), config(5, 6, 5, 0, 24), wanted, config(8, 8, 8, 0, 24)};
        assertSame(wanted, view.eglConfigChooser.chooseConfig(egl, display));
        // Alpha is not in the spec; the renderable-type pair for ES2 precedes EGL_NONE.
        assertArrayEquals(new int[]{EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE}, lastSpec);

        // An alpha-only list and an empty list must both end in IllegalArgumentException.
        for (EGLConfig[] none : new EGLConfig[][]{{config(8, 8, 8, 8, 24)}, {}}) {
            configs = none;
            try {
                view.eglConfigChooser.chooseConfig(egl, display);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }

        view.eglContextClientVersion = 1;
        configs = new EGLConfig[]{wanted};
        assertSame(wanted, new SizeConfigChooser(view, 8, 8, 8, 16).chooseConfig(egl, display));
        // With client version 1 the spec drops the renderable-type pair: four size pairs plus
        // EGL_NONE make 9 ints.
        assertEquals(9, lastSpec.length);
    }

    @Test
    public void theContextFactoryAsksForTheViewsClientVersion() {
        view.eglContextFactory.createContext(egl, display, null);
        assertArrayEquals(new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE}, lastContextAttributes);
        // Version 0 makes the factory pass a null attribute list rather than a version pair.
        view.eglContextClientVersion = 0;
        view.eglContextFactory.createContext(egl, display, null);
        assertNull(lastContextAttributes);
    }

    @Test
    public void theHelperBindsRetriesAndReleasesThroughTheViewsFactories() {
        EGLConfig wanted = config(8, 8, 8, 0, 24);
        configs = new EGLConfig[]{wanted};
        EglHelper helper = new EglHelper(new WeakReference<>(view));
        // Picks the config through the view's chooser and creates the context, reaching EGL
        // through EGLContext.egl.
        helper.initialize();
        assertSame(wanted, helper.config);
        assertTrue(helper.context != null);

        // An interrupt ends the retries, and EGL_NO_SURFACE fails this call alone.
        Thread.currentThread().interrupt();
        // windowFailures is still 1, so surface creation throws and the set interrupt flag stops a
        // second try; Thread.interrupted then both checks and clears the flag so the later calls
        // run normally.
        assertTrue(!helper.makeCurrent());
        assertTrue(Thread.interrupted());
        // windowFailures is now 0, so creation succeeds but yields EGL_NO_SURFACE.
        noSurface = true;
        assertTrue(!helper.makeCurrent());
        noSurface = false;
        // One more planned throw, so the retry shows up in asked.
        windowFailures = 1;
        // Clearing here limits the checked sequence to this single makeCurrent.
        asked.clear();
        assertTrue(helper.makeCurrent());
        // The first window surface fails and is retried.
        assertEquals(Arrays.asList("eglCreateWindowSurface", "eglGetError", "eglCreateWindowSurface", "eglMakeCurrent"), asked);
        EGLSurface first = helper.surface;
        // A second makeCurrent on a bound helper destroys the old surface and creates another, so
        // helper.surface changes identity.
        assertTrue(helper.makeCurrent());
        assertTrue(asked.contains("eglDestroySurface"));
        assertTrue(first != helper.surface);

        asked.clear();
        // releaseSurface unbinds with eglMakeCurrent before destroying the surface; terminate then
        // destroys the context and terminates the display, leaving all three fields null.
        helper.releaseSurface();
        helper.terminate();
        assertEquals(Arrays.asList("eglMakeCurrent", "eglDestroySurface", "eglDestroyContext", "eglTerminate"), asked);
        assertNull(helper.surface);
        assertNull(helper.context);
        assertNull(helper.display);
    }
}
