package com.quadatia.gifcamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the phone would (storage mounted, one back camera) and writes a picture of
 * its screen to target/gifcamera.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void startOpensTheCamera() throws Exception {
		Phone.setUp(1);
		GifCamera activity = Robolectric.buildActivity(GifCamera.class).create().start().resume().visible().get();
		Phone.idle();
		assertTrue(shadowOf(activity.camera).isPreviewing());
		assertTrue(activity.findViewById(R.id.buttonClick).isEnabled());
		System.out.println("Screen: " + Phone.screenshot(activity, "gifcamera"));
	}
}
