/*
 * Exercises a launched MainActivity's render thread, touch forwarding, game pad selection,
 * vibration and gyroscope reads, checking the strings in ShadowJniLib.calls and the step counter
 * on ShadowJetJniLib. The static pad and vibration state in GamePadListener and PlatformUtility
 * outlives a single activity, so it is reset before each launch, and the activity is torn down
 * after each test. Frames run two ways: on the render thread once the surface has a size, and
 * synchronously through VkMainSurfaceView.perFrameCallback.processFrame, whose calls frame()
 * collects.
 */
package jp.co.meldavex.BLUE;

import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.meldavex.jet.GamePadListener;
import com.meldavex.jet.PlatformUtility;
import com.meldavex.jet.VkMainSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static jp.co.meldavex.BLUE.ShadowJniLib.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The render loop, touch, game pads, vibration and the gyroscope, from a launched MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameInputTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // Resetting these statics before launch gives every test the same starting pad,
        // vibration-strength and pad-level state, whatever an earlier test left behind.
        GamePadListener.padInputDeviceId = 0;
        GamePadListener.padPlatformType = 1;
        PlatformUtility.lastVibrateStrength = 0;
        PlatformUtility.padVibrateLevels[0] = 0;
        controller = App.launch();
        activity = controller.get();
    }

    @After
    public void close() {
        // Runs the full teardown so each test's activity is destroyed before the next launch.
        controller.pause().stop().destroy();
    }

    @Test
    public void framesRunOnceTheSurfaceHasASizeAndStopWhilePaused() throws Exception {
        VkMainSurfaceView view = activity.surfaceView;
        SurfaceHolder holder = view.getHolder();
        int start = ShadowJetJniLib.steps.get();
        // A created surface with no size yet must not step the engine: the count is unchanged
        // after 100 ms.
        view.surfaceCreated(holder);
        Thread.sleep(100);
        assertEquals(start, ShadowJetJniLib.steps.get());

        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        assertTrue(calls.contains("resize 1080 1920"));
        // The engine is resized first, then more than five steps must run before
        // ShadowJniLib.await gives up.
        assertTrue(ShadowJniLib.await(() -> ShadowJetJniLib.steps.get() > start + 5));
        assertEquals(1, Collections.frequency(calls, "init"));
        // Each frame's callback searches for a pad.
        assertTrue(calls.contains("setPadConnect false"));

        // Pausing freezes the step count; resuming restarts steps without a second init.
        controller.pause();
        int paused = ShadowJetJniLib.steps.get();
        Thread.sleep(100);
        assertEquals(paused, ShadowJetJniLib.steps.get());
        controller.resume();
        assertTrue(ShadowJniLib.await(() -> ShadowJetJniLib.steps.get() > paused + 5));
        assertEquals(1, Collections.frequency(calls, "init"));

        view.surfaceDestroyed(holder);
        // Cleared after surfaceDestroyed so the assertion sees only the resize sent by the new
        // surfaceChanged.
        calls.clear();
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        assertTrue(calls.contains("resize 1080 1920"));
    }

    /**
     * One pointer per float pair, pointer ids 0, 1, ... in argument order; down and event time are
     * both now, precision 1, and meta, button, edge and flag fields 0.
     */
    private static MotionEvent touch(int deviceId, int source, int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, deviceId, 0, source, 0);
    }

    @Test
    public void touchesReachTheEngine() {
        VkMainSurfaceView view = activity.surfaceView;
        calls.clear();
        int screen = InputDevice.SOURCE_TOUCHSCREEN;
        assertTrue(view.onTouchEvent(touch(0, screen, MotionEvent.ACTION_DOWN, new float[]{10, 20})));
        // Pointer index 1 is shifted into the action, so the masked action is 5 and only pointer
        // id 1 at (30,40) is reported.
        assertTrue(view.onTouchEvent(touch(0, screen, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[]{10, 20}, new float[]{30, 40})));
        // A move reports every pointer, one onTouch call each.
        assertTrue(view.onTouchEvent(touch(0, screen, MotionEvent.ACTION_MOVE, new float[]{11, 21}, new float[]{31, 41})));
        // A DualShock's touch pad reports as a mouse: swallowed.
        attachPad(41, 0x054C, 0x09CC, InputDevice.SOURCE_MOUSE);
        // The event is still consumed (true) but adds no onTouch call.
        assertTrue(view.onTouchEvent(touch(41, InputDevice.SOURCE_MOUSE, MotionEvent.ACTION_DOWN, new float[]{50, 60})));
        // onTouch is handed the masked action first, then the pointer id.
        assertEquals(Arrays.asList("onTouch 0 0 10 20", "onTouch 5 1 30 40", "onTouch 2 0 11 21", "onTouch 2 1 31 41"), calls);
    }

    /**
     * Registers the device through the InputManager shadow, always with a vibrator, so frames and
     * pad vibration can find it by id.
     */
    private void attachPad(int id, int vendorId, int productId, int sources) {
        InputManager inputManager = activity.getSystemService(InputManager.class);
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(id).setName("pad " + id)
                .setVendorId(vendorId).setProductId(productId).setSources(sources).setHasVibrator(true).build());
    }

    /**
     * Returns the live calls list itself, so the next frame() clears what a caller still holds.
     */
    private List<String> frame() {
        calls.clear();
        VkMainSurfaceView.perFrameCallback.processFrame();
        return calls;
    }

    @Test
    public void eachFrameTellsTheEngineThePadItPicks() {
        // With no pad, the frame reports disconnected, platform type 0, device id 0 and a vibrate
        // status with both flags false.
        assertEquals(Arrays.asList("setPadConnect false", "setPadPlatformType 0", "setPadInputDeviceId 0",
                "setPadVibrateStatus 0 false false"), frame());
        // Devices 11 and 13 are gamepads, 12 a joystick, and 14 carries 12's vendor and product
        // ids with only keyboard source.
        attachPad(11, 0x054C, 0x05C4, InputDevice.SOURCE_GAMEPAD);
        attachPad(12, 0x045E, 0x02EA, InputDevice.SOURCE_JOYSTICK);
        attachPad(13, 0x1234, 0x0001, InputDevice.SOURCE_GAMEPAD);
        attachPad(14, 0x045E, 0x02EA, InputDevice.SOURCE_KEYBOARD);
        List<String> told = frame();
        // The pick is 12, not 11, which has the lowest id, nor 14, which shares 12's ids.
        assertEquals(Arrays.asList("setPadConnect true", "setPadPlatformType 1", "setPadInputDeviceId 12"), told.subList(0, 3));
        assertTrue(told.get(3).startsWith("setPadVibrateStatus 0 true"));
        // The chosen id is also kept in the static field.
        assertEquals(12, GamePadListener.padInputDeviceId);
    }

    @Test
    public void keyCodesMapToButtonBits() {
        // B maps to the lowest bit, R2 to 0x2000 and C to 0x4000; a keyboard key such as A maps to
        // 0.
        assertEquals(0x0001, GamePadListener.keyCodeToButtonBit(KeyEvent.KEYCODE_BUTTON_B));
        assertEquals(0x2000, GamePadListener.keyCodeToButtonBit(KeyEvent.KEYCODE_BUTTON_R2));
        assertEquals(0x4000, GamePadListener.keyCodeToButtonBit(KeyEvent.KEYCODE_BUTTON_C));
        assertEquals(0, GamePadListener.keyCodeToButtonBit(KeyEvent.KEYCODE_A));
    }

    @Test
    public void aKeptPadSkipsTheEngineButAGenericOneIsSearchedAgain() {
        attachPad(21, 0x1234, 0x0001, InputDevice.SOURCE_GAMEPAD);
        attachPad(22, 0x057E, 0x2006, InputDevice.SOURCE_GAMEPAD);
        // Both are type 6: the listed vendor goes before the generic pad.
        assertTrue(frame().contains("setPadInputDeviceId 22"));
        // With a generic pad present the search runs again, so the engine is told about 22 again
        // though the pick is unchanged.
        assertTrue(frame().contains("setPadInputDeviceId 22"));

        attachPad(23, 0x057E, 0x2009, InputDevice.SOURCE_GAMEPAD);
        // Adding 23 changes the pick to platform type 4.
        assertTrue(frame().contains("setPadPlatformType 4"));
        // With that pad kept, the next frame sends nothing at all.
        assertEquals(Collections.emptyList(), frame());
    }

    @Test
    public void vibrationPlaysTheWaveformInSegments() {
        PlatformUtility.cppVibrate(12000, 128);
        // 12000 is split into segments 5000, 5000 and 2000 after a leading 3.
        assertArrayEquals(new long[]{3, 5000, 5000, 2000}, shadowOf(PlatformUtility.vibrator).getPattern());
        PlatformUtility.cppVibrate(0, 128);
        // Zero duration at the same strength leaves the earlier pattern in place.
        assertArrayEquals(new long[]{3, 5000, 5000, 2000}, shadowOf(PlatformUtility.vibrator).getPattern());
        PlatformUtility.cppVibrate(0, 64);
        // Strength 64 at zero duration replaces the pattern, now ending 4997.
        assertArrayEquals(new long[]{3, 5000, 5000, 4997}, shadowOf(PlatformUtility.vibrator).getPattern());
        PlatformUtility.cppVibrate(0, 0);
        // Strength 0 cancels the vibrator.
        assertTrue(shadowOf(PlatformUtility.vibrator).isCancelled());

        attachPad(31, 0x054C, 0x0CE6, InputDevice.SOURCE_GAMEPAD);
        // Vibrating attached pad 31 records the level 100 in padVibrateLevels.
        PlatformUtility.cppPadVibrate(31, 0, 12000, 100);
        assertEquals(100, PlatformUtility.padVibrateLevels[0]);
    }

    @Test
    public void theGyroscopeIsReadBackUntilTerm() {
        SensorManager sensorManager = activity.getSystemService(SensorManager.class);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensorManager).addSensor(gyroscope);
        PlatformUtility.cppInitSensorManager();
        // The values arrive as rotations about X, Y and Z, read back unchanged.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[]{0.5f, -1.5f, 2.5f}).build());
        assertEquals(0.5f, PlatformUtility.cppGetGyroSensorRotateX(), 0f);
        assertEquals(-1.5f, PlatformUtility.cppGetGyroSensorRotateY(), 0f);
        assertEquals(2.5f, PlatformUtility.cppGetGyroSensorRotateZ(), 0f);

        // Pausing unregisters the gyroscope listener and resuming registers it again.
        controller.pause();
        assertFalse(shadowOf(sensorManager).hasListener(PlatformUtility.gyroSensorListener));
        controller.resume();
        assertTrue(shadowOf(sensorManager).hasListener(PlatformUtility.gyroSensorListener));

        // After term the reads return 0.
        PlatformUtility.cppTermSensorManager();
        assertEquals(0f, PlatformUtility.cppGetGyroSensorRotateX(), 0f);
    }
}
