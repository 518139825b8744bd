/*
 * Checks that BlinkController calls its callback repeatedly on the main looper once started, with
 * four calls in two seconds of idling, and makes no further calls after stop.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BlinkControllerTest {

	@Test
	public void ticksWhileStartedAndNotAfterStop() {
		AtomicInteger ticks = new AtomicInteger();
		BlinkController blinker = new BlinkController( ticks::incrementAndGet);
		blinker.start();
		ShadowLooper.idleMainLooper( 2, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals( 4, ticks.get());
		blinker.stop();
		ShadowLooper.idleMainLooper( 2, java.util.concurrent.TimeUnit.SECONDS);
		// The count is still four after two more idle seconds.
		assertEquals( 4, ticks.get());
	}
}
