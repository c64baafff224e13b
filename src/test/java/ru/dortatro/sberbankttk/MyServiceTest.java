/*
 * Starts MyService under Robolectric before each test and destroys it after. http sends one raw
 * HTTP/1.1 request to port 18888 and returns the answer's body. The tests check the foreground
 * notification, the answers for stored tasks, that destroy frees the port, and that the server's
 * log lines reach MainActivity's log area.
 */
package ru.dortatro.sberbankttk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private ServiceController<MyService> service;

    /** One HTTP request to the web server; returns the body of the answer. */
    public static String http(String method, String path, String body) throws IOException {
        // One connection per call; the server closes it after answering, so readAllBytes returns
        // at the end of the stream.
        try (Socket socket = new Socket("127.0.0.1", 18888)) {
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            // Content-Length is sent even when it is 0, because the server reads exactly that many
            // body bytes before answering.
            out.write((method + " " + path + " HTTP/1.1\r\nHost: localhost\r\nContent-Length: " + content.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(content);
            InputStream in = socket.getInputStream();
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The whole answer becomes the failure message when the status line does not match.
            assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
            // The body starts after the first blank line; +4 skips CR LF CR LF.
            return answer.substring(answer.indexOf("\r\n\r\n") + 4);
        }
    }

    /** Starts MyService and waits until its web server accepts connections. */
    public static ServiceController<MyService> startService() throws Exception {
        // The web server comes up on another thread, so it may not listen yet when startCommand
        // returns.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        // Up to 101 attempts 100 ms apart; the last refusal is rethrown.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 18888)) {
                return service;
            } catch (ConnectException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Before
    public void start() throws Exception {
        service = startService();
    }

    @After
    public void stop() {
        // null when a test has already destroyed the service itself.
        if (service != null) service.destroy();
    }

    @Test
    public void servesTasksInTheForegroundUntilDestroyed() throws Exception {
        assertEquals(9000, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("SberbankTTK", notification.extras.getString(Notification.EXTRA_TITLE));

        // A task without "request" is accepted with an empty body and stored with error code 998.
        assertEquals("", http("POST", "/requests", "{\"uuid\":\"no-request\"}"));
        assertTrue(http("GET", "/requests/no-request", "").contains("\"code\":998"));
        // An unknown uuid gets an empty body.
        assertEquals("", http("GET", "/requests/unknown", ""));

        service.destroy();
        service = null;
        // Once destroyed, the service must have closed the port, so connecting is refused.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 18888).close());
    }

    @Test
    public void logAreaShowsTheServersLines() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        http("GET", "/requests/logged", "");
        // The log broadcast reaches the activity through the main looper; idle runs the pending
        // delivery.
        shadowOf(Looper.getMainLooper()).idle();
        String logs = ((TextView) activity.findViewById(R.id.LogsArea)).getText().toString();
        assertTrue(logs, logs.contains("GET /requests/logged\n"));
    }
}
