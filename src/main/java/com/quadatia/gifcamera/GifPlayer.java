/*
 * Plays a GIF on a CustomCameraPreview. play reads the stream on the caller's thread, and during
 * the read the decoder's onBitmapLoaded posts each new frame to the preview. After the read, a
 * self-rescheduling tick on the preview's thread cycles through the frames using each frame's own
 * delay. stop detaches the preview, restores its thumbnail and cancels the tick. Both the tick and
 * the stop call inside play lock the player object.
 */
package com.quadatia.gifcamera;

import android.graphics.Bitmap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GifPlayer implements GifDecoder.EventListener {

    GifDecoder              _gifDecoder = new GifDecoder();
    CustomCameraPreview     _preview;
    int                     _currentFrame = 0;
    private int             _playId;
    private boolean         _requestLayoutOnStart;
    
    boolean                 _stopped = true;
    boolean                 _layoutRequested = false;
    
    /**
     * Each tick shows the current frame, schedules itself after that frame's delay, and wraps the
     * index. With 3 frames it cycles 0, 1, 2, 0. The cycle ends once _stopped is set or the preview
     * is cleared.
     */
    Runnable _playerCallback = new Runnable() {
        @Override
        public void run() {
            synchronized (GifPlayer.this) {
                if (!_stopped && _gifDecoder.getFrameCount() != 0 && _preview != null) {
                    Bitmap bmp = _gifDecoder.getFrame(_currentFrame);
                    _preview.setBitmapFromPlayer(bmp,_playId); 
                    _preview.postDelayed(this, _gifDecoder.getDelay(_currentFrame));
                    _currentFrame++;
                    _currentFrame %= _gifDecoder.getFrameCount();
                }
            }
        }
    };
    
    public GifPlayer(boolean requestLayoutOnStart) {
        _gifDecoder.setListener(this);
        _requestLayoutOnStart = requestLayoutOnStart;
    }
    
    /**
     * A missing file prints the error and leaves any current playback running.
     */
    public void play(String filename,CustomCameraPreview preview,int playId) {
        if (filename != null) {
            try {
                InputStream is = new FileInputStream(filename);
                play(is,preview,playId);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }   
        }
    }
        
    /**
     * Any earlier playback is stopped first. If the read fails, _stopped stays true and no tick is
     * posted.
     */
    public void play(InputStream is, CustomCameraPreview preview,int playId) {
        
        // A null preview makes the call do nothing.
        if (preview != null) {
            
            synchronized(this) {
                stop();
            }
            
            _preview = preview;
            _playId = playId;
            
            try {
                
                _gifDecoder.read(is, false);
                is.close();
                
            } catch (Exception e) {
                e.printStackTrace();
                // A read that threw skipped the close above.
                try {
                    is.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
                return;
            }
            
            // Ticks start only after the whole read; until then, frames appear only through
            // onBitmapLoaded.
            _stopped = false;
            _layoutRequested = false;
            _preview.post(_playerCallback);
        }
    }

    /**
     * Forwards to the decoder's cancel; GalleryActivity calls it from the UI thread before queuing
     * a newer load.
     */
    public void cancelLoad() {
        _gifDecoder.cancel();
    }

    /**
     * Acts only while a preview is attached and playing; resetting to frame 0 makes the next play
     * start from the beginning.
     */
    public void stop() {           
        if (_preview != null && !_stopped) {
            _stopped = true;
            _preview.switchThumb();
            _preview.removeCallbacks(_playerCallback);
            _gifDecoder.clean(false);
            _preview = null;
            _currentFrame = 0;  
        }
    }
    
    @Override
    public void onBitmapLoaded(final int id) {
        if (_preview != null) {
            _preview.post(new Runnable() {
                @Override
                public void run() {
                    if (id < _gifDecoder.getFrameCount() && _preview != null) {
                       Bitmap bmp = _gifDecoder.getFrame(id);
                       _preview.setBitmapFromPlayer(bmp,_playId);
                       if (!_layoutRequested && _requestLayoutOnStart) {
                           _layoutRequested = true;
                           _preview.requestLayout();
                       }
                    }
                }});      
            
        }
    }
}
