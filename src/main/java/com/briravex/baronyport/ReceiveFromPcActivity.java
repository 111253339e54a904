/*
 * Shows a full-screen text view that guides one upload from a browser to a LanTransferServer and
 * reports on it. onCreate starts the server with a file in the cache directory as its target, then
 * builds the fixed instructions once: one URL per local address, or a hint with the port, followed
 * by the code. show appends a status line to those instructions. The server calls back onProgress,
 * onReceived and onStopped, and each posts its text with runOnUiThread; onDestroy stops the
 * server.
 */
package com.briravex.baronyport;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;

/// The "Receive from PC" screen. While it is open, a LanTransferServer waits for one ZIP from a
/// browser on the local network; the screen shows the code and addresses to use, then the upload's
/// progress and result. Leaving the screen stops the server.
public final class ReceiveFromPcActivity extends Activity implements LanTransferServer.Listener {
    /** The limit that the server's 413 reply names. */
    private static final long MAXIMUM_BYTES = 2L * 1024 * 1024 * 1024;

    private LanTransferServer server;
    private TextView screen;
    private String instructions = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new TextView(this);
        screen.setTextSize(22);
        screen.setPadding(48, 48, 48, 48);
        setContentView(screen);
        // The server is assigned before start, so onDestroy can always call stop, even when start
        // throws below.
        server = new LanTransferServer(new File(getCacheDir(), "received.zip"), MAXIMUM_BYTES, this);
        try {
            server.start();
        } catch (IOException error) {
            screen.setText("Receiving could not start: " + error.getMessage());
            // Returning here leaves instructions empty, so only the error is shown, with no
            // addresses or code.
            return;
        }
        StringBuilder text = new StringBuilder("On a computer on the same network, open:\n");
        List<String> addresses = LanTransferServer.getLocalAddresses();
        if (addresses.isEmpty()) {
            text.append("No network address was found. Connect the TV to the network (port ")
                    .append(server.getPort()).append(").\n");
        }
        for (String address : addresses) {
            text.append("http://").append(address).append(':').append(server.getPort()).append("/\n");
        }
        // instructions is built only once, here; each later status from show is appended to it, so
        // the addresses and code stay visible while waiting and receiving.
        instructions = text.append("\nCode: ").append(server.getCode()).append("\n\n").toString();
        show("Waiting for a ZIP file\u2026");
    }

    @Override
    protected void onDestroy() {
        server.stop();
        super.onDestroy();
    }

    @Override
    public void onProgress(long receivedBytes, long totalBytes) {
        // Multiplying in long before dividing cannot overflow up to the 2 GiB limit; for example,
        // 512 of 2048 bytes gives 51200 / 2048 = 25.
        long percent = receivedBytes * 100 / totalBytes;
        runOnUiThread(() -> show("Receiving\u2026 " + percent + "%"));
    }

    @Override
    public void onReceived(File file, String originalName) {
        String text = "Received " + originalName + " (" + file.length() + " bytes), saved as " + file.getPath();
        // setText instead of show drops the instructions, so only the result with the file's size
        // and path remains.
        runOnUiThread(() -> screen.setText(text));
    }

    @Override
    public void onStopped(String reason) {
        // The code and addresses no longer work, so they leave the screen. After "received" the
        // received text stays.
        if ("received".equals(reason)) {
            return;
        }
        // Any reason other than "received" and "too-many-codes" gets the general message.
        String text = "too-many-codes".equals(reason)
                ? "Too many wrong codes. Open Receive from PC again."
                : "Receiving stopped.";
        runOnUiThread(() -> screen.setText(text));
    }

    private void show(String status) {
        screen.setText(instructions + status);
    }
}
