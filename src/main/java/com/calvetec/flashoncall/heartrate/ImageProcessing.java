/*
 * Measures the mean red level of a camera frame stored as YUV 4:2:0 semi-planar bytes: a full-size
 * luma plane followed by interleaved V,U pairs, each pair shared by a 2x2 block of pixels. Each
 * pixel is converted to RGB in fixed-point integers and only its red channel is summed; the public
 * method divides that sum by the pixel count.
 */
package com.calvetec.flashoncall.heartrate;

public abstract class ImageProcessing {
    private static int decodeYUV420SPtoRedSum(byte[] yuv420sp, int width, int height) {
        if (yuv420sp == null) {
            return 0;
        } else {
            int sum = 0;
            int frameSize = width * height;
            int j = 0;
            int yp = 0;

            while(true) {
                if (j < height) {
                    // Chroma starts after the width*height luma bytes, and two luma rows share one
                    // chroma row, hence j >> 1.
                    int uvp = frameSize + (j >> 1) * width;
                    int u = 0;
                    int v = 0;
                    int i = 0;

                    while(true) {
                        if (i < width) {
                            int y = (255 & yuv420sp[yp]) - 16;
                            if (y < 0) {
                                y = 0;
                            }

                            // A V,U pair covers two adjacent columns, so it is read only on even
                            // columns and reused on the odd column that follows.
                            if ((i & 1) == 0) {
                                v = 255 & yuv420sp[uvp++];
                                u = 255 & yuv420sp[uvp++];
                                v -= 128;
                                u -= 128;
                            }

                            int y1192 = 1192 * y;
                            int r = y1192 + 1634 * v;
                            int g = y1192 - 833 * v - 400 * u;
                            int b = y1192 + 2066 * u;
                            // Channels are clamped to 0..262143, the 18-bit range of an 8-bit
                            // value scaled by 1024.
                            if (r < 0) {
                                r = 0;
                            } else if (r > 262143) {
                                r = 262143;
                            }

                            if (g < 0) {
                                g = 0;
                            } else if (g > 262143) {
                                g = 262143;
                            }

                            if (b < 0) {
                                b = 0;
                            } else if (b > 262143) {
                                b = 262143;
                            }

                            int pixel = 0xff000000 | r << 6 & 0xff0000 | g >> 2 & 0xff00 | b >> 10 & 0xff;
                            // Shifting by 6 and masking keeps bits 10-17 of r, so red equals r >>
                            // 10; e.g. raw luma 116 with v = 0 gives y = 100, r = 119200, red =
                            // 116.
                            int red = pixel >> 16 & 255;

                            sum += red;
                            ++i;
                            ++yp;
                            continue;
                        }

                        ++j;
                        break;
                    }

                    continue;
                }

                return sum;
            }
        }
    }

    public static int decodeYUV420SPtoRedAvg(byte[] yuv420sp, int width, int height) {
        if (yuv420sp == null) {
            return 0;
        } else {
            int frameSize = width * height;
            int sum = decodeYUV420SPtoRedSum(yuv420sp, width, height);
            // A width or height of zero makes this integer division throw ArithmeticException.
            return sum / frameSize;
        }
    }
}
