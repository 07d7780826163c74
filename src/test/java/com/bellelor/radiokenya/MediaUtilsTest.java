/*
 * Plain JUnit checks of MediaUtils' time formatting and progress percentage.
 */
package com.bellelor.radiokenya;

import static org.junit.Assert.assertEquals;

import com.bellelor.radiokenya.g.MediaUtils;

import org.junit.Test;

/** The time and progress rules behind the player's progress and the recordings' lengths. */
public class MediaUtilsTest {

    @Test
    public void formatsWholeSecondsWithHoursOnlyWhenThereAreAny() {
        // 3,725,000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds; 65,999 ms truncates to
        // 65 s.
        assertEquals("1:2:05", MediaUtils.formatTime(3_725_000));
        assertEquals("1:05", MediaUtils.formatTime(65_999));
        assertEquals("0:00", MediaUtils.formatTime(0));
    }

    @Test
    public void progressIsAPercentageOfWholeSeconds() {
        // 30 s of 120 s gives 25; 120 of 120 gives 100, because both values drop their
        // milliseconds.
        assertEquals(25, MediaUtils.calculateProgress(30_500, 120_900));
        assertEquals(100, MediaUtils.calculateProgress(120_000, 120_999));
    }
}
