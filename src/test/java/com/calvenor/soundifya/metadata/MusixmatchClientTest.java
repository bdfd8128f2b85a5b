/*
 * Checks MusixmatchClient.signUrl, passing true for the URL that already has a query and false for
 * the one without. The signature must join the query with & or start it with ?, must repeat for
 * the same input, and must differ between URLs.
 */
package com.calvenor.soundifya.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The subtitle and token requests are signed: the signature joins the query the right way. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MusixmatchClientTest {

    @Test
    public void signatureJoinsTheQueryAndDependsOnTheUrl() {
        String withQuery = MusixmatchClient.signUrl("https://apic.musixmatch.com/ws/1.1/token.get?format=json", true);
        String without = MusixmatchClient.signUrl("https://apic.musixmatch.com/ws/1.1/token.get", false);
        assertTrue(withQuery.matches(".*\\?format=json&signature=[^&]+&signature_protocol=sha1"));
        assertTrue(without.matches(".*/token.get\\?signature=[^&]+&signature_protocol=sha1"));
        assertEquals(withQuery, MusixmatchClient.signUrl("https://apic.musixmatch.com/ws/1.1/token.get?format=json", true));
        // The greedy pattern strips up to the only signature=, since signature_protocol= does not
        // contain it; the protocol suffix left behind is the same in both, so only the signatures
        // can differ.
        assertNotEquals(withQuery.replaceFirst(".*signature=", ""), without.replaceFirst(".*signature=", ""));
    }
}
