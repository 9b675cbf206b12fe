/*
 * Drives a robot over HTTP and shows its MJPEG camera feed in an MjpegView. onCreate reads the
 * server, video and login settings from the activity's private preferences. Changes come back from
 * SettingsDialog through onSave, which stores them and switches the toggle off. Turning the toggle
 * on builds a PiHttpClient and starts VideoTaskHttp, whose background loadCam opens the stream;
 * turning it off stops playback. Each drive button posts a macro path while touched and the stop
 * macro on release, and a failed request unchecks the toggle, whose listener then disconnects.
 */
package com.daltevex.robotcontrol;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.github.niqdev.mjpeg.DisplayMode;
import com.github.niqdev.mjpeg.Mjpeg;
import com.github.niqdev.mjpeg.MjpegInputStream;
import com.github.niqdev.mjpeg.MjpegView;
import com.trouch.webiopi.client.PiHttpClient;

import rx.functions.Action1;

public class MainActivity extends Activity implements PiHttpClient.RequestCallback, SettingsDialog.SettingsListener {

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Null until onCreate finds the view, which is why disconnectRobot, onResume and onPause check
     * it before use.
     */
    private MjpegView mv = null;

    private ToggleButton onOff;
    /**
     * Replaced with a new client on every connect, so requests always go to the settings current
     * at connect time.
     */
    private PiHttpClient client;

    private String serverIP, videoURL;
    private int serverPort;
    private String loginID, loginPassword;

    private ProgressBar progressBar;


