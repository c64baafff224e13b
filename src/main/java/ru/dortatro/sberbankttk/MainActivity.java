/*
 * Shows a scrollable, selectable log view fed by three local broadcast channels (the background
 * service, the embedded web server and the bank connector), plus a switch that starts or stops
 * MyService. The switch state is saved in the private "Prefs" preferences under
 * "serviceEnabledSwitch", so a recreated activity restores it and starts the service again.
 * Receivers are registered in onCreate and are all unregistered in onDestroy, since each one holds
 * a reference to the log TextView.
 */
package ru.dortatro.sberbankttk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.dortatro.SBERBANKconnect;
import ru.dortatro.sberbankttk.androidhttpweb.TinyWebServer;

public class MainActivity extends AppCompatActivity {
    /**
     * Kept as fields only so that onDestroy can pass these same instances to unregisterReceiver.
     */
    private BroadcastReceiver serviceLogsReceiver, serverLogsReceiver, connectLogsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final TextView LogsArea = findViewById(R.id.LogsArea);
        LogsArea.setMovementMethod(new ScrollingMovementMethod());
        LogsArea.setTextIsSelectable(true);

        // Each message is appended on its own line and also written to logcat under the "LogsArea"
        // tag; the three receivers do the same thing and differ only in the action they listen for
        // and the extra key they read.
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceLogsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent gotintent) {
                String logMessage = gotintent.getStringExtra(MyService.LOGS_MESSAGE);
                LogsArea.append(logMessage + "\n");
                Log.d("LogsArea", logMessage);
            }
        }, new IntentFilter(MyService.ACTION_LOGS_MESSAGE));

        LocalBroadcastManager.getInstance(this).registerReceiver(serverLogsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent gotintent) {
                String logMessage = gotintent.getStringExtra(TinyWebServer.LOGS_MESSAGE);
                LogsArea.append(logMessage + "\n");
                Log.d("LogsArea", logMessage);
            }
        }, new IntentFilter(TinyWebServer.ACTION_LOGS_MESSAGE));

        LocalBroadcastManager.getInstance(this).registerReceiver(connectLogsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent gotintent) {
                String logMessage = gotintent.getStringExtra(SBERBANKconnect.LOGS_MESSAGE);
                LogsArea.append(logMessage + "\n");
                Log.d("LogsArea", logMessage);
            }
        }, new IntentFilter(SBERBANKconnect.ACTION_LOGS_MESSAGE));


        final Switch ss = findViewById(R.id.switch1);

        //Восстановить состояние работы сервиса после смерти активити
        SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
        boolean serviceEnabledSwitch = prefs.getBoolean("serviceEnabledSwitch", false);
        // setChecked runs before the listener is attached below, so restoring the state fires no
        // listener; that is why the service has to be started explicitly here.
        ss.setChecked(serviceEnabledSwitch);
        if (serviceEnabledSwitch)
        {
            startService(new Intent(MainActivity.this, MyService.class));
        }

        ss.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    // Switching on starts the service; switching off stops it, which runs
                    // MyService.onDestroy and shuts down the web server.
                    startService(new Intent(MainActivity.this, MyService.class));
                } else {
                    stopService(new Intent(MainActivity.this, MyService.class));
                }

                // The state is saved after every toggle; apply writes asynchronously, and the next
                // onCreate reads whichever value was toggled last.
                SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
                editor.putBoolean("serviceEnabledSwitch", isChecked);
                editor.apply();

            }
        });

    }

    @Override
    protected void onDestroy() {
        // Without these calls the receivers would keep pointing at the view of a destroyed
        // activity and keep appending to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceLogsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serverLogsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectLogsReceiver);
        super.onDestroy();
    }
}
