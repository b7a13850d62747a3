package com.quadatia.gifcamera;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads GIF87a and GIF89a files into full-size frames, each composed over the picture before it.
 * read runs on a loader thread while the getters may be called from the UI thread.
 */
public class GifDecoder {

	public interface EventListener {
		void onBitmapLoaded(int id);
	}

	static final int DEFAULT_DELAY = 100; // ms, for frames that give no delay

	private final ArrayList<Bitmap> _frames = new ArrayList<Bitmap>();
	private final ArrayList<Integer> _delays = new ArrayList<Integer>();
	private EventListener _listener;
	private volatile boolean _cancelled;
	private InputStream _in;

	public void setListener(EventListener listener) {
		_listener = listener;
	}

	/**
	 * Ends a read running on another thread after its current frame.
	 */
	public void cancel() {
		_cancelled = true;
	}

	public synchronized int getFrameCount() {
		return _frames.size();
	}

	public synchronized Bitmap getFrame(int n) {
		return n >= 0 && n < _frames.size() ? _frames.get(n) : null;
	}

	public synchronized int getDelay(int n) {
		return n >= 0 && n < _delays.size() ? _delays.get(n) : 0;
	}

	/**
	 * Drops all frames and frees their memory. With keepFirst the first frame's bitmap is left
	 * usable for whoever holds it.
	 */
	public synchronized void clean(boolean keepFirst) {
		for (int i = keepFirst ? 1 : 0; i < _frames.size(); i++) {
			_frames.get(i).recycle();
		}
		_frames.clear();
		_delays.clear();
	}

	/**
	 * Decodes the stream, calling the listener after each frame. With firstFrameOnly it stops
	 * after the first frame.
	 */
	public void read(InputStream is, boolean firstFrameOnly) throws IOException {
		_cancelled = false;
		synchronized (this) {
			_frames.clear();
			_delays.clear();
		}
		_in = new BufferedInputStream(is);
		String signature = readString(6);
		if (!signature.startsWith("GIF")) {
			throw new IOException("Not a GIF file");
		}
		int width = readShort();
		int height = readShort();
		int packed = readByte();
		int bgIndex = readByte();
		readByte(); // pixel aspect ratio
		int[] globalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;

		int[] picture = new int[width * height];
		int[] saved = null;
		int disposal = 0;
		boolean transparency = false;
		int transIndex = 0;
		int delay = 0;
		// Disposal of the frame drawn last, applied before the next one.
		int lastDisposal = 0;
		int lastX = 0, lastY = 0, lastW = 0, lastH = 0;
		int lastBackground = 0;

		while (!_cancelled) {
			int code = readByte();
			if (code == 0x21) {
				int label = readByte();
				if (label == 0xF9) {
					readByte(); // block size
					int gce = readByte();
					disposal = (gce >> 2) & 7;
					transparency = (gce & 1) != 0;
					delay = readShort() * 10;
					transIndex = readByte();
					readByte(); // terminator
				} else {
					readBlocks();
				}
			} else if (code == 0x2C) {
				int ix = readShort();
				int iy = readShort();
				int iw = readShort();
				int ih = readShort();
				int imagePacked = readByte();
				int[] table = (imagePacked & 0x80) != 0 ? readColorTable(2 << (imagePacked & 7)) : globalTable;
				if (table == null) {
					throw new IOException("No colour table");
				}
				int minCodeSize = readByte();
				byte[] indices = decodeLzw(readBlocks(), minCodeSize, iw * ih);

				if (lastDisposal == 2) {
					fill(picture, width, height, lastX, lastY, lastW, lastH, lastBackground);
				} else if (lastDisposal == 3 && saved != null) {
					System.arraycopy(saved, 0, picture, 0, picture.length);
				}
				if (disposal == 3) {
					saved = picture.clone();
				}
				int[] lines = lineOrder(ih, (imagePacked & 0x40) != 0);
				for (int row = 0; row < ih; row++) {
					int y = iy + lines[row];
					if (y >= height) {
						continue;
					}
					for (int col = 0; col < iw && ix + col < width; col++) {
						int index = indices[row * iw + col] & 0xff;
						if (!(transparency && index == transIndex) && index < table.length) {
							picture[y * width + ix + col] = table[index];
						}
					}
				}

				synchronized (this) {
					_frames.add(Bitmap.createBitmap(picture, width, height, Bitmap.Config.ARGB_8888));
					_delays.add(delay > 0 ? delay : DEFAULT_DELAY);
				}
				if (_listener != null) {
					_listener.onBitmapLoaded(getFrameCount() - 1);
				}
				if (firstFrameOnly) {
					break;
				}
				lastDisposal = disposal;
				lastX = ix;
				lastY = iy;
				lastW = iw;
				lastH = ih;
				lastBackground = transparency || globalTable == null || bgIndex >= globalTable.length ? 0 : globalTable[bgIndex];
				disposal = 0;
				transparency = false;
				delay = 0;
			} else {
				break; // 0x3B trailer, or bytes that are no block
			}
		}
	}

