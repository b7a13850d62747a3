/*
 * Runs three filters on small ARGB bitmaps through AndroidImage and checks single pixels
 * afterwards. Black-and-white must change the bitmap in place and return the same image. Edge and
 * neon get a sharp vertical black-to-white boundary between columns 2 and 3.
 */
package com.quadatia.gifcamera.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.quadatia.gifcamera.core.AndroidImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

	/** 6x6: three black columns, then three white ones. */
	private static Bitmap edge() {
		Bitmap bmp = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 6; x++) {
			for (int y = 0; y < 6; y++) {
				bmp.setPixel(x, y, x < 3 ? Color.BLACK : Color.WHITE);
			}
		}
		return bmp;
	}

	@Test
	public void blackWhiteWeighsRedGreenBlue() {
		Bitmap bmp = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
		bmp.setPixel(0, 0, Color.RED);
		bmp.setPixel(1, 0, Color.GREEN);
		bmp.setPixel(2, 0, Color.BLUE);
		AndroidImage image = new AndroidImage(bmp);
		// The filter returns the image it was given, and the bitmap's own pixels are what get
		// checked, so the work happens in place.
		assertSame(image, new BlackWhiteFilter().process(image));
		// Full red, green and blue give grey levels of 76, 150 and 28, so green counts most and
		// blue least.
		assertEquals(Color.rgb(76, 76, 76), bmp.getPixel(0, 0));
		assertEquals(Color.rgb(150, 150, 150), bmp.getPixel(1, 0));
		assertEquals(Color.rgb(28, 28, 28), bmp.getPixel(2, 0));
	}

	@Test
	public void edgeDrawsEdgesDarkOnWhiteAndLeavesTheBorder() {
		Bitmap bmp = edge();
		new EdgeFilter().process(new AndroidImage(bmp));
		// Columns 1 and 4 are away from the boundary and come out white; columns 2 and 3 sit next
		// to it and come out black.
		assertEquals(Color.WHITE, bmp.getPixel(1, 2));
		assertEquals(Color.WHITE, bmp.getPixel(4, 2));
		assertEquals(Color.BLACK, bmp.getPixel(2, 2));
		assertEquals(Color.BLACK, bmp.getPixel(3, 2));
		// The corners keep their starting colours, black at the left and white at the right, so
		// the one-pixel border is left as it was.
		assertEquals(Color.BLACK, bmp.getPixel(0, 0));
		assertEquals(Color.WHITE, bmp.getPixel(5, 5));
	}

	@Test
	public void neonTurnsFlatAreasBlackAndEdgesBright() {
		Bitmap bmp = edge();
		new NeonFilter().process(new AndroidImage(bmp));
		assertEquals(Color.BLACK, bmp.getPixel(4, 2));
		int edge = bmp.getPixel(3, 2);
		// The edge pixel passes only if its channels add up to at least 510 of 765, an average of
		// 170 each. The hex string is the failure message.
		assertTrue(Integer.toHexString(edge), Color.red(edge) + Color.green(edge) + Color.blue(edge) >= 510);
	}
}
