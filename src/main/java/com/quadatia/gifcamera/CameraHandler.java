/*
 * While recording and not paused, onPreviewFrame copies each preview buffer into a pooled array
 * and queues it with the current sensor angle, then posts the same FrameHandlerJob to the decoder
 * looper, which drains the queue oldest first. Each frame is converted from YUV bytes to packed
 * pixels, drawn rotated and optionally flipped into a Bitmap, and pushed into a BitmapFlashBuffer
 * in a new timestamped subdirectory. stopRecording posts a final drain that drives the progress
 * bar and then hands the buffer to the Listener on the UI thread. _inDatas and _inAngles are
 * shared by the camera callback and the decoder thread and are only touched while holding the
 * _inDatas lock.
 */
package com.quadatia.gifcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.quadatia.gifcamera.utils.ByteArrayPool;
import com.quadatia.gifcamera.widgets.VerticalProgressBar;

import java.io.File;
import java.util.LinkedList;
import java.util.NoSuchElementException;

// handles preview frame
// and decodes camera frames into bitmaps
// & writes bitmaps into a buffer for previews and saving animated GIF
public class CameraHandler implements Camera.PreviewCallback{
	
	private GifCamera _activity;
	private boolean _isRecording = false;
	private int _orientation;
	private int _sensorAngle;
	/**
	 * Must match the camera preview size, since decoding and drawing read exactly width x height
	 * pixels.
	 */
	private int _width = 320, _height = 240;
	private int _frameRate = 10;
	private float _measuredFrameRate = _frameRate;
	private Listener _listener;
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private boolean _isPaused;
	private long _startPause;
	private long _totalPauseTime;
	private Matrix _matrix;
	private ByteArrayPool _framesPool = new ByteArrayPool(1024 * 1024 * 5);
	private boolean _orientationLock;
	private long _firstFrameTime;
	private long _lastFrameTime;
	private int _frameCounter;
	LooperThread _decoderLooper;
	LooperThread _picWriterLooper;

	
	public CameraHandler(GifCamera activity, int previewFrameRate) {
		_activity = activity;
		_frameRate = previewFrameRate;
		_decoderLooper = new LooperThread();
		_decoderLooper.setPriority(Thread.MAX_PRIORITY);
		_decoderLooper.start();
		_picWriterLooper = new LooperThread();
		_picWriterLooper.start();
	}

	public void setSize(int width, int height) {
		_width = width;
		_height = height;
	}

	public void setOrientation(int orientation, int sensorAngle) {
		_orientation = orientation;
		_sensorAngle = sensorAngle;
	}
	
	public void setMirror(boolean enabled) {
		if (enabled)
			_matrix = new Matrix();
		else
			_matrix = null;
	}
	
	
	/**
     * Decode Y, U, and V values on the YUV 420 buffer described as YCbCr_422_SP by Android
     * 
     * @param out the outgoing array of RGB pixels
     * @param fg the incoming frame bytes
     * @param width of source frame
     * @param height of source frame
     * @throws NullPointerException
     * @throws IllegalArgumentException
     */
    public void decodeYUV( int[] out, byte[] fg, int width, int height)
        throws NullPointerException, IllegalArgumentException {

        final int sz = width*height;
        int Cr = 0;
        int Cb = 0;
        int Y = 0;

        if( out == null )
            throw new NullPointerException("buffer out is null");
        if( out.length < sz )
            throw new IllegalArgumentException("buffer out size " + out.length + " < minimum " + sz);
        if( fg == null )
            throw new NullPointerException("buffer 'fg' is null");
        if( fg.length < sz )
            throw new IllegalArgumentException("buffer fg size " + fg.length + " < minimum " + sz * 3/2);

        // Luma fills the first width*height bytes; after it each chroma row serves two image rows
        // and each byte pair two adjacent pixels, so chroma is read only on even columns and
        // reused for the odd one.
        for (int j = 0; j < height; j++) {
            int pixPtr = j * width; final int jDiv2 = j >> 1;
            for (int i = 0; i < width; i++) {
                Y = fg[pixPtr];
                // Widens the signed byte toward unsigned, so -56 becomes 199.
                if( Y < 0 ) Y += 255; 

                if((i & 0x1) != 1) {
                    // Example at 320x240: sz is 76800, and row j=5, column i=6 reads chroma from
                    // 76800 + 2*320 + 6 = 77446 and the next byte.
                    final int cOff = sz + jDiv2 * width + (i >> 1) * 2;
                    Cb = fg[cOff]; 
                    // Centres chroma near zero: bytes 0..127 become -128..-1 and bytes -128..-1
                    // become -1..126.
                    if( Cb < 0 ) Cb += 127; else Cb -= 128; 
                    Cr = fg[cOff + 1]; 
                    if( Cr < 0 ) Cr += 127; else Cr -= 128;
                }

                // integer (shift based) approximation of the YCbCr to RGB conversion
                int R = Y + Cr + (Cr >> 2) + (Cr >> 3) + (Cr >> 5); 
                if (R < 0) { R = 0; } else if( R > 255) { R = 255; } 
                // The shift sums make R above about Y + 1.406 Cr and B below about Y + 1.766 Cb;
                // every channel is clamped to 0..255.
                int G = Y - (Cb >> 2) + (Cb >> 4) + (Cb >> 5) - (Cr >> 1) + (Cr >> 3) + (Cr >> 4) + (Cr >> 5); 
                if (G < 0) { G = 0; } else if( G > 255) { G = 255; } 
                int B = Y + Cb + (Cb >> 1) + (Cb >> 2) + (Cb >> 6); 
                if (B < 0) { B = 0; } else if( B > 255) { B = 255; }

                out[pixPtr++] = 0xff000000 + (B << 16) + (G << 8) + R; 
            }
        }
    } 
	
