/*
 * Stores frames as JPEG files named by index (0.jpg, 1.jpg, ...) in one directory, with an
 * optional list of decoded bitmaps whose positions match those indexes. _writeBmpId is both the
 * next index to write and the number of stored frames. Reads pass the caller's index through the
 * optional SequenceTranformation and then the optional reversal before touching cache or disk. One
 * constructor reopens a directory by counting its .jpg files; the other creates a new subdirectory
 * starting at zero.
 */
package com.quadatia.gifcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class BitmapFlashBuffer {

	public interface SequenceTranformation {
		int getSize(int actualSize);
		int get(int id, int actualSize);
	}
	
	String _directory;
	int _writeBmpId;
	boolean _isCleared = false;
	private boolean _cacheBitmapsEnabled;
	private boolean _reverseRead;
	ArrayList<Bitmap> _cachedBitmaps = new ArrayList<Bitmap>();
	private BitmapFactory.Options _opts;
	private SequenceTranformation _sequenceTrans;
	
	public BitmapFlashBuffer(String directoryPath)
	{
		final File outDir = new File(directoryPath);
		_directory = directoryPath;
		String[] files = outDir.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				if (outDir.getAbsolutePath().equals(dir.getAbsolutePath())
					&& filename.endsWith(".jpg"))
					return true;
				return false;
			}
		});
		// The file count becomes the next index, so reads expect files 0.jpg to (n-1).jpg; a null
		// listing (path not a readable directory) marks the buffer cleared so clear() does
		// nothing.
		if (files == null)
			_isCleared = true;
		else
			_writeBmpId = files.length;
	}	
	
	public BitmapFlashBuffer(String directory, String subDirectory) {
		_directory = directory;
		_directory += File.separator + subDirectory;
		new File(_directory).mkdirs();
		_writeBmpId = 0;
	}
	
	public void setSequenceTranformation(SequenceTranformation seqTrans) {
		_sequenceTrans = seqTrans;		
	}

	public void enableBitmapCache(boolean enable)
	{
		_cacheBitmapsEnabled = enable;
		
		// One null slot per frame already on disk keeps cache positions equal to file indexes.
		for (int i = 0; i < _writeBmpId; i++)
			_cachedBitmaps.add(null);
	}
	
	private String getPath(int id) {
		return _directory + File.separator + Integer.toString(id) + ".jpg";
	}

	public void push(Bitmap bmp) {
		if (_cacheBitmapsEnabled) _cachedBitmaps.add(null);
		String path = getPath(_writeBmpId);
		_writeBmpId++;
		
		FileOutputStream out;
		try {
			out = new FileOutputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return ;
		}
		
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public Bitmap get(int id)
	{
		if (_sequenceTrans != null)
			id = _sequenceTrans.get(id, _writeBmpId);
		
		// Mapping runs before reversal: with 10 frames and no sequencer, id 0 reads 9.jpg and id 9
		// reads 0.jpg.
		if (_reverseRead)
			id = _writeBmpId - id - 1;
		
		if (id < 0)
			return null;

		if (_cacheBitmapsEnabled && id < _cachedBitmaps.size())
		{
			Bitmap res = _cachedBitmaps.get(id);
			if (res != null)
				return res;
		}
		
		String path = getPath(id);
		Bitmap res = null;
		try {
			res = BitmapFactory.decodeFile(path);
		} catch (Throwable t) {
			clearCache();
			return null;
		}
		
		if (_cacheBitmapsEnabled)
			_cachedBitmaps.set(id, res);
		
		return res;
	}
	
	public Bitmap getMutable(int id) {
		// The unmapped index is kept because get() applies the mapping again itself.
		int frame = id;

		if (_sequenceTrans != null)
			id = _sequenceTrans.get(id, _writeBmpId);

		if (_reverseRead)
			id = _writeBmpId - id - 1;
		
		if (id < 0)
			return null;

		if (_cacheBitmapsEnabled)
		{
			Bitmap res = _cachedBitmaps.get(id);
			if (res != null && res.isMutable())
				return res;
		}
		
		// BitmapFactory.Options.inMutable exists from API 11, so older devices decode immutably
		// and copy to a mutable RGB_565 bitmap, which is not cached.
		if (GifCamera.getAPILevel() <= 10) {
			// copy immutable to mutable
			Bitmap immutable = get(frame);
			if (immutable == null)
				return null;
			return immutable.copy(Bitmap.Config.RGB_565, true);
	
		} else {
			String path = getPath(id);			
			
			// Honeycomb only feature
			if (_opts == null)
			{
				_opts = new BitmapFactory.Options();
				_opts.inMutable = true;
			}
				
			Bitmap res = null;
			try {
				res = BitmapFactory.decodeFile(path, _opts);
			} catch (Throwable t) {
				clearCache();
				return null;
			}
			
			if (_cacheBitmapsEnabled)
				_cachedBitmaps.set(id, res);
			
			return res;
		}
	}

	public void clearCache() {
		if (_cacheBitmapsEnabled)
		{
			for (int i = 0; i < _cachedBitmaps.size(); i++)
			{
				Bitmap b = _cachedBitmaps.get(i);
				if (b != null)
					b.recycle();
				// Slots are nulled but kept, so the list length still matches the frame count.
				_cachedBitmaps.set(i, null);
			}
		} 
	}

	public int size() {
		if (_sequenceTrans != null)
			return _sequenceTrans.getSize(_writeBmpId);
		return _writeBmpId;
	}

	public void clear() {
		if (_isCleared)
			return;
		clearCache();
		for (int i = 0; i < _writeBmpId; i++)
		{
			String path = getPath(i);
			new File(path).delete();
		}
		// File.delete removes a directory only when empty, which holds once the frame files above
		// are gone.
		new File(_directory).delete();
		_isCleared = true;
	}

	public String getDirectoryPath() {
		return _directory;
	}

	public void setReverseRead(boolean reverse) {
		_reverseRead = reverse;
	}

	/**
	 * Takes a stored index, not one passed through the sequencer or reversal.
	 */
	public void clearCache(int i) {
		Bitmap b = _cachedBitmaps.get(i);
		if (b != null)
			b.recycle();
		_cachedBitmaps.set(i, null);
	}
	
	public boolean hasSequencer() {
		return _sequenceTrans != null;
	}
}
