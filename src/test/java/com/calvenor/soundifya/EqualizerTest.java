/*
 * Robolectric tests of the equalizer screen reached through the drawer's Settings. Band, bass,
 * loudness and pre-amp controls must reach GlobalApp.equalizer and survive a restart, built-in and
 * custom presets must apply or preview, and the add button must turn into delete while a saved
 * preset is selected. Helpers slide the drawer open frame by frame and tap views with synthetic
 * touch events or dialog buttons. Between steps, Host.settle lets queued work run. The checks read
 * GlobalApp fields as well as the labels on screen.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvenor.soundifya.activity.EqualizerActivity;
import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.host.Host;
import com.calvenor.soundifya.views.SeekArc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 14: the equalizer screen. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    /** Opens the drawer and picks Settings; returns its list once its rows are laid out. */
    static RecyclerView openSettings(HomeActivity home) {
        home.drawerLayout.openDrawer(GravityCompat.START);
        // openDrawer only starts the slide; up to 40 rounds of 100 ms let it finish before the
        // menu item is used.
        for (int i = 0; i < 40 && !home.drawerLayout.isDrawerOpen(GravityCompat.START); i++) {
            frames(home, 100);
        }
        home.navigationView.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        RecyclerView settings = null;
        // Waits until the list exists and row 6 has a holder, so the rows that callers use are
        // bound; returns null if that never happens within 40 rounds.
        for (int i = 0; i < 40 && (settings == null || settings.findViewHolderForAdapterPosition(6) == null); i++) {
            frames(home, 100);
            settings = home.findViewById(R.id.settings_recyclerview);
        }
        return settings;
    }

    /** Taps the Equalizer row of Settings; returns the screen it starts. */
    static EqualizerActivity openFromSettings(HomeActivity home) {
        // Row 1 of Settings is the Equalizer entry; the click only records the start intent.
        openSettings(home).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // Robolectric only records activity starts, so the recorded intent is built into a real
        // screen here.
        EqualizerActivity equalizer = Robolectric.buildActivity(EqualizerActivity.class, started).setup().get();
        Host.settle(200);
        return equalizer;
    }

    /** The drawer slides as the screen draws its frames. */
    static void frames(HomeActivity home, long millis) {
        for (long t = 0; t < millis; t += 50) {
            Host.settle(50);
            // computeScroll moves the drawer's slide on, as drawing a frame would.
            home.drawerLayout.computeScroll();
        }
    }

    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart with the same down time, form a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the bar at the given share of its track. */
    static void tap(SeekBar bar, float share) {
        // x is measured inside the padding, so share 0 is the left end of the track and 1 its
        // right end; for a 500 px bar with 20 px padding on each side, share 0.75 gives x = 20 +
        // 0.75 × 460 = 365.
        touch(bar, bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()),
                bar.getHeight() / 2f);
    }

    static SeekBar bar(EqualizerActivity equalizer, int child) {
        LinearLayout bars = equalizer.findViewById(R.id.seek_bar_container_equalizer);
        // Each child of the container is a row with its own seekbar; children 0 and 1 are loudness
        // and pre-amp, and the bands start at child 2.
        return bars.getChildAt(child).findViewById(R.id.equalizer_seekbar);
    }

    static TextView label(EqualizerActivity equalizer, int child) {
        LinearLayout bars = equalizer.findViewById(R.id.seek_bar_container_equalizer);
        // Each row's max_seek_eq view shows its current value as text.
        return bars.getChildAt(child).findViewById(R.id.max_seek_eq);
    }

    static String text(EqualizerActivity equalizer, int id) {
        return ((TextView) equalizer.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsOpenTheEqualizerWhoseValuesReachTheEffectsAndOutliveTheApp() {
        ActivityController<HomeActivity> home = KeepAndRestoreTest.start();
        EqualizerActivity equalizer = openFromSettings(home.get());
        LinearLayout bars = equalizer.findViewById(R.id.seek_bar_container_equalizer);
        assertEquals(2 + 5, bars.getChildCount());   // loudness, pre-amp, then one per band

        tap(bar(equalizer, 2), 0.75f);              // the 60 Hz band to about +7.5 dB
        // Progress 1500 stands for level 0, so the band level is progress minus 1500, and the
        // label shows it divided by 100 as dB; progress 2250 gives level 750, shown as '7 dB'.
        int level = bar(equalizer, 2).getProgress() - 1500;
        assertTrue(level > 700);
        assertEquals(level, GlobalApp.equalizer.getBandLevel((short) 0));
        assertEquals(level / 100 + " dB", label(equalizer, 2).getText().toString());
        // Moving a band by hand makes the selected preset read Custom.
        assertEquals("Custom", text(equalizer, R.id.presetPanel));

        SeekArc bass = equalizer.findViewById(R.id.bass_boost);
        // Half the width with y at 0 is the top of the arc, which must read 50.
        touch(bass, bass.getWidth() / 2f, 0);         // the top of the arc: half way
        assertEquals("50", text(equalizer, R.id.bassProgress));
        tap(bar(equalizer, 0), 0.4f);               // loudness
        String loudness = label(equalizer, 0).getText().toString();
        // Only a lower bound is checked for loudness, while pre-amp must read exactly 8 for a tap
        // at 0.8.
        assertTrue(Integer.parseInt(loudness) >= 39);
        tap(bar(equalizer, 1), 0.8f);               // pre-amp
        String preAmp = label(equalizer, 1).getText().toString();
        assertEquals("8", preAmp);

        equalizer.findViewById(R.id.addPreset).performClick();                  // keep them as a preset
        ((EditText) dialog().findViewById(R.id.playlistnametxt)).setText("Mine");
        press(dialog().getButton(AlertDialog.BUTTON_POSITIVE));

        SwitchCompat onOff = equalizer.findViewById(R.id.switch_equalizer);
        onOff.performClick();
        // The switch writes through to GlobalApp.equalizerEnabled at once.
        assertFalse(GlobalApp.equalizerEnabled);

        equalizer.findViewById(R.id.back_toolbar_equalizer).performClick();
        home = KeepAndRestoreTest.restart(home);
        equalizer = openFromSettings(home.get());
        // After the restart every value must come back: the band level, progress 1500 plus the
        // level, bass, loudness, pre-amp, the switch off, and 'Mine' selected with the band level
        // as its first entry.
        assertEquals(level, GlobalApp.equalizer.getBandLevel((short) 0));
        assertEquals(1500 + level, bar(equalizer, 2).getProgress());
        assertEquals("50", text(equalizer, R.id.bassProgress));
        assertEquals(loudness, label(equalizer, 0).getText().toString());
        assertEquals(preAmp, label(equalizer, 1).getText().toString());
        assertFalse(((SwitchCompat) equalizer.findViewById(R.id.switch_equalizer)).isChecked());
        assertEquals("Mine", text(equalizer, R.id.presetPanel));
        assertEquals(level, GlobalApp.customPresets.get(0).getEntries().get(0).getLevel());
    }

    static AlertDialog dialog() {
        // The latest dialog shown; callers rely on it being the one that their last click opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    static void press(Button button) {
        button.performClick();
        Host.settle(100);
    }

    static void pick(AlertDialog dialog, int item) {
        ListView list = dialog.getListView();
        // A fresh row from getView is enough to fire the list's item listener without a laid-out
        // list.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    @Test
    public void builtInAndCustomPresets() {
        KeepAndRestoreTest.start();
        EqualizerActivity equalizer = openFromSettings(GlobalApp.homeActivity);

        equalizer.findViewById(R.id.presetPanelContainer).performClick();
        AlertDialog presets = dialog();
        // The preset list holds ten built-in presets, and its OK button stays disabled until one
        // is picked.
        assertEquals(10, presets.getListView().getAdapter().getCount());
        assertFalse(presets.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Index 9 is Rock, which must set band 0 to 500.
        pick(presets, 9);                           // Rock: +5 dB at 60 Hz
        press(presets.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Rock", text(equalizer, R.id.presetPanel));
        assertEquals(500, GlobalApp.equalizer.getBandLevel((short) 0));
        assertEquals(1500 + 500, bar(equalizer, 2).getProgress());

        // a preview that is cancelled leaves the bands as they were
        equalizer.findViewById(R.id.presetPanelContainer).performClick();
        pick(dialog(), 3);                          // Flat
        // Picking an entry previews it; cancelling must bring back the bands from before, so band
        // 0 stays at Rock's 500.
        dialog().cancel();
        Host.settle(100);
        assertEquals(500, GlobalApp.equalizer.getBandLevel((short) 0));

        equalizer.findViewById(R.id.addPreset).performClick();
        AlertDialog name = dialog();
        Button create = name.getButton(AlertDialog.BUTTON_POSITIVE);
        // The create button is disabled while the name field is empty and enabled as soon as it
        // has text.
        assertFalse(create.isEnabled());
        ((EditText) name.findViewById(R.id.playlistnametxt)).setText("Mine");
        assertTrue(create.isEnabled());
        press(create);
        assertEquals("Mine", text(equalizer, R.id.presetPanel));

        // moving a band afterwards changes the bands, not the saved preset
        tap(bar(equalizer, 2), 0.1f);
        assertEquals("Custom", text(equalizer, R.id.presetPanel));
        equalizer.findViewById(R.id.presetPanelContainer).performClick();
        // Custom presets follow the ten built-in ones, so Mine is index 10; applying it brings
        // back 500 because it was saved with Rock's bands.
        pick(dialog(), 10);                         // Mine
        press(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(500, GlobalApp.equalizer.getBandLevel((short) 0));

        // With a saved preset selected, the same button opens a delete confirmation instead of the
        // name dialog.
        equalizer.findViewById(R.id.addPreset).performClick();   // now the delete button
        press(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, GlobalApp.customPresets.size());
        assertEquals("Custom", text(equalizer, R.id.presetPanel));
    }

    /** Taps the add / delete button; true when it offers to create a preset (the dialog stays open). */
    static boolean offersCreate(EqualizerActivity equalizer) {
        equalizer.findViewById(R.id.addPreset).performClick();
        // Only the create dialog has a name field, so its presence tells create from delete.
        return dialog().findViewById(R.id.playlistnametxt) != null;
    }

    @Test
    public void theAddOrDeleteButtonFollowsTheSelection() {
        KeepAndRestoreTest.start();
        EqualizerActivity equalizer = openFromSettings(GlobalApp.homeActivity);
        assertTrue(offersCreate(equalizer));
        ((EditText) dialog().findViewById(R.id.playlistnametxt)).setText("Mine");
        press(dialog().getButton(AlertDialog.BUTTON_POSITIVE));

        // a moved band makes the selection Custom, which is no preset to delete
        tap(bar(equalizer, 2), 0.1f);
        assertEquals("Custom", text(equalizer, R.id.presetPanel));
        // A moved band makes the selection Custom again, so the button offers create, and 'mine'
        // is saved as a second preset at index 11.
        assertTrue(offersCreate(equalizer));
        ((EditText) dialog().findViewById(R.id.playlistnametxt)).setText("mine");
        press(dialog().getButton(AlertDialog.BUTTON_POSITIVE));

        // a custom preset previewed and cancelled leaves Custom as it was, also on the next visit
        tap(bar(equalizer, 2), 0.3f);
        equalizer.findViewById(R.id.presetPanelContainer).performClick();
        pick(dialog(), 10);                         // Mine
        dialog().cancel();
        Host.settle(100);
        equalizer.findViewById(R.id.back_toolbar_equalizer).performClick();
        equalizer = openFromSettings(GlobalApp.homeActivity);
        // After the cancelled preview and a fresh visit, the panel must still read Custom and the
        // button must still offer create.
        assertEquals("Custom", text(equalizer, R.id.presetPanel));
        assertTrue(offersCreate(equalizer));
        dialog().cancel();
        Host.settle(100);

        // deleting "mine" deletes "Mine" too, as the dialog's name matches both
        equalizer.findViewById(R.id.presetPanelContainer).performClick();
        pick(dialog(), 11);                         // mine
        press(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // With 'mine' applied the button offers delete, and confirming must leave customPresets
        // empty.
        assertFalse(offersCreate(equalizer));
        press(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, GlobalApp.customPresets.size());
    }
}
