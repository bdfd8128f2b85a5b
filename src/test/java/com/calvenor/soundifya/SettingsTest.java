/*
 * Runs through the settings list and checks that each row changes only its own setting in
 * GlobalApp and shows the right subtitle or text. Rows are scrolled into view before use because
 * the list keeps holders only for visible positions. Choice rows open a list dialog, and choose()
 * picks an item from the latest dialog; info rows open a message dialog, which dialogText() reads
 * and then dismisses.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calvenor.soundifya.activity.EqualizerActivity;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 17: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the row
        // is scrolled to and settled before the lookup.
        list.scrollToPosition(position);
        Host.settle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(RecyclerView list, int position) {
        // The click goes to the row's root view, which is the view the settings code listens on,
        // not the whole item view.
        row(list, position).findViewById(R.id.content_settings_root).performClick();
        Host.settle(300);
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static boolean switchOn(RecyclerView list, int position) {
        return ((CompoundButton) row(list, position).findViewById(R.id.switch_settings)).isChecked();
    }

    /** Picks the item in the list dialog that the last tap opened. */
    private static void choose(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(item);
        Host.settle(200);
        // The dialog has to close itself once an item is picked, and the assertion checks that it
        // did.
        assertFalse(dialog.isShowing());
    }

    /** The text of the dialog that the last tap opened, from the asset. */
    private static String dialogText() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissing the dialog here keeps it from staying open over the rows tapped next.
        dialog.dismiss();
        return text;
    }

    @Test
    public void settingsScreenChangesEachSettingAndShowsTheTexts() {
        HomeActivity home = StartTest.startHome();
        PlaylistTest.pickFromDrawer(home, R.id.drawer_settings);
        RecyclerView list = home.findViewById(R.id.settings_recyclerview);

        // Row 1 opens the equalizer as a separate activity, which the shadow application records
        // as the next start.
        tap(list, 1);
        assertEquals(EqualizerActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());

        assertEquals("ColorFeel Theme", text(list, 3, R.id.subtitle_settings));
        tap(list, 3);
        // Item 1 of the theme dialog switches colorFeel off, and the subtitle has to change to
        // match.
        choose(1);
        assertFalse(GlobalApp.colorFeel);
        assertEquals("Dark Theme", text(list, 3, R.id.subtitle_settings));

        assertEquals("Shake To Forward Song", text(list, 4, R.id.subtitle_settings));
        tap(list, 4);
        // Item 2 of the sensor dialog stores "Tilt", and the subtitle then describes tilting.
        choose(2);
        assertEquals("Tilt", GlobalApp.sensorConfig);
        assertEquals("Tilt back-forth to change Song", text(list, 4, R.id.subtitle_settings));

        // each switch row changes its own setting only
        assertTrue(switchOn(list, 5) && GlobalApp.lockScreenControls);
        assertTrue(switchOn(list, 6) && GlobalApp.clearArt);
        tap(list, 5);
        assertFalse(switchOn(list, 5) || GlobalApp.lockScreenControls);
        assertTrue(GlobalApp.clearArt);
        tap(list, 6);
        assertFalse(switchOn(list, 6) || GlobalApp.clearArt);
        assertFalse(GlobalApp.lockScreenControls);

        // Rows 9 and 10 show text read from assets; only the opening of each text is compared.
        assertEquals("Version 1.0", text(list, 8, R.id.single_title_settings));
        tap(list, 9);
        assertTrue(dialogText().startsWith("Open source licenses\nThis app is built with"));
        tap(list, 10);
        assertTrue(dialogText().startsWith("Privacy policy\n\nWhat the app stores on your device"));
    }
}
