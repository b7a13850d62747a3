package com.quadatia.gifcamera.utils;

import java.util.ArrayList;

/**
 * Reuses byte buffers so that camera frames are not allocated anew each time. Returned buffers
 * are kept while the pool holds less than maxBytes.
 */
public class ByteArrayPool {
	private final int _maxBytes;
	private final ArrayList<byte[]> _free = new ArrayList<byte[]>();
	private int _freeBytes;

	public ByteArrayPool(int maxBytes) {
		_maxBytes = maxBytes;
	}

	public synchronized byte[] getBuf(int length) {
		for (int i = 0; i < _free.size(); i++) {
			if (_free.get(i).length == length) {
				_freeBytes -= length;
				return _free.remove(i);
			}
		}
		return new byte[length];
	}

	public synchronized void returnBuf(byte[] buf) {
		if (buf != null && _freeBytes < _maxBytes) {
			_free.add(buf);
			_freeBytes += buf.length;
		}
	}
}
