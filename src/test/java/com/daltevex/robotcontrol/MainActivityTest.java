/*
 * Drives MainActivity under Robolectric and checks its settings dialog and help button.
 * openSettings clicks the setup button, runs the fragment transaction and returns the AlertDialog
 * of the SettingsDialog found by its tag. fields and type then read and write the dialog's five
 * text fields in FIELDS order. Most tests start through StandInRobotProcess.launch, which stores
 * the settings before the activity is set up; the launcher test stores none.
 */
package com.daltevex.robotcontrol;

import static com.daltevex.robotcontrol.StandInRobotProcess.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This order is also the order of the arrays that fields returns and type takes: IP, port,
     * video URL, user name, password.
     */
    private static final int[] FIELDS = {R.id.editServerIP, R.id.editServerPort, R.id.editVideoURL,
            R.id.editUserName, R.id.editPassword};

    private static AlertDialog openSettings(MainActivity activity) {
        activity.findViewById(R.id.buttonSetup).performClick();
        // Runs any fragment transaction the click committed, so findFragmentByTag can find the
        // dialog straight after the click.
        activity.getFragmentManager().executePendingTransactions();
        SettingsDialog settings = (SettingsDialog) activity.getFragmentManager().findFragmentByTag(SettingsDialog.TAG);
        return (AlertDialog) settings.getDialog();
    }

    private static String[] fields(AlertDialog dialog) {
        String[] values = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++)
            values[i] = ((EditText) dialog.findViewById(FIELDS[i])).getText().toString();
        return values;
    }

    /**
     * Needs at least five values, one per field; fewer throws ArrayIndexOutOfBoundsException and
     * extra ones are ignored.
     */
    private static void type(AlertDialog dialog, String... values) {
        for (int i = 0; i < FIELDS.length; i++)
            ((EditText) dialog.findViewById(FIELDS[i])).setText(values[i]);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void startsFromTheLauncherWithTheStringDefaults() {
        // Resolves the manifest's launcher entry; no settings are stored before setup here, so the
        // fields must show the example strings from the resources.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.daltevex.robotcontrol");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        assertArrayEquals(new String[] {string(R.string.server_ip_example), string(R.string.server_port_example),
                string(R.string.video_url_example), string(R.string.username_example),
                string(R.string.password_example)}, fields(openSettings(activity)));
    }

    @Test
    public void startUsesSavedSettingsAndSetupShowsThem() {
        MainActivity activity = launch(8765, "http://127.0.0.1:8765/stream", "pi", "secret").get();

        assertArrayEquals(new String[] {"127.0.0.1", "8765", "http://127.0.0.1:8765/stream", "pi", "secret"},
                fields(openSettings(activity)));
    }

    @Test
    public void saveRejectsAPortThatDoesNotParse() {
        MainActivity activity = launch(8765, "", "pi", "secret").get();
        AlertDialog dialog = openSettings(activity);
        // A word and an empty field both fail to parse as a port, and each must leave the dialog
        // open with the invalid_port toast.
        for (String port : new String[] {"robot", ""}) {
            type(dialog, "127.0.0.1", port, "", "pi", "secret");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the work posted to the main looper, so the toast from the click is shown before
            // it is checked.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(string(R.string.invalid_port), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
    }

    @Test
    public void saveStoresTheSettingsAndSwitchesControlOff() {
        MainActivity activity = launch(StandInRobotProcess.freePort(), "", "", "").get();
        ToggleButton onOff = activity.findViewById(R.id.switchOnOff);
        // Switched on before saving, so the check below shows that the save turned it off.
        onOff.setChecked(true);
        AlertDialog dialog = openSettings(activity);
        type(dialog, "127.0.0.1", "8765", "http://127.0.0.1:8765/stream", "pi", "secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertFalse(onOff.isChecked());
        // A second activity, built without launch, shows the same values, so the save must have
        // stored them rather than only kept them in the open dialog.
        assertArrayEquals(new String[] {"127.0.0.1", "8765", "http://127.0.0.1:8765/stream", "pi", "secret"},
                fields(openSettings(Robolectric.buildActivity(MainActivity.class).setup().get())));
    }

    @Test
    public void cancelChangesNothing() {
        MainActivity activity = launch(8765, "", "pi", "secret").get();
        AlertDialog dialog = openSettings(activity);
        type(dialog, "127.0.0.2", "9999", "http://127.0.0.2/", "other", "other");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        // The values that launch stored: the port comes back as text and the empty video URL stays
        // empty.
        assertArrayEquals(new String[] {"127.0.0.1", "8765", "", "pi", "secret"}, fields(openSettings(activity)));
    }

    @Test
    public void helpOpensTheHelpPage() {
        MainActivity activity = launch(8765, "", "", "").get();
        activity.findViewById(R.id.helpButton).performClick();

        // Robolectric records the intent given to startActivity instead of starting anything, so
        // its action and data can be checked directly.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(string(R.string.help_url), help.getDataString());
    }
}
