/*
 * Drives the camera activity under Robolectric, feeding it made-up preview frames through the
 * shadow camera and simulated touches. It then checks what the activity leaves behind: the editor
 * intent it starts, the JPEG frames on storage, camera parameters and saved preferences. Each test
 * calls Phone.setUp with a camera count, builds the activity with start(), and uses Phone.idle or
 * Phone.waitFor so the main looper and the app's own threads can finish before asserting. The
 * recovery test fills the output folder with leftover frame folders before the activity starts.
 */
package com.quadatia.gifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	/**
	 * setup() creates, starts and resumes the activity; callers keep the controller when they need
	 * later lifecycle steps such as pause and stop.
	 */
	private static ActivityController<GifCamera> start() {
		return Robolectric.buildActivity(GifCamera.class).setup();
	}

	/** A 320x240 NV21 preview frame of one colour. */
	private static byte[] nv21(int color) {
		// Converts the colour to one Y, U, V triple with fixed weights; red (255, 0, 0) gives y
		// 76, u 84 and v 255.
		int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
		int y = (int) (0.299 * r + 0.587 * g + 0.114 * b);
		int u = (int) (128 - 0.169 * r - 0.331 * g + 0.5 * b);
		int v = (int) (128 + 0.5 * r - 0.419 * g - 0.081 * b);
		// NV21 is a full luma plane of 320*240 bytes followed by chroma at quarter resolution with
		// two bytes per 2x2 block, so 3/2 of the pixel count: 115200 bytes.
		byte[] frame = new byte[320 * 240 * 3 / 2];
		for (int i = 0; i < 320 * 240; i++) {
			frame[i] = (byte) y;
		}
		// Chroma pairs are stored V first, then U, as NV21 orders them; only the upper bound is
		// clamped, and the colours used here all give values from 0 to 255.
		for (int i = 320 * 240; i < frame.length; i += 2) {
			frame[i] = (byte) Math.min(255, v);
			frame[i + 1] = (byte) Math.min(255, u);
		}
		return frame;
	}

	/**
	 * Runs the main looper after the down and up, so handlers the view posted for the tap have run
	 * when this returns.
	 */
	private static void tap(View view) {
		Phone.touch(view, MotionEvent.ACTION_DOWN, 10, 10);
		Phone.touch(view, MotionEvent.ACTION_UP, 10, 10);
		Phone.idle();
	}

	@Test
	public void recordWritesFramesAndOpensTheEditor() throws Exception {
		Phone.setUp(1);
		GifCamera activity = start().get();
		View shoot = activity.findViewById(R.id.buttonClick);
		shoot.performClick();
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		// Frames enter through the shadow camera's preview callback as if the camera delivered
		// them; red and green become frames 0 and 1.
		shadowOf(activity.camera).invokePreviewCallback(nv21(colors[0]));
		shadowOf(activity.camera).invokePreviewCallback(nv21(colors[1]));
		View surface = activity.findViewById(R.id.surfaceView);
		// The tap pauses recording, so the white frame that follows must not be stored; that is
		// why exactly three files are expected later.
		tap(surface);
		assertTrue(activity._cameraHandler.isPaused());
		shadowOf(activity.camera).invokePreviewCallback(nv21(Color.WHITE));
		Phone.waitFor(() -> activity.buttonPause.getVisibility() == View.VISIBLE);
		tap(surface);
		assertFalse(activity._cameraHandler.isPaused());
		shadowOf(activity.camera).invokePreviewCallback(nv21(colors[2]));
		shoot.performClick();

		// The editor may start after the stop click returns, so this polls with waitFor.
		Phone.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(GifEditor.class.getName(), editor.getComponent().getClassName());
		assertTrue(editor.getIntExtra("framerate", 0) > 0);
		File dir = new File(editor.getStringExtra("path"));
		assertEquals(3, dir.list().length);
		for (int i = 0; i < colors.length; i++) {
			// colors is ordered red, green, blue to match the channel indices, so frame i must
			// have channel i stronger than each other channel by more than 100 at its centre; YUV
			// and JPEG rounding rule out exact comparison.
			Bitmap frame = BitmapFactory.decodeFile(new File(dir, i + ".jpg").getPath());
			int pixel = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
			int[] channels = { Color.red(pixel), Color.green(pixel), Color.blue(pixel) };
			int strongest = i;
			for (int c = 0; c < 3; c++) {
				assertTrue("frame " + i + " " + Integer.toHexString(pixel), c == strongest || channels[c] + 100 < channels[strongest]);
			}
		}
	}

	@Test
	public void flashGravityLockSwitchAndZoom() throws Exception {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// The flash feature and both sensors are added before start() builds the activity;
		// Phone.setUp(2) registers back camera 0 and front camera 1.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
		Phone.setUp(2);
		ActivityController<GifCamera> controller = start();
		GifCamera activity = controller.get();

		activity.findViewById(R.id.buttonFlash).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.camera.getParameters().getFlashMode());

		activity.findViewById(R.id.switchCam).performClick();
		// Switching must open the other camera, id 1.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		Camera.Parameters params = activity.camera.getParameters();
		// Zoom support and a maximum of 30 are set on the current camera before the pinch, so the
		// zoom has room to rise.
		params.set("zoom-supported", "true");
		params.set("max-zoom", "30");
		activity.camera.setParameters(params);
		View surface = activity.findViewById(R.id.surfaceView);
		Phone.touch(surface, MotionEvent.ACTION_DOWN, 100, 200);
		// The second finger goes down with pointer index 1 encoded in the action; the fingers
		// start 40 px apart and each of the ten moves widens the gap by 20, ending 240 px apart.
		Phone.touch(surface, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 140, 200);
		for (int step = 1; step <= 10; step++) {
			Phone.touch(surface, MotionEvent.ACTION_MOVE, 100 - step * 10, 200, 140 + step * 10, 200);
		}
		assertTrue(activity.camera.getParameters().getZoom() > 0);

		activity.findViewById(R.id.buttonLock).performClick();
		// The lock is only checked after pause and stop, when it is expected in the preferences.
		controller.pause().stop();
		assertTrue(activity.getSharedPreferences(activity.PREFS_NAME, 0).getBoolean("orientation_lock", false));
	}

	/**
	 * One 8x8 red JPEG named 0.jpg is enough for the folder to count as a leftover recording.
	 */
	private static void writeFrame(File dir) throws Exception {
		dir.mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, "0.jpg"))) {
			Phone.solid(8, 8, Color.RED).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Test
	public void recoveryOffersLeftoverFoldersAndClears() throws Exception {
		Phone.setUp(1);
		File out = new File(GifCamera.getOutDir());
		writeFrame(new File(out, "1700000000000"));
		writeFrame(new File(out, "1700000001000"));
		File part = new File(out, "1700000002000.gif.part");
		part.createNewFile();
		GifCamera activity = start().get();
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = dialog.getListView();
		// Only the two folders are offered as rows, and the partial .gif.part file is already
		// gone.
		assertEquals(2, rows.getAdapter().getCount());
		assertFalse(part.exists());

		// Row 0 is the folder with the larger number, so entries list newest first.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(new File(out, "1700000001000").getPath(), new File(editor.getStringExtra("path")).getPath());
		Phone.idle();
		// After idle the opened entry has left the list, and the single remaining row is the older
		// folder.
		assertEquals(1, rows.getCount());
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(new File(out, "1700000000000").getPath(), new File(editor.getStringExtra("path")).getPath());

		// A second activity raises a new dialog; its positive button removes every leftover folder
		// while the output folder itself stays.
		start();
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> out.listFiles(File::isDirectory).length == 0);
		assertNotNull(out.list());
	}
}
