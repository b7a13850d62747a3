/*
 * Writes a range of BitmapFlashBuffer frames to a GIF on its own looper thread. saveBufferToGif
 * clamps the range, configures a new GifEncoder from the RightMenuFragment settings, reports the
 * progress maximum and posts _saverJob. The job encodes into a ".gif.part" file, renames it to
 * ".gif" and calls onWriteFinished. Progress and transformation callbacks run on the writer
 * thread, and the job reads _buffer, _start, _end and _gifEncoder when it runs.
 */
package com.quadatia.gifcamera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.quadatia.gifcamera.utils.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class GifSaver {
    
    interface Listener {
        void setCurrentProgress(int prog);
        void setProgressMax(int max);
        void incrementProgress(int prog);
        void onWriteFinished(BitmapFlashBuffer buffer,String path);
        Bitmap applyTransformation(Bitmap bmp);
    }
    private Listener _listener;
    
    
    private GifEncoder      _gifEncoder;   
    private BitmapFlashBuffer _buffer;

    
    private LooperThread	_gifWriterLooper;
    
    Runnable _saverJob = new Runnable() {
            @Override
            public void run() {
                BitmapFlashBuffer buffer = _buffer;
                String outDir = GifCamera.getOutDir();
                // Names the file by the current time in milliseconds. Writing under a ".gif.part"
                // name keeps the gallery's ".gif" filter from listing the file before it is
                // complete.
                String filePathWithoutExt = outDir + File.separator + Long.toString(System.currentTimeMillis());
                String partPath = filePathWithoutExt + ".gif.part";
                
                FileOutputStream out = null;
                // If the file cannot be opened or the encoder cannot start, the job returns
                // without calling onWriteFinished.
                try {
                    out = new FileOutputStream(partPath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    _gifEncoder.start(out);
                } catch (Throwable t) {
                    t.printStackTrace();
                    return;
                }
                
                
                
                // One retry budget covers the whole job. Each OutOfMemoryError clears the buffer's
                // cache and retries the same frame, at most 10 times in all; after that, a failing
                // frame is skipped.
                int outOfMemCounter = 10;
                int[] prevData = null;
                for (int i = _start; i < _end; i++) {
                    try {
                        Bitmap bmp = buffer.get(i);

                        // Apply transformations
                        bmp = _listener.applyTransformation(bmp);
                        
                        System.gc();
                        
                        int[] data;//Optimize to encode only differences between frames.
                        int size;
                        
                        // The first frame is encoded whole; each later frame passes a size
                        // computed by BitmapUtils.difference against the previous frame's pixel
                        // data.
                        if (prevData != null) {
                             data = BitmapUtils.getImageData(bmp);
                             size = BitmapUtils.difference(prevData,data,22,bmp.getWidth(),bmp.getHeight());
                         } else {
                             data = BitmapUtils.getImageData(bmp);
                             size = data.length;
                         }
                         prevData = data;
                         _gifEncoder.addFrame(data,size,bmp.getWidth(),bmp.getHeight());
                        
                    } catch(OutOfMemoryError e) {
                        buffer.clearCache();
                        System.gc();
                        if (outOfMemCounter != 0) {
                            outOfMemCounter--;
                            i--; //try to recover
                        }  
                    } catch (Throwable t) {
                        t.printStackTrace();
                        break;
                    }
                    _listener.incrementProgress(1);
                }
                
                _gifEncoder.finish();
                
                String path = filePathWithoutExt + ".gif";
                File outFile = new File(path);
                // An existing file with the final name is removed first, so the rename does not
                // collide with it.
                if (outFile.exists()) {
                    outFile.delete();
                }
                File partFile = new File(partPath);
                partFile.renameTo(outFile);
                _listener.onWriteFinished(buffer,path);
            }
        };
        
    private int _start;
    private int _end;
        
        
    public GifSaver(Listener listener) {
        _listener = listener;
        _gifWriterLooper = new LooperThread();
        _gifWriterLooper.start();
    }
    
    public void saveBufferToGif(BitmapFlashBuffer buffer,RightMenuFragment rightMenu, int start,int end) {
        
        _start = start;
        _end = end;
        
        // Clamps the end to the buffer size; for example, start 5 and end 40 with 30 frames gives
        // frames 5 to 29 and a progress maximum of 25.
        if (_end > buffer.size()) {_end = buffer.size();}
        if (_start > _end) {_start = end;}
        
        GifEncoder enc = new GifEncoder();
        enc.setFrameRate(rightMenu.getSpeed());
        enc.setRepeat(rightMenu.getRepetition());
        enc.setQuality(rightMenu.getQuality());


        _buffer = buffer;
        _listener.setProgressMax(_end - _start);
        _listener.setCurrentProgress(0);
        // The fields are set before posting, so the job on the writer thread reads this call's
        // values.
        _gifEncoder = enc;
        _gifWriterLooper.mHandler.post(_saverJob);
    }
    
    static class LooperThread extends Thread {
        public Handler mHandler;

        public void run() {
            Looper.prepare();
            mHandler = new Handler();
            Looper.loop();
        }
    }
}
