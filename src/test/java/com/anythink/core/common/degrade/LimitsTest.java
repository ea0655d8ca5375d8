/*
 * Checks capValueOrNone when no maximum is set and when a maximum of 6 is set.
 */
package com.anythink.core.common.degrade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The caps that a degrade rule puts on a scheduled value. */
public class LimitsTest {

    @Test
    public void capValueOrNonePassesAPositiveValueThroughWithoutAMaximum() {
        Limits unset = new Limits(0, 0L, false, -1, -1L, 0, false, false, null);
        assertEquals(7, unset.capValueOrNone(7));
        // Without a maximum, zero gives -1 instead of passing through.
        assertEquals(-1, unset.capValueOrNone(0));
        // With 6 as the sixth constructor argument, a value of 10 is capped to 6.
        assertEquals(6, new Limits(0, 0L, false, -1, -1L, 6, false, false, null).capValueOrNone(10));
    }
}
