/*
 * Runs a small one-shot HTTP/1.1 receiver on a background thread. start binds a listening socket
 * and launches serve, which accepts connections one at a time and passes each to handle. handle
 * parses the header, serves the upload page on GET, and on POST /upload checks the code, size and
 * name; receiveBody then streams the body into the destination file and looksLikeZip checks it.
 * The loop ends after a verified upload, after five wrong codes, or when stop closes the socket,
 * and onStopped is then called once. All Listener callbacks run on the serving thread.
 */
package com.briravex.baronyport;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/// Lets the player send ZIP files made with the archive builder from a device
/// on the same local network as the TV. Only local clients are served, each
/// upload must carry the six-digit code shown on the TV, and the received
/// archive is written to a single destination file.
final class LanTransferServer {
    private static final String TAG = "BaronyAndroid";
    /**
     * receiveBody reads at most this many bytes per call.
     */
    private static final int COPY_BUFFER_SIZE = 128 * 1024;
    /**
     * Counted across every connection for the life of this instance; the fifth mismatch ends the
     * server.
     */
    private static final int MAX_WRONG_CODES = 5;
    /**
     * start tries this port first and falls back to a system-chosen one, so callers must read
     * getPort.
     */
    private static final int PREFERRED_PORT = 8765;
    /**
     * Applied to each client socket; a stalled read throws, serve logs it and goes on accepting.
     */
    private static final int SOCKET_TIMEOUT_MS = 60_000;
    /**
     * Cap on request line plus headers; a longer header gets a 400.
     */
    private static final int MAX_HEADER_BYTES = 16 * 1024;
    /**
     * The script posts the raw file as the body, with the code and URI-encoded name in the
     * X-Barony-Code and X-Barony-Filename headers that handle reads back; the button stays
     * disabled only when the JSON reply has ok true.
     */
    private static final String UPLOAD_PAGE = "<!doctype html>\n"
            + "<html lang=\"en\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<title>Send to Barony</title><style>"
            + "body{font-family:system-ui,sans-serif;background:#17131e;color:#f2e6d0;margin:0;display:flex;justify-content:center;padding:32px 16px}"
            + "main{max-width:520px;width:100%}h1{font-size:1.6rem;margin:0 0 8px}p{color:#c9b89a;line-height:1.5}"
            + "label{display:block;margin:20px 0 6px;font-weight:600}input{font-size:1rem;width:100%;box-sizing:border-box;"
            + "padding:10px;border-radius:8px;border:1px solid #5a4a63;background:#231c2c;color:#f2e6d0}"
            + "button{margin-top:24px;font-size:1.05rem;padding:12px 20px;border:0;border-radius:8px;"
            + "background:#e0763a;color:#17131e;font-weight:700;cursor:pointer}button:disabled{opacity:.5;cursor:default}"
            + "progress{width:100%;height:14px;margin-top:20px}#status{margin-top:12px;min-height:1.5em}"
            + "</style></head><body><main><h1>Send to Barony Android Port</h1>"
            + "<p>Choose a game-data, mod, or save ZIP made with the archive builder. Keep the Receive from PC screen open on the TV until the transfer finishes.</p>"
            + "<label for=\"code\">Code shown on the TV</label>"
            + "<input id=\"code\" inputmode=\"numeric\" autocomplete=\"off\" maxlength=\"6\">"
            + "<label for=\"file\">ZIP file</label><input id=\"file\" type=\"file\" accept=\".zip\">"
            + "<button id=\"send\">Send</button><progress id=\"bar\" max=\"100\" value=\"0\" hidden></progress>"
            + "<div id=\"status\" role=\"status\"></div></main><script>"
            + "const send=document.getElementById('send'),bar=document.getElementById('bar'),status=document.getElementById('status');"
            + "send.onclick=()=>{const f=document.getElementById('file').files[0];"
            + "const code=document.getElementById('code').value.trim();"
            + "if(!/^\\d{6}$/.test(code)){status.textContent='Enter the 6-digit code from the TV.';return;}"
            + "if(!f){status.textContent='Choose a ZIP file first.';return;}"
            + "const x=new XMLHttpRequest();x.open('POST','/upload');"
            + "x.setRequestHeader('X-Barony-Code',code);"
            + "x.setRequestHeader('X-Barony-Filename',encodeURIComponent(f.name));"
            + "x.upload.onprogress=e=>{if(e.lengthComputable){bar.hidden=false;bar.value=Math.round(e.loaded*100/e.total);status.textContent='Sending\u2026 '+bar.value+'%';}};"
            + "x.onload=()=>{let r;try{r=JSON.parse(x.responseText);}catch(e){r={message:'Unexpected reply.'};}"
            + "status.textContent=r.message;send.disabled=!!r.ok;};"
            + "x.onerror=()=>{status.textContent='The connection was lost. Is the TV screen still open?';send.disabled=false;};"
            + "send.disabled=true;status.textContent='Sending\u2026';x.send(f);};"
            + "</script></body></html>\n";

