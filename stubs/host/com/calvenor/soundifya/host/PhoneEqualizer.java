/*
 * Host stand-in: the phone's equalizer effect. Robolectric's equalizer has five bands but no level
 * range, no centre frequencies and no presets; a phone's has all of them. This one answers as a
 * phone's five-band equalizer does (-15 to +15 dB; 60 Hz, 230 Hz, 910 Hz, 3.6 kHz, 14 kHz; ten
 * presets, and choosing one sets the band levels). Installed through robolectric.properties, never
 * named by main code.
 */
package com.calvenor.soundifya.host;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

@Implements(Equalizer.class)
public class PhoneEqualizer extends ShadowEqualizer {

    private static final int[] CENTER_FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};
    private static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Folk",
            "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"};
    private static final short[][] PRESET_LEVELS = {
            {300, 0, 0, 0, 300}, {500, 300, -200, 400, 400}, {600, 0, 200, 400, 100},
            {0, 0, 0, 0, 0}, {300, 0, 0, 200, -100}, {400, 100, 900, 300, 0},
            {500, 300, 0, 100, 300}, {400, 200, -200, 200, 400}, {-100, 200, 500, 100, -200},
            {500, 300, -100, 300, 500}};

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        byte[] key = new byte[parameter.remaining()];
        parameter.duplicate().get(key);
        int name = AudioEffect.byteArrayToInt(key, 0);
        int index = key.length >= 8 ? AudioEffect.byteArrayToInt(key, 4) : -1;
        switch (name) {
            case Equalizer.PARAM_LEVEL_RANGE:
                return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(
                        AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))));
            case Equalizer.PARAM_CENTER_FREQ:
                return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(CENTER_FREQUENCIES[index])));
            case Equalizer.PARAM_BAND_LEVEL:
                return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)));
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) PRESETS.length)));
            case Equalizer.PARAM_GET_PRESET_NAME:
                return Optional.of(ByteBuffer.wrap(Arrays.copyOf(
                        PRESETS[index].getBytes(StandardCharsets.ISO_8859_1), PRESETS[index].length() + 1)));
            default:
                return super.getDefaultParameter(parameter);
        }
    }

    /** Choosing a preset sets every band to the preset's level, as the phone's effect does. */
    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        int status = super.native_setParameter(psize, param, vsize, value);
        if (status == 0 && AudioEffect.byteArrayToInt(param, 0) == Equalizer.PARAM_CURRENT_PRESET) {
            short preset = AudioEffect.byteArrayToShort(value, 0);
            for (int band = 0; band < CENTER_FREQUENCIES.length; band++) {
                byte[] key = AudioEffect.concatArrays(
                        AudioEffect.intToByteArray(Equalizer.PARAM_BAND_LEVEL), AudioEffect.intToByteArray(band));
                super.native_setParameter(key.length, key, 2, AudioEffect.shortToByteArray(PRESET_LEVELS[preset][band]));
            }
        }
        return status;
    }
}
