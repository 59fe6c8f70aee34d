/*
 * Pins down the pure decision rules the gateway screens use, with no Android runtime involved.
 * ConnectionState moves between UNPAIRED, OFFLINE, UNAUTHORIZED and ONLINE, and gives a label for
 * a given time. CreatorRecovery decides which failures to retry, how long to wait between tries
 * and which message to show for an error code. Each test drives one object or static helper
 * through a short sequence and asserts after each step, so the order of calls is part of what is
 * checked.
 */
package eu.galvivo.creator.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the gateway screens rest on: ConnectionState's states and labels, CreatorRecovery's retries and messages. */
public class GatewayRulesTest {
    @Test
    public void unpairedAndUnauthorizedOutrankANetworkFailureAndOnlyVerifyingLeavesThem() {
        ConnectionState state = new ConnectionState();
        state.initialize(false, "Pixel");
        // While unpaired, a check followed by a failure must not turn the state into OFFLINE,
        // because unpaired ranks above a network failure.
        state.checking();
        state.failed();
        assertEquals(ConnectionState.State.UNPAIRED, state.state());
        // Once initialized as paired, an ordinary failure does show OFFLINE.
        state.initialize(true, "Pixel");
        state.failed();
        assertEquals(ConnectionState.State.OFFLINE, state.state());
        // After unauthorized, a failure keeps the re-pair wording, here read at time 0.
        state.unauthorized();
        state.failed();
        assertEquals("Koppeling niet meer geldig · koppel deze telefoon opnieuw", state.label(0));
        state.checking();
        state.failed();
        assertEquals("a failed recheck keeps the re-pair prompt", ConnectionState.State.UNAUTHORIZED, state.state());
        // A verification is what takes the state out of UNAUTHORIZED.
        state.verified(0);
        assertEquals(ConnectionState.State.ONLINE, state.state());
    }

    @Test
    public void theOnlineLabelFollowsRecoveryThenTheCreatorThenThePhoneWithinAMinute() {
        ConnectionState state = new ConnectionState();
        // An empty device name makes the label fall back to the generic "jouw telefoon" wording.
        state.initialize(true, "");
        state.verified(1000);
        state.checking();
        // Verified at 1000, so 61000 is exactly 60 seconds later and still counts as fresh, while
        // 61001 is one millisecond past the minute and turns to the stale wording.
        assertEquals("a recheck keeps ONLINE", "Telefoon gekoppeld: jouw telefoon · Creator-status wordt gecontroleerd", state.label(61000));
        assertEquals("Laatst verbonden: jouw telefoon · opnieuw controleren", state.label(61001));
        // A time before the verification (999 < 1000) is treated as stale rather than as a fresh,
        // negative age.
        assertEquals("a time before the check is stale", "Laatst verbonden: jouw telefoon · opnieuw controleren", state.label(999));
        state.deviceName("");
        state.deviceName("Pixel");
        // Creator verified at 2000 and read at 62000, still within the minute, so the label names
        // the creator and the device set just before.
        state.creatorVerified(2000);
        assertEquals("Creator online · Pixel", state.label(62000));
        // creatorUnavailable starts recovery, which the label reports; a later creatorVerified
        // ends it.
        state.creatorUnavailable();
        assertTrue(state.creatorRecovering());
        assertEquals("Telefoon gekoppeld · Creator opnieuw verbinden…", state.label(2000));
        state.creatorVerified(3000);
        assertFalse(state.creatorRecovering());
    }

    @Test
    public void onlyTemporaryCodesAreRetriedSixTimesWithGrowingDelays() {
        // A 503 with a channel code is temporary, but 401 and 403 are refused whatever code comes
        // with them.
        assertTrue(CreatorRecovery.temporary(503, "creator_channel_timeout"));
        assertFalse("401 and 403 never", CreatorRecovery.temporary(401, "creator_channel_timeout"));
        assertFalse(CreatorRecovery.temporary(403, "controller_unreachable"));
        // channel_request_failed counts as temporary only with a 5xx status: 502 passes and 409
        // does not.
        assertTrue(CreatorRecovery.temporary(502, "channel_request_failed"));
        assertFalse("channel_request_failed only for 5xx", CreatorRecovery.temporary(409, "channel_request_failed"));
        // The attempt count 5 still retries and 6 stops, giving six retries in all; a false second
        // flag blocks even attempt 0, and a non-temporary 409 is never retried.
        assertTrue(CreatorRecovery.retry(true, true, true, 5, 503, "creator_channel_unavailable"));
        assertFalse(CreatorRecovery.retry(true, true, true, 6, 503, "creator_channel_unavailable"));
        assertFalse(CreatorRecovery.retry(true, false, true, 0, 503, "creator_channel_unavailable"));
        assertFalse(CreatorRecovery.retry(true, true, true, 0, 409, "creator_busy"));
        // The delay has a 1000 ms floor for a negative attempt, gives 4000 for attempt 2, and
        // holds 30 at an 8000 ms ceiling.
        assertEquals(1000, CreatorRecovery.delay(-1));
        assertEquals(4000, CreatorRecovery.delay(2));
        assertEquals(8000, CreatorRecovery.delay(30));
    }

    @Test
    public void messagesNameSpecificCodesBeforeTheChannelPrefixAndKeepUnknownOnes() {
        // channel_request_failed gets its own text before the general channel-prefixed one
        // applies; an unknown code comes back unchanged and null stays null.
        assertEquals("De opdracht is niet bevestigd. Vernieuw de ontwikkelstatus; je tekst blijft bewaard.", CreatorRecovery.message("channel_request_failed"));
        assertEquals("Creator wordt bijgewerkt of is tijdelijk niet bereikbaar. Opnieuw verbinden…", CreatorRecovery.message("creator_channel_timeout"));
        assertEquals("pairing_code_invalid", CreatorRecovery.message("pairing_code_invalid"));
        assertNull(CreatorRecovery.message(null));
    }
}
