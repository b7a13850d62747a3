/*
 * Reads a bitmap's pixels into an int array and compares two such arrays pixel by pixel. The
 * comparison rewrites the second array so that only pixels that differ enough stay opaque.
 */
package com.quadatia.gifcamera.utils;

import android.graphics.Bitmap;

public class BitmapUtils {

    /**
     * get an array of image data
     */
    public static int[] getImageData(Bitmap img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] data = new int[w * h];
        // Stride equals width, so the rows are packed one after another with no padding.
        img.getPixels(data, 0, w, 0, 0, w, h);
        return data;
    }

    /**
     * Counts the pixels whose summed absolute red, green and blue differences reach diff, and
     * rewrites bmp2 in place. Both arrays must hold at least width times height entries, stored
     * row by row.
     */
    public static int difference(int[] bmp1, int[] bmp2, int diff, int width, int height){

        int color1, red1, green1, blue1;
        int color2, red2, green2, blue2;

        int result = 0;

        int x;
        int y;

        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {

                color1 = bmp1[ y * width +  x];
                color2 = bmp2[ y * width + x];

                // Alpha bits play no part in the comparison.
                red1 = (color1 >> 16) & 0xff;
                green1 = (color1 >> 8) & 0xff;
                blue1 = (color1) & 0xff;

                red2 = (color2 >> 16) & 0xff;
                green2 = (color2 >> 8) & 0xff;
                blue2 = (color2) & 0xff;

                int redDif = red1 - red2; if (redDif < 0) redDif = -redDif;
                int greenDif = green1 - green2; if (greenDif < 0) greenDif = -greenDif;
                int blueDif = blue1 - blue2; if (blueDif < 0) blueDif = -blueDif;

                // Example: channel differences of 3, 4 and 5 sum to 12, so with diff 10 the pixel
                // stays opaque and is counted, while with diff 20 it becomes transparent.
                if (redDif + greenDif + blueDif < diff)
                {
                    // similar pixel: take the first image's color, fully transparent
                    bmp2[ y * width + x] = 0x00ffffff & color1;
                } else {
                    // Forcing alpha to full keeps the changed pixel visible.
                    bmp2[ y * width + x] = 0xff000000 | color2;

                    result++;
                }
            }
        }

    return result;
    }

    /**
     * Lowers each channel of bmp2[index] by half the given difference and clamps it to 0 through
     * 255. The written pixel has alpha zero, since no alpha bits are set.
     */
    private static void diffPixel(int[] bmp2, int redDif, int greenDif, int blueDif, int index)
    {
        int redR;
        int greenR;
        int blueR;

        redR = (bmp2[index] >> 16) & 0xff;
        greenR = (bmp2[index] >> 8) & 0xff;
        blueR = (bmp2[index]) & 0xff;

        redR -= redDif / 2;
        if (redR < 0) redR = 0;
        else if (redR > 255) redR = 255;
        greenR -= greenDif / 2;
        if (greenR < 0) greenR = 0;
        else if (greenR > 255) greenR = 255;
        blueR -= blueDif / 2;
        if (blueR < 0) blueR = 0;
        else if (blueR > 255) blueR = 255;

        bmp2[index] = redR << 16 | greenR << 8 | blueR;
    }

}
