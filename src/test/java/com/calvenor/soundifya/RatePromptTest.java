/*
 * Checks the rate prompt that the home screen raises five minutes after it starts, and where each
 * choice leads. Robolectric's main-looper clock is moved forward to fire the delayed prompt. The
 * shadow package manager decides whether a market: link can resolve, and the shadow application
 * records the next activity started. Together these show that a choice turns off rateItEnabled and
 * that, with no store installed, the drawer entry falls back to the web page.
 */
package com.calvenor.soundifya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.calvenor.soundifya.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 18: the rate prompt five minutes after the start, its choices and the rate pages. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    /**
     * The same page path appears in both the market: link and the https link, so one constant
     * checks both.
     */
    private static final String PAGE = "details?id=com.calvenor.soundifya";

    /** The phone has the Play Store, which opens market: links. */
    private static void installPlayStore() {
        // Registering a resolver for this exact market: intent is what makes the store appear
        // installed; without it, nothing handles the link.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "com.android.vending.StoreActivity";
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + PAGE)), store);
    }

    /** Lets five minutes pass on the phone's clock and returns the prompt then shown. */
    private static AlertDialog promptAfterFiveMinutes() {
        // No dialog may exist before the clock moves, which proves that the prompt waits for the
        // delay and does not show at start.
        assertNull(ShadowDialog.getLatestDialog());
        // Idling the main looper for five minutes runs every message posted with a delay up to
        // that point, including the prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Rate Soundifya", ((TextView) prompt.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(3, prompt.getListView().getAdapter().getCount());
        return prompt;
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void promptFiveMinutesAfterStartOpensThePlayStore() {
        installPlayStore();
        StartTest.startHome();
        // Choice 0 has to start the store's package on the market: link, and it must also turn off
        // the prompt.
        shadowOf(promptAfterFiveMinutes().getListView()).performItemClick(0);
        Intent store = nextStarted();
        assertEquals("market://" + PAGE, store.getDataString());
        assertEquals("com.android.vending", store.getComponent().getPackageName());
        assertFalse(GlobalApp.rateItEnabled);
    }

    @Test
    public void withoutThePlayStoreTheRatePageOpensInTheBrowser() {
        HomeActivity home = StartTest.startHome();
        // Choice 2 starts nothing but still turns off the prompt, so it never returns.
        shadowOf(promptAfterFiveMinutes().getListView()).performItemClick(2);
        assertNull(nextStarted());
        assertFalse(GlobalApp.rateItEnabled);

        // No store is registered in this test, so the drawer's rate entry has to open the https
        // form of the page.
        PlaylistTest.pickFromDrawer(home, R.id.drawer_rate_it);
        assertEquals("https://play.google.com/store/apps/" + PAGE, nextStarted().getDataString());
    }
}
