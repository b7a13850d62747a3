/*
 * Round-trips the app's GIF code. Both savers write a frame buffer to a file, and the decoder must
 * read back every frame. Hand-built GIF streams check interlacing, local colour tables, disposal
 * to the background, reading only the first frame, and cleanup. Each stream is header(), then
 * image() calls, then the trailer byte 0x3B, with the LZW data from GifEncoder.encodeLzw.
 * Phone.close absorbs colour loss in saving.
 */
package com.quadatia.gifcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GifCodecTest {

	/** Frames where later ones change only in part: red; left half blue; bottom green; the same again. */
	private static final int[][] FRAMES = {
			{ Color.RED, Color.RED, Color.RED },
			{ Color.BLUE, Color.RED, Color.RED },
			{ Color.BLUE, Color.RED, Color.GREEN },
			{ Color.BLUE, Color.RED, Color.GREEN } };
	/** Where each column of FRAMES is looked at: left top, right top, right bottom. */
	private static final int[][] POINTS = { { 10, 5 }, { 50, 5 }, { 50, 40 } };

	private static Bitmap frame(int[] colors) {
		// Fills the whole 64x48 bitmap with the top-right colour, then paints the bottom-right
		// quarter and then the top-left quarter, so each region matches one column of FRAMES and
		// one entry of POINTS.
		Bitmap bmp = Phone.solid(64, 48, colors[1]);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setColor(colors[2]);
		canvas.drawRect(32, 24, 64, 48, paint);
		paint.setColor(colors[0]);
		canvas.drawRect(0, 0, 32, 24, paint);
		return bmp;
	}

	/**
	 * Only the finished path is kept; progress calls do nothing and frames pass through unchanged,
	 * so the file holds just the buffer's frames.
	 */
	private static GifSaver.Listener listener(AtomicReference<String> written) {
		return new GifSaver.Listener() {
			public void setCurrentProgress(int prog) {
			}

			public void setProgressMax(int max) {
			}

			public void incrementProgress(int prog) {
			}

			public void onWriteFinished(BitmapFlashBuffer buffer, String path) {
				written.set(path);
			}

			public Bitmap applyTransformation(Bitmap bmp) {
				return bmp;
			}
		};
	}

	private static void assertClose(int expected, int actual) {
		assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), Phone.close(expected, actual));
	}

	private static void assertSavedGif(String path) throws Exception {
		GifDecoder decoder = new GifDecoder();
		decoder.read(new FileInputStream(path), false);
		assertEquals(FRAMES.length, decoder.getFrameCount());
		// The delay that setSpeed(20) is expected to produce.
		assertEquals(50, decoder.getDelay(1));
		for (int f = 0; f < FRAMES.length; f++) {
			for (int p = 0; p < POINTS.length; p++) {
				assertClose(FRAMES[f][p], decoder.getFrame(f).getPixel(POINTS[p][0], POINTS[p][1]));
			}
		}
	}

	@Test
	public void saversWriteGifsThatDecodeToTheirFrames() throws Exception {
		Phone.setUp(0);
		BitmapFlashBuffer buffer = new BitmapFlashBuffer(GifCamera.getOutDir(), "frames");
		for (int[] colors : FRAMES) {
			buffer.push(frame(colors));
		}
		RightMenuFragment settings = new RightMenuFragment();
		settings.setSpeed(20);
		AtomicReference<String> written = new AtomicReference<String>();
		GifSaverMultiThreaded multi = new GifSaverMultiThreaded(listener(written));
		GifSaver single = new GifSaver(listener(written));
		Thread.sleep(300); // their writer threads start
		multi.saveBufferToGif(buffer, settings, 0, buffer.size());
		Phone.waitFor(() -> written.get() != null);
		// getAndSet(null) clears the slot, so the next waitFor ends only when the second saver
		// reports its own path.
		assertSavedGif(written.getAndSet(null));
		Thread.sleep(5); // a new timestamp name
		single.saveBufferToGif(buffer, settings, 0, buffer.size());
		Phone.waitFor(() -> written.get() != null);
		assertSavedGif(written.get());
	}

	/** A GIF by hand: 4x8 with a global table of red, white, blue, black and background white. */
	private static ByteArrayOutputStream header() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("GIF89a".getBytes());
		out.write(new byte[] { 4, 0, 8, 0, (byte) 0x81, 1, 0 });
		out.write(new byte[] { (byte) 255, 0, 0, (byte) 255, (byte) 255, (byte) 255, 0, 0, (byte) 255, 0, 0, 0 });
		return out;
	}

	private static void image(ByteArrayOutputStream out, int disposal, int x, int y, int w, int h, int flags,
			byte[] table, byte[] indices) throws Exception {
		// A graphic control block with the disposal shifted left by two and a delay of 10, then
		// the image descriptor; x, y, w and h are written as single low bytes, so they must stay
		// under 256.
		out.write(new byte[] { 0x21, (byte) 0xF9, 4, (byte) (disposal << 2), 10, 0, 0, 0 });
		out.write(new byte[] { 0x2C, (byte) x, 0, (byte) y, 0, (byte) w, 0, (byte) h, 0, (byte) flags });
		if (table != null) {
			out.write(table);
		}
		// The LZW data, minimum code size 2, goes out as one sub-block whose length is a single
		// byte, so it must be at most 255 bytes; a zero-length block then ends the image.
		byte[] data = GifEncoder.encodeLzw(indices, 2);
		out.write(2);
		out.write(data.length);
		out.write(data);
		out.write(0);
	}

	@Test
	public void decodesInterlacingLocalTablesAndDisposalToBackground() throws Exception {
		ByteArrayOutputStream out = header();
		// Frame 0, interlaced: stored rows 0, 4, 2, 6, 1, 3, 5, 7; row y is colour y % 3.
		int[] stored = { 0, 4, 2, 6, 1, 3, 5, 7 };
		byte[] indices = new byte[32];
		for (int k = 0; k < 8; k++) {
			for (int x = 0; x < 4; x++) {
				// Stored row k gets colour stored[k] % 3, so after deinterlacing row y shows y %
				// 3; stored row 1, for example, is image row 4 and gets index 1, white.
				indices[k * 4 + x] = (byte) (stored[k] % 3);
			}
		}
		// Disposal 2 asks that frame 0 be cleared to the background before frame 1 is drawn.
		image(out, 2, 0, 0, 4, 8, 0x40, null, indices);
		// Frame 1: a 2x2 square at (1, 1) from a local table whose index 0 is green.
		byte[] local = { 0, (byte) 255, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		// All four indices are 0, so the square is green from the local table.
		image(out, 0, 1, 1, 2, 2, 0x81, local, new byte[4]);
		out.write(0x3B);

		GifDecoder decoder = new GifDecoder();
		decoder.read(new ByteArrayInputStream(out.toByteArray()), false);
		assertEquals(2, decoder.getFrameCount());
		int[] colors = { Color.RED, Color.WHITE, Color.BLUE };
		for (int y = 0; y < 8; y++) {
			assertEquals(colors[y % 3], decoder.getFrame(0).getPixel(0, y));
		}
		Bitmap second = decoder.getFrame(1);
		assertEquals(Color.GREEN, second.getPixel(1, 1));
		// Frame 0 was disposed to the background colour, white, not left in place.
		assertEquals(Color.WHITE, second.getPixel(0, 0));
		assertEquals(Color.WHITE, second.getPixel(3, 6));
	}

	@Test
	public void firstFrameOnlyAndCleanKeepsTheThumbnail() throws Exception {
		ByteArrayOutputStream out = header();
		image(out, 0, 0, 0, 4, 8, 0, null, new byte[32]);
		image(out, 0, 0, 0, 4, 8, 0, null, new byte[32]);
		out.write(0x3B);
		GifDecoder decoder = new GifDecoder();
		// true reads only the first of the two frames.
		decoder.read(new ByteArrayInputStream(out.toByteArray()), true);
		assertEquals(1, decoder.getFrameCount());
		Bitmap thumb = decoder.getFrame(0);
		assertNotNull(thumb);
		// clean(true) empties the decoder, yet the thumbnail it returned stays unrecycled and
		// still red, index 0 of the global table.
		decoder.clean(true);
		assertEquals(0, decoder.getFrameCount());
		assertFalse(thumb.isRecycled());
		assertEquals(Color.RED, thumb.getPixel(2, 2));
	}
}