	void copyBuffers(byte[] src, byte[] dst)
	{
		for (int i = 0; i < src.length; i++)
			dst[i] = src[i];
	}
	/**
	 * New frames go on the head and the decoder takes from the tail, so frames are processed
	 * oldest first; _inAngles holds the matching sensor angle at the same position.
	 */
	LinkedList<byte[]> _inDatas = new LinkedList<byte[]>();
	LinkedList<Integer> _inAngles = new LinkedList<Integer>();
	FrameHandlerJob _handleFrame = new FrameHandlerJob();
	int[] resultBitmap;
	int _gifSize;
	
	class FrameHandlerJob implements Runnable {
		VerticalProgressBar _progressBar;
		long _prevFrameTime = -1;
		Runnable _onFinished = null;
		
		public void setProgressBar(VerticalProgressBar progressBar) {
			_progressBar = progressBar;
		}
		
		public void setOnFinished(Runnable onFinished) {
			_onFinished = onFinished;
		}
		
		
		@Override
		public void run() {			
			synchronized (_inDatas)
			{
				if (_inDatas.size() == 0) {
					// finished
					if (_onFinished != null)
					{
						_onFinished.run();
						_onFinished = null;
					}
					return;
				}
			}
			
			int i = 1;
			try {
				while (true)
				{
					// fetch _inData
					final byte[] data;
					final Integer angleObj;
					synchronized (_inDatas)
					{
						// removeLast on an empty list throws NoSuchElementException, which is how
						// the loop ends.
						data = _inDatas.removeLast();
						angleObj = _inAngles.removeLast();
					}
					 
					
					if (data == null)
						break;
					
					int angle = 0;
					if (angleObj != null)
						angle = angleObj.intValue();
					
					handleData(data, angle);
					
					_framesPool.returnBuf(data);
					
					// set progress bar
					final int progress = i;						
					// The bar is only set by stopRecording; while recording it is null, and
					// afterwards i counts frames drained in this run, starting at 1.
					if (_progressBar != null) {
						_progressBar.post(new Runnable() {
							@Override
							public void run() {
								_progressBar.setProgress(progress);
							}
						});
					}
					
					i++;
				}
			} catch (NoSuchElementException nse)
			{
				
			}
			
			// finished
			if (_onFinished != null)
			{
				_onFinished.run();
				_onFinished = null;
			}
		}

