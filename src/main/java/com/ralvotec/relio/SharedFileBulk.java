/*
 * Runs one authenticated bulk file transfer on a connection whose HTTP headers are already parsed:
 * it either takes an upload into the store or streams a stored file back. The endpoint calls
 * authenticate first, which opens the request envelope sent in a header. It then calls serve,
 * which reads the JSON metadata inside the envelope and passes control to upload or download. Both
 * directions move data as separately sealed records keyed by their plaintext offset, using keys
 * from the epoch and the envelope's leading nonce. Each record updates lastActivity, which an idle
 * watchdog reads from another thread, and responseStarted stops error handling from writing a
 * second response.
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

import org.json.JSONException;
import org.json.JSONObject;

final class SharedFileBulk {
    /**
     * Plaintext bytes per record, 196608; each record on the wire carries TAG_BYTES more.
     */
    private static final int CHUNK = 192 * 1024;
    private static final int TAG_BYTES = 16;
    private final SharedFileEndpoint endpoint;
    private final SharedFileStore store;
    private final FileKeys.Epoch epoch;
    private final String owner;
    private final Socket socket;
    private final OutputStream output;
    private final DataInputStream input;
    /**
     * Millisecond time of the last progress; volatile because the endpoint's idle watchdog reads
     * it from its scheduler thread.
     */
    volatile long lastActivity = SharedFileEndpoint.now();
    private byte[] envelope;
    private byte[] clear;
    private JSONObject metadata;
    private BulkFrames frames;
    private boolean upload;
    /**
     * True once the client may already be sending the body, so an early reply must drain input
     * rather than just half-close.
     */
    private boolean uploadBytesInFlight;
    private boolean responseStarted;
    private String id;
    private String sha;
    private long size;
    private long start;
    private long wireLength;

    SharedFileBulk(SharedFileEndpoint endpoint, FileKeys.Epoch epoch, Socket socket, InputStream rawInput) throws IOException {
        this.endpoint = endpoint;
        this.store = endpoint.store;
        this.epoch = epoch;
        this.owner = epoch.getCentral();
        this.socket = socket;
        this.output = socket.getOutputStream();
        this.input = new DataInputStream(rawInput);
    }

    boolean authenticate(String method, String base64, boolean expectContinue) throws IOException {
        // Any method other than GET counts as an upload, and without Expect: 100-continue the
        // client sends the body at once, so those bytes are already in flight.
        upload = !"GET".equals(method);
        uploadBytesInFlight = upload && !expectContinue;
        try {
            envelope = Base64.getDecoder().decode(base64);
            // 12-byte nonce plus 16-byte tag at minimum
            if (envelope.length < SharedFileWire.OVERHEAD) {
                throw new GeneralSecurityException();
            }
            clear = SharedFileWire.openRequest(epoch.key("request"), envelope);
            return true;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // For uploads, the unread body is drained so the client can read the 401 before the
            // connection ends.
            SharedFileEndpoint.respond(output, "401 Unauthorized", new byte[0]);
            if (upload) {
                SharedFileEndpoint.drain(socket, input);
            }
            return false;
        }
    }

    void serve(String method, String lengthText, String range, String ifRange, boolean expectContinue) throws IOException {
        // serve relies on authenticate having returned true; clear stays null otherwise.
        if (clear == null) {
            throw new IllegalStateException("not authenticated");
        }
        try {
            metadata = new JSONObject(new String(clear, StandardCharsets.UTF_8));
            String expectedOperation = upload ? "bulk-put" : "bulk-get";
            if (!expectedOperation.equals(metadata.getString("op"))) {
                throw new SharedFileStore.Failure("invalid");
            }
            size = metadata.getLong("size");
            start = metadata.getLong("offset");
            id = metadata.getString("id");
            sha = metadata.getString("sha256");
            // An offset equal to size is accepted; an upload then reads a single tag-only record.
            if (size < 0 || size > SharedFileStore.MAX_FILE || start < 0 || start > size
                    || !sha.matches("[0-9a-f]{64}")) {
                throw new SharedFileStore.Failure("invalid");
            }
            wireLength = BulkFrames.wireLength(size, start);
            // Each direction has its own key and nonce key, and the envelope's first NONCE bytes
            // tie the records to this request.
            frames = new BulkFrames(epoch.key(expectedOperation),
                    epoch.key(upload ? "bulk-put nonce" : "bulk-get nonce"),
                    Arrays.copyOf(envelope, SharedFileWire.NONCE));
            checkAllowed();
            if (upload) {
                upload(lengthText, expectContinue, "PUT".equals(method) && Boolean.TRUE.equals(metadata.opt("replay")));
            } else {
                download(range, ifRange);
            }
        } catch (SharedFileStore.Failure f) {
            error(f.code);
        } catch (GeneralSecurityException ignored) {
            error("integrity");
        } catch (JSONException | IllegalArgumentException ignored) {
            error("invalid");
        } catch (Exception ignored) {
            if (!responseStarted) {
                error("unavailable");
            }
        }
    }

    private void checkAllowed() throws SharedFileStore.Failure {
        if (!endpoint.keyring.valid(epoch)) {
            throw new SharedFileStore.Failure("unauthorized");
        }
        endpoint.requireIdleCall();
    }

    private void upload(String lengthText, boolean expectContinue, boolean replay) throws Exception {
        long expectedLength;
        try {
            expectedLength = Long.parseLong(lengthText);
        } catch (NumberFormatException ignored) {
            throw new SharedFileStore.Failure("invalid");
        }
        // Content-Length must equal the exact sealed size, so a short or padded body is rejected
        // before the store is touched.
        if (expectedLength != wireLength) {
            throw new SharedFileStore.Failure("invalid");
        }
        // Reuses the metadata as a begin request; the store answers with the offset it already
        // holds and whether the file is ready.
        metadata.put("op", "begin");
        JSONObject state = store.request(owner, metadata);
        long have = state.getLong("offset");
        if (start > have) {
            throw new SharedFileStore.Failure("conflict");
        }
        // Unless replaying, a finished file or a stale offset gets the store's state without
        // reading the body; an offset beyond what is held is a conflict because it would leave a
        // gap.
        if (!replay && (state.getBoolean("ready") || start < have)) {
            progress();
            reply(state);
            closeEarlyReply();
            return;
        }
        progress();
        if (expectContinue) {
            output.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            output.flush();
            // After 100 Continue the body will arrive, so any later early reply must drain it.
            uploadBytesInFlight = true;
        }
        long position = start;
        // The do-while runs at least once, so a zero-byte file still reads one 16-byte tag-only
        // record. Example: size 409600 from offset 0 reads records of 196608, 196608 and 16384
        // bytes, each plus a tag.
        do {
            // Checked again for each record, so a revoked key or a busy state stops the transfer
            // partway.
            checkAllowed();
            int count = (int)Math.min(CHUNK, size - position);
            byte[] wire = new byte[count + TAG_BYTES];
            input.readFully(wire);
            // Authentication is tied to the record's offset, so a reordered or altered record
            // throws GeneralSecurityException and is reported as an integrity error.
            byte[] plain = frames.open(position, wire);
            if (count > 0) {
                store.writeBulk(owner, id, position, plain, replay);
            }
            progress();
            position += count;
        } while (position < size);
        checkAllowed();
        reply(store.finishBulk(owner, id, replay));
    }

    private void closeEarlyReply() throws IOException {
        if (uploadBytesInFlight) {
            SharedFileEndpoint.drain(socket, input);
        } else {
            output.flush();
            socket.shutdownOutput();
        }
    }

    private void download(String range, String ifRange) throws Exception {
        String etag = "\"" + SharedFileStore.hex(Arrays.copyOf(envelope, SharedFileWire.NONCE)) + "\"";
        // A Range applies only when If-Range is absent or matches this request's ETag; otherwise
        // the full body is sent.
        boolean partial = !range.isEmpty() && (ifRange.isEmpty() || etag.equals(ifRange));
        long requestedStart = 0;
        if (partial) {
            // Only open-ended ranges are accepted: for bytes=1000-, substring(6, length-1) gives
            // 1000. A malformed range, or a start at or past the wire length, gets 416.
            if (!range.matches("bytes=[0-9]{1,12}-")
                    || (requestedStart = Long.parseLong(range.substring(6, range.length() - 1))) >= wireLength) {
                header("416 Range Not Satisfiable", "Content-Range: bytes */" + wireLength + "\r\n", 0);
                return;
            }
        }
        // The requested wire offset becomes the plaintext offset passed to readBulk and seal, plus
        // a count of sealed bytes to drop from the first record.
        long recordStart = BulkFrames.recordOffset(start, requestedStart);
        int skip = BulkFrames.skipInRecord(requestedStart);
        while (true) {
            checkAllowed();
            byte[] plain = store.readBulk(owner, id, size, sha, recordStart);
            byte[] wire = frames.seal(recordStart, plain);
            // Headers go out only after the first record is read and sealed, so a store or crypto
            // failure there can still produce an error reply.
            if (!responseStarted) {
                String code = partial ? "206 Partial Content" : "200 OK";
                String headers = "ETag: " + etag + "\r\nAccept-Ranges: bytes\r\n";
                if (partial) {
                    headers += "Content-Range: bytes " + requestedStart + "-" + (wireLength - 1) + "/" + wireLength + "\r\n";
                }
                header(code, headers, wireLength - requestedStart);
            }
            output.write(wire, skip, wire.length - skip);
            // Advancing by the plaintext length keeps the record offset in step with what the
            // store returns; the loop ends once size is reached, after at least one record.
            recordStart += plain.length;
            progress();
            if (recordStart >= size) {
                break;
            }
            skip = 0;
        }
        output.flush();
    }

    private void progress() {
        lastActivity = SharedFileEndpoint.now();
        endpoint.hooks.transferProgress();
    }

    private void header(String code, String extra, long length) throws IOException {
        // Set before writing, so a failure during or after the header blocks a second response.
        responseStarted = true;
        output.write(("HTTP/1.1 " + code + "\r\nContent-Type: application/octet-stream\r\n"
                + "Cache-Control: no-store\r\nConnection: close\r\n" + extra
                + "Content-Length: " + length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    private void reply(JSONObject result) throws IOException, GeneralSecurityException {
        // Sealing with the response key and the request envelope binds this reply to its request.
        byte[] wire = SharedFileWire.sealResponse(epoch.key("response"), envelope,
                result.toString().getBytes(StandardCharsets.UTF_8));
        header("200 OK", "X-Relio-File-Reply: 1\r\n", wire.length);
        output.write(wire);
        output.flush();
    }

    private void error(String code) throws IOException {
        if (responseStarted) {
            return;
        }
        try {
            reply(new JSONObject().put("error", code));
            // Closes or drains after the error so the client is not left waiting.
            closeEarlyReply();
        } catch (GeneralSecurityException | JSONException impossible) {
            throw new IOException(impossible);
        }
    }
}
