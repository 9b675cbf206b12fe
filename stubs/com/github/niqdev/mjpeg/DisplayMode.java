/* Stand-in for the MJPEG library's display modes, which no registry serves: only the one the app uses. */
package com.github.niqdev.mjpeg;

public enum DisplayMode {
    /** Scaled to fit the view, aspect kept. */
    BEST_FIT
}
