package com.daltevex.robotcontrol;

import static com.daltevex.robotcontrol.StandInRobotProcess.launch;
import static com.daltevex.robotcontrol.StandInRobotProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.ToggleButton;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The drive buttons against the stand-in robot, with the settings pointing at it. */
@RunWith(RobolectricTestRunner.class)
public class RobotTest {

    /**
     * As a class rule, the robot process starts once before the first test of this class and is
     * destroyed after the last one.
     */
    @ClassRule
    public static final StandInRobotProcess robot = new StandInRobotProcess();

    private static void touch(MainActivity activity, int button, int action) {
        // MotionEvent.obtain takes the down time, event time, action, x, y and meta state; only
        // the action varies, and dispatchTouchEvent hands the event straight to the button.
        activity.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Presses and releases the button, and checks the macros that the robot received. */
    private static void assertSends(MainActivity activity, int button, String pressMacro, String releaseMacro) {
        touch(activity, button, MotionEvent.ACTION_DOWN);
        // nextRequest waits up to five seconds and gives null when nothing came, so a request that
        // was never sent fails here as a mismatch with null.
        assertEquals("POST /macros/" + pressMacro + "/ -", robot.nextRequest());
        touch(activity, button, MotionEvent.ACTION_UP);
        assertEquals("POST /macros/" + releaseMacro + "/ -", robot.nextRequest());
    }

    private static MainActivity switchedOn(int port, String user, String pass) {
        MainActivity activity = launch(port, "", user, pass).get();
        ((ToggleButton) activity.findViewById(R.id.switchOnOff)).setChecked(true);
        return activity;
    }

    @Test
    public void driveButtonsSendTheirMacrosOnlyWhileSwitchedOn() {
        MainActivity activity = launch(robot.port, "", "", "").get();
        // Pressed while switched off: had this sent anything, the first assertSends below would
        // read that line instead of go_forward and fail.
        touch(activity, R.id.buttonUp, MotionEvent.ACTION_DOWN);
        touch(activity, R.id.buttonUp, MotionEvent.ACTION_UP);
        ((ToggleButton) activity.findViewById(R.id.switchOnOff)).setChecked(true);

        assertSends(activity, R.id.buttonUp, "go_forward", "stop");
        assertSends(activity, R.id.buttonDown, "go_backward", "stop");
        assertSends(activity, R.id.buttonRight, "turn_right", "stop");
        assertSends(activity, R.id.buttonLeft, "turn_left", "stop");
    }

    @Test
    public void stopAndSpeedButtonsSendTheirMacros() {
        MainActivity activity = switchedOn(robot.port, "", "");

        assertSends(activity, R.id.buttonStop, "stop", "stop");
        assertSends(activity, R.id.buttonFast, "add_speed", "stop");
        assertSends(activity, R.id.buttonSlow, "down_speed", "stop");
    }

    @Test
    public void failedRequestSwitchesControlOff() {
        // freePort gives a port that was free a moment ago, so nothing listens there and the
        // request fails to connect.
        MainActivity activity = switchedOn(StandInRobotProcess.freePort(), "", "");
        ToggleButton onOff = activity.findViewById(R.id.switchOnOff);
        touch(activity, R.id.buttonUp, MotionEvent.ACTION_DOWN);

        // The error callback is posted to the main looper from the request thread, so waitFor
        // keeps idling the looper until the toggle turns off.
        assertTrue(waitFor(() -> !onOff.isChecked(), 5000));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cannot_connect_robot),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void credentialsAreSentOnlyWhenUserAndPasswordAreGiven() {
        // Only a press is dispatched, so each activity sends one request; with user and password
        // set, the robot decodes the Basic header and prints "pi", while an empty password leads
        // to "-".
        touch(switchedOn(robot.port, "pi", "secret"), R.id.buttonStop, MotionEvent.ACTION_DOWN);
        assertEquals("POST /macros/stop/ pi", robot.nextRequest());

        touch(switchedOn(robot.port, "pi", ""), R.id.buttonStop, MotionEvent.ACTION_DOWN);
        assertEquals("POST /macros/stop/ -", robot.nextRequest());
    }
}
