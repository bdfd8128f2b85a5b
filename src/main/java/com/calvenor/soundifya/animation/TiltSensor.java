/*
 * Registers itself for accelerometer events in start and unregisters in stop. Each event both
 * moves the views in proportion to the tilt and runs an armed switch that turns a strong tilt into
 * a single step of number. stop must follow start, which stores the manager and the views.
 */
package com.calvenor.soundifya.animation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The tutorial's "tilt to change track" demo, driven by the accelerometer: the frame leans with
 * the phone and the track number in the text slides the same way. Tilting far to the right or
 * left steps the number up or down once; the phone must come back near level before the next
 * step. Runs until stop().
 */
public class TiltSensor implements SensorEventListener {

    private static final float MAX_LEAN = 30f;          // degrees of frame rotation at full tilt
    private static final float STEP_TILT = 6f;          // m/s^2 along x that steps the number
    private static final float LEVEL_TILT = 2f;         // m/s^2 along x counted as level again

    private SensorManager sensorManager;
    private FrameLayout frame;
    private TextView text;
    private int number = 1;
    private boolean armed = true;

    public void start(FrameLayout frame, TextView text) {
        this.frame = frame;
        this.text = text;
        text.setText(String.valueOf(number));
        sensorManager = (SensorManager) frame.getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        frame.setRotation(0);
        text.setTranslationX(0);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // x is positive when the phone's left edge is down, negative when its right edge is down.
        float tilt = -event.values[0] / SensorManager.GRAVITY_EARTH;
        // Clamped to the range -1 to 1. For example, x = -4.9 gives a tilt of about 0.5, which is
        // 15 degrees of lean and a shift of an eighth of the frame width.
        tilt = Math.max(-1f, Math.min(1f, tilt));
        frame.setRotation(tilt * MAX_LEAN);
        text.setTranslationX(tilt * frame.getWidth() / 4);

        float x = Math.abs(event.values[0]);
        // Between 2 and 6 neither branch changes armed, so the tilt has to drop below 2 before
        // another step. For example, x = -7 steps 1 to 2 once, and holding it there does nothing
        // more.
        if (armed && x > STEP_TILT) {
            // Negative x (right edge down) counts up; the other way counts down, but never below
            // 1.
            number = event.values[0] < 0 ? number + 1 : Math.max(1, number - 1);
            text.setText(String.valueOf(number));
            armed = false;
        } else if (x < LEVEL_TILT) {
            armed = true;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
