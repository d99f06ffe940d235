/*
 * Serves the encrypted recording endpoints: listing, begin and delete replies are sealed JSON, and
 * uploads and downloads stream a recording as offset-bound encrypted frames. Every entry point
 * first opens the client's sealed request envelope with the epoch's request key, then calls
 * checkAllowed, and answers through reply, which seals the JSON with the response key and that
 * same envelope. Failures become a sealed {"error": code} inside an HTTP 200, except that an
 * unopenable envelope gets a bare 401 and a bad small-body length gets a bare 400. Only one stream
 * runs at a time, guarded by a single-permit semaphore, and the hooks are told when it starts,
 * makes progress and ends.
 */
package com.ralvotec.relio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/** Recording listing, begin, chunk upload/download and delete operations. */
final class RecordingTransfer {
    /**
     * Socket read timeout for streams, in milliseconds: a stalled upload or download fails after
     * 30 seconds without data.
     */
    static final long IDLE_MS = 30_000L;

    private final RecordingStore store;
    private final FileServer.Keyring keyring;
    private final BooleanSupplier busy;
    private final FileServer.Hooks hooks;
    /**
     * One permit, so a second concurrent stream is refused rather than queued.
     */
    private final Semaphore slot = new Semaphore(1);

    RecordingTransfer(RecordingStore store, FileServer.Keyring keyring,
                      BooleanSupplier busy, FileServer.Hooks hooks) {
        this.store = store;
        this.keyring = keyring;
        this.busy = busy;
        this.hooks = hooks;
    }

    /**
     * The prefix test covers the per-recording stream paths, whose id follows "/v1/recordings/"
     * and is later cut out by stream.
     */
    static boolean isRecordingPath(String path) {
        return path.equals("/v1/recordings") || path.equals("/v1/recording-delete")
                || path.equals("/v1/recording-begin") || path.startsWith("/v1/recordings/");
    }

    /**
     * Returns {envelope, json}, or null after a 401 has been sent. Bad Base64 surfaces as
     * IllegalArgumentException from the decoder, so it is treated like a failed decryption. When
     * expectsBody is true the unread request body is drained so the client's upload is consumed
     * before the connection closes.
     */
    private static byte[][] openHeader(FileKeys.Epoch epoch, String base64,
                                       Socket socket, InputStream input,
                                       boolean expectsBody) throws IOException {
        byte[] envelope;
        byte[] json;
        try {
            envelope = Base64.getDecoder().decode(base64);
            // Anything shorter than the wire overhead cannot hold a valid sealed request;
            // rejecting it here keeps openRequest from seeing a truncated envelope.
            if (envelope.length < SharedFileWire.OVERHEAD) throw new GeneralSecurityException();
            json = SharedFileWire.openRequest(epoch.key("request"), envelope);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            SharedFileEndpoint.respond(socket.getOutputStream(), "401 Unauthorized", new byte[0]);
            if (expectsBody) SharedFileEndpoint.drain(socket, input);
            return null;
        }
        return new byte[][]{envelope, json};
    }

    /**
     * Key validity is checked before busy, so a stale epoch reports "unauthorized" even while the
     * device is busy. Called again inside the stream loops, so a change of either state stops a
     * transfer between chunks.
     */
    private void checkAllowed(FileKeys.Epoch epoch) throws SharedFileStore.Failure {
        if (!keyring.valid(epoch)) throw new SharedFileStore.Failure("unauthorized");
        if (busy.getAsBoolean()) throw new SharedFileStore.Failure("busy");
    }

