/*
 * Gets the service by setting the implementation class property and calling
 * ServiceEnvironment.createInstance. It checks that both the environment and its provider are the
 * cafe implementations and keeps the provider for every test. The tests then use the provider's
 * factories: duration and time unit conversions, the nil instance handle, and a GuardCondition
 * attached to a WaitSet. That wait set is woken once in a timed wait and once in an infinite wait
 * by another thread.
 */
package com.quavivex.cafe.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.dds.core.Condition;
import org.omg.dds.core.GuardCondition;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.WaitSet;

/**
 * Gets the service the way a user does (system property + ServiceEnvironment.createInstance) and
 * checks what its provider hands out: durations, times, the nil handle, guard conditions and wait sets.
 */
public class ServiceEnvironmentTest {

    private static ServiceEnvironment.ServiceProviderInterface spi;

    @BeforeAll
    public static void createService() {
        // Set unconditionally, so this test always loads the cafe implementation whatever was
        // configured.
        System.setProperty(ServiceEnvironment.IMPLEMENTATION_CLASS_NAME_PROPERTY,
                "com.quavivex.cafe.core.ServiceEnvironmentImpl");
        ServiceEnvironment env = ServiceEnvironment.createInstance(ServiceEnvironmentTest.class.getClassLoader());
        assertInstanceOf(ServiceEnvironmentImpl.class, env);
        spi = env.getSPI();
        assertInstanceOf(ServiceProviderInterfaceImpl.class, spi);
    }

    @Test
    public void durationsAndTimes() {
        assertEquals(1500, spi.newDuration(1500, TimeUnit.MILLISECONDS).getDuration(TimeUnit.MILLISECONDS));
        // Converting to a coarser unit: 2000 ms reads back as 2 s.
        assertEquals(2, spi.newDuration(2000, TimeUnit.MILLISECONDS).getDuration(TimeUnit.SECONDS));
        assertTrue(spi.infiniteDuration().isInfinite());
        assertTrue(spi.zeroDuration().isZero());
        assertFalse(spi.newDuration(1, TimeUnit.SECONDS).isInfinite());

        // 5 s read back in milliseconds is 5000.
        assertEquals(5000, spi.newTime(5, TimeUnit.SECONDS).getTime(TimeUnit.MILLISECONDS));
        assertTrue(spi.newTime(5, TimeUnit.SECONDS).isValid());
        assertFalse(spi.invalidTime().isValid());

        assertTrue(spi.nilHandle().isNil());
        // A newly created instance handle is nil, the same as nilHandle().
        assertTrue(spi.newInstanceHandle().isNil());
    }

    @Test
    public void guardConditionWakesWaitSet() throws TimeoutException {
        GuardCondition guard = spi.newGuardCondition();
        assertFalse(guard.getTriggerValue());
        WaitSet waitSet = spi.newWaitSet();
        waitSet.attachCondition(guard);
        assertTrue(waitSet.getConditions().contains(guard));

        // nothing triggered: the timed wait ends with a TimeoutException
        assertThrows(TimeoutException.class, () -> waitSet.waitForConditions(50, TimeUnit.MILLISECONDS));

        // Once the trigger is set, the one-second wait returns at once and fills active with the
        // triggered condition, here only the guard.
        guard.setTriggerValue(true);
        assertTrue(guard.getTriggerValue());
        List<Condition> active = new ArrayList<Condition>();
        waitSet.waitForConditions(active, spi.newDuration(1, TimeUnit.SECONDS));
        assertEquals(1, active.size());
        assertTrue(active.contains(guard));

        // After detaching, the wait set no longer lists the guard.
        waitSet.detachCondition(guard);
        assertFalse(waitSet.getConditions().contains(guard));
    }

    @Test
    public void infiniteTimeoutWaitsForTheTrigger() throws TimeoutException, InterruptedException {
        GuardCondition guard = spi.newGuardCondition();
        WaitSet waitSet = spi.newWaitSet();
        waitSet.attachCondition(guard);
        // The trigger comes from another thread after 200 ms, so the wait below must block and
        // then wake on it. An interrupt ends the thread without setting the trigger.
        Thread trigger = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            guard.setTriggerValue(true);
        });
        trigger.start();

        // Long.MAX_VALUE ms does not fit in nanoseconds: the duration is infinite, like infiniteDuration()
        List<Condition> active = new ArrayList<Condition>();
        waitSet.waitForConditions(active, Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        // join makes the thread's write finish before the assertion reads the result.
        trigger.join();
        assertTrue(active.contains(guard));
    }
}
