/*
 * Checks that a lyrics lookup made while offline is retried when the network returns. The test
 * cuts the network on both the fake web server and the ConnectivityManager shadow, then opens the
 * player on a track so its lyrics lookup fails. It then restores both and sends the connectivity
 * broadcast by hand. It waits for the lyrics view to become visible.
 */
package com.calvenor.soundifya;

import static com.calvenor.soundifya.LookupSteps.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.calvenor.soundifya.activity.HomeActivity;
import com.calvenor.soundifya.activity.PlayerActivity;
import com.calvenor.soundifya.host.Host;
import com.calvenor.soundifya.host.WebApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 13's network back: a lookup that failed while the phone had no network is sent again when
 * the connectivity broadcast reports a connected network.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkBackTest {

    @Test
    public void networkBackSendsThePendingLookupAgain() {
        HomeActivity home = StartTest.startHome();
        // The network is down before the track is tapped, so the player's first lookup fails.
        setNetwork(false);
        LookupSteps.tapTrack(home, "Morning Light");
        PlayerActivity player = LookupSteps.openStarted();
        Host.settle(500);
        // Lyrics hidden and the spinner still visible show that the lookup is pending, not given
        // up.
        assertEquals(View.INVISIBLE, player.lyricsView.getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.lyrics_progress_player).getVisibility());

        setNetwork(true);
        // The broadcast goes out only after both sides report a connection, so the receiver finds
        // a connected network when it checks.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until("the lyrics", 3000, () -> player.lyricsView.getVisibility() == View.VISIBLE);
    }

    /**
     * Sets the fake server and the platform's active network together, so the app's connectivity
     * check and its HTTP calls agree.
     */
    static void setNetwork(boolean up) {
        WebApiServer.setNetwork(up);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network with subtype 0, marked available. Only its connected state changes with
        // the argument.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
