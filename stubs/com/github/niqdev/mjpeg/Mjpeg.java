/*
 * Stand-in for the MJPEG library's entry point, which no registry serves: opens an MJPEG stream
 * over HTTP off the main thread and hands it over on the main thread.
 */
package com.github.niqdev.mjpeg;

import android.os.Handler;
import android.os.Looper;

import java.net.URLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import rx.Observable;
import rx.schedulers.Schedulers;

public class Mjpeg {

    public static Mjpeg newInstance() {
        return new Mjpeg();
    }

    /** timeout is in seconds, for connecting and for each read. */
    public Observable<MjpegInputStream> open(final String url, final int timeout) {
        final Handler main = new Handler(Looper.getMainLooper());
        return Observable.fromCallable(new Callable<MjpegInputStream>() {
            @Override
            public MjpegInputStream call() throws Exception {
                URLConnection connection = new URL(url).openConnection();
                connection.setConnectTimeout(timeout * 1000);
                connection.setReadTimeout(timeout * 1000);
                return new MjpegInputStream(connection.getInputStream());
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.from(new Executor() {
            @Override
            public void execute(Runnable command) {
                main.post(command);
            }
        }));
    }
}
