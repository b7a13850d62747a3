/*
 * Checks the gallery activity over three two-frame GIFs that setUp writes in the output folder,
 * named with rising numbers so their order is known. The tests page the view pager, then share,
 * delete and edit the selected GIF, and draw an ImageAdapter row on its own. Phone.idle and
 * Phone.waitForColor let the app's loading and playback catch up before each check.
 */
package com.quadatia.gifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	private File _oldest;
	private File _middle;
	private File _newest;

	@Before
	public void setUp() throws Exception {
		Phone.setUp(0);
		// Each GIF's second frame differs from its first, so a playing page can be told apart from
		// its still thumbnail.
		_oldest = Phone.gif("1700000000000.gif", Color.RED, Color.GREEN);
		_middle = Phone.gif("1700000001000.gif", Color.BLUE, Color.RED);
		_newest = Phone.gif("1700000002000.gif", Color.GREEN, Color.BLUE);
	}

	private static GalleryActivity start() {
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		Phone.idle();
		return gallery;
	}

	@Test
	public void pagesNewestFirstAndThePageInViewPlays() throws Exception {
		GalleryActivity gallery = start();
		assertEquals(3, gallery._imgAdapter.getCount());
		// Page 0 holds the GIF with the largest number.
		assertEquals(_newest.getPath(), new File(gallery.getSelectedFilename()).getPath());
		// The thumbnail is the first frame; the second one shows once the page plays.
		Phone.waitForColor(gallery.getPreview(0), Color.BLUE);

		View pager = gallery.findViewById(R.id.gifList);
		((android.support.v4.view.ViewPager) pager).setCurrentItem(1);
		assertEquals(_middle.getPath(), new File(gallery.getSelectedFilename()).getPath());
		Phone.waitForColor(gallery.getPreview(1), Color.RED);
	}

	@Test
	public void shareDeleteAndEdit() throws Exception {
		GalleryActivity gallery = start();
		gallery.findViewById(R.id.share).performClick();
		Intent share = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/gif", share.getType());
		// The share intent carries the selected file's Uri as its stream.
		assertEquals(Uri.fromFile(_newest), share.getParcelableExtra(Intent.EXTRA_STREAM));

		gallery.findViewById(R.id.trash).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertFalse(_newest.exists());
		// After the confirmed delete, the adapter drops to two and the middle GIF is selected, so
		// edit passes it in the gif extra.
		assertEquals(2, gallery._imgAdapter.getCount());

		gallery.findViewById(R.id.edit).performClick();
		Intent edit = shadowOf(gallery).getNextStartedActivity();
		assertEquals(GifEditor.class.getName(), edit.getComponent().getClassName());
		assertEquals(_middle.getPath(), new File(edit.getStringExtra("gif")).getPath());
		// Opened from a GIF rather than a frame folder, the editor loads both frames into its
		// buffer and plays blue, then red.
		GifEditor editor = Robolectric.buildActivity(GifEditor.class, edit).setup().get();
		Phone.waitFor(() -> editor._buffer != null);
		assertEquals(2, editor._buffer.size());
		Phone.waitForColor(editor.findViewById(R.id.customCameraView), Color.BLUE);
		Phone.waitForColor(editor.findViewById(R.id.customCameraView), Color.RED);
	}

	@Test
	public void imageAdapterShowsTheFirstFrame() {
		GalleryActivity gallery = start();
		// The adapter gets only the file name, not the full path, and its row must still draw the
		// oldest GIF's first frame, red.
		ImageAdapter adapter = new ImageAdapter(gallery, new String[] { _oldest.getName() });
		View row = adapter.getView(0, null, new FrameLayout(gallery));
		row.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
		row.layout(0, 0, 64, 48);
		assertEquals(Color.RED, Phone.middle(row.findViewById(R.id.customCameraView)));
	}
}
