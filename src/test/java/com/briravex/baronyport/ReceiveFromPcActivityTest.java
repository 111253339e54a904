package com.briravex.baronyport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/// The jobs, through the screen as the launcher opens it and over plain HTTP to 127.0.0.1 with
/// the port and code that the screen shows.
@RunWith(RobolectricTestRunner.class)
public class ReceiveFromPcActivityTest {
    private static final Pattern PORT = Pattern.compile(":(\\d+)/|port (\\d+)");
    private static final Pattern CODE = Pattern.compile("Code: (\\d{6})");

    private ActivityController<? extends Activity> screen;
    private int port;
    private String code;

    @Before
    public void open() throws Exception {
        // launch returns after setup, so the server has started and its text is already on the
        // screen.
        screen = TvLauncher.launch();
        port = portOf(screen.get());
        Matcher code = CODE.matcher(TvLauncher.screenText(screen.get()));
        assertTrue(code.find());
        this.code = code.group(1);
    }

    @After
    public void leave() {
        if (!screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void openingTheScreenStartsTheServerAndShowsItsAddresses() throws Exception {
        String text = TvLauncher.screenText(screen.get());
        for (String address : LanTransferServer.getLocalAddresses()) {
            assertTrue(text, text.contains("http://" + address + ":" + port + "/"));
        }
        if (LanTransferServer.getLocalAddresses().isEmpty()) {
            assertTrue(text, text.contains("No network address was found"));
        }
        // The server is expected on 8765 whenever that port is free.
        assertEquals(8765, port);
        assertTrue(get("/").startsWith("HTTP/1.1 200"));
        // With 8765 taken, a second screen's server takes another free port.
        ActivityController<? extends Activity> second = TvLauncher.launch();
        int secondPort = portOf(second.get());
        // The first screen still holds 8765 here, so the second screen must report a different
        // port.
        assertNotEquals(8765, secondPort);
        assertTrue(send(secondPort, "GET / HTTP/1.1\r\n\r\n", new byte[0]).startsWith("HTTP/1.1 200"));
        second.pause().stop().destroy();
    }

    @Test
    public void theUploadPageIsServedAtItsTwoPathsOnly() throws Exception {
        assertTrue(get("/").contains("X-Barony-Code"));
        assertTrue(get("/index.html").startsWith("HTTP/1.1 200"));
        assertTrue(get("/other").startsWith("HTTP/1.1 404"));
    }

    @Test
    public void aZipWithTheRightCodeIsSavedAndShownAndStopsTheServer() throws Exception {
        byte[] zip = zip();
        // The name is sent percent-encoded, and the screen is expected to show it decoded as "my
        // mod.zip".
        String reply = upload(code, "my%20mod.zip", zip);
        assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.contains("\"ok\":true"));
        String seen = waitFor("Received my mod.zip (" + zip.length + " bytes)");
        // The 100% progress text must have been shown before the result replaced it.
        assertTrue(seen, seen.contains("100%"));
        Matcher saved = Pattern.compile("saved as (.+)").matcher(TvLauncher.screenText(screen.get()));
        assertTrue(saved.find());
        // The saved path is read back from the screen, and the file must match the uploaded bytes
        // exactly.
        assertArrayEquals(zip, Files.readAllBytes(new File(saved.group(1)).toPath()));
        // One successful upload must also close the listening socket, so a new connection fails.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    public void wrongCodesAreRefusedAndTheFifthLocksOut() throws Exception {
        // Makes the wrong code differ from the real one, whichever code the server chose.
        String wrong = code.equals("123456") ? "654321" : "123456";
        // Attempts 1 to 4 are each refused with 403 while the page stays reachable; the fifth
        // attempt, below, locks the sender out.
        for (int attempt = 1; attempt < 5; attempt++) {
            String reply = upload(wrong, "a.zip", new byte[0]);
            assertTrue(reply, reply.startsWith("HTTP/1.1 403") && reply.contains("Wrong code"));
            assertTrue(get("/").startsWith("HTTP/1.1 200"));
        }
        String reply = upload(wrong, "a.zip", new byte[0]);
        assertTrue(reply, reply.startsWith("HTTP/1.1 403") && reply.contains("Too many wrong codes"));
        waitFor("Too many wrong codes. Open Receive from PC again.");
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    public void badUploadsAreRefusedAndTheServerKeepsServing() throws Exception {
        String head = "POST /upload HTTP/1.1\r\nX-Barony-Code: " + code + "\r\n";
        byte[] zip = zip();
        // Each row holds a head, a body and the expected status. No length and chunked encoding
        // get 411. Zero bytes and 2147483649 bytes, one over the limit, get 413. A non-ZIP name or
        // non-ZIP bytes get 415. A length ten bytes past the body, which ends early at the
        // half-close, gets 400, as does a request line that is not HTTP.
        Object[][] cases = {
            {head + "\r\n", new byte[0], 411},
            {head + "Transfer-Encoding: chunked\r\n\r\n", new byte[0], 411},
            {head + "Content-Length: 0\r\n\r\n", new byte[0], 413},
            {head + "Content-Length: 2147483649\r\n\r\n", new byte[0], 413},
            {head + "X-Barony-Filename: notes.txt\r\nContent-Length: 4\r\n\r\n", new byte[0], 415},
            {head + "X-Barony-Filename: a.zip\r\nContent-Length: 9\r\n\r\n", "not a zip".getBytes(StandardCharsets.UTF_8), 415},
            {head + "Content-Length: " + (zip.length + 10) + "\r\n\r\n", zip, 400},
            {"NONSENSE\r\n\r\n", new byte[0], 400},
        };
        File destination = new File(screen.get().getCacheDir(), "received.zip");
        for (Object[] bad : cases) {
            String reply = send(port, (String) bad[0], (byte[]) bad[1]);
            assertTrue(bad[0] + " -> " + reply, reply.startsWith("HTTP/1.1 " + bad[2]));
            // No refused upload may leave the destination file behind.
            assertFalse(destination.exists());
            // After each refusal the server must still answer, so one bad request never stops it.
            assertTrue(get("/").startsWith("HTTP/1.1 200"));
        }
    }

    @Test
    public void leavingTheScreenStopsTheServerAndFreesThePort() throws Exception {
        screen.pause().stop().destroy();
        // Destroying the screen calls stop, whose reason must lead to the general message.
        waitFor("Receiving stopped.");
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
        // Opening the screen again takes the same port.
        ActivityController<? extends Activity> again = TvLauncher.launch();
        // The freed port is taken again by the next screen.
        assertEquals(port, portOf(again.get()));
        again.pause().stop().destroy();
    }

    private static int portOf(Activity activity) {
        Matcher port = PORT.matcher(TvLauncher.screenText(activity));
        assertTrue(port.find());
        // The digits are in whichever alternative of PORT matched.
        return Integer.parseInt(port.group(1) != null ? port.group(1) : port.group(2));
    }

    /** Runs what the server posts to the screen until it shows {@code expected}; returns every text shown. */
    private String waitFor(String expected) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        // Gives up after 250 rounds of 20 ms, about five seconds. Each round runs every queued
        // main-looper task and records the text after each one, so short-lived states such as
        // "100%" are caught even after later texts replace them.
        for (int i = 0; i < 250 && seen.indexOf(expected) < 0; i++) {
            Thread.sleep(20);
            // The server posts from its own thread, so the sleep gives it real time and this loop
            // drains whatever has arrived.
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                seen.append(TvLauncher.screenText(screen.get())).append('\n');
            }
        }
        assertTrue(seen.toString(), seen.indexOf(expected) >= 0);
        return seen.toString();
    }

