package ru.dortatro.sberbankttk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app under Robolectric, its host here, and keeps it running for app.seconds (600 by
 * default), printing the lines of its log area. Not part of the test run:
 * mvn -q test -Dtest=AppLauncher -Dapp.seconds=600
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Switch serviceSwitch = activity.findViewById(R.id.switch1);
        if (!serviceSwitch.isChecked()) serviceSwitch.performClick();
        // Robolectric records the started service; the host's part is to run it
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);

        TextView logsArea = activity.findViewById(R.id.LogsArea);
        long end = System.currentTimeMillis() + 1000 * Long.getLong("app.seconds", 600);
        int printed = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String logs = logsArea.getText().toString();
            System.out.print(logs.substring(printed));
            System.out.flush();
            printed = logs.length();
            Thread.sleep(100);
        }

        serviceSwitch.performClick();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.print(logsArea.getText().toString().substring(printed));
    }
}
