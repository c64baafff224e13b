/*
 * Robolectric tests of MainActivity and the app class. They check that the switch is restored from
 * the "serviceEnabledSwitch" preference, that a click starts or stops MyService and saves the
 * choice, and that a recreated screen alone shows broadcast log lines. Robolectric records started
 * and stopped services instead of running them, so the tests read those records.
 */
package ru.dortatro.sberbankttk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.dortatro.SBERBANKconnect;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        // The same file and key that the activity is expected to read and write, as the assertions
        // below show.
        return app.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void startRestoresTheSavedSwitchAndItsService() {
        assertTrue(app instanceof SBERBANKconnect);
        assertNotNull(SBERBANKconnect.getAppContext());
        // commit, unlike apply, stores the value before the activity is built.
        prefs().edit().putBoolean("serviceEnabledSwitch", true).commit();

        // setup takes the activity through creation to resumed, so the saved switch state is
        // already applied.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.LogsArea));
        assertTrue(((Switch) activity.findViewById(R.id.switch1)).isChecked());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void switchStartsAndStopsTheServiceAndSavesTheChoice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Switch serviceSwitch = activity.findViewById(R.id.switch1);
        assertFalse(serviceSwitch.isChecked());
        // With no saved value the switch starts off and no service is started.
        assertNull(shadowOf(app).getNextStartedService());

        serviceSwitch.performClick();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(prefs().getBoolean("serviceEnabledSwitch", false));

        serviceSwitch.performClick();
        // The second click must stop the service and store false; the default of true proves the
        // value was written.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("serviceEnabledSwitch", true));
    }

    @Test
    public void aRecreatedScreenTakesEachLogLineOnceAndTheOldOneNone() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView oldLogs = controller.get().findViewById(R.id.LogsArea);
        // Destroys the old activity and creates a new one with its own view tree.
        controller.recreate();
        TextView newLogs = controller.get().findViewById(R.id.LogsArea);

        // sendBroadcastSync delivers on this thread before returning, so no looper idling is
        // needed. The old screen must have unregistered its receiver, and each line is shown with
        // "\n" appended.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(
                new Intent(MyService.ACTION_LOGS_MESSAGE).putExtra(MyService.LOGS_MESSAGE, "line"));
        assertEquals("", oldLogs.getText().toString());
        assertEquals("line\n", newLogs.getText().toString());
    }
}
