/*
 * Checks the big-extract boundaries of StagingProcessLimits built with 25, 2000 and 5000, where
 * reaching a limit is still not big.
 */
package com.dortevan.contentextract.staging.services.stagingprocessservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StagingProcessLimitsTest {

    private final StagingProcessLimits limits = new StagingProcessLimits(25, 2000, 5000);

    @Test
    public void bigWhenACountOrTheZip4ProductPassesItsLimit() {
        assertFalse(limits.isBigExtract(2000, 25, false));
        assertTrue(limits.isBigExtract(2000, 26, false));
        assertTrue(limits.isBigExtract(2001, 1, false));
        // With the flag set, 201 × 25 = 5025 passes 5000, while 200 × 25 = 5000 does not.
        assertTrue(limits.isBigExtract(201, 25, true));
        assertFalse(limits.isBigExtract(200, 25, true));
    }
}
