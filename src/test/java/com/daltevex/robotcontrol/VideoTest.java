package com.daltevex.robotcontrol;

import static com.daltevex.robotcontrol.StandInRobotProcess.launch;
import static com.daltevex.robotcontrol.StandInRobotProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The camera stream of the stand-in robot in videoView, with the settings pointing at it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {

    @ClassRule
    public static final StandInRobotProcess robot = new StandInRobotProcess();

    /** The colour that videoView shows in its middle; 0 where it shows nothing. */
    private static int shownColour(MainActivity activity) {
        View video = activity.findViewById(R.id.videoView);
        // createBitmap throws when the width or height is 0, so the view must already have been
        // laid out.
        Bitmap picture = Bitmap.createBitmap(video.getWidth(), video.getHeight(), Bitmap.Config.ARGB_8888);
        video.draw(new Canvas(picture));
        return picture.getPixel(video.getWidth() / 2, video.getHeight() / 2);
    }

    private static ActivityController<MainActivity> switchedOn(String videoURL) {
        ActivityController<MainActivity> controller = launch(robot.port, videoURL, "", "");
        ((ToggleButton) controller.get().findViewById(R.id.switchOnOff)).setChecked(true);
        return controller;
    }

    @Test
    public void switchingOnShowsTheStreamAndSwitchingOffClearsIt() {
        MainActivity activity = switchedOn("http://127.0.0.1:" + robot.port + "/stream").get();
        View progress = activity.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The stream is fetched without credentials, so the robot prints "-" as the user.
        assertEquals("GET /stream -", robot.nextRequest());
        assertTrue(waitFor(() -> progress.getVisibility() == View.GONE && shownColour(activity) != 0, 5000));

        ((ToggleButton) activity.findViewById(R.id.switchOnOff)).setChecked(false);
        // The middle must stay empty for the whole 500 ms, so any frame drawn after switching off
        // fails the test.
        assertFalse(waitFor(() -> shownColour(activity) != 0, 500));
    }

    @Test
    public void videoThatCannotBeReachedIsReported() {
        // A port found free a moment ago, so the connection is refused.
        MainActivity activity = switchedOn("http://127.0.0.1:" + StandInRobotProcess.freePort() + "/stream").get();
        String error = RuntimeEnvironment.getApplication().getString(R.string.cannot_connect_video);

        // The failure comes from a background connect and is posted to the main thread, so the
        // toast only appears while waitFor idles the looper.
        assertTrue(waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void videoURLShorterThanSevenCharactersIsNotOpened() {
        // "robot" has five characters.
        View progress = switchedOn("robot").get().findViewById(R.id.progressBar);

        assertTrue(waitFor(() -> progress.getVisibility() == View.GONE, 5000));
        // No toast at all for 500 ms shows that the URL was neither opened nor reported as
        // failing.
        assertFalse(waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 500));
    }

    @Test
    public void pauseStopsTheVideoAndResumeLoadsItAgain() {
        ActivityController<MainActivity> controller = switchedOn("http://127.0.0.1:" + robot.port + "/stream");
        MainActivity activity = controller.get();
        assertEquals("GET /stream -", robot.nextRequest());
        assertTrue(waitFor(() -> shownColour(activity) != 0, 5000));

        // After pause, the last frame may stay on the view; the sample only has to stay the same
        // for 500 ms.
        controller.pause();
        int paused = shownColour(activity);
        assertFalse(waitFor(() -> shownColour(activity) != paused, 500));

        controller.resume();
        // Resume opens a second connection, so the robot logs a second stream request.
        assertEquals("GET /stream -", robot.nextRequest());
        assertTrue(waitFor(() -> shownColour(activity) != paused, 5000));
    }
}
