package com.quadatia.gifcamera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Writes ARGB frames as an animated GIF. Pixels with alpha 0 are the ones left unchanged since
 * the previous frame: they take the transparent index, and each frame leaves the picture before it
 * in place beneath. Every frame has its own colour table, made from its changed pixels.
 */
public class GifEncoder {
	private static final int TRANSPARENT_INDEX = 255;

	private OutputStream _out;
	private int _delay = 10; // hundredths of a second
	private int _repeat = 0;
	private int _sample = 10;
	private boolean _writeHeader;
	private boolean _firstFrame;

	/**
	 * A rate of 0 or less keeps the default delay of 10 frames a second.
	 */
	public void setFrameRate(float fps) {
		if (fps > 0) {
			_delay = Math.round(100f / fps);
		}
	}

	/**
	 * How many times the animation plays again; 0 loops for ever.
	 */
	public void setRepeat(int repeat) {
		_repeat = repeat;
	}

	/**
	 * The colour table samples every quality-th pixel: lower is better, below 1 counts as 1.
	 */
	public void setQuality(int quality) {
		_sample = quality < 1 ? 1 : quality;
	}

	public void start(OutputStream out) {
		_out = out;
		_writeHeader = true;
		_firstFrame = true;
		writeBytes("GIF89a".getBytes());
	}

	/**
	 * Writes frames only, to be appended after another encoder's output.
	 */
	public void startNoHeader(OutputStream out) {
		_out = out;
		_writeHeader = false;
		_firstFrame = true;
	}

	public void addFrame(int[] argb, int size, int width, int height) {
		addFrame(argb, size, width, height, false);
	}

	/**
	 * size is the count of changed (opaque) pixels. With useScratch the frame is written whole,
	 * whatever the alpha of its pixels.
	 */
	public void addFrame(int[] argb, int size, int width, int height, boolean useScratch) {
		int count = width * height;
		boolean transparent = !useScratch && size < count;
		if (_writeHeader && _firstFrame) {
			writeShort(width);
			writeShort(height);
			writeBytes(new byte[] { 0x70, 0, 0 }); // no global colour table
			if (_repeat >= 0) {
				writeBytes(new byte[] { 0x21, (byte) 0xFF, 11 });
				writeBytes("NETSCAPE2.0".getBytes());
				writeBytes(new byte[] { 3, 1 });
				writeShort(_repeat);
				writeBytes(new byte[] { 0 });
			}
		}
		_firstFrame = false;

		int[] palette = buildPalette(argb, count, transparent, transparent ? 255 : 256);
		byte[] indices = new byte[count];
		int[] cache = new int[1 << 18];
		for (int i = 0; i < count; i++) {
			int pixel = argb[i];
			if (transparent && (pixel >>> 24) == 0) {
				indices[i] = (byte) TRANSPARENT_INDEX;
				continue;
			}
			int key = ((pixel >> 6) & 0x3f000) | ((pixel >> 4) & 0xfc0) | ((pixel >> 2) & 0x3f);
			if (cache[key] == 0) {
				cache[key] = nearest(palette, pixel) + 1;
			}
			indices[i] = (byte) (cache[key] - 1);
		}

		// Graphic control: leave the picture in place, transparency, delay.
		writeBytes(new byte[] { 0x21, (byte) 0xF9, 4, (byte) (4 | (transparent ? 1 : 0)) });
		writeShort(_delay);
		writeBytes(new byte[] { (byte) TRANSPARENT_INDEX, 0 });
		// Image descriptor with a local colour table of 256 entries.
		writeBytes(new byte[] { 0x2C });
		writeShort(0);
		writeShort(0);
		writeShort(width);
		writeShort(height);
		writeBytes(new byte[] { (byte) 0x87 });
		byte[] table = new byte[256 * 3];
		for (int i = 0; i < palette.length; i++) {
			table[i * 3] = (byte) (palette[i] >> 16);
			table[i * 3 + 1] = (byte) (palette[i] >> 8);
			table[i * 3 + 2] = (byte) palette[i];
		}
		writeBytes(table);
		writeBytes(new byte[] { 8 });
		writeBlocks(encodeLzw(indices, 8));
	}

	/**
	 * Writes the trailer and closes the stream.
	 */
	public void finish() {
		writeBytes(new byte[] { 0x3B });
		try {
			_out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static int nearest(int[] palette, int pixel) {
		int r = (pixel >> 16) & 0xff, g = (pixel >> 8) & 0xff, b = pixel & 0xff;
		int best = 0;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < palette.length; i++) {
			int dr = r - ((palette[i] >> 16) & 0xff);
			int dg = g - ((palette[i] >> 8) & 0xff);
			int db = b - (palette[i] & 0xff);
			int distance = dr * dr + dg * dg + db * db;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = i;
			}
		}
		return best;
	}

