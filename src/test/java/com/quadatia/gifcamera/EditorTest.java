/*
 * Exercises the GIF editor activity over a folder of four solid frames that setUp writes before
 * each test: red, green, blue and dark grey. Playback is observed by sampling the preview's middle
 * pixel with shown(). play() advances the main looper clock 100 ms per sample, matching the
 * framerate of 10 that start() passes with the path. The tests trim through the first child of the
 * buttons bar, pick effects from the menu list, and toggle reverse and bounce. They also recreate
 * the activity to check that state survives, and add text, rotate, save, trash and back out.
 */
package com.quadatia.gifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	/**
	 * Each channel of the grey differs from red, green and blue by 40 or more, so Phone.close
	 * never confuses it with them.
	 */
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, 0xff404040 };
	/**
	 * Folder of the current frames; reassigned when a test writes a fresh set.
	 */
	private String _path;

	@Before
	public void setUp() {
		Phone.setUp(0);
		_path = Phone.frames(COLORS);
	}

	private ActivityController<GifEditor> start() {
		// After setup the main looper is idled so the first frame is already on screen when the
		// test starts sampling.
		Intent intent = new Intent().putExtra("path", _path).putExtra("framerate", 10);
		ActivityController<GifEditor> controller = Robolectric.buildActivity(GifEditor.class, intent).setup();
		Phone.idle();
		return controller;
	}

	private static View preview(GifEditor editor) {
		return editor.findViewById(R.id.customCameraView);
	}

	/** Which of COLORS the picture shows. */
	private static int shown(GifEditor editor) {
		// Returns the first colour within Phone.close range of the middle pixel, or -1 when none
		// match, as for an unreadable frame.
		int pixel = Phone.middle(preview(editor));
		for (int i = 0; i < COLORS.length; i++) {
			if (Phone.close(COLORS[i], pixel)) {
				return i;
			}
		}
		return -1;
	}

	/** The frames shown one after another at 10 frames a second. */
	private static List<Integer> play(GifEditor editor, int count) {
		List<Integer> frames = new ArrayList<Integer>();
		for (int i = 0; i < count; i++) {
			frames.add(shown(editor));
			// 100 ms of looper time is one frame at 10 frames a second, so consecutive samples
			// show consecutive frames.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		return frames;
	}

	@Test
	public void playsInALoopAndTrims() {
		GifEditor editor = start().get();
		// Six samples over four frames wrap back to the start.
		assertEquals(Arrays.asList(0, 1, 2, 3, 0, 1), play(editor, 6));

		View bar = ((ViewGroup) editor.findViewById(R.id.buttons)).getChildAt(0);
		float y = bar.getHeight() / 2f;
		// Grabbing the bar at its right edge takes the end marker; dragging it to half the width
		// previews the frame there, index 2 of 4, and shows the size label while the drag lasts.
		Phone.touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, y);
		Phone.touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y);
		assertEquals(2, shown(editor));
		assertEquals(View.VISIBLE, editor.getSizeView().getVisibility());
		assertEquals("114 Kb", editor.getSizeView().getText().toString());
		Phone.touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y);
		Phone.idle();
		// After release the size label hides and the loop holds only frames 0 and 1.
		assertEquals(View.INVISIBLE, editor.getSizeView().getVisibility());
		assertEquals(Arrays.asList(0, 1, 0, 1), play(editor, 4));
	}

	@Test
	public void effectFiltersEveryFrameAndNoEffectGoesBack() throws Exception {
		GifEditor editor = start().get();
		editor.findViewById(R.id.effects).performClick();
		// Position 3 is Invert colors; the filtering finishes later, so the test waits for the
		// effect buffer before looking at files.
		ListView effects = Phone.find(editor.findViewById(R.id.menu_frame), ListView.class);
		assertEquals("Invert colors", effects.getItemAtPosition(3));
		effects.performItemClick(null, 3, 3);
		Phone.waitFor(() -> editor._bufferEffect != null);
		Phone.idle();
		// Filtered frames go in a sibling folder named by the path plus the effect name with its
		// space as an underscore; inverted red is cyan in both the file and the preview.
		File[] filtered = new File(_path + "_Invert_colors").listFiles();
		assertEquals(COLORS.length, filtered.length);
		Bitmap first = BitmapFactory.decodeFile(new File(_path + "_Invert_colors", "0.jpg").getPath());
		assertTrue(Phone.close(Color.CYAN, first.getPixel(5, 5)));
		assertTrue(Phone.close(Color.CYAN, Phone.middle(preview(editor))));

		// Position 0, no effect, brings back the unfiltered red frame and deletes the filtered
		// folder.
		effects.performItemClick(null, 0, 0);
		Phone.waitFor(() -> shown(editor) == 0);
		assertFalse(new File(_path + "_Invert_colors").exists());
	}

	private static void assertPlaysBackwards(GifEditor editor) {
		List<Integer> frames = play(editor, 5);
		for (int i = 1; i < frames.size(); i++) {
			// Each sample must be one frame before the previous one; (x + 3) % 4 wraps 0 back to
			// 3.
			assertEquals((frames.get(i - 1) + 3) % 4, (int) frames.get(i));
		}
	}

	private static boolean checked(GifEditor editor, int id) {
		return ((ToggleButton) editor.findViewById(id)).isChecked();
	}

	@Test
	public void reverseBounceAndRotation() {
		ActivityController<GifEditor> controller = start();
		GifEditor editor = controller.get();
		editor.findViewById(RightMenuFragment.REVERSE_ID).performClick();
		assertPlaysBackwards(editor);

		// recreate rebuilds the activity as a rotation would, so the reverse order and its toggle
		// must survive it.
		controller.recreate();
		editor = controller.get();
		Phone.idle();
		assertPlaysBackwards(editor);
		assertTrue(checked(editor, RightMenuFragment.REVERSE_ID));

		editor.findViewById(RightMenuFragment.BOUNCE_ID).performClick();
		Phone.idle();
		// Bounce plays forward then back with each end frame shown twice in a row (3, 3 and 0, 0),
		// starting again from frame 0.
		List<Integer> bounce = Arrays.asList(0, 1, 2, 3, 3, 2, 1, 0, 0, 1);
		assertEquals(bounce, play(editor, 10));

		controller.recreate();
		GifEditor rotated = controller.get();
		Phone.idle();
		assertEquals(bounce, play(rotated, 10));
		assertTrue(checked(rotated, RightMenuFragment.BOUNCE_ID));
		// After the bounce click, reverse is off, and both states come through the recreate.
		assertFalse(checked(rotated, RightMenuFragment.REVERSE_ID));
	}

	@Test
	public void textRotateResetAndSave() throws Exception {
		GifEditor editor = start().get();
		View preview = preview(editor);
		float x = preview.getWidth() / 2f, y = preview.getHeight() / 2f;
		// A tap at the preview's centre opens the Insert Text dialog.
		Phone.touch(preview, MotionEvent.ACTION_DOWN, x, y);
		Phone.touch(preview, MotionEvent.ACTION_UP, x, y);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Insert Text", shadowOf(dialog).getTitle());
		EditText input = Phone.find(dialog.getWindow().getDecorView(), EditText.class);
		assertNotNull(input);
		input.setText("HELLO WORLD");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		CustomCameraPreview picture = (CustomCameraPreview) preview;
		assertEquals("HELLO WORLD", picture.getUserText().toString());

		Phone.touch(preview, MotionEvent.ACTION_DOWN, x - 50, y);
		// The second pointer goes down 100 px right of the first; both then move 20 px in opposite
		// vertical directions, turning the line between them from (100, 0) to (100, 40), atan(40 /
		// 100), about 21.8 degrees.
		Phone.touch(preview, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, y, x + 50, y);
		Phone.touch(preview, MotionEvent.ACTION_MOVE, x - 50, y - 20, x + 50, y + 20);
		Phone.touch(preview, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, y - 20, x + 50, y + 20);
		Phone.touch(preview, MotionEvent.ACTION_UP, x - 50, y - 20);
		assertEquals(21.8, picture.getRotation(), 0.5);
		editor.findViewById(R.id.reset).performClick();
		// The animation runs on the wall clock.
		for (int i = 0; i < 100 && picture.getRotation() != 0; i++) {
			ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
			Thread.sleep(30);
		}
		assertEquals(0, picture.getRotation(), 0.01);

		// Saving must finish the editor, open the gallery and leave one GIF holding all four
		// frames.
		editor.findViewById(R.id.save).performClick();
		Phone.waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
		assertEquals(GalleryActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		assertTrue(editor.isFinishing());
		File[] gifs = new File(GifCamera.getOutDir()).listFiles((dir, name) -> name.endsWith(".gif"));
		assertEquals(1, gifs.length);
		GifDecoder decoder = new GifDecoder();
		decoder.read(new FileInputStream(gifs[0]), false);
		assertEquals(COLORS.length, decoder.getFrameCount());
		Bitmap saved = decoder.getFrame(0);
		int white = 0;
		// Counts near-white pixels in the bottom 20 rows of the first saved frame; no frame colour
		// is near white, so more than 10 shows the text went into the saved GIF.
		for (int py = saved.getHeight() - 20; py < saved.getHeight(); py++) {
			for (int px = 0; px < saved.getWidth(); px++) {
				white += Phone.close(Color.WHITE, saved.getPixel(px, py)) ? 1 : 0;
			}
		}
		assertTrue("text pixels: " + white, white > 10);
	}

	/** A recording cut off while writing leaves an empty last frame. */
	private void addEmptyFrame() throws Exception {
		// A zero-length file named 4.jpg, the number after the four frames.
		new FileOutputStream(new File(_path, COLORS.length + ".jpg")).close();
	}

	@Test
	public void anUnreadableFrameEndsTheSaveAndKeepsReverseAfterAFailedEffect() throws Exception {
		addEmptyFrame();
		GifEditor editor = start().get();
		// Reverse is on before the effect is chosen, so the test sees whether a failed effect
		// keeps it.
		editor.findViewById(RightMenuFragment.REVERSE_ID).performClick();
		editor.findViewById(R.id.effects).performClick();
		ListView effects = Phone.find(editor.findViewById(R.id.menu_frame), ListView.class);
		effects.performItemClick(null, 3, 3);
		// The effect runs on its own looper, so a job posted after it runs once it is over.
		java.util.concurrent.CountDownLatch over = new java.util.concurrent.CountDownLatch(1);
		editor._applyEffectThread.mHandler.post(over::countDown);
		over.await();
		Phone.idle();
		// The effect failed on the empty frame, so the original colours still play in reverse
		// order: unreadable frame 4 as -1, then 3, 2, 1, 0, then 4 again.
		assertEquals(Arrays.asList(-1, 3, 2, 1, 0, -1), play(editor, 6));

		// With reverse off the save reads from frame 0 upward and stops at the unreadable one,
		// leaving exactly the four good frames.
		editor.findViewById(RightMenuFragment.REVERSE_ID).performClick();
		editor.findViewById(R.id.save).performClick();
		Phone.waitFor(() -> editor.isFinishing());
		File[] gifs = new File(GifCamera.getOutDir()).listFiles((dir, name) -> name.endsWith(".gif"));
		GifDecoder decoder = new GifDecoder();
		decoder.read(new FileInputStream(gifs[0]), false);
		assertEquals(COLORS.length, decoder.getFrameCount());
	}

	@Test
	public void trashAndBackWithoutSavingDropTheFrames() {
		GifEditor editor = start().get();
		// Trimmed to the first frame and bounced, the order holds two frames of the four.
		View bar = ((ViewGroup) editor.findViewById(R.id.buttons)).getChildAt(0);
		float y = bar.getHeight() / 2f;
		Phone.touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, y);
		Phone.touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 4f, y);
		Phone.touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 4f, y);
		editor.findViewById(RightMenuFragment.BOUNCE_ID).performClick();
		Phone.idle();
		// With one frame left, bounce shows frame 0 at every sample.
		assertEquals(Arrays.asList(0, 0, 0), play(editor, 3));
		// Trash deletes the whole frame folder and finishes the editor.
		editor.findViewById(R.id.trash).performClick();
		assertFalse(new File(_path).exists());
		assertTrue(editor.isFinishing());

		// Phone.frames uses the same folder name again, so the deleted folder is written anew for
		// the second editor.
		_path = Phone.frames(COLORS);
		GifEditor second = start().get();
		// Back asks whether to save; its negative button discards the frames and finishes, as
		// trash does.
		second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to save the current gif?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Phone.idle();
		assertFalse(new File(_path).exists());
		assertTrue(second.isFinishing());
	}
}
