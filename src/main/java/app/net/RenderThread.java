package app.net;

import com.meldavex.jet.JetJniLib;
import com.meldavex.jet.PerFrameProcessCallback;
import com.meldavex.jet.VkMainSurfaceView;

/**
 * The engine's frame loop. It answers VkMainSurfaceView's pause and resume requests at all
 * times. While not paused, with a surface that has a size, it calls JetJniLib.init once and then,
 * every frame, JetJniLib.step and VkMainSurfaceView.perFrameCallback.
 */
public final class RenderThread extends Thread {
    public final Object lock = new Object();
    public boolean pauseRequested = false;
    public boolean paused = false;
    /**
     * Set by the surface callbacks without a notify, so the loop polls them.
     */
    public volatile boolean hasSurface = false;
    public volatile boolean sizeChanged = false;

    public RenderThread() {
        super("RenderThread");
        this.setDaemon(true);
    }

    @Override
    public final void run() {
        boolean initialized = false;
        while (true) {
            synchronized (this.lock) {
                if (this.paused != this.pauseRequested) {
                    this.paused = this.pauseRequested;
                    this.lock.notifyAll();
                }
                if (this.paused || !this.hasSurface || !this.sizeChanged) {
                    try {
                        this.lock.wait(16L);
                    } catch (final InterruptedException ex) {
                        return;
                    }
                    continue;
                }
            }
            if (!initialized) {
                JetJniLib.init();
                initialized = true;
            }
            JetJniLib.step(0);
            final PerFrameProcessCallback callback = VkMainSurfaceView.perFrameCallback;
            if (callback != null) {
                callback.processFrame();
            }
        }
    }
}
