/*
 * Runs as a foreground Android service that hosts the embedded HTTP server and reports its
 * lifecycle to the UI. onCreate posts a persistent notification whose tap reopens MainActivity.
 * Each onStartCommand announces the start and launches a background task that starts TinyWebServer
 * on port 18888 of all interfaces, and onDestroy stops the server. Log lines go out as local
 * broadcasts, which MainActivity appends to its log view.
 */
package ru.dortatro.sberbankttk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import ru.dortatro.sberbankttk.androidhttpweb.TinyWebServer;

public class MyService extends Service {

    /**
     * Used as the intent extra key under which the message travels, not as message text.
     */
    public static final String LOGS_MESSAGE = "Default log";
    /**
     * The action is the full class name with "LogsBroadcast" appended, which keeps it distinct
     * from the other senders' actions.
     */
    public static final String ACTION_LOGS_MESSAGE = (MyService.class.getName()) + "LogsBroadcast";

    private void sendBroadcastMessage(String message) {
        // Empty messages are dropped, so no blank lines reach the log view.
        if (message.isEmpty())
            return;
        Intent intent = new Intent(MyService.ACTION_LOGS_MESSAGE);
        intent.putExtra(MyService.LOGS_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public MyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Настроить фоновый режим и действие от кнопки в статус баре
        Notification notification;
        // Tapping the notification launches MainActivity.
        PendingIntent open_main_yrl_intent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        // From API 26 a notification must name an existing channel, so one is created first;
        // creating a channel again with the same ID leaves the existing one in place.
        if (Build.VERSION.SDK_INT >= 26) {
            String CHANNEL_ID = "my_channel_01"; //Любое произвольное название

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.ic_action_name))
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Открыть приложение")
                    .setContentIntent(open_main_yrl_intent)
                    .build();
        } else //<- АПИ 25
        {
            // Below API 26 notification channels do not exist, so the channel ID passed here is
            // not used.
            notification = new NotificationCompat.Builder(this, "")
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.ic_action_name))
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Открыть приложение")
                    .setContentIntent(open_main_yrl_intent)
                    .build();
        }

        // Puts the service in the foreground under notification ID 9000, which makes the system
        // less likely to kill it while the server runs.
        startForeground(9000, notification);

    }

    @SuppressLint("StaticFieldLeak")
    class AsyncRequest extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {

            TinyWebServer.startServer("0.0.0.0", 18888, "");

            return "KU";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sendBroadcastMessage("Примерсофт веб-сервер Сбербанк ТТК - к запуску, порт 18888");

        // A new task is launched on every start command, including the one MainActivity sends when
        // it restores a saved "on" switch state.
        new AsyncRequest().execute();


        // Keeps the default restart behaviour of Service.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sendBroadcastMessage("Примерсофт веб-сервер Сбербанк ТТК - к остановке");
        try {
            // Any exception from stopping is turned into its full stack trace text and broadcast,
            // so it shows up in the app's log view.
            TinyWebServer.stopServer();
        } catch (Exception e) {

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            sendBroadcastMessage(sw.toString());

        }
    }
}
