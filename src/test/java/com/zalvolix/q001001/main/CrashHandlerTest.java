/*
 * Checks that MainActivity's start-up installs a crash handler which, on an uncaught exception,
 * sends a report to the configured URL and then passes the exception to the handler that was the
 * default before. A socket on a free loopback port takes the report's first request line. From
 * that line the test decodes the content parameter and checks the user id, the version lines and
 * the exception text.
 */
package com.zalvolix.q001001.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void uncaughtExceptionIsReportedThenPassedOn() throws Exception {
        final List<Throwable> passedOn = new ArrayList<Throwable>();
        // Set before the activity starts, so this is the previous default that the crash handler
        // keeps and calls, and the test can see the exception passed on.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                passedOn.add(ex);
            }
        });
        Robolectric.buildActivity(MainActivity.class).setup();

        // Port 0 picks a free port, and the backlog of 1 is enough for the single report.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final List<String> requests = new ArrayList<String>();
        Thread serverThread = new Thread(new Runnable() {
            public void run() {
                // Reads one request and closes without answering: after an answer the handler
                // would end the process.
                try (Socket socket = server.accept()) {
                    requests.add(new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine());
                } catch (Exception e) {
                    requests.add(e.toString());
                }
            }
        });
        serverThread.start();

        CrashHandler.getInstance().setUserId(42);
        CrashHandler.getInstance().setServerUrl("http://127.0.0.1:" + server.getLocalPort() + "/api/uploadclienterror?content=");
        IllegalStateException crash = new IllegalStateException("boom");
        // Calls the current default, which start-up replaced with the crash handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // Bounded wait, so the test cannot hang if no request arrives.
        serverThread.join(5000);
        server.close();

        assertEquals(1, requests.size());
        String request = requests.get(0);
        // For "GET /api/uploadclienterror?content=UID%3A42... HTTP/1.1", the text between
        // "content=" (8 characters) and " HTTP/" is decoded back to "UID:42\n...".
        String content = URLDecoder.decode(request.substring(request.indexOf("content=") + 8, request.lastIndexOf(" HTTP/")), "UTF-8");
        assertTrue(content, content.startsWith("UID:42\n"));
        assertTrue(content, content.contains("\nVersion:1.0\nversionCode:1\n"));
        assertTrue(content, content.contains("java.lang.IllegalStateException: boom"));
        assertEquals(1, passedOn.size());
        assertSame(crash, passedOn.get(0));
    }
}
