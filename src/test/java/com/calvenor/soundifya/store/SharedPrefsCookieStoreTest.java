/*
 * Adds cookies through one SharedPrefsCookieStore and reads them through fresh instances, so only
 * what was saved to preferences can be found. A max-age 0 cookie under an existing name deletes
 * that cookie instead of being stored. A cookie with a one-second max-age is gone after waiting,
 * and a lookup for another host finds nothing.
 */
package com.calvenor.soundifya.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.HttpCookie;
import java.net.URI;

/** The lookups' cookies outlive the process, until they expire or the server deletes them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharedPrefsCookieStoreTest {

    @Test
    public void cookiesOutliveTheStoreUntilTheyExpireOrAreDeleted() throws Exception {
        URI api = new URI("https://api.musixmatch.com/ws/1.1/track.search");
        SharedPrefsCookieStore store = new SharedPrefsCookieStore(RuntimeEnvironment.getApplication());
        HttpCookie session = new HttpCookie("session", "abc");
        HttpCookie brief = new HttpCookie("brief", "1");
        brief.setMaxAge(1);
        HttpCookie gone = new HttpCookie("gone", "x");
        store.add(api, session);
        store.add(api, brief);
        store.add(api, gone);
        HttpCookie delete = new HttpCookie("gone", "");
        delete.setMaxAge(0);
        // Same name as gone with max-age 0, so afterwards only session and brief remain, hence 2.
        store.add(api, delete);

        SharedPrefsCookieStore later = new SharedPrefsCookieStore(RuntimeEnvironment.getApplication());
        assertEquals(2, later.get(api).size());
        assertTrue(later.get(new URI("https://other.example/")).isEmpty());

        // 1100 ms is longer than brief's one-second max-age, which leaves only session.
        Thread.sleep(1100);
        SharedPrefsCookieStore afterExpiry = new SharedPrefsCookieStore(RuntimeEnvironment.getApplication());
        assertEquals(1, afterExpiry.get(api).size());
        assertEquals("abc", afterExpiry.get(api).get(0).getValue());
    }
}
