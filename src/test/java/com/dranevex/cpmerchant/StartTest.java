/*
 * Checks that Robolectric starts the app through GlobalApplication and that the application sets
 * up its cache and device id. It also checks that the launcher screen shows version V1.4.1 and the
 * phone field and, on a first boot, starts the splash. It uses ServerTest's static helpers without
 * extending that class.
 */
package com.dranevex.cpmerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dranevex.cpmerchant.activity.InputPhoneActivity;
import com.dranevex.cpmerchant.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensThroughGlobalApplicationWithItsViews() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalApplication);
		assertNotNull(GlobalApplication.aCache);
		assertNotNull(Config.device_guid);

		InputPhoneActivity activity = ServerTest.open(InputPhoneActivity.class, null);
		assertEquals("V1.4.1", ServerTest.text(activity, R.id.tv_version));
		assertTrue(activity.findViewById(R.id.et_login_phone).isShown());
		Intent splash = ServerTest.nextStarted(activity);
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
	}
}
