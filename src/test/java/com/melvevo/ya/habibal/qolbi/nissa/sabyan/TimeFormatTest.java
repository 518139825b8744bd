/*
 * Checks that TimeFormat.format turns milliseconds into m:ss under an hour and h:mm:ss from an
 * hour on, and gives 0:00 for zero or negative input.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

	@Test
	public void minutesAndSecondsUnderAnHour() {
		// 5999 ms shows as 0:05, so part seconds are dropped, not rounded.
		assertEquals( "0:05", TimeFormat.format( 5999));
		assertEquals( "59:59", TimeFormat.format( 3599000));
	}

	@Test
	public void hoursFromAnHourOn() {
		assertEquals( "1:00:00", TimeFormat.format( 3600000));
		assertEquals( "10:02:03", TimeFormat.format( 36123000));
	}

	@Test
	public void zeroAndBelowGiveZero() {
		assertEquals( "0:00", TimeFormat.format( 0));
		assertEquals( "0:00", TimeFormat.format( -1));
	}
}