    /**
     * The request envelope goes into sealResponse along with the response key. Connection: close
     * and an exact Content-Length mark where the reply ends on this one-shot connection.
     */
    private static void reply(OutputStream out, FileKeys.Epoch epoch, byte[] envelope,
                              JSONObject json) throws IOException {
        try {
            byte[] body = SharedFileWire.sealResponse(epoch.key("response"), envelope,
                    json.toString().getBytes(StandardCharsets.UTF_8));
            out.write(("HTTP/1.1 200 OK\r\n"
                    + "Content-Type: application/octet-stream\r\nCache-Control: no-store\r\n"
                    + "Connection: close\r\nX-Relio-File-Reply"
                    + ": 1\r\nContent-Length: " + body.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * The key is a literal, so put should not fail; the catch exists only because JSONException is
     * checked here.
     */
    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("error", code);
        } catch (JSONException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Header-only request, so no body is drained on failure. "after" defaults to 0 and "db" is
     * passed as null when absent, leaving the store to treat a missing filter as no filter.
     */
    void list(FileKeys.Epoch epoch, Socket socket, InputStream input, String base64)
            throws IOException {
        byte[][] header = openHeader(epoch, base64, socket, input, false);
        if (header == null) return;
        JSONObject response;
        try {
            checkAllowed(epoch);
            JSONObject request = new JSONObject(
                    new String(header[1], StandardCharsets.UTF_8));
            if (!"recordings".equals(request.optString("op"))) {
                throw new SharedFileStore.Failure("invalid");
            }
            response = store.list(epoch.getCentral(), request.optLong("after", 0),
                    request.has("db") ? request.optString("db") : null);
        } catch (SharedFileStore.Failure e) {
            response = error(e.code);
        } catch (JSONException e) {
            response = error("invalid");
        } catch (Exception e) {
            response = error("unavailable");
        }
        reply(socket.getOutputStream(), epoch, header[0], response);
    }

    /**
     * Handles begin and delete, whose sealed request travels in a small body of exactly lengthText
     * bytes; begin selects which op name is accepted.
     */
    void small(FileKeys.Epoch epoch, Socket socket, InputStream input, String lengthText,
               boolean begin) throws IOException {
        int length;
        try {
            length = Integer.parseInt(lengthText);
        } catch (NumberFormatException e) {
            // -1 falls below the minimum, so an unparsable length takes the same 400 path as an
            // out-of-range one.
            length = -1;
        }
        if (length < SharedFileWire.OVERHEAD || length > 4096) {
            SharedFileEndpoint.respond(socket.getOutputStream(), "400 Bad Request", new byte[0]);
            SharedFileEndpoint.drain(socket, input);
            return;
        }
        // A short timeout bounds the wait for a body of at most 4096 bytes.
        socket.setSoTimeout(2_500);
        byte[] envelope = new byte[length];
        new DataInputStream(input).readFully(envelope);
        byte[] json;
        try {
            json = SharedFileWire.openRequest(epoch.key("request"), envelope);
        } catch (GeneralSecurityException e) {
            // No drain here: the whole body was already read by readFully.
            SharedFileEndpoint.respond(socket.getOutputStream(), "401 Unauthorized", new byte[0]);
            return;
        }
        JSONObject response;
        try {
            checkAllowed(epoch);
            JSONObject request = new JSONObject(new String(json, StandardCharsets.UTF_8));
            if (!(begin ? "recording-begin" : "recording-delete").equals(request.optString("op"))) {
                throw new SharedFileStore.Failure("invalid");
            }
            if (begin) {
                long size = request.getLong("size");
                // Same size bounds as serve uses for streams, so a begun recording can later be
                // streamed.
                if (size <= RecordingStore.OVERHEAD || size > RecordingStore.MAX_STORED) {
                    throw new SharedFileStore.Failure("invalid");
                }
                response = store.begin(epoch.getCentral(), request);
            } else {
                // A missing "at" is passed as 0.
                store.delete(epoch.getCentral(), request.optString("id"),
                        request.optLong("at", 0));
                response = new JSONObject().put("ok", true);
            }
        } catch (SharedFileStore.Failure e) {
            response = error(e.code);
        } catch (JSONException e) {
            response = error("invalid");
        } catch (Exception e) {
            response = error("unavailable");
        }
        reply(socket.getOutputStream(), epoch, envelope, response);
    }

    void stream(FileKeys.Epoch epoch, Socket socket, InputStream input, String method,
                String path, String base64, String wireLengthText, boolean expect100)
            throws IOException {
        // Only PUT uploads; any other method is handled as a download.
        boolean upload = "PUT".equals(method);
        // A body is already on the wire only for an upload that did not ask for 100 Continue, so
        // only then does a bad header need draining.
        byte[][] header = openHeader(epoch, base64, socket, input, upload && !expect100);
        if (header == null) return;
        // Built before taking the permit so a refused stream can still get a sealed "unavailable"
        // reply.
        Stream stream = new Stream(epoch, socket, input, header[0], upload, expect100);
        if (!slot.tryAcquire()) {
            stream.error("unavailable");
            return;
        }
        hooks.transferStarted();
        try {
            socket.setSoTimeout((int) IDLE_MS);
            stream.serve(new String(header[1], StandardCharsets.UTF_8),
                    path.substring("/v1/recordings/".length()), wireLengthText);
        } finally {
            hooks.transferEnded();
            slot.release();
        }
    }

    /**
     * Per-connection state of one upload or download. started becomes true once a download's 200
     * header is written; after that no sealed error can be sent. bytesInFlight is true once the
     * client is, or will be, sending the upload body, which decides how closeEarly ends the
     * exchange.
     */
    private final class Stream {
        final FileKeys.Epoch epoch;
        final Socket socket;
        final OutputStream out;
        final DataInputStream in;
        final byte[] envelope;
        final boolean upload;
        boolean started, bytesInFlight;

        Stream(FileKeys.Epoch epoch, Socket socket, InputStream input, byte[] envelope,
               boolean upload, boolean expect100) throws IOException {
            this.epoch = epoch;
            this.socket = socket;
            this.out = socket.getOutputStream();
            this.in = new DataInputStream(input);
            this.envelope = envelope;
            this.upload = upload;
            this.bytesInFlight = upload && !expect100;
        }

        void serve(String json, String pathId, String wireLengthText) throws IOException {
            try {
                JSONObject request = new JSONObject(json);
                if (!request.getString("op").equals(upload ? "recording-put" : "recording-get")) {
                    throw new SharedFileStore.Failure("invalid");
                }
                // The id is normalised by RecordingStore.uuid and must match the id in the URL
                // path.
                String id = RecordingStore.uuid(request.getString("id"));
                if (!id.equals(pathId)) throw new SharedFileStore.Failure("invalid");
                long size = request.getLong("size");
                long offset = request.getLong("offset");
                String sha256 = request.getString("sha256");
                // offset may equal size, for example offset 500 with size 500, which leaves a
                // zero-length final frame.
                if (size <= RecordingStore.OVERHEAD || size > RecordingStore.MAX_STORED
                        || offset < 0 || offset > size || !sha256.matches("[0-9a-f]{64}")) {
                    throw new SharedFileStore.Failure("invalid");
                }
                // Each direction has its own bulk and nonce keys, and the first NONCE bytes of the
                // request envelope seed the frame nonces.
                BulkFrames frames = new BulkFrames(
                        epoch.key(upload ? "bulk-put" : "bulk-get"),
                        epoch.key(upload ? "bulk-put nonce" : "bulk-get nonce"),
                        Arrays.copyOf(envelope, SharedFileWire.NONCE));
                checkAllowed(epoch);
                if (upload) upload(request, id, size, offset, frames, wireLengthText);
                else download(id, size, sha256, offset, frames);
            } catch (SharedFileStore.Failure e) {
                error(e.code);
            } catch (GeneralSecurityException e) {
                error("integrity");
            } catch (JSONException | IllegalArgumentException e) {
                error("invalid");
            } catch (Exception e) {
                // Once download bytes have gone out, other failures end the stream silently; the
                // client sees a short body against Content-Length.
                if (!started) error("unavailable");
            }
        }

        private void upload(JSONObject request, String id, long size, long offset,
                            BulkFrames frames, String wireLengthText) throws Exception {
            long wireLength;
            try {
                wireLength = Long.parseLong(wireLengthText);
            } catch (NumberFormatException e) {
                throw new SharedFileStore.Failure("invalid");
            }
            // The declared body length must match the exact framed size of the remaining size -
            // offset bytes, so the frame loop can compute each frame's length itself.
            if (wireLength != BulkFrames.wireLength(size, offset)) {
                throw new SharedFileStore.Failure("invalid");
            }
            String central = epoch.getCentral();
            JSONObject state = store.begin(central, request);
            long storedOffset = state.getLong("offset");
            // The client may not skip ahead of what the store holds.
            if (offset > storedOffset) throw new SharedFileStore.Failure("conflict");
            // When the recording is already complete, or the client is behind the stored offset,
            // the stored state is returned unchanged, letting the client resume from the offset it
            // reports instead of resending bytes.
            if (state.getBoolean("ready") || offset < storedOffset) {
                progress();
                reply(out, epoch, envelope, state);
                closeEarly();
                return;
            }
            progress();
            // A client that sent Expect: 100-continue is only now told to send the body.
            if (!bytesInFlight) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                bytesInFlight = true;
            }
            while (true) {
                checkAllowed(epoch);
                // Every frame except the last carries CHUNK plaintext bytes; the last carries the
                // remainder. When offset already equals size, plainLength is 0 and a tag-only
                // frame is still read and opened before finish.
                int plainLength = (int) Math.min(BulkFrames.CHUNK, size - offset);
                byte[] sealed = new byte[plainLength + BulkFrames.TAG];
                in.readFully(sealed);
                // The frame is opened with its byte offset, so an integrity failure
                // (GeneralSecurityException) is reported as "integrity".
                byte[] plain = frames.open(offset, sealed);
                if (plainLength > 0) store.write(central, id, offset, plain);
                progress();
                offset += plainLength;
                if (offset >= size) {
                    checkAllowed(epoch);
                    reply(out, epoch, envelope, store.finish(central, id));
                    return;
                }
            }
        }

        /**
         * The full Content-Length is computed before any data is read, since the header goes out
         * ahead of the first frame.
         */
        private void download(String id, long size, String sha256, long offset,
                              BulkFrames frames) throws Exception {
            String central = epoch.getCentral();
            long wireLength = BulkFrames.wireLength(size, offset);
            while (true) {
                checkAllowed(epoch);
                // The store receives size and sha256 along with the offset, and each returned
                // piece is sealed with its starting offset.
                byte[] plain = store.read(central, id, size, sha256, offset);
                byte[] sealed = frames.seal(offset, plain);
                // The header is deferred until the first frame is sealed, so a failure on the
                // first read or seal can still be answered with a sealed error reply.
                if (!started) {
                    started = true;
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
                            + "Cache-Control: no-store\r\nConnection: close\r\nContent-Length: "
                            + wireLength + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                }
                out.write(sealed);
                offset += plain.length;
                progress();
                if (offset >= size) break;
            }
            out.flush();
        }

        private void progress() {
            hooks.transferProgress();
        }

        /**
         * If the client is sending a body, it is drained; otherwise the output side is flushed and
         * shut down, ending the reply while leaving the input side open.
         */
        private void closeEarly() throws IOException {
            if (bytesInFlight) {
                SharedFileEndpoint.drain(socket, in);
            } else {
                out.flush();
                socket.shutdownOutput();
            }
        }

        /**
         * Does nothing once a download response has started, since a second HTTP response cannot
         * follow it.
         */
        void error(String code) throws IOException {
            if (started) return;
            reply(out, epoch, envelope, RecordingTransfer.error(code));
            closeEarly();
        }
    }
}
