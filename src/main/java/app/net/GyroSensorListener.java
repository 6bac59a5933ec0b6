package app.net;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.meldavex.jet.PlatformUtility;

/**
 * Copies the gyroscope's rotation rates around x, y and z into PlatformUtility.gyroRotation, where
 * the cppGetGyroSensorRotate getters read them.
 */
public final class GyroSensorListener implements SensorEventListener {
    @Override
    public final void onSensorChanged(final SensorEvent event) {
        final float[] rotation = PlatformUtility.gyroRotation;
        if (rotation != null) {
            System.arraycopy(event.values, 0, rotation, 0, 3);
        }
    }

    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }
}
