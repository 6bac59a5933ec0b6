/*
 * SurfaceView that hosts native rendering. Its constructor starts a RenderThread, fills the static
 * fields of PlatformUtility, pushes vibrator, battery, CPU and DPI facts to JetJniLib, and reads
 * the audio output rate and burst size. Activity callbacks drive the render thread through its
 * lock and wait on its paused flag. Surface callbacks set hasSurface and sizeChanged on the same
 * thread and pass the native surface and its size to JetJniLib. Touches are forwarded as pointer
 * events.
 */
package com.meldavex.jet;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import app.net.CpuDirFilter;
import app.net.CpuInfo;
import app.net.PlatformHelper;
import app.net.RenderThread;

public class VkMainSurfaceView extends SurfaceView implements SurfaceHolder.Callback, ISurfaceViewEventHandler {
    public static PerFrameProcessCallback       perFrameCallback = null;
    public final RenderThread                   renderThread;
    /**
     * Zero means no size has been passed to native code for the current surface.
     */
    public int                                  surfaceWidth     = 0;
    public int                                  surfaceHeight    = 0;
    public Context                              context          = null;

    /**
     * Orientation recorded when the surface was created; surfaceChanged acts only while it still
     * matches.
     */
    public int                                  orientation      = 0;


    @SuppressWarnings("deprecation")
    public VkMainSurfaceView(
        final FragmentActivity activity,
        final FrameLayout frameLayout,
        final Context context
    ) {
        super(context);
        this.getHolder().addCallback(this);
        // スレッドの起動
        this.renderThread = new RenderThread();
        // The thread starts before any surface exists; it learns of one through hasSurface.
        this.renderThread.start();
        PlatformUtility.activity = activity;
        PlatformUtility.view = this;
        PlatformUtility.frameLayout = frameLayout;
        PlatformUtility.context = context;
        PlatformUtility.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // バイブレーター
        PlatformUtility.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        JetJniLib.setVibrateStatus(PlatformUtility.vibrator.hasVibrator(), PlatformUtility.vibrator.hasAmplitudeControl());
        // クリップボード
        PlatformUtility.clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // バッテリー状態
        PlatformUtility.batteryStatusReceiver = new PlatformUtility.BatteryStatusReceiver();
        // Registering for the sticky battery broadcast returns its last intent at once, which
        // supplies the initial state.
        Intent batteryStatus = PlatformUtility.context.registerReceiver(PlatformUtility.batteryStatusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level over scale gives the charge fraction: a level of 57 with a scale of 100 becomes
        // 0.57.
        JetJniLib.setBatteryStatus(isCharging, (float) level / scale);
        // NOTE: 追加情報
        PlatformUtility.webViewHandler = new PlatformHelper();
        JetJniLib.setActivity(activity);
        {
            try {
                final int maxClock = CpuInfo.getMaxClock();
                int cpuCores;
                try {
                    // Counts the entries under the CPU sysfs directory that CpuDirFilter accepts.
                    // If listing fails, one core is assumed.
                    cpuCores = new File("/sys/devices/system/cpu/").listFiles(new CpuDirFilter()).length;
                } catch (final Exception ignore) {
                    // NOTE: なにもしない
                    cpuCores = 1;
                }
                // maxClock is divided by a million, so 2000000 is sent as 2.0. If getMaxClock
                // throws, no CPU info is sent at all.
                JetJniLib.setCPUInfo(maxClock / 1e6f, cpuCores);
            } catch (final Exception ex) {
            }
        }
        // 画面のDPI取得
        DisplayMetrics metrics = new DisplayMetrics();
        PlatformUtility.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Adding 0.5 before the cast rounds to the nearest integer: an xdpi of 401.7 is sent as
        // 402.
        JetJniLib.setDispDpi((int) (metrics.xdpi + 0.5f));
        // サンプリングレートを取得
        PlatformUtility.defaultSampleRate = Integer.parseInt(PlatformUtility.audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        // Both audio properties are parsed as decimal strings. parseInt throws
        // NumberFormatException if either is missing or not a number, which aborts construction.
        PlatformUtility.defaultFramesPerBurst = Integer.parseInt(PlatformUtility.audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        this.context = context;
    }

    /**
     * Wakes any render-thread wait on the lock, then runs the native teardown and releases
     * PlatformUtility's statics. context is cleared last.
     */
    public final void onActivityDestroy() {
        final RenderThread thread = this.renderThread;
        // NOTE: 待機中の描画スレッドを起こす
        synchronized (thread.lock) {
            thread.lock.notifyAll();
        }
        JetJniLib.onDestroy();
        PlatformUtility.release();
        this.context = null;
    }

    /**
     * Blocks until the render thread reports paused. An interrupt is re-flagged once waiting
     * ends, so this does not return before the pause. The gyro sensor stops only after
     * rendering has halted.
     */
    public final void onActivityPause() {
        final RenderThread thread = this.renderThread;
        // NOTE: 描画スレッドが一時停止するまで待つ
        synchronized (thread.lock) {
            // The request is set and notified under the lock, so the render thread sees it when it
            // wakes. wait() releases the lock, which lets that thread set paused.
            thread.pauseRequested = true;
            thread.lock.notifyAll();
            boolean interrupted = false;
            while (!thread.paused) {
                try {
                    thread.lock.wait();
                } catch (final InterruptedException ex) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        PlatformUtility.stopGyroSensor();
    }

    /**
     * The gyro starts before rendering resumes. This then blocks until the render thread clears
     * paused, with the same interrupt handling as onActivityPause.
     */
    public final void onActivityResume() {
        PlatformUtility.startGyroSensor();
        final RenderThread thread = this.renderThread;
        // NOTE: 描画スレッドが再開するまで待つ
        synchronized (thread.lock) {
            thread.pauseRequested = false;
            thread.lock.notifyAll();
            boolean interrupted = false;
            while (thread.paused) {
                try {
                    thread.lock.wait();
                } catch (final InterruptedException ex) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        // Touch events that the gamepad listener claims are consumed without reaching native code.
        if (GamePadListener.isDualShockEvent(event)) {
            return true;
        }
        final int action      = event.getAction();
        // Example: action 0x0105 has pointer index 1 in bits 8 to 15, and its masked action is 5,
        // ACTION_POINTER_DOWN.
        final int actionIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerCount = event.getPointerCount();
        final int x = (int) event.getX(actionIndex);
        final int y = (int) event.getY(actionIndex);
        final int id = event.getPointerId(actionIndex);
        final int maskedAction = action & MotionEvent.ACTION_MASK;
        // A move event carries new positions for every pointer at once, so each pointer is sent
        // with its own id. Other actions report only the pointer at actionIndex.
        if (maskedAction != MotionEvent.ACTION_MOVE) {
            JetJniLib.onTouch(maskedAction, id, x, y);
        } else {
            for (int i = 0; i < pointerCount; i++) {
                final int pointerId = event.getPointerId(i);
                JetJniLib.onTouch(maskedAction, pointerId, (int) event.getX(i), (int) event.getY(i));
            }
        }
        return true;
    }

    /**
     * Acts only while the orientation matches the one seen at creation, and only for a first size
     * or a changed one. For example, 1080x1920 reported twice sends a single resize.
     */
    @Override
    public final void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // NOTE: 縦横画面の場合や、縮小された場合にサイズの更新をする。
        if (this.context.getResources().getConfiguration().orientation == this.orientation
            && (
            this.surfaceWidth == 0 ||
                this.surfaceHeight == 0 ||
                this.surfaceWidth != width ||
                this.surfaceHeight != height
        )) {
            JetJniLib.setSurface(holder.getSurface());
            JetJniLib.resize(width, height);
            // Tells the render thread the size has changed; the fields below stop the same size
            // from being sent again.
            this.renderThread.sizeChanged = true;
            this.surfaceWidth = width;
            this.surfaceHeight = height;
        }
    }

    @Override
    public final void surfaceCreated(final SurfaceHolder holder) {
        this.renderThread.hasSurface = true;
        // Recorded here so surfaceChanged can ignore changes that arrive in a different
        // orientation.
        this.orientation = this.context.getResources().getConfiguration().orientation;
    }

    @Override
    public final void surfaceDestroyed(final SurfaceHolder holder) {
        final RenderThread thread = this.renderThread;
        thread.hasSurface = false;
        thread.sizeChanged = false;
        // Zeroing the size makes the next surfaceChanged send its size even if it equals the old
        // one.
        this.surfaceWidth = 0;
        this.surfaceHeight = 0;
    }

}
