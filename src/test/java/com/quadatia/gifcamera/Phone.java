package com.quadatia.gifcamera;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Does the phone's part under Robolectric: storage, cameras, the main looper while the app's own
 * threads work, touches and pictures of the screen.
 */
final class Phone {
	private Phone() {
	}

	static void setUp(int cameras) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < cameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(i, info);
		}
		new File(GifCamera.getOutDir()).mkdirs();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after 30 seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	static void touch(View view, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Writes one frame of each colour into a new numbered folder, as the camera does. */
	static String frames(int... colors) {
		BitmapFlashBuffer buffer = new BitmapFlashBuffer(GifCamera.getOutDir(), "1700000000000");
		for (int color : colors) {
			buffer.push(solid(64, 48, color));
		}
		return buffer.getDirectoryPath();
	}

	/** Saves a GIF of 16x12 frames, one of each colour, in the output folder. */
	static File gif(String name, int... colors) throws Exception {
		File file = new File(GifCamera.getOutDir(), name);
		GifEncoder encoder = new GifEncoder();
		encoder.start(new FileOutputStream(file));
		for (int color : colors) {
			int[] pixels = new int[16 * 12];
			java.util.Arrays.fill(pixels, color);
			encoder.addFrame(pixels, pixels.length, 16, 12);
		}
		encoder.finish();
		return file;
	}

	/** Runs the main looper, its clock and the app's threads until the view shows that colour in its middle. */
	static void waitForColor(View view, int color) throws Exception {
		waitFor(() -> {
			org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			return view.getWidth() > 0 && close(color, middle(view));
		});
	}

	static boolean close(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
	}

	static Bitmap solid(int width, int height, int color) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		return bmp;
	}

	/** The first view of that type in the tree, or null. */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static Bitmap picture(View view) {
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		return bmp;
	}

	/** The colour in the middle of the view as it draws itself. */
	static int middle(View view) {
		return picture(view).getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	/** Writes a picture of the activity's window to target/NAME.png. */
	static File screenshot(Activity activity, String name) throws Exception {
		idle();
		Bitmap bmp = picture(activity.getWindow().getDecorView());
		File file = new File("target", name + ".png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