    private String get(String path) throws IOException {
        return send(port, "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", new byte[0]);
    }

    private String upload(String code, String name, byte[] body) throws IOException {
        // Content-Length always equals the body's length, so only the code and the name vary
        // between calls.
        return send(port, "POST /upload HTTP/1.1\r\nX-Barony-Code: " + code + "\r\nX-Barony-Filename: " + name
                + "\r\nContent-Length: " + body.length + "\r\n\r\n", body);
    }

    /** Sends one request, ends the output there, and returns the whole reply. */
    private static String send(int port, String head, byte[] body) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream output = socket.getOutputStream();
            // ISO-8859-1 maps each char to one byte and back, so the head and the reply pass
            // through byte for byte.
            output.write(head.getBytes(StandardCharsets.ISO_8859_1));
            output.write(body);
            // Half-closing marks the end of the request while the reply can still be read;
            // readAllBytes then returns once the server closes the connection.
            socket.shutdownOutput();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private static byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // One small entry is enough to make a well-formed archive.
            zip.putNextEntry(new ZipEntry("data/readme.txt"));
            zip.write("Sent from the PC.".getBytes(StandardCharsets.UTF_8));
        }
        // Closing the ZipOutputStream writes the archive's end records, so the bytes are taken
        // only after the try block.
        return bytes.toByteArray();
    }
}
