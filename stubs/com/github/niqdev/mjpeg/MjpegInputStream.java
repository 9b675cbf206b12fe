/*
 * Stand-in for the MJPEG library's stream, which no registry serves: reads a
 * multipart/x-mixed-replace stream of JPEG parts, each with its Content-Length, frame by frame.
 */
package com.github.niqdev.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class MjpegInputStream extends DataInputStream {

    private static final String CONTENT_LENGTH = "content-length:";

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in));
    }

    /** Skips the boundary and part headers, then decodes the part's JPEG. */
    @SuppressWarnings("deprecation")
    public Bitmap readMjpegFrame() throws IOException {
        int length = -1;
        for (String line; (line = readLine()) != null; ) {
            if (line.toLowerCase(Locale.ROOT).startsWith(CONTENT_LENGTH)) {
                length = Integer.parseInt(line.substring(CONTENT_LENGTH.length()).trim());
            } else if (line.isEmpty() && length >= 0) {
                byte[] jpeg = new byte[length];
                readFully(jpeg);
                return BitmapFactory.decodeByteArray(jpeg, 0, length);
            }
        }
        throw new EOFException();
    }
}
