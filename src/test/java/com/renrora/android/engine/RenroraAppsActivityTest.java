package com.renrora.android.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class RenroraAppsActivityTest extends AppTestCase {

	/** Outside the Orange market, the Renrora tab opens the Renrora app's market page. */
	@Test
	public void opensTheMarketPage() {
		RenroraAppsActivity a = open(RenroraAppsActivity.class, null);
		assertEquals("market://details?id=com.renrora.android.renrora9", shadowOf(a).getNextStartedActivity().getDataString());
	}
}
