/*
 * Opens GifPlayerActivity through Robolectric with a view intent for a two-frame GIF, waits for
 * the preview to show each frame's colour, then checks that the edit button starts GifEditor. That
 * intent must carry the same URI twice, as its data and as the "gif_uri" string extra. Last, a
 * view intent with no data must leave the activity finishing.
 */
package com.quadatia.gifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.quadatia.gifcamera.player.GifPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	@Test
	public void playsAGifFromAnotherAppAndOpensTheEditor() throws Exception {
		Phone.setUp(0);
		Uri uri = Uri.fromFile(Phone.gif("shared.gif", Color.RED, Color.BLUE));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/gif");
		GifPlayerActivity player = Robolectric.buildActivity(GifPlayerActivity.class, view).setup().get();
		View preview = player.findViewById(R.id.customCameraView);
		// Red is awaited before blue, so the preview has to move on from the first frame to the
		// second.
		Phone.waitForColor(preview, Color.RED);
		Phone.waitForColor(preview, Color.BLUE);

		player.findViewById(R.id.edit).performClick();
		Intent edit = shadowOf(player).getNextStartedActivity();
		assertEquals(GifEditor.class.getName(), edit.getComponent().getClassName());
		assertEquals(uri, edit.getData());
		assertEquals(uri.toString(), edit.getStringExtra("gif_uri"));

		// Only create() runs here, so the activity is already finishing during onCreate when the
		// intent carries no URI.
		GifPlayerActivity empty = Robolectric.buildActivity(GifPlayerActivity.class, new Intent(Intent.ACTION_VIEW)).create().get();
		assertTrue(empty.isFinishing());
	}
}
