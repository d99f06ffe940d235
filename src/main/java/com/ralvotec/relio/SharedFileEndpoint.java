/*
 * Handles authenticated file requests on sockets passed on after HTTP header parsing. Small sealed
 * JSON requests go through serve and answer, and streamed transfers go through serveBulk, which
 * hands the socket to a SharedFileBulk. Two semaphores limit concurrency: bodies covers reading
 * small request bodies, and transfers is shared by both paths. A single daemon scheduler closes
 * sockets that run past a deadline or go idle. Each reply is written as a single HTTP/1.1 response
 * with Connection: close, and drain lets a client finish sending before the connection ends.
 */
package com.ralvotec.relio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class SharedFileEndpoint {
    static final long BODY_MS = 9000;
    static final long SMALL_DEADLINE_MS = 30_000;
    static final long BULK_IDLE_MS = 30_000;
    /**
     * Shared by small requests and bulk transfers, so at most two of either kind are served at
     * once.
     */
    private final Semaphore transfers = new Semaphore(2);
    /**
     * Limits concurrent small-body reads to two; released as soon as the body is read, before
     * decryption.
     */
    private final Semaphore bodies = new Semaphore(2);
    private final ScheduledThreadPoolExecutor deadlines = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "RELIO file deadline");
        thread.setDaemon(true);
        return thread;
    });
    final SharedFileStore store;
    final FileServer.Keyring keyring;
    private final BooleanSupplier busy;
    final FileServer.Hooks hooks;

    SharedFileEndpoint(SharedFileStore store, FileServer.Keyring keyring, BooleanSupplier busy, FileServer.Hooks hooks) {
        this.store = store;
        this.keyring = keyring;
        this.busy = busy;
        this.hooks = hooks;
        // Cancelled deadlines leave the queue at once instead of staying until their delay runs
        // out.
        deadlines.setRemoveOnCancelPolicy(true);
    }

    static long now() {
        // Monotonic milliseconds, unaffected by wall-clock changes; used only for differences.
        return System.nanoTime() / 1_000_000;
    }

    void serve(FileKeys.Epoch epoch, Socket socket, String lengthValue, InputStream rawInput) throws IOException {
        OutputStream output = socket.getOutputStream();
        int length = -1;
        try {
            length = Integer.parseInt(lengthValue);
        } catch (NumberFormatException ignored) {
        }
        // An unparsable length stays -1 and is rejected here, along with sizes outside the
        // envelope bounds.
        if (length < SharedFileWire.OVERHEAD || length > SharedFileWire.MAX_REQUEST) {
            respond(output, "400 Bad Request", new byte[0]);
            return;
        }
        if (!bodies.tryAcquire()) {
            respond(output, "503 Service Unavailable", new byte[0]);
            // The client may still be sending the body, so it is drained before closing.
            drain(socket, rawInput);
            return;
        }
        // Hard limit of 30 s on the whole exchange; closing the socket makes any blocked read or
        // write throw.
        ScheduledFuture<?> deadline = deadlines.schedule(() -> {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }, SMALL_DEADLINE_MS, TimeUnit.MILLISECONDS);
        try {
            byte[] envelope;
            byte[] clear;
            try {
                // Each read blocks at most 2.5 s and throws if the client stalls, while the loop
                // also stops after 9 s in total.
                socket.setSoTimeout(2500);
                envelope = new byte[length];
                int offset = 0;
                long bodyDeadline = now() + BODY_MS;
                while (offset < length && now() < bodyDeadline) {
                    int read = rawInput.read(envelope, offset, length - offset);
                    if (read <= 0) {
                        break;
                    }
                    offset += read;
                }
                if (offset != length) {
                    // An incomplete body gets no response at all.
                    return;
                }
            } finally {
                bodies.release();
            }
            try {
                clear = SharedFileWire.openRequest(epoch.key("request"), envelope);
            } catch (GeneralSecurityException rejected) {
                respond(output, "401 Unauthorized", new byte[0]);
                return;
            }
            if (!transfers.tryAcquire()) {
                respond(output, "503 Service Unavailable", new byte[0]);
                return;
            }
            try {
                answer(epoch, output, envelope, clear);
            } finally {
                transfers.release();
            }
        } finally {
            deadline.cancel(false);
        }
    }

    private void answer(FileKeys.Epoch epoch, OutputStream output, byte[] envelope, byte[] clear) throws IOException {
        JSONObject result;
        try {
            if (!keyring.valid(epoch)) {
                throw new SharedFileStore.Failure("unauthorized");
            }
            JSONObject request = new JSONObject(new String(clear, StandardCharsets.UTF_8));
            String operation = request.optString("op");
            // Only these operations need the busy check; other operations reach the store even
            // while busy.
            if (operation.equals("begin") || operation.equals("get")
                    || operation.equals("put") || operation.equals("finish")) {
                requireIdleCall();
            }
            // Every outcome, failures included, is sent as a sealed 200 reply holding either the
            // result or an error code.
            result = store.request(epoch.getCentral(), request);
        } catch (SharedFileStore.Failure failure) {
            result = error(failure.code);
        } catch (JSONException | IllegalArgumentException ignored) {
            result = error("invalid");
        } catch (Exception ignored) {
            result = error("unavailable");
        }
        try {
            respond(output, "200 OK", SharedFileWire.sealResponse(epoch.key("response"), envelope,
                    result.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException encryptionFailed) {
            throw new IOException(encryptionFailed);
        }
    }

    void serveBulk(FileKeys.Epoch epoch, Socket socket, InputStream rawInput, String method, String envelope,
                   String lengthText, String range, String ifRange, boolean expectContinue) throws IOException {
        SharedFileBulk bulk = new SharedFileBulk(this, epoch, socket, rawInput);
        // Authentication runs before a transfer slot is taken, so rejected requests never hold
        // one.
        if (!bulk.authenticate(method, envelope, expectContinue)) {
            return;
        }
        if (!transfers.tryAcquire()) {
            respond(socket.getOutputStream(), "503 Service Unavailable", new byte[0]);
            if (!"GET".equals(method)) {
                drain(socket, rawInput);
            }
            return;
        }
        hooks.transferStarted();
        try {
            // Blocking reads and writes time out after 30 s.
            socket.setSoTimeout((int)BULK_IDLE_MS);
            // Starting 30 s in, this checks every 5 s and closes the socket once 30 s pass with no
            // progress, which makes the blocked serve end with an exception.
            ScheduledFuture<?> idle = deadlines.scheduleWithFixedDelay(() -> {
                if (now() - bulk.lastActivity >= BULK_IDLE_MS) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }, BULK_IDLE_MS, 5000, TimeUnit.MILLISECONDS);
            try {
                bulk.serve(method, lengthText, range, ifRange, expectContinue);
            } finally {
                idle.cancel(false);
            }
        } finally {
            // Paired with transferStarted and runs however serve ends.
            hooks.transferEnded();
            transfers.release();
        }
    }

    void requireIdleCall() throws SharedFileStore.Failure {
        // A true answer from busy rejects the call with the code "busy".
        if (busy.getAsBoolean()) {
            throw new SharedFileStore.Failure("busy");
        }
    }

    void close() {
        // Stops the deadline thread and drops pending timers, so no later close fires.
        deadlines.shutdownNow();
    }

    static void drain(Socket socket, InputStream input) throws IOException {
        // Flushing and half-closing output lets the client read the whole reply; incoming bytes
        // are then discarded so unread data does not turn the close into a reset.
        socket.getOutputStream().flush();
        socket.shutdownOutput();
        byte[] buffer = new byte[16384];
        long deadline = now() + 1000;
        socket.setSoTimeout(200);
        try {
            // Stops at end of stream, after 200 ms with no data, or after about 1 s in total.
            while (now() < deadline && input.read(buffer) > 0) {
            }
        } catch (SocketTimeoutException enough) {
        }
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("error", code);
        } catch (JSONException impossible) {
            // Putting a String key and value cannot fail here.
            throw new AssertionError(impossible);
        }
    }

    static void respond(OutputStream output, String status, byte[] body) throws IOException {
        respond(output, status, "application/octet-stream", body);
    }

    static void respond(OutputStream output, String status, String contentType, byte[] body) throws IOException {
        output.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + contentType
                + "\r\nCache-Control: no-store\r\nConnection: close\r\nContent-Length: "
                + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        output.write(body);
        output.flush();
    }
}
