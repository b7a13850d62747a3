/*
 * Writes frames from a BitmapFlashBuffer into one GIF file, encoding them in parallel with one
 * GifEncoder per processor. saveBufferToGif sets up the frame range and the encoders, resets
 * progress, and posts _saverJob to a background looper thread. The job works in batches the size
 * of the encoder count. For each batch it loads and transforms the bitmaps on the looper thread,
 * then starts one worker thread per frame to add that frame to its own encoder. It joins the
 * workers in slot order and appends each encoder's buffered bytes to a .gif.part file. At the end
 * it writes the trailer, renames the file to .gif and reports the path to the listener.
 */
package com.quadatia.gifcamera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.quadatia.gifcamera.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GifSaverMultiThreaded {	
	private BitmapFlashBuffer _buffer;
	private GifSaver.Listener _listener;
	/**
	 * Frame range [_start, _end) into the buffer; _end can be lowered during a save when a frame
	 * fails to load.
	 */
	private int _start;
	private int _end;
	/**
	 * One encoder, output buffer and worker thread per slot; slot j of each batch always goes to
	 * encoder j.
	 */
	private GifEncoder[] _gifEncoders;
	private LooperThread _gifWriterLooper;
	private ByteArrayOutputStream[] _threadOuts;
	private Thread[] _threads; 
	
	/**
	 * Starts the looper thread once per saver, so every later save job runs on that same thread,
	 * one after another.
	 */
	public GifSaverMultiThreaded(GifSaver.Listener listener) {
		_listener = listener;
	    _gifWriterLooper = new LooperThread(); 
	    _gifWriterLooper.start();
	}
	
	public void saveBufferToGif(BitmapFlashBuffer buffer, RightMenuFragment rightMenu, int start, int end) {
		_start = start;
		_end = end;
		// Clamps the range to the buffer: with 30 frames, start 5 and end 50 give the range 5..30;
		// start 40 and end 35 give an empty range starting at 35.
		if(_end > buffer.size()) _end = buffer.size();
		if(_start > _end) _start = end;
		// With 4 cores this creates 4 encoders, so each batch holds up to 4 frames.
		int threadCount = Runtime.getRuntime().availableProcessors(); 
		_gifEncoders = new GifEncoder[threadCount];
		_threadOuts = new ByteArrayOutputStream[threadCount];
		for(int i = 0; i < threadCount; i++) {
			GifEncoder enc = new GifEncoder();
			enc.setFrameRate(rightMenu.getSpeed());
			enc.setRepeat(rightMenu.getRepetition());
			enc.setQuality(rightMenu.getQuality());
			_gifEncoders[i] = enc;
			_threadOuts[i] = new ByteArrayOutputStream();
			// Only encoder 0 writes the GIF header; the other encoders' bytes are appended after
			// it, so the file holds a single header.
			if(i == 0) {
				_gifEncoders[i].start(_threadOuts[i]);
			}
			else {
				_gifEncoders[i].startNoHeader(_threadOuts[i]);
			}
		}
		_buffer = buffer;
	    // The progress maximum is the frame count; each worker adds 1 when its frame is encoded.
	    _listener.setProgressMax(_end - _start);
	    _listener.setCurrentProgress(0);
		
		_gifWriterLooper.mHandler.post(_saverJob);
	}
	
	Runnable _saverJob = new Runnable() {
		int[] _prevData = null;
		public void run() {
			// Resets _prevData so the first frame of every save has no previous frame and is
			// handed over whole, with the scratch flag set.
			_prevData = null;
			BitmapFlashBuffer buffer = _buffer;		
			//get out dir
			String outDir = GifCamera.getOutDir();
			//create path with filename without extension!
		    String filePathWithoutExt = outDir + File.separator + 
		    		Long.toString(System.currentTimeMillis()); 
		    // Written under the .part name and renamed only after the trailer is written.
		    String partPath = filePathWithoutExt +".gif.part";
	        FileOutputStream out;
	        try {
	          out = new FileOutputStream(partPath);
	        } 
	        catch (FileNotFoundException e) {
	          e.printStackTrace();
	          // If the file cannot be opened, the job ends without calling onWriteFinished.
	          return;
	        }	
	        
	        _threads = new Thread[_gifEncoders.length]; 
			// Batches start at _start and step by the encoder count: for range 0..10 with 4
			// encoders they start at 0, 4 and 8, and the last batch fills slots 0 and 1 only.
			for(int i = _start; i < _end; i+=_gifEncoders.length) {
		        int[][] bmpsData = new int[_gifEncoders.length][];
		        Bitmap[] bitmaps = new Bitmap[_gifEncoders.length];
		        int j = 0;
		        //prepare image data for encoder
		        for(j = 0; j < _gifEncoders.length && i + j < _end; j++) {
		        	try {
		        		bitmaps[j] = buffer.get(i + j);
		        		bitmaps[j] = _listener.applyTransformation(bitmaps[j]);
		        		bmpsData[j] = BitmapUtils.getImageData(bitmaps[j]);
		        	}
		        	catch(Throwable t) {
		        		// As in GifSaver, an error ends the save after the frames before this one.
		        		t.printStackTrace();
		        		// Lowering _end ends the inner loop and also the outer one after this
		        		// batch, so no frames from this index on are written; this slot's data
		        		// stays null and gets no thread.
		        		_end = i + j;
		        	}
		        }
		        
		        
		        for(j = 0; j < _gifEncoders.length; j++) {
		        	// Slots with null data (failed or past _end) get no worker and are skipped
		        	// again when joining.
		        	if(bmpsData[j] == null) {
		        		continue;
		        	}
		        	final int currentEncoder = j;
		        	_threads[j] = new Thread(new Runnable() {
						
						@Override
						public void run() {
							// Catching OutOfMemoryError clears the buffer's cache and requests a
							// GC; the frame is then not added and progress is not incremented.
							int memoryCounter = 10;
							
							try {
					        	int localDiffSize;
					        	int[] localDiff;
					        	boolean localUseScratch;
					        	// Slots after the first are compared with the frame in the slot
					        	// before them in the same batch. Slot 0 is compared with the last
					        	// frame of the previous batch through _prevData. Only the very
					        	// first frame of a save has neither, and only it is passed with
					        	// the scratch flag true.
					        	if(currentEncoder > 0) {
					        		localDiffSize = BitmapUtils.difference(bmpsData[currentEncoder - 1], 
					        				bmpsData[currentEncoder],
					        				22,
					        				bitmaps[currentEncoder].getWidth(),
					        				bitmaps[currentEncoder].getHeight() );
					        		// The array handed to the encoder is always this frame's own
					        		// data; the result of BitmapUtils.difference becomes the size
					        		// passed with it.
					        		localDiff = bmpsData[currentEncoder];
					        		localUseScratch = false;
					        	}
					        	else {
					        		if(_prevData != null) {
					        			localDiffSize = BitmapUtils.difference(_prevData, 
					        					bmpsData[currentEncoder],
					        					22,
						        				bitmaps[currentEncoder].getWidth(),
						        				bitmaps[currentEncoder].getHeight());
					        			localDiff = bmpsData[currentEncoder];
					        			localUseScratch = false;
					        		}
					        		else {
					        			localDiff = bmpsData[currentEncoder];
					        			localDiffSize = localDiff.length;
					        			localUseScratch = true;
					        		}
					        	}
					        	_gifEncoders[currentEncoder].addFrame(localDiff,
					        											localDiffSize,
					        											bitmaps[currentEncoder].getWidth(),
					        											bitmaps[currentEncoder].getHeight(), 
					        											localUseScratch);
					        	_listener.incrementProgress(1);
							}
				        	catch(OutOfMemoryError error) {
				        		buffer.clearCache();
								//ask for a garbage collection run
								System.gc();
								if(memoryCounter == 0) {
									
								}
								else {
									memoryCounter--;
								}

							}	
				        	catch(Throwable t) {
				        		t.printStackTrace();
				        	}
						}
					});
		        	_threads[j].start();
		        }

				//write each encoder's output to the file in frame order
				for(j = 0; j < _gifEncoders.length; j++) {
					if(bmpsData[j] == null) {
		        		continue;
		        	}
					
		        	try {
						_threads[j].join();
					} 
		        	catch (InterruptedException e) {
						e.printStackTrace();
					}
		        	// Each bitmap is recycled only after its worker has been joined, because the
		        	// worker reads its width and height.
		        	if(buffer.hasSequencer()) {
						if(i + j >= (buffer.size()) / 2) //only first half will have its bitmaps in memory
							bitmaps[j].recycle();
					}
					else {
						//remove bitmap for GC - it will make GC faster
						bitmaps[j].recycle();
					} 
					System.gc();
					try {

						_threadOuts[j].flush();
						// writeTo appends this encoder's bytes for the batch, and reset empties
						// the buffer so the next batch starts with no bytes.
						_threadOuts[j].writeTo(out);
					} 
			        catch (IOException e) {
						e.printStackTrace();
					}
					// Stores the last slot's data as the previous frame for slot 0 of the next
					// batch; a partly filled batch is always the last, so its null last slot is
					// never read.
					_prevData = bmpsData[bitmaps.length - 1];
					_threadOuts[j].reset();
				}
			}
			
	        //write the gif trailer and close out stream
	        try {
	          // The GIF trailer byte is written here once, after every encoder's frames, since the
	          // encoders themselves are not finished.
	          out.write(';');
	          out.flush();
	          out.close();
	        } 
	        catch (IOException e) {
	          e.printStackTrace();
	          return;
	        }
	        String path = filePathWithoutExt + ".gif";
			File outFile = new File(path);
			// An existing .gif with the same timestamp name is deleted first so the .part file can
			// be renamed onto it.
			if(outFile.exists()) outFile.delete();
			//change extension from .gif.part to .gif
			File partFile = new File(partPath);
			partFile.renameTo(outFile);
	        
	        _listener.onWriteFinished(buffer, path);
		}
	};
	
	/**
	 * Runs a Looper on its own thread; mHandler stays null until run has created the Handler bound
	 * to that looper.
	 */
	static class LooperThread extends Thread { 
	    public Handler mHandler; 

	    public void run() { 
	        Looper.prepare(); 

	        mHandler = new Handler(); 

	        Looper.loop(); 
	    } 
	}
}
