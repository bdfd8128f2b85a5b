/*
 * Host stand-in: the phone's visualizer effect. Robolectric's visualizer leaves out the two static
 * queries that a phone answers (the capture sizes it offers and its fastest capture rate), so a
 * visualizer can't be set up; this one answers them as a phone does. Installed through
 * robolectric.properties, never named by main code.
 */
package com.calvenor.soundifya.host;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class PhoneVisualizer extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    /** In milliHertz. */
    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
