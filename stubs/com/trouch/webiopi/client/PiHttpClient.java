/*
 * Stand-in for WebIOPi's Java client, which no registry serves: only the members that the app
 * calls. It sends real HTTP requests to the robot's WebIOPi server.
 */
package com.trouch.webiopi.client;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PiHttpClient {

    /** Results of sendRequestAsync, called on the main thread. */
    public interface RequestCallback {
        void onRequestSuccess(String response);
        void onRequestError(Exception e);
    }

    // One thread keeps the requests in the order they were sent, so a stop never overtakes a move.
    private static final ExecutorService REQUESTS = Executors.newSingleThreadExecutor();

    private final String host;
    private final int port;
    private String authorization;

    public PiHttpClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setCredentials(String login, String password) {
        byte[] credentials = (login + ":" + password).getBytes(StandardCharsets.UTF_8);
        authorization = "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
    }

    public void sendRequestAsync(final String method, final String path, final RequestCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        REQUESTS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = sendRequest(method, path);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRequestSuccess(response);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRequestError(e);
                        }
                    });
                }
            }
        });
    }

    private String sendRequest(String method, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, path).openConnection();
        try {
            connection.setRequestMethod(method);
            if (authorization != null)
                connection.setRequestProperty("Authorization", authorization);
            int status = connection.getResponseCode();
            if (status / 100 != 2)
                throw new IOException("HTTP " + status + " for " + method + " " + path);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
