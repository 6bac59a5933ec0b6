// Stand-in for the device's audio output facts, which Robolectric does not give: a Robolectric
// shadow that answers AudioManager.getProperty for the output sample rate and burst size as a
// typical phone does. Everything else stays with Robolectric's own AudioManager shadow.
package device;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowAudioProperties extends ShadowAudioManager {
    public static final String OUTPUT_SAMPLE_RATE = "48000";
    public static final String OUTPUT_FRAMES_PER_BUFFER = "192";

    @Implementation
    protected String getProperty(String key) {
        if (AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key)) {
            return OUTPUT_SAMPLE_RATE;
        }
        if (AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER.equals(key)) {
            return OUTPUT_FRAMES_PER_BUFFER;
        }
        return null;
    }
}
