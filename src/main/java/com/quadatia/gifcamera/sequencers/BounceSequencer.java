/*
 * Maps frame numbers onto a range that plays forward and then backward, so the sequence is twice
 * as long as the range.
 */
package com.quadatia.gifcamera.sequencers;

import com.quadatia.gifcamera.BitmapFlashBuffer;

public class BounceSequencer implements BitmapFlashBuffer.SequenceTranformation {

    int _start;
    int _end;

    public void setRange(int start, int end)
    {
        _start = start;
        _end = end;
    }

    @Override
    public int getSize(int currentSize) {
        return (_end - _start) * 2;
    }

    @Override
    public int get(int frame, int size) {

        int len = _end - _start;

        // With range 2 to 5, frames 0 to 5 give 2, 3, 4, 4, 3, 2.
        return frame < len ? _start + frame : _end - (frame - len) - 1;
    }
}