	private static void fill(int[] picture, int width, int height, int x, int y, int w, int h, int color) {
		for (int row = y; row < y + h && row < height; row++) {
			for (int col = x; col < x + w && col < width; col++) {
				picture[row * width + col] = color;
			}
		}
	}

	/**
	 * The picture row of each stored row: interlaced images store every 8th row from 0, every 8th
	 * from 4, every 4th from 2, then every 2nd from 1.
	 */
	private static int[] lineOrder(int height, boolean interlaced) {
		int[] lines = new int[height];
		if (!interlaced) {
			for (int i = 0; i < height; i++) {
				lines[i] = i;
			}
			return lines;
		}
		int k = 0;
		int[][] passes = { { 0, 8 }, { 4, 8 }, { 2, 4 }, { 1, 2 } };
		for (int[] pass : passes) {
			for (int y = pass[0]; y < height; y += pass[1]) {
				lines[k++] = y;
			}
		}
		return lines;
	}

	/**
	 * Variable-length LZW as GIF stores it; a stream that ends early leaves the rest at index 0.
	 */
	static byte[] decodeLzw(byte[] data, int minCodeSize, int pixelCount) {
		byte[] out = new byte[pixelCount];
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		int codeSize = minCodeSize + 1;
		int codeMask = (1 << codeSize) - 1;
		int available = clear + 2;
		int old = -1;
		byte first = 0;
		int bits = 0, datum = 0, pos = 0, op = 0;
		while (op < pixelCount) {
			while (bits < codeSize) {
				if (pos >= data.length) {
					return out;
				}
				datum |= (data[pos++] & 0xff) << bits;
				bits += 8;
			}
			int code = datum & codeMask;
			datum >>>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				codeMask = (1 << codeSize) - 1;
				available = clear + 2;
				old = -1;
				continue;
			}
			if (code == end || code > available) {
				break;
			}
			if (old == -1) {
				out[op++] = suffix[code];
				old = code;
				first = suffix[code];
				continue;
			}
			int in = code;
			int sp = 0;
			if (code == available) {
				stack[sp++] = first;
				code = old;
			}
			while (code > end) {
				stack[sp++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code];
			stack[sp++] = first;
			if (available < 4096) {
				prefix[available] = (short) old;
				suffix[available] = first;
				available++;
				if ((available & codeMask) == 0 && available < 4096) {
					codeSize++;
					codeMask = (1 << codeSize) - 1;
				}
			}
			old = in;
			while (sp > 0 && op < pixelCount) {
				out[op++] = stack[--sp];
			}
		}
		return out;
	}

	private int readByte() throws IOException {
		int b = _in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	private int readShort() throws IOException {
		return readByte() | (readByte() << 8);
	}

	private String readString(int length) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append((char) readByte());
		}
		return sb.toString();
	}

	private int[] readColorTable(int size) throws IOException {
		int[] table = new int[size];
		for (int i = 0; i < size; i++) {
			table[i] = 0xff000000 | (readByte() << 16) | (readByte() << 8) | readByte();
		}
		return table;
	}

	/**
	 * Reads data sub-blocks up to the empty block that ends them.
	 */
	private byte[] readBlocks() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] block = new byte[255];
		int size;
		while ((size = readByte()) != 0) {
			int read = 0;
			while (read < size) {
				int n = _in.read(block, read, size - read);
				if (n < 0) {
					throw new EOFException();
				}
				read += n;
			}
			data.write(block, 0, size);
		}
		return data.toByteArray();
	}
}
