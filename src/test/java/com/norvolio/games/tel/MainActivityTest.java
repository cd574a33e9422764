/*
 * Checks that MainActivity.AeTel passes the given tel: URI to the dialer as a new-task ACTION_DIAL
 * intent, using a Robolectric activity to catch that intent.
 */
package com.norvolio.games.tel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void aeTelOpensTheDialerWithTheNumber() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MainActivity.AeTel(activity, "tel:10086");

		// Robolectric records started activities rather than launching them, so the next started
		// intent is the one AeTel sent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:10086", intent.getDataString());
		// The flags must equal NEW_TASK exactly, so any extra flag fails here.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
	}
}
