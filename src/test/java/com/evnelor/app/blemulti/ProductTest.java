/*
 * Checks Product's per-model lookups by signal type (frequency, line count and spacings) and the
 * unit name for each type, with no device or Android runtime involved.
 */
package com.evnelor.app.blemulti;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProductTest {

    @Test
    public void frequencyLinesAndSpacingFollowTheSignalType() {
        assertEquals(5000f, Product.SU100A.getFrequence((byte) 0), 0);
        assertEquals(1000f, Product.SU100T.getFrequence((byte) 0), 0);
        assertEquals(2000f, Product.SU100C.getFrequence((byte) 3), 0);
        assertEquals(0.078125f, Product.SU100A.getDalta_Boxing((byte) 0), 1e-6);
        assertEquals(6.25f, Product.SU100A.getDalta_Pinpu((byte) 0), 1e-6);
        assertEquals(2.5f, Product.SU100T.getDalta_Pinpu((byte) 1), 1e-6);
        // For this model and type, the upper frequency equals the plain frequency.
        assertEquals(Product.SU100A.getFrequence((byte) 2), Product.SU100A.getUpHz((byte) 2), 0);
    }

    @Test
    public void unmatchedTypesKeepOneSoCallersNeverDivideByZero() {
        assertEquals(1f, Product.SU100C.getFrequence((byte) 0), 0);
        assertEquals(1f, Product.SU100C.getLines((byte) 0), 0);
        assertEquals(1f, Product.SU100A.getDalta_Pinpu((byte) 9), 0);
    }

    @Test
    public void unitNamesPerSignalType() {
        assertEquals("m/s\u00B2", Product.getUnitName((byte) 0));
        assertEquals("mm/s", Product.getUnitName((byte) 1));
        assertEquals("um", Product.getUnitName((byte) 2));
        // A negative type still maps to a unit, here degrees Celsius with a leading space. The
        // unmatched type 7 gives empty text.
        assertEquals(" \u2103", Product.getUnitName((byte) -60));
        assertEquals("", Product.getUnitName((byte) 7));
    }
}
