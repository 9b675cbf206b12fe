/*
 * Dialog for editing the server address, port, video URL and robot login. newInstance packs the
 * current values into the fragment arguments, and onCreateDialog fills the fields from them, or
 * from string-resource defaults when there are no arguments. The Save handler parses the port and,
 * if it is valid, reports all five values to the host through SettingsListener.onSave before
 * dismissing. The listener comes from the host in onAttach and is cleared in onDetach, so the host
 * activity must implement SettingsListener.
 */
package com.daltevex.robotcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class SettingsDialog extends DialogFragment {
    public static final String TAG = SettingsDialog.class.getSimpleName();

    /**
     * These keys are the same strings MainActivity uses as preference keys.
     */
    static final String ARG_IP = "ipaddr";
    static final String ARG_PORT = "port";
    static final String ARG_VID_URL = "videourl";
    static final String ARG_USER_ROBOT = "user";
    static final String ARG_PASS_ROBOT = "pass";

    private EditText serverIPEditText, serverPortEditText, videoURLEditText, usernameRobotEditText, passwordRobotEditText;

    private String serverIP, videoURL;
    private int serverPort;
    private String usernameRobot, passwordRobot;

    private SettingsListener listener;

    /**
     * Passing the values as arguments lets them survive the fragment being recreated, since
     * onCreateDialog reads them back from getArguments.
     */
    public static SettingsDialog newInstance(String serverIP, int serverPort, String videoURL, String loginID, String loginPassword) {
        SettingsDialog fragment = new SettingsDialog();
        Bundle args = new Bundle();
        args.putString(ARG_IP, serverIP);
        args.putInt(ARG_PORT, serverPort);
        args.putString(ARG_VID_URL, videoURL);
        args.putString(ARG_USER_ROBOT, loginID);
        args.putString(ARG_PASS_ROBOT, loginPassword);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The cast throws ClassCastException if the host does not implement SettingsListener. Both
     * overloads are overridden because platform versions older than onAttach(Context) call only
     * the Activity form.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.listener = (SettingsListener) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.listener = (SettingsListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the reference keeps the fragment from holding a detached activity.
        this.listener = null;
    }

    // The method that calls back to the main activity.
    interface SettingsListener{
        void onSave(String serverIP, int serverPort, String videoURL, String loginID, String loginPassword);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        // Without arguments, the fields fall back to the same example resources MainActivity uses
        // as defaults.
        if(bundle != null) {
            serverIP = bundle.getString(ARG_IP);
            serverPort = bundle.getInt(ARG_PORT);
            videoURL = bundle.getString(ARG_VID_URL);
            usernameRobot = bundle.getString(ARG_USER_ROBOT);
            passwordRobot = bundle.getString(ARG_PASS_ROBOT);
        } else {
            serverIP = getString(R.string.server_ip_example);
            serverPort = Integer.parseInt(getString(R.string.server_port_example));
            videoURL = getString(R.string.video_url_example);
            usernameRobot = getString(R.string.username_example);
            passwordRobot = getString(R.string.password_example);
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.settings_dialog, null);
        serverIPEditText = view.findViewById(R.id.editServerIP);
        serverPortEditText = view.findViewById(R.id.editServerPort);
        videoURLEditText = view.findViewById(R.id.editVideoURL);
        usernameRobotEditText = view.findViewById(R.id.editUserName);
        passwordRobotEditText = view.findViewById(R.id.editPassword);

        serverIPEditText.setText(serverIP);
        // Concatenating with an empty string turns the int into text, since setText with an int
        // would be treated as a resource id.
        serverPortEditText.setText(serverPort+"");
        videoURLEditText.setText(videoURL);
        usernameRobotEditText.setText(usernameRobot);
        passwordRobotEditText.setText(passwordRobot);

        builder.setView(view);

        builder.setTitle(R.string.setup);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
                SettingsDialog.this.dismiss();
            }
        });
        // A listener is required here so the builder creates the positive button; the real
        // handling is attached after show.
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Do not dismiss dialog
        }
        });

        // Create the AlertDialog object and return it
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // The dialog's buttons exist only once it has been shown, so getButton below needs this
        // call first.
        dialog.show();
        // Replace the positive button handler so the dialog stays open on invalid input
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // A View listener on the button replaces the dialog's own click handling, which would
        // dismiss it automatically. This lets an invalid port keep the dialog open.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // if field invalid return

                serverIP = serverIPEditText.getText().toString();

                try {
                    // Text such as "80a" or an empty field throws NumberFormatException; a toast
                    // is shown and the dialog stays open with the typed values. Any integer is
                    // accepted, including negative ones.
                    serverPort = Integer.parseInt(serverPortEditText.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SettingsDialog.this.getActivity(), getString(R.string.invalid_port), Toast.LENGTH_LONG).show();
                    return;
                }

                videoURL = videoURLEditText.getText().toString();
                usernameRobot = usernameRobotEditText.getText().toString();
                passwordRobot = passwordRobotEditText.getText().toString();

                // Values go to the host before dismissing, so the host stores them while the
                // dialog is still attached.
                listener.onSave(serverIP,serverPort,videoURL,usernameRobot,passwordRobot);
                SettingsDialog.this.dismiss();
            }
        });

        return dialog;
    }


}