		public void handleData(final byte[] data, int sensorAngle) {
			// check if resultBitmap is still valid
			if (resultBitmap == null || resultBitmap.length != data.length)
				resultBitmap = new int[data.length];

			decodeYUV(resultBitmap, data, _width, _height);
			Bitmap bmp = null;
			try {
				
				int width = _width;
				int height = _height;
				int offsetX = 0;
				int offsetY = 0;
				int angle = _orientation;
				// For 320x240 at 90 degrees the bitmap is 240x320 with offsetX -40 and offsetY 40:
				// rotating about (160,120) and shifting lands the centre at (120,160), the centre
				// of the portrait bitmap.
				if (_orientation == 90 || _orientation == 270) 
				{
					// swap width & height
					width = _height;
					height = _width;
					// move bitmap up
					offsetY = (_width - _height) / 2;
					offsetX = (_height - _width) / 2;
				}
				
				bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				drawDataToBitmap(resultBitmap, bmp, offsetX, offsetY, angle);

				if (_orientationLock) {
					// A square 1.2 times the longer side; at 320x240 it is 384x384 with offsets 32
					// and 72, placing the frame centre at (192,192).
					int newWidth = (int) (Math.max(_width, _height) * 1.2);
					int newHeight = newWidth;
					Bitmap newBmp = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

					offsetX = (newWidth - _width) / 2;
					offsetY = (newHeight - _height) / 2;
						
					// use opposite angle to rotate in the other direction
					if (_matrix != null) 
						angle -= sensorAngle;
					else
						angle += sensorAngle;

					// The angle now adds this frame's sensor angle, or subtracts it when flipped,
					// because the flip reverses the direction of rotation.
					drawDataToBitmap(resultBitmap, newBmp, offsetX, offsetY, angle);					
					
					bmp = newBmp;
				}
			} catch (OutOfMemoryError ome)
			{
				// The frame is dropped: nothing is pushed, _gifSize stays the same and a toast is
				// shown on the UI thread.
				ome.printStackTrace();
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_activity.showToast("Skipping frames. Not enough memory.", Toast.LENGTH_SHORT);
					}
				});
				return;
			}
			
			_bmpBuffer.push(bmp);
			_gifSize++;
		}

		public void drawDataToBitmap(int[] dataToDraw, Bitmap bmpToDraw, int offsetX, int offsetY, int angle) {
			if (bmpToDraw != null) {
				Canvas c = new Canvas(bmpToDraw);

				// Canvas transforms act on drawn points in reverse order: the frame is rotated
				// about its centre first, then flipped vertically about that point, then shifted
				// by the offsets.
				c.translate(offsetX, offsetY);
				if (_matrix != null) {
					c.scale(1.0f, -1.0f, _width / 2, _height / 2);
				}
				c.rotate(angle, _width / 2, _height / 2);
				c.drawBitmap(dataToDraw, 0, _width, 0, 0, _width, _height, false, _paint);				
			}
		}
	};

	// handler called by camera
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) 
	{
		
		if (_isRecording) {
			if (!_isPaused) {
				_frameCounter++;
				if (_firstFrameTime == 0) _firstFrameTime = System.currentTimeMillis();
				_lastFrameTime = System.currentTimeMillis();
				// save to buffer
								
				byte[] out = null;

				try  {
					out = _framesPool.getBuf(data.length);					
					
				} catch (OutOfMemoryError oof) {
					oof.printStackTrace();
				}
				
				if (out != null)
				{
					// The copy is required because the camera buffer is handed back for reuse at
					// the end of this callback.
					copyBuffers(data, out);
					synchronized (_inDatas)
					{
						_inDatas.addFirst(out);
						_inAngles.addFirst(_sensorAngle);
					}
					_decoderLooper.mHandler.post(_handleFrame);
				}
				
			}
		}
		
		// return the buffer
		camera.addCallbackBuffer(data);
	}

	private BitmapFlashBuffer _bmpBuffer;
	
	public void startRecording() {
		_isRecording = true;
		_isPaused = false;
		_totalPauseTime = 0;
		_startPause = 0;
		_gifSize = 0;
		_activity.getProgressBar().setMax(0);
		_activity.getProgressBar().setProgress(0);
		
		String outDir = GifCamera.getOutDir();
		File dirFile = new File(outDir);
		dirFile.mkdirs();

		// init buffer for writing
		String subDir = Long.toString(System.currentTimeMillis());
		// Deletes the previous recording's frame files, so a listener must be done with the old
		// buffer before recording starts again.
		if (_bmpBuffer != null)
			_bmpBuffer.clear();
		_bmpBuffer = new BitmapFlashBuffer(outDir, subDir);
		
		_handleFrame.setProgressBar(null);
		
		_firstFrameTime = 0;
		_lastFrameTime = 0;
		_frameCounter = 0;
	}
	
	public int getMeasuredFPS() {
		float dt = (_lastFrameTime - _firstFrameTime - _totalPauseTime);
		// Example: 50 frames over 5000 ms with 1000 ms paused gives 50000 / 4000 = 12.5, rounded
		// to 13; zero elapsed time falls back to GifCamera.FRAME_RATE.
		if (dt == 0)
			return GifCamera.FRAME_RATE;
		return (int) (0.5f + (_frameCounter * 1000) / dt);
	}

	public void stopRecording() {
		if (!_isRecording) return;
		_isPaused = false;
		_isRecording = false;
		int size;
		// The queue length at stop sets the progress maximum; the finish callback then runs from
		// whichever job next sees the queue drained and is cleared, so it fires once.
		synchronized (_inDatas) {
			size = _inDatas.size();
		}
		_activity.getProgressBar().setMax(size);
		_handleFrame.setProgressBar(_activity.getProgressBar());
		_handleFrame.setOnFinished(new Runnable() {
			@Override
			public void run() {
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_listener.onWriteFinished(_bmpBuffer); 
					}
				});
			}
		});
		
		_decoderLooper.mHandler.post(_handleFrame);
	}

	public boolean isRecording() {
		return _isRecording;
	}

	public boolean isPaused() {
		return _isPaused;
	}

	public void pause() {
		_isPaused = !_isPaused;
		updatePauseTime();
	}

	private void updatePauseTime() {
		// Resuming with no recorded pause start does nothing; otherwise pausing stamps the start
		// and resuming adds the gap, e.g. paused at 1000 and resumed at 3500 adds 2500 ms.
		if (_startPause == 0 && !_isPaused) return;
		if (_isPaused) {
			_startPause = System.currentTimeMillis();
		} else {
			_totalPauseTime += System.currentTimeMillis() - _startPause;
		}
	}

	public void setListener(Listener listener) {
		_listener = listener;
	}

	interface Listener {
		void onWriteFinished(BitmapFlashBuffer bmpBuffer);
	}

	public void setOrientationLock(boolean enabled) {
		_orientationLock = enabled;
	}
	
    static class LooperThread extends Thread {
        public Handler mHandler;

        public void run() {
            Looper.prepare();

            // mHandler stays null until this thread has prepared its looper and created it, so
            // posting needs the thread to have reached this point.
            mHandler = new Handler();

            Looper.loop();
        }
    }
}
