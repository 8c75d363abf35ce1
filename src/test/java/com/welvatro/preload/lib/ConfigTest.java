/*
 * There is no assertion, so the test passes when scheduling the next reload, with reloadPeriodMin
 * and reloadPeriodMax both 600, returns without throwing.
 */
package com.welvatro.preload.lib;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	@Test
	public void equalReloadPeriodsScheduleTheNextReload() throws Exception {
		Config.setConfig(new JSONObject("{reloadPeriodMin: 600, reloadPeriodMax: 600}"));
		Config.setNextConfigReloadTime();
	}
}
