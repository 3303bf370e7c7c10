/*
 * Checks metersToKm keeps two decimals (1234 m gives 1.23, 1235 m gives 1.24) and that 1609.344 m
 * is one mile.
 */
package com.valrorio.appviewer.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DistancesTest {

    @Test
    public void convertsMetersAndRoundsToTwoDecimals() {
        assertEquals(1.23, Distances.metersToKm(1234), 0);
        assertEquals(1.24, Distances.metersToKm(1235), 0);
        assertEquals(1.0, Distances.metersToMiles(1609.344), 0);
    }
}