	/**
	 * Median cut over every _sample-th pixel (every pixel, where that finds none): the box with
	 * the widest channel is split at its median until there are maxColors boxes, and each box
	 * gives its average colour.
	 */
	private int[] buildPalette(int[] argb, int count, boolean skipTransparent, int maxColors) {
		int[] samples = new int[count];
		int n = 0;
		for (int step = _sample; n == 0 && step >= 1; step = step > 1 ? 1 : 0) {
			for (int i = 0; i < count; i += step) {
				if (!skipTransparent || (argb[i] >>> 24) != 0) {
					samples[n++] = argb[i] & 0xffffff;
				}
			}
		}
		if (n == 0) {
			return new int[] { 0 };
		}
		ArrayList<int[]> boxes = new ArrayList<int[]>(); // {from, to, widest channel shift, its range}
		boxes.add(measure(samples, 0, n));
		while (boxes.size() < maxColors) {
			int[] widest = null;
			for (int[] box : boxes) {
				if (box[3] > 0 && (widest == null || box[3] > widest[3])) {
					widest = box;
				}
			}
			if (widest == null) {
				break;
			}
			int from = widest[0], to = widest[1], shift = widest[2];
			for (int i = from; i < to; i++) {
				samples[i] = (((samples[i] >> shift) & 0xff) << 24 | samples[i]) ^ 0x80000000;
			}
			Arrays.sort(samples, from, to);
			for (int i = from; i < to; i++) {
				samples[i] = (samples[i] ^ 0x80000000) & 0xffffff;
			}
			int middle = (from + to) / 2;
			boxes.remove(widest);
			boxes.add(measure(samples, from, middle));
			boxes.add(measure(samples, middle, to));
		}
		int[] palette = new int[boxes.size()];
		for (int b = 0; b < palette.length; b++) {
			int[] box = boxes.get(b);
			long r = 0, g = 0, bl = 0;
			for (int i = box[0]; i < box[1]; i++) {
				r += (samples[i] >> 16) & 0xff;
				g += (samples[i] >> 8) & 0xff;
				bl += samples[i] & 0xff;
			}
			int c = box[1] - box[0];
			palette[b] = (int) (r / c) << 16 | (int) (g / c) << 8 | (int) (bl / c);
		}
		return palette;
	}

	private static int[] measure(int[] samples, int from, int to) {
		int[] box = { from, to, 0, -1 };
		for (int shift = 0; shift <= 16; shift += 8) {
			int min = 255, max = 0;
			for (int i = from; i < to; i++) {
				int v = (samples[i] >> shift) & 0xff;
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			if (max - min > box[3]) {
				box[2] = shift;
				box[3] = max - min;
			}
		}
		return box;
	}

	/**
	 * Variable-length LZW as GIF reads it: codes grow to 12 bits, then a clear code starts over.
	 */
	static byte[] encodeLzw(byte[] pixels, int minCodeSize) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int clear = 1 << minCodeSize;
		int codeSize = minCodeSize + 1;
		int next = clear + 2;
		int[] keys = new int[5003];
		int[] codes = new int[5003];
		Arrays.fill(keys, -1);
		long acc = clear;
		int bits = codeSize;
		int prefix = pixels.length > 0 ? pixels[0] & 0xff : 0;
		for (int i = 1; i < pixels.length; i++) {
			int c = pixels[i] & 0xff;
			int key = (prefix << 8) | c;
			int h = (key * 31 & 0x7fffffff) % keys.length;
			while (keys[h] != -1 && keys[h] != key) {
				h = (h + 1) % keys.length;
			}
			if (keys[h] == key) {
				prefix = codes[h];
				continue;
			}
			acc |= (long) prefix << bits;
			bits += codeSize;
			if (next < 4096) {
				keys[h] = key;
				codes[h] = next++;
				if (next > (1 << codeSize)) {
					codeSize++;
				}
			} else {
				acc |= (long) clear << bits;
				bits += codeSize;
				Arrays.fill(keys, -1);
				next = clear + 2;
				codeSize = minCodeSize + 1;
			}
			prefix = c;
			while (bits >= 8) {
				out.write((int) acc);
				acc >>>= 8;
				bits -= 8;
			}
		}
		acc |= (long) prefix << bits;
		bits += codeSize;
		acc |= (long) (clear + 1) << bits;
		bits += codeSize;
		while (bits > 0) {
			out.write((int) acc);
			acc >>>= 8;
			bits -= 8;
		}
		return out.toByteArray();
	}

	private void writeBlocks(byte[] data) {
		for (int pos = 0; pos < data.length; pos += 255) {
			int size = Math.min(255, data.length - pos);
			writeBytes(new byte[] { (byte) size });
			try {
				_out.write(data, pos, size);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		writeBytes(new byte[] { 0 });
	}

	private void writeShort(int value) {
		writeBytes(new byte[] { (byte) value, (byte) (value >> 8) });
	}

	private void writeBytes(byte[] bytes) {
		try {
			_out.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
