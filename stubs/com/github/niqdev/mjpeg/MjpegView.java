/*
 * Stand-in for the MJPEG library's view, which no registry serves: shows the frames of an
 * MjpegInputStream, read one after another on a thread of its own.
 */
package com.github.niqdev.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;

public class MjpegView extends View {

    private volatile Thread playback;
    private Bitmap frame;
    private DisplayMode displayMode;

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSource(final MjpegInputStream stream) {
        stopPlayback();
        playback = new Thread(new Runnable() {
            @Override
            public void run() {
                final Thread reader = Thread.currentThread();
                try (MjpegInputStream in = stream) {
                    while (playback == reader) {
                        final Bitmap next = in.readMjpegFrame();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // A frame read before the playback stopped is not shown.
                                if (playback == reader) {
                                    frame = next;
                                    invalidate();
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    // The stream ended or broke: nothing more to show.
                }
            }
        });
        playback.start();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /** The reader closes the stream after the frame it is reading; the last frame stays on the view. */
    public void stopPlayback() {
        playback = null;
    }

    public void clearStream() {
        stopPlayback();
        frame = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame == null)
            return;
        if (displayMode != DisplayMode.BEST_FIT) {
            canvas.drawBitmap(frame, 0, 0, null);
            return;
        }
        float scale = Math.min((float) getWidth() / frame.getWidth(), (float) getHeight() / frame.getHeight());
        int width = Math.round(frame.getWidth() * scale);
        int height = Math.round(frame.getHeight() * scale);
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        canvas.drawBitmap(frame, null, new Rect(left, top, left + width, top + height), null);
    }
}