    /**
     * Receives progress during the body copy, the stored file and decoded client-side name after a
     * verified upload, and the end reason: "received", "too-many-codes" or "cancelled".
     */
    interface Listener {
        void onProgress(long receivedBytes, long totalBytes);
        void onReceived(File file, String originalName);
        void onStopped(String reason);
    }

    /**
     * One file, truncated and rewritten by each upload that passes the header checks; failed,
     * short or non-ZIP uploads delete it.
     */
    private final File destination;
    private final String code;
    /**
     * Content-Length above this, or not positive, gets 413 before any body is read.
     */
    private final long maximumBytes;
    private final Listener listener;
    private ServerSocket serverSocket;
    private Thread thread;
    /**
     * volatile because stop sets it from another thread while serve and receiveBody poll it.
     */
    private volatile boolean stopping;
    /**
     * Touched only by the serving thread, since requests are handled one after another.
     */
    private int wrongCodes;

    LanTransferServer(File destination, long maximumBytes, Listener listener) {
        this.destination = destination;
        this.maximumBytes = maximumBytes;
        this.listener = listener;
        // Uniform in 0..999999 and zero-padded, e.g. 4821 becomes "004821", matching the page's
        // six-digit check.
        this.code = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000));
    }

    String getCode() {
        return code;
    }

    int getPort() {
        // -1 until start has bound a socket.
        ServerSocket socket = serverSocket;
        return socket == null ? -1 : socket.getLocalPort();
    }

    /**
     * If the fallback bind also fails the IOException reaches the caller and no thread is started.
     */
    void start() throws IOException {
        ServerSocket socket = new ServerSocket();
        // SO_REUSEADDR is set before bind so a port still in TIME_WAIT from an earlier session can
        // be rebound.
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress(PREFERRED_PORT));
        } catch (IOException busy) {
            // Fall back to any free port if the preferred one cannot be bound.
            socket.close();
            socket = new ServerSocket();
            socket.bind(new InetSocketAddress(0));
        }
        serverSocket = socket;
        // From here the thread owns the socket; it closes it and reports onStopped when its loop
        // ends.
        thread = new Thread(this::serve, "BaronyLanTransfer");
        thread.start();
        Log.i(TAG, "BARONY_ANDROID_LAN_TRANSFER_STARTED port=" + getPort());
    }

    /**
     * Callable from any thread: closing the socket makes a blocked accept throw, ending serve's
     * loop, and an upload in progress stops at its next loop check and is answered as interrupted.
     */
    void stop() {
        stopping = true;
        ServerSocket socket = serverSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Collects IPv4 site-local addresses of interfaces that are up and not loopback; if
     * enumeration fails the error is logged and the addresses gathered so far are returned,
     * possibly none.
     */
    static List<String> getLocalAddresses() {
        List<String> result = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        result.add(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException error) {
            Log.w(TAG, "Unable to list network addresses", error);
        }
        return result;
    }

    private void serve() {
        // Stays "cancelled" unless a request ends the session, so a stop call reports cancelled.
        String reason = "cancelled";
        try {
            while (!stopping) {
                Socket client;
                try {
                    // A closed socket throws here, which is how stop breaks the loop.
                    client = serverSocket.accept();
                } catch (IOException closed) {
                    break;
                }
                try {
                    client.setSoTimeout(SOCKET_TIMEOUT_MS);
                    String result = handle(client);
                    // Only these two outcomes end the session; rejections, wrong codes and bad or
                    // interrupted uploads leave it listening for another try.
                    if ("received".equals(result) || "too-many-codes".equals(result)) {
                        stopping = true;
                        reason = result;
                    }
                } catch (IOException error) {
                    Log.w(TAG, "BARONY_ANDROID_LAN_TRANSFER_REQUEST_FAILED " + error.getMessage());
                } finally {
                    try {
                        client.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } finally {
            // Closes the socket even when the loop ended on its own after a receipt or lockout.
            stop();
            Log.i(TAG, "BARONY_ANDROID_LAN_TRANSFER_STOPPED reason=" + reason);
            listener.onStopped(reason);
        }
    }

    /**
     * Accepts loopback, site-local, link-local and IPv6 unique-local peers; e.g. fd12::1 has first
     * byte 0xFD, and 0xFD & 0xFE is 0xFC.
     */
    private static boolean isLocalClient(InetAddress address) {
        if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()) {
            return true;
        }
        // Also accept IPv6 unique-local addresses (fc00::/7).
        return address instanceof Inet6Address && (address.getAddress()[0] & 0xFE) == 0xFC;
    }

    /**
     * Returns an outcome string for serve; each return path first writes one response. Cheap
     * checks come first so a refused request never has its body read.
     */
    private String handle(Socket client) throws IOException {
        InputStream input = client.getInputStream();
        OutputStream output = client.getOutputStream();
        // Checked before anything is read, so non-local peers get 403 without their request being
        // parsed.
        if (!isLocalClient(client.getInetAddress())) {
            respond(output, 403, "text/plain", "Only devices on the local network may connect.");
            return "rejected";
        }
        String headerText = readHeader(input);
        if (headerText == null) {
            respond(output, 400, "text/plain", "Bad request.");
            return "bad-request";
        }
        // "POST /upload HTTP/1.1" splits into method POST and path /upload; a query string would
        // make the path fail to match.
        String[] lines = headerText.split("\r\n");
        String[] requestLine = lines[0].split(" ");
        if (requestLine.length < 2) {
            respond(output, 400, "text/plain", "Bad request.");
            return "bad-request";
        }
        String method = requestLine[0];
        String path = requestLine[1];
        if ("GET".equals(method) && ("/".equals(path) || "/index.html".equals(path))) {
            respond(output, 200, "text/html; charset=utf-8", UPLOAD_PAGE);
            return "page";
        }
        if (!"POST".equals(method) || !"/upload".equals(path)) {
            respond(output, 404, "text/plain", "Not found.");
            return "not-found";
        }
        // A missing header gives null, which constantTimeEquals treats as a mismatch and so counts
        // as a wrong attempt.
        String suppliedCode = headerValue(lines, "x-barony-code");
        if (!constantTimeEquals(code, suppliedCode)) {
            wrongCodes++;
            Log.w(TAG, "BARONY_ANDROID_LAN_TRANSFER_WRONG_CODE attempts=" + wrongCodes);
            // The code is final, so after this lockout a new instance is needed to get a new code.
            if (wrongCodes >= MAX_WRONG_CODES) {
                respondJson(output, 403, false, "Too many wrong codes. Open Receive from PC on the TV again.");
                return "too-many-codes";
            }
            respondJson(output, 403, false, "Wrong code. Check the code shown on the TV.");
            return "wrong-code";
        }
        // Chunked uploads are rejected; the body size must be known up front.
        if (headerValue(lines, "transfer-encoding") != null) {
            respondJson(output, 411, false, "Upload size is required.");
            return "bad-request";
        }
        // A missing header makes parseLong(null) throw NumberFormatException, answered with 411.
        long contentLength;
        try {
            contentLength = Long.parseLong(headerValue(lines, "content-length"));
        } catch (NumberFormatException missing) {
            respondJson(output, 411, false, "Upload size is required.");
            return "bad-request";
        }
        if (contentLength <= 0 || contentLength > maximumBytes) {
            respondJson(output, 413, false, "The file is empty or larger than the 2 GB limit.");
            return "too-large";
        }
        // The name only drives the .zip check and onReceived; the body always goes to destination,
        // so the name never picks a path.
        String original = headerValue(lines, "x-barony-filename");
        String fileName;
        try {
            // Reverses the page's encodeURIComponent, e.g. "my%20mod.zip" becomes "my mod.zip";
            // malformed escapes fall back to "upload.zip".
            fileName = original == null ? "upload.zip" : URLDecoder.decode(original, "UTF-8");
        } catch (IllegalArgumentException invalid) {
            fileName = "upload.zip";
        }
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            respondJson(output, 415, false, "Choose a .zip file.");
            return "not-zip";
        }
        Log.i(TAG, "BARONY_ANDROID_LAN_TRANSFER_RECEIVING bytes=" + contentLength);
        // readHeader consumed the stream byte by byte, so the body starts exactly at the next
        // byte.
        if (!receiveBody(input, contentLength)) {
            respondJson(output, 400, false, "The upload was interrupted.");
            return "interrupted";
        }
        // The extension is not enough; the stored file must start with the ZIP local-file-header
        // signature.
        if (!looksLikeZip(destination)) {
            if (!destination.delete()) {
                Log.w(TAG, "Unable to delete a rejected upload");
            }
            respondJson(output, 415, false, "That file isn't a ZIP archive.");
            return "not-zip";
        }
        respondJson(output, 200, true, "Received. Follow the instructions on the TV.");
        Log.i(TAG, "BARONY_ANDROID_LAN_TRANSFER_RECEIVED bytes=" + contentLength);
        // Called after the success reply is flushed, so the client gets its answer even if the
        // listener is slow.
        listener.onReceived(destination, fileName);
        return "received";
    }

    /**
     * Returns true only when exactly contentLength bytes were written; a short stream or stop
     * deletes the partial file and returns false, and an I/O error deletes it and rethrows.
     */
    private boolean receiveBody(InputStream input, long contentLength) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        long received = 0;
        long reportAt = 0;
        try (OutputStream file = new BufferedOutputStream(new FileOutputStream(destination))) {
            while (received < contentLength && !stopping) {
                // Never asks for more than remains, so bytes past the declared body are left
                // unread; the cast is bounded by the buffer length.
                int count = input.read(buffer, 0, (int) Math.min(buffer.length, contentLength - received));
                if (count < 0) {
                    break;
                }
                file.write(buffer, 0, count);
                received += count;
                // Reports roughly every 4 MiB and once at the end, e.g. a 10 MiB upload reports
                // near 4, 8 and 10 MiB.
                if (received - reportAt >= 4 * 1024 * 1024 || received == contentLength) {
                    listener.onProgress(received, contentLength);
                    reportAt = received;
                }
            }
        } catch (IOException error) {
            if (destination.exists() && !destination.delete()) {
                Log.w(TAG, "Unable to delete a failed upload");
            }
            throw error;
        }
        if (received != contentLength) {
            if (!destination.delete()) {
                Log.w(TAG, "Unable to delete an interrupted upload");
            }
            return false;
        }
        return true;
    }

    /**
     * A file shorter than four bytes, a short single read, or an unreadable file counts as not a
     * ZIP.
     */
    private static boolean looksLikeZip(File file) {
        byte[] signature = new byte[4];
        try (InputStream input = new FileInputStream(file)) {
            return input.read(signature) == 4 && signature[0] == 'P' && signature[1] == 'K'
                    && signature[2] == 3 && signature[3] == 4;
        } catch (IOException error) {
            return false;
        }
    }

    /**
     * Shifts each byte into a rolling 32-bit int so the last four bytes are compared in one step;
     * end of stream, or 16 KiB with no blank line, returns null. ISO-8859-1 maps each byte to one
     * char.
     */
    private static String readHeader(InputStream input) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int state = 0;
        while (header.size() < MAX_HEADER_BYTES) {
            int value = input.read();
            if (value < 0) {
                return null;
            }
            header.write(value);
            // After "\r\n\r\n" the int holds 0x0D0A0D0A; older bytes fall off the top.
            state = (state << 8) | value;
            if (state == 0x0D0A0D0A) {
                return new String(header.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    /**
     * Skips the request line at index 0; the first header whose name matches case-insensitively
     * wins, and its value is trimmed.
     */
    private static String headerValue(String[] lines, String name) {
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase(name)) {
                return lines[i].substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * MessageDigest.isEqual does not stop at the first differing byte; the supplied value is
     * trimmed so surrounding spaces are not a wrong code.
     */
    private static boolean constantTimeEquals(String expected, String supplied) {
        if (supplied == null) {
            return false;
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                supplied.trim().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only backslash and double quote are escaped; the messages passed here are fixed literals.
     */
    private static void respondJson(OutputStream output, int status, boolean ok, String message) throws IOException {
        String escaped = message.replace("\\", "\\\\").replace("\"", "\\\"");
        respond(output, status, "application/json", "{\"ok\":" + ok + ",\"message\":\"" + escaped + "\"}");
    }

    private static void respond(OutputStream output, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Reason phrase is "Error" for every status except 200 and 404.
        String statusText = status == 200 ? "OK" : status == 404 ? "Not Found" : "Error";
        // Connection: close matches serve closing each socket after one request; Content-Length is
        // the UTF-8 byte count, so the page's ellipsis character is counted as its three bytes.
        output.write(("HTTP/1.1 " + status + " " + statusText + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "X-Content-Type-Options: nosniff\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        output.write(bytes);
        output.flush();
    }
}
