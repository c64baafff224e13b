/*
 * Runs a minimal blocking HTTP/1.1 server that hands each request to the app class's static
 * SBERBANKWork call and returns its string as JSON. startServer publishes its socket and a latch
 * under the class lock, then accepts connections in a loop and gives each one a new thread running
 * serve. serve reads the request line, the headers and exactly Content-Length body bytes, then
 * writes one 200 answer and closes the connection. stopServer closes the published socket, which
 * makes accept throw, and then waits on the latch until that loop has exited. Progress and errors
 * go out as local broadcasts that carry the text under LOGS_MESSAGE.
 */
package ru.dortatro.sberbankttk.androidhttpweb;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import ru.dortatro.SBERBANKconnect;

/**
 * HTTP front of SBERBANKconnect.SBERBANKWork: "METHOD /<method>[/<arg>]" is answered with what
 * SBERBANKWork returns, a POST passing its body and a GET the arg.
 */
public class TinyWebServer {
    /**
     * Key of the Intent extra that holds the log text.
     */
    public static final String LOGS_MESSAGE = "Default log";
    /**
     * The action is the class name with "LogsBroadcast" appended directly, with no separator.
     */
    public static final String ACTION_LOGS_MESSAGE = TinyWebServer.class.getName() + "LogsBroadcast";
    /**
     * Holds the socket of the latest startServer and is read and written together with serverEnded
     * under the class lock. It is not cleared when the loop ends, so a later stopServer closes the
     * already closed socket, returns at once from the counted-down latch and broadcasts again.
     */
    private static ServerSocket serverSocket;
    /** Counted down when the accept loop of serverSocket has ended, and so its port is free. */
    private static CountDownLatch serverEnded;

    /**
     * Needs the app context to be set before any server runs; the broadcast stays within this
     * process.
     */
    private static void sendBroadcastMessage(String message) {
        LocalBroadcastManager.getInstance(SBERBANKconnect.getAppContext()).sendBroadcast(
                new Intent(ACTION_LOGS_MESSAGE).putExtra(LOGS_MESSAGE, message));
    }

    /**
     * Serves until stopServer(); each connection gets a thread of its own. No file is served from
     * webDir.
     */
    public static void startServer(String ip, int port, String webDir) {
        // Declared outside the try so the catch block can tell whether stopServer closed the
        // socket.
        ServerSocket server = null;
        // Each run gets a fresh latch, so stopServer waits only for the loop of the socket it
        // closes.
        CountDownLatch ended = new CountDownLatch(1);
        try {
            server = new ServerSocket();
            // Published before bind, so a stopServer during binding still finds and closes the
            // socket. Setting both fields under one lock keeps stopServer from pairing this socket
            // with another run's latch.
            synchronized (TinyWebServer.class) {
                serverSocket = server;
                serverEnded = ended;
            }
            // Must be set before bind; it lets a restart bind the port while old connections are
            // still closing.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(ip, port));
            sendBroadcastMessage("Веб-сервер запущен на " + ip + ":" + port);
            // Leaves only through an exception; closing the socket from stopServer makes accept
            // throw an IOException.
            while (true) {
                Socket socket = server.accept();
                // There is no thread limit; a slow client holds only its own thread.
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException e) {
            // A closed socket means stopServer ended the loop, which is not reported as an error.
            // A bind failure leaves the socket open and is reported. server is null only when the
            // constructor threw.
            if (server == null || !server.isClosed()) {
                sendBroadcastMessage("Ошибка веб-сервера: " + e.getMessage());
            }
        } finally {
            // In finally so the latch also counts down on unchecked exceptions; otherwise
            // stopServer would wait forever.
            ended.countDown();
        }
    }

    /**
     * Copies the fields under the lock but closes and waits outside it. It does nothing if no
     * server was ever started, and it does not wait for connection threads that are still running.
     */
    public static void stopServer() throws IOException, InterruptedException {
        ServerSocket server;
        CountDownLatch ended;
        synchronized (TinyWebServer.class) {
            server = serverSocket;
            ended = serverEnded;
        }
        if (server != null) {
            server.close();
            ended.await();
            sendBroadcastMessage("Веб-сервер остановлен");
        }
    }

    private static void serve(Socket socket) {
        // Closing the socket after the answer matches the "Connection: close" header.
        try (Socket s = socket) {
            // Buffered because readLine pulls one byte per read call.
            InputStream in = new BufferedInputStream(s.getInputStream());
            // For example, "GET /requests/abc HTTP/1.1" gives ["GET", "/requests/abc",
            // "HTTP/1.1"]. An empty line gives [""], so requestLine[1] throws and the catch below
            // logs it.
            String[] requestLine = readLine(in).split(" ");
            int contentLength = 0;
            // Stops at the blank line after the headers, or at the end of the stream, because
            // readLine then returns "".
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                // Header names are matched case-insensitively, and 15 is the length of
                // "content-length:". The last such header wins. A value that is not a number, or a
                // negative one, throws later and is caught below.
                if (header.toLowerCase().startsWith("content-length:")) {
                    contentLength = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = new byte[contentLength];
            // Blocks until the whole body has arrived and throws EOFException if the stream ends
            // first. Every method's body is read, GET included.
            new DataInputStream(in).readFully(body);

            String httpMethod = requestLine[0];
            sendBroadcastMessage(httpMethod + " " + requestLine[1]);
            // substring(1) drops the leading slash and the split keeps at most two parts.
            // "/requests/abc/d" gives ["requests", "abc/d"], while "/requests" gives ["requests"].
            // A query string is not split off.
            String[] path = requestLine[1].substring(1).split("/", 2);
            // A POST passes its UTF-8 body and ignores the rest of the path; other methods pass
            // the rest of the path, or "" when there is none.
            String argument = "POST".equals(httpMethod) ? new String(body, StandardCharsets.UTF_8)
                    : path.length > 1 ? path[1] : "";
            // Encoded before the header is built so Content-Length counts bytes, not chars; a
            // Cyrillic char takes two bytes.
            byte[] answer = SBERBANKconnect.SBERBANKWork(httpMethod, path[0], argument).getBytes(StandardCharsets.UTF_8);

            OutputStream out = s.getOutputStream();
            // The status is 200 for every answer that gets this far.
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                    + answer.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(answer);
            out.flush();
        } catch (Exception e) {
            // Nothing is written back on failure; the client sees only the connection close.
            sendBroadcastMessage("Ошибка обработки запроса: " + e);
        }
    }

    /** One header line without its CR LF; empty at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Drops CR anywhere in the line, not only before LF. Each byte becomes one char, so
        // non-ASCII header bytes turn into Latin-1 chars.
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }
}