    /**
     * Credentials are attached only when both id and password are non-empty; if either is empty,
     * requests go out without them. The video is started through VideoTaskHttp so the progress bar
     * is visible before loadCam runs.
     */
    private void connectRobot() {
        client = new PiHttpClient(serverIP, serverPort);
        if(loginID.length() > 0 && loginPassword.length() > 0)
            client.setCredentials(loginID, loginPassword );
        new VideoTaskHttp().execute();
    }
    /**
     * Only the video stream is stopped and cleared; the client is kept, and the touch handlers
     * stop using it because they check the toggle first.
     */
    private void disconnectRobot() {
        if(mv != null) {
            mv.stopPlayback();
            mv.clearStream();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Defaults come from string resources when a key has never been saved; the port default is
        // parsed as an integer.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        serverIP = prefs.getString("ipaddr",getString(R.string.server_ip_example));
        serverPort = prefs.getInt("port",Integer.parseInt(getString(R.string.server_port_example)));

        mv = findViewById(R.id.videoView);
        videoURL = prefs.getString("videourl",getString(R.string.video_url_example));
        loginID = prefs.getString("user",getString(R.string.username_example));
        loginPassword = prefs.getString("pass",getString(R.string.password_example));

        progressBar = findViewById(R.id.progressBar);

        onOff = findViewById(R.id.switchOnOff);
        onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Disconnecting first stops any stream still playing from an earlier
                    // connection before a new one is opened.
                    disconnectRobot();
                    connectRobot();
                }else {
                    disconnectRobot();
                }
            }
        });

        // Connects at start-up if the toggle is already checked; unlike connectRobot, this path
        // sets credentials even when they are empty.
        if (onOff.isChecked()) {
            client = new PiHttpClient(serverIP, serverPort);
            client.setCredentials(loginID, loginPassword);
            new VideoTaskHttp().execute();
        }

        // While the toggle is off, the event is consumed and nothing is sent. Release or cancel
        // sends stop, and every other action (the press and each move while held) sends go_forward
        // again. Returning false passes the event on to the button's own touch handling.
        findViewById(R.id.buttonUp).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!onOff.isChecked()) {
                    return true;
                } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    client.sendRequestAsync("POST", "/macros/stop/", MainActivity.this);
                } else {
                    client.sendRequestAsync("POST", "/macros/go_forward/", MainActivity.this);
                }
                return false;
            }
        });
        // Same press-and-release pattern as the up button, sending go_backward while held.
        findViewById(R.id.buttonDown).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!onOff.isChecked()) {
                    return true;
                } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    client.sendRequestAsync("POST", "/macros/stop/", MainActivity.this);
                } else {
                    client.sendRequestAsync("POST", "/macros/go_backward/", MainActivity.this)   ;
                }
                return false;
            }
        });
        // Same pattern, sending turn_right while held.
        findViewById(R.id.buttonRight).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!onOff.isChecked()) {
                    return true;
                } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    client.sendRequestAsync("POST", "/macros/stop/", MainActivity.this);
                } else {
                    client.sendRequestAsync("POST", "/macros/turn_right/", MainActivity.this);
                }
                return false;
            }
        });
        // Same pattern, sending turn_left while held.
        findViewById(R.id.buttonLeft).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!onOff.isChecked()) {
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    client.sendRequestAsync("POST", "/macros/stop/", MainActivity.this);
                } else {
                    client.sendRequestAsync("POST", "/macros/turn_left/", MainActivity.this);
                }
                return false;
            }
        });

        // Both branches send stop, so any touch action on this button stops the robot.
        findViewById(R.id.buttonStop).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!onOff.isChecked()) {
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    client.sendRequestAsync("POST", "/macros/stop/", MainActivity.this);
                } else {
                    client.sendRequestAsync("POST", "/macros/stop/", MainActivity.this);
                }
                return false;
            }
        });

        // Sends add_speed while touched, but releasing it also sends stop, so letting go of this
        // button halts the robot.
        findViewById(R.id.buttonFast).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!onOff.isChecked()) {
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    client.sendRequestAsync("POST", "/macros/stop/", MainActivity.this);
                } else {
                    client.sendRequestAsync("POST", "/macros/add_speed/", MainActivity.this);
                }
                return false;
            }
        });

        // Sends down_speed while touched and stop on release, like the fast button.
        findViewById(R.id.buttonSlow).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!onOff.isChecked()) {
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    client.sendRequestAsync("POST", "/macros/stop/", MainActivity.this);
                } else {
                    client.sendRequestAsync("POST", "/macros/down_speed/", MainActivity.this);
                }
                return false;
            }
        });




        // The dialog is seeded with the current values; edited values come back through onSave.
        findViewById(R.id.buttonSetup).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create an instance of the dialog fragment and show it
                SettingsDialog dialog = SettingsDialog.newInstance(serverIP, serverPort, videoURL, loginID, loginPassword);
                dialog.show(getFragmentManager(), SettingsDialog.TAG);
            }
        });

        findViewById(R.id.helpButton).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show help page in browser
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.help_url)));
                startActivity(i);
            }
        });


    }

    @Override
    public void onRequestSuccess(String s) {
        // The response body is only printed to standard output.
        System.out.println(s);
    }

    @Override
    public void onRequestError(Exception e) {
        // Unchecking the toggle fires its listener, which calls disconnectRobot, so the video
        // stops as well as the controls.
        onOff.setChecked(false);
        Toast.makeText(this, getString(R.string.cannot_connect_robot), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the progress bar on the UI thread before loadCam runs in the background. The progress
     * bar is hidden by loadCam.
     */
    class VideoTaskHttp extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs loadCam off the UI thread, which is why loadCam posts its early progress-bar
            // change back to the view.
            loadCam();
            return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts the stream that onPause stopped. loadCam is called directly here, without
        // VideoTaskHttp, so the progress bar is not shown first.
        if((mv != null) && (onOff.isChecked()))
            loadCam();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mv != null) {
            // Playback is only stopped, not cleared, so onResume can load the camera again.
            mv.stopPlayback();
        }
    }
    @Override
    public void onSave(String serverIP, int serverPort, String videoURL, String loginID, String loginPassword) {
        // Fields are updated before saving so the next connect and the next dialog both use the
        // new values.
        this.serverIP = serverIP;
        this.serverPort = serverPort;
        this.videoURL = videoURL;
        this.loginID = loginID;
        this.loginPassword = loginPassword;

        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putString("ipaddr",serverIP);
        editor.putInt("port",serverPort);
        editor.putString("videourl",videoURL);
        editor.putString("user",loginID);
        editor.putString("pass",loginPassword);
        // commit writes the preferences synchronously before the toggle is changed below.
        editor.commit();

        // Forces a fresh connect by the user, since the current client and stream were built from
        // the old settings.
        onOff.setChecked(false);
        disconnectRobot();
    }



    void loadCam() {
        // A URL shorter than seven characters, for example an empty one, is treated as no camera.
        // The progress bar is hidden with post because this method may be running on the
        // VideoTaskHttp background thread.
        if (videoURL.length() < 7) {
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
            return;
        }
        Mjpeg.newInstance()
                .open(videoURL, 5)
                .subscribe(
                        new Action1<MjpegInputStream>() {
                            @Override
                            public void call(MjpegInputStream inputStream) {
                                // On success the stream becomes the view's source, scaled to best
                                // fit, and the spinner is hidden.
                                mv.setSource(inputStream);
                                mv.setDisplayMode(DisplayMode.BEST_FIT);
                                progressBar.setVisibility(View.GONE);
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // A failed stream only hides the spinner and shows a message; the
                                // toggle stays on, so robot control still works.
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(MainActivity.this, getString(R.string.cannot_connect_video), Toast.LENGTH_LONG).show();
                            }
                        }
                );
    }

}
