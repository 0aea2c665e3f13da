/*
 * Exercises the service environment's Duration and Time: addition, subtraction, remainders,
 * multiplication, saturation at infinity on overflow, and an invalid time.
 */
package com.quavivex.cafe.ddsi.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.omg.dds.core.Duration;
import org.omg.dds.core.ModifiableTime;
import org.omg.dds.core.ServiceEnvironment;

class ServiceProviderTimeTest {

    private final ServiceEnvironment env = new ServiceEnvironmentImpl();

    @Test
    void durationArithmeticSaturatesAtInfinity() {
        Duration d = Duration.newDuration(1500, TimeUnit.MILLISECONDS, env);
        Duration sum = d.add(2, TimeUnit.SECONDS);
        // 1500 ms plus 2 s is 3500 ms. Its remainder past the whole seconds is 500 ms, and
        // subtracting d and then 1 s leaves 1000 ms.
        assertEquals(3500, sum.getDuration(TimeUnit.MILLISECONDS));
        assertEquals(500, sum.getRemainder(TimeUnit.SECONDS, TimeUnit.MILLISECONDS));
        assertEquals(1000, sum.subtract(d).subtract(1, TimeUnit.SECONDS).getDuration(TimeUnit.MILLISECONDS));
        assertTrue(Duration.infiniteDuration(env).add(d).isInfinite());
        // 1.5 s plus nearly Long.MAX_VALUE ns goes past the range and must give infinite, not a
        // wrapped value.
        assertTrue(d.add(Long.MAX_VALUE - 1, TimeUnit.NANOSECONDS).isInfinite());
        assertTrue(Duration.zeroDuration(env).add(0, TimeUnit.SECONDS).isZero());
    }

    @Test
    void durationMultipliedByNegativeOrZeroFactor() {
        DurationImpl d = new DurationImpl(1500, TimeUnit.MILLISECONDS);
        // -2 times 1500 ms gives -3000 ms, so negative durations are kept as they are.
        assertEquals(-3000, d.multiply(-2).getDuration(TimeUnit.MILLISECONDS));
        assertTrue(d.multiply(0).isZero());
    }

    @Test
    void timeMovesByDurationsAndInvalidTimeIsInvalid() {
        ModifiableTime t = env.getSPI().newTime(10, TimeUnit.SECONDS);
        t.add(Duration.newDuration(250, TimeUnit.MILLISECONDS, env));
        // 10 s plus 250 ms is 10250 ms. Subtracting 1 s gives 9250 ms, whose remainder past 9
        // whole seconds is 250 ms.
        assertEquals(10250, t.getTime(TimeUnit.MILLISECONDS));
        t.subtract(1, TimeUnit.SECONDS);
        assertEquals(9250, t.getTime(TimeUnit.MILLISECONDS));
        assertEquals(250, t.getRemainder(TimeUnit.SECONDS, TimeUnit.MILLISECONDS));
        assertEquals(0, t.immutableCopy().compareTo(t));
        assertTrue(t.isValid());
        assertFalse(env.getSPI().invalidTime().isValid());
    }
}
