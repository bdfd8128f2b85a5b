/*
 * Drives the first-run tutorial as a user would under Robolectric and checks each choice twice:
 * first in GlobalApp's static fields, then in the default SharedPreferences after the activity is
 * closed. The first test launches through Host with a fake accelerometer. It pages with the next
 * button, opens each page's chooser and picks an item from its dialog. The second test reaches the
 * tutorial from the nav drawer of a running home screen and leaves through skip. Every tap is
 * followed by Host.settle so the app can react before the asserts, with longer waits where a
 * fragment is swapped.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.home.HomeFragment;
import com.calvenor.soundifya.home.TutorialFragment;
import com.calvenor.soundifya.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Job 2: the first-run tutorial, its pages, buttons and choice dialogs. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void userPagesThroughChoosesAndStarts() {
        // The accelerometer is added before launch so the tilt mode chosen on page 1 has a sensor
        // to listen to; this same shadow later counts the listeners.
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        HomeActivity home = (HomeActivity) Host.launch();
        ViewPager pager = home.findViewById(R.id.viewpager_tut);
        View next = home.findViewById(R.id.next_tut_container);
        TextView nextText = home.findViewById(R.id.next_tut);
        // Pages 0 to 3, and pages 1 to 3 each open a choice dialog from their text area.
        assertEquals(4, pager.getAdapter().getCount());

        next.performClick();
        Host.settle(100);
        assertEquals(1, pager.getCurrentItem());
        // Pages are found by their tag, which matches their position in the pager.
        pager.findViewWithTag(1).findViewById(R.id.tut_text_rel).performClick();
        UserSteps.pickInDialog(2);
        assertEquals("Tilt", GlobalApp.sensorConfig);
        assertEquals("Tilt back-forth to change Song",
                ((TextView) pager.findViewWithTag(1).findViewById(R.id.tut_chooser)).getText().toString());
        // Picking Tilt starts a live demo at once, before the tutorial ends.
        assertEquals(1, sensors.getListeners().size());                      // the tilt demo

        next.performClick();
        Host.settle(100);
        pager.findViewWithTag(2).findViewById(R.id.tut_text_rel).performClick();
        UserSteps.pickInDialog(1);
        assertFalse(GlobalApp.colorFeel);

        next.performClick();
        Host.settle(100);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Start", nextText.getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.skip_tut_container).getVisibility());
        pager.findViewWithTag(3).findViewById(R.id.tut_text_rel).performClick();
        UserSteps.pickInDialog(0);
        assertFalse(GlobalApp.lockScreenControls);

        next.performClick();
        // Start ends the tutorial; a full second is allowed for the swap to HomeFragment and for
        // the demo's listener to go away.
        Host.settle(1000);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.homeContainer) instanceof HomeFragment);
        assertEquals(View.VISIBLE, home.findViewById(R.id.trackChangerLayout).getVisibility());
        assertTrue(sensors.getListeners().isEmpty());                        // the demo ended with the tutorial

        UserSteps.close(home);
        // Each key is read with a default opposite to the expected value, so a key that was never
        // written fails its assert.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertFalse(prefs.getBoolean("ShowTut", true));
        assertEquals("Tilt", prefs.getString("SensorConfig", ""));
        assertFalse(prefs.getBoolean("ColorFeel", true));
        assertFalse(prefs.getBoolean("LockScreen", true));
    }

    @Test
    public void tutorialFromTheDrawerSkipsBackToHome() {
        HomeActivity home = StartTest.startHome();
        UserSteps.pickInDrawer(home, R.id.drawer_tutorial);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.homeContainer) instanceof TutorialFragment);
        // While the tutorial shows, the track changer is hidden; skip must bring it back along
        // with trackChangerFragment.
        assertEquals(View.GONE, home.findViewById(R.id.trackChangerLayout).getVisibility());

        home.findViewById(R.id.skip_tut_container).performClick();
        Host.settle(800);
        assertNotNull(home.trackChangerFragment);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.homeContainer) instanceof HomeFragment);
        assertEquals(View.VISIBLE, home.findViewById(R.id.trackChangerLayout).getVisibility());
    }
}
