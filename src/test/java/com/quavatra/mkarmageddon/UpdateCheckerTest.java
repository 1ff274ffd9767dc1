/*
 * Plain JUnit checks of UpdateChecker.newer(tag, installed), which must be true only when the
 * first version is above the second.
 */
package com.quavatra.mkarmageddon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A regra que compara a tag da release com a versão instalada. */
public class UpdateCheckerTest {

    @Test
    public void buildSuffixIsIgnored() {
        // Text after the dash plays no part: 3.0.0-2 equals 3.0.0, while 3.0.1-1 beats 3.0.0-9.
        assertFalse(UpdateChecker.newer("3.0.0-2", "3.0.0"));
        assertTrue(UpdateChecker.newer("3.0.1-1", "3.0.0-9"));
    }

    @Test
    public void missingPartsCountAsZero() {
        assertTrue(UpdateChecker.newer("1.0.1", "1.0"));
        assertFalse(UpdateChecker.newer("1.0", "1.0.1"));
        assertFalse(UpdateChecker.newer("1.0", "1.0.0"));
    }

    @Test
    public void lettersInAPartAreDropped() {
        assertTrue(UpdateChecker.newer("1.2b", "1.1"));
        // The expected result matches reading "beta" as 0, below 1.
        assertTrue(UpdateChecker.newer("1.1", "1.beta"));
    }

    @Test
    public void equalVersionsAreNotNewer() {
        assertFalse(UpdateChecker.newer("2.4.1", "2.4.1"));
    }
}
