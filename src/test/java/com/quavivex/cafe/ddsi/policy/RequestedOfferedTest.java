/*
 * Checks the requestedOfferedContract ordering for durability, reliability and liveliness:
 * compareTo is positive when the receiver is the stronger offer, negative when weaker and zero
 * when equal. Liveliness compares kind before lease duration, and withManualByTopic returns a
 * changed object while leaving the one it is called on as it was.
 */
package com.quavivex.cafe.ddsi.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Reliability;

/**
 * Requested/offered ordering of the policies: an offer that compares greater or equal to the
 * request satisfies it.
 */
class RequestedOfferedTest {

    @Test
    void durabilityOfferSatisfiesWeakerRequestOnly() {
        Durability transientLocal = new DurabilityImpl().withTransientLocal();
        Durability volatileKind = new DurabilityImpl().withVolatile();

        assertTrue(transientLocal.requestedOfferedContract().compareTo(volatileKind) > 0);
        assertTrue(volatileKind.requestedOfferedContract().compareTo(transientLocal) < 0);
        // A default DurabilityImpl compares equal to an explicit volatile one, so volatile is the
        // default kind.
        assertEquals(0, volatileKind.requestedOfferedContract().compareTo(new DurabilityImpl()));
    }

    @Test
    void reliableOfferSatisfiesBestEffortRequestButNotTheReverse() {
        Reliability reliable = new ReliabilityImpl().withReliable();
        Reliability bestEffort = new ReliabilityImpl().withBestEffort();

        assertTrue(reliable.requestedOfferedContract().compareTo(bestEffort) > 0);
        assertTrue(bestEffort.requestedOfferedContract().compareTo(reliable) < 0);
    }

    @Test
    void livelinessShorterLeaseOfSameKindIsTheStrongerOffer() {
        Liveliness oneSecond = new LivelinessImpl().withAutomatic().withLeaseDuration(1, TimeUnit.SECONDS);
        Liveliness fiveSeconds = new LivelinessImpl().withAutomatic().withLeaseDuration(5, TimeUnit.SECONDS);

        // For the same kind the shorter lease is stronger: 1 second against 5 gives a positive
        // result.
        assertTrue(oneSecond.requestedOfferedContract().compareTo(fiveSeconds) > 0);
        assertTrue(fiveSeconds.requestedOfferedContract().compareTo(oneSecond) < 0);
    }

    @Test
    void livelinessKindDecidesBeforeTheLease() {
        Liveliness manualLongLease = new LivelinessImpl().withManualByTopic().withLeaseDuration(10, TimeUnit.SECONDS);
        Liveliness automaticShortLease = new LivelinessImpl().withAutomatic().withLeaseDuration(1, TimeUnit.SECONDS);

        // MANUAL_BY_TOPIC outranks AUTOMATIC even with a 10-second lease against 1 second, so kind
        // is compared before the lease.
        assertTrue(manualLongLease.requestedOfferedContract().compareTo(automaticShortLease) > 0);
    }

    @Test
    void livelinessKindShortcutLeavesTheOriginalUnchanged() {
        Liveliness automatic = new LivelinessImpl();
        Liveliness manual = automatic.withManualByTopic();

        // A new LivelinessImpl starts as AUTOMATIC and is still AUTOMATIC after withManualByTopic.
        assertEquals(Liveliness.Kind.AUTOMATIC, automatic.getKind());
        assertEquals(Liveliness.Kind.MANUAL_BY_TOPIC, manual.getKind());
    }
}
