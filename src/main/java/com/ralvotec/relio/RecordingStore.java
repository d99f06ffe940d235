/*
 * Keeps chunked audio uploads per owner, with row state in a Catalog and bytes on disk. begin
 * registers or resumes an upload, write appends sequential chunks to an owner's .part file, and
 * finish checks the header and SHA-256, renames the file to .relio and marks the row READY with a
 * fresh revision. read serves a ready blob in chunks, and list pages ready rows and tombstones for
 * one owner since a revision. delete, forget and retain remove recordings, and onChanged runs
 * after a row is published, deleted or purged. The catalog and file work behind these operations
 * runs under this store's monitor.
 */
package com.ralvotec.relio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecordingStore {
    public static final String LEGACY = "legacy";
    /**
     * Row states; metadata and of map READY to "synced", DELETED to "deleting" and anything else
     * to "partial".
     */
    public static final int PARTIAL = 0, READY = 1, DELETED = 2;
    public static final long MAX_AUDIO = 70L * 1024 * 1024;
    /**
     * begin requires size to equal byteCount plus OVERHEAD (for example byteCount 1000 needs size
     * 1037), CHUNK caps each write and read, and PAGE_BYTES caps the encoded size of a list page.
     */
    public static final int OVERHEAD = 37, CHUNK = 192 * 1024, PAGE_BYTES = 12000;
    private static final int PAGE_ROWS = 256;
    /**
     * begin refuses a new upload when usable disk space minus RESERVE is below its size.
     */
    public static final long RESERVE = 64L * 1024 * 1024, MAX_STORED = MAX_AUDIO + OVERHEAD;
    /**
     * finish accepts a part file only if it starts with these bytes.
     */
    public static final byte[] MAGIC = "RELIOREC2".getBytes(StandardCharsets.US_ASCII);
    public interface Catalog {
        List<Row> since(String owner, long revision, int limit);
        Row find(String id);
        void put(Row row); int deleteOwner(String owner); long rev();
        long nextRev(); Set<String> owners(); int legacy();
    }
    public static final class Row {
        /**
         * Immutable row; offset is the count of committed bytes in the part file, at is a
         * millisecond-style timestamp from the clock or client, and rev orders rows for list.
         */
        public final String id, owner, number, sha; public final double createdAt, duration; public final long byteCount, size, offset, at, rev;
        public final int directions, state; public final Long callHistoryDate;
        public Row(String id, String owner, String number, double createdAt, double duration, long byteCount, int directions, Long callHistoryDate, long size, String sha, long offset, int state, long at, long rev) {
            this.id = id; this.owner = owner; this.number = number; this.createdAt = createdAt; this.duration = duration; this.byteCount = byteCount; this.directions = directions; this.callHistoryDate = callHistoryDate; this.size = size; this.sha = sha; this.offset = offset; this.state = state; this.at = at; this.rev = rev;
        }
        /**
         * Copies every descriptive field and replaces only upload progress, state, timestamp and
         * revision.
         */
        Row with(long offset, int state, long at, long rev) { return new Row(id, owner, number, createdAt, duration, byteCount, directions, callHistoryDate, size, sha, offset, state, at, rev); }
        public JSONObject metadata() throws JSONException {
            JSONObject o = new JSONObject().put("number", number).put("createdAt", createdAt).put("duration", duration).put("byteCount", byteCount).put("directions", directions).put("size", size).put("sha256", sha).put("offset", offset).put("state", state == READY ? "synced" : state == DELETED ? "deleting" : "partial").put("at", at);
            if (callHistoryDate != null) o.put("callHistoryDate", callHistoryDate.longValue()); return o;
        }
        /**
         * Reverses metadata; an unknown state becomes PARTIAL and a non-numeric callHistoryDate
         * becomes null.
         */
        public static Row of(String id, String owner, long rev, JSONObject o) {
            String s = o.optString("state"); int state = s.equals("synced") ? READY : s.equals("deleting") ? DELETED : PARTIAL; Object date = o.opt("callHistoryDate");
            return new Row(id, owner, o.optString("number"), o.optDouble("createdAt", 0.0), o.optDouble("duration", 0.0), o.optLong("byteCount"), o.optInt("directions"), date instanceof Number ? Long.valueOf(((Number) date).longValue()) : null, o.optLong("size"), o.optString("sha256"), o.optLong("offset"), state, o.optLong("at"), rev);
        }
        /**
         * List entry: a tombstone carries only id, deleted flag and timestamp, and live entries
         * leave out offset and state.
         */
        JSONObject item() throws JSONException {
            if (state == DELETED) return new JSONObject().put("id", id).put("deleted", true).put("at", at);
            JSONObject o = new JSONObject().put("id", id).put("number", number).put("createdAt", createdAt).put("duration", duration).put("byteCount", byteCount).put("directions", directions).put("size", size).put("sha256", sha).put("at", at);
            if (callHistoryDate != null) o.put("callHistoryDate", callHistoryDate.longValue()); return o;
        }
    }
    /**
     * onChanged is volatile so setOnChanged can swap it without taking the store's lock.
     */
    private final Catalog catalog; private final File root; private final LongSupplier clock; private final Supplier<String> dbId; private volatile Runnable onChanged = () -> {};
    public RecordingStore(Catalog catalog, File root, LongSupplier clock, Supplier<String> dbId) { this.catalog = catalog; this.root = root; this.clock = clock; this.dbId = dbId; }
    public void setOnChanged(Runnable r) { onChanged = r == null ? () -> {} : r; }
    public synchronized long rev() { return catalog.rev(); }
    public String dbId() { return dbId.get(); }
    public synchronized int legacyCount() { return catalog.legacy(); }
    /**
     * Accepts only the canonical lowercase form, because an uppercase UUID parses but its toString
     * differs; null and malformed input also map to "invalid".
     */
    static String uuid(String value) throws SharedFileStore.Failure { try { String canonical = UUID.fromString(value).toString(); if (!canonical.equals(value)) throw new SharedFileStore.Failure("invalid"); return canonical; } catch (IllegalArgumentException | NullPointerException e) { throw new SharedFileStore.Failure("invalid"); } }
    private static void owner(String owner) throws SharedFileStore.Failure { if (!SharedFileStore.centralOwner(owner)) throw new SharedFileStore.Failure("unauthorized"); }
    private File folder(String owner) throws IOException { File f = new File(root, owner); if (!f.isDirectory() && !f.mkdirs()) throw new IOException("recording storage unavailable"); return f; }
    private File blob(String owner, String id) throws IOException { return new File(folder(owner), id + ".relio"); }
    private File part(String owner, String id) throws IOException { return new File(folder(owner), id + ".part"); }
    /**
     * Tests only that the file length matches the row, without creating the owner folder as blob
     * does.
     */
    private boolean hasBlob(Row row) { return new File(new File(root, row.owner), row.id + ".relio").length() == row.size; }
    /**
     * A row owned by someone else is reported as not_found, the same as a missing id.
     */
    private Row mine(String owner, String id) throws SharedFileStore.Failure { Row row = catalog.find(id); if (row == null || !owner.equals(row.owner)) throw new SharedFileStore.Failure("not_found"); return row; }
    private static JSONObject progress(long offset, boolean ready) throws JSONException { return new JSONObject().put("offset", offset).put("ready", ready); }
    public synchronized JSONObject begin(String owner, JSONObject body) throws Exception {
        owner(owner); String id = uuid(body.optString("id")); long size = body.getLong("size"); String sha = body.getString("sha256"); JSONObject m = body.getJSONObject("meta");
        double createdAt = m.getDouble("createdAt"), duration = m.getDouble("duration"); long byteCount = m.getLong("byteCount"); int directions = m.getInt("directions"); String number = m.getString("number");
        Object rawDate = m.opt("callHistoryDate"); Long callHistoryDate = rawDate instanceof Number ? Long.valueOf(((Number) rawDate).longValue()) : null;
        // Any out-of-range field rejects the whole request; duration may run up to five seconds
        // past 7200.
        if (!sha.matches("[0-9a-f]{64}") || number.length() > 128 || !Double.isFinite(duration) || duration <= 0 || duration > 7200 + 5 || byteCount <= 0 || byteCount > MAX_AUDIO || size != byteCount + OVERHEAD || !Double.isFinite(createdAt) || createdAt <= 0 || directions < 0 || directions > 3) throw new SharedFileStore.Failure("invalid");
        Row row = catalog.find(id); if (row != null && !owner.equals(row.owner)) throw new SharedFileStore.Failure("conflict"); if (row != null && row.state == DELETED) throw new SharedFileStore.Failure("deleted");
        // Re-beginning an identical finished upload just reports it ready, while a different size
        // or hash for the same id is a conflict.
        if (row != null && row.state == READY && hasBlob(row)) { if (row.size != size || !row.sha.equals(sha)) throw new SharedFileStore.Failure("conflict"); return progress(row.size, true); }
        // A ready row without its blob, or a changed upload, starts over from an empty part file.
        File parked = part(owner, id); if (row != null && row.state == READY) { if (parked.exists() && !parked.delete()) throw new IOException("cannot reset"); row = null; }
        // The same owner restarting with different content discards the partial bytes and the row.
        if (row != null && (row.size != size || !row.sha.equals(sha))) { if (parked.exists() && !parked.delete()) throw new IOException("cannot reset"); row = null; }
        if (row == null) {
            // The space check applies only when a new row is created, not to resumed uploads.
            if (root.getUsableSpace() - RESERVE < size) throw new SharedFileStore.Failure("storage_full");
            // A new row takes the current revision rather than nextRev; it only gets a fresh
            // revision when finish publishes it.
            row = new Row(id, owner, number, createdAt, duration, byteCount, directions, callHistoryDate, size, sha, 0, PARTIAL, clock.getAsLong(), catalog.rev()); catalog.put(row);
        }
        // If the catalog records more bytes than the part file holds, the upload restarts from
        // zero.
        if (row.offset > 0 && (!parked.isFile() || parked.length() < row.offset)) { row = row.with(0, PARTIAL, row.at, row.rev); catalog.put(row); }
        return progress(row.offset, false);
    }
    public synchronized long write(String owner, String raw, long offset, byte[] bytes) throws Exception {
        owner(owner); Row row = mine(owner, uuid(raw)); if (row.state == DELETED) throw new SharedFileStore.Failure("deleted"); if (row.state == READY) throw new SharedFileStore.Failure("conflict");
        // Chunks must arrive strictly in order, each starting at the recorded offset and never
        // passing the declared size.
        if (bytes.length == 0 || bytes.length > CHUNK || offset != row.offset || offset + bytes.length > row.size) throw new SharedFileStore.Failure("conflict");
        // Truncating to offset drops bytes left by an earlier failed write, and syncing before the
        // catalog update keeps the recorded offset from running ahead of durable data.
        try (RandomAccessFile file = new RandomAccessFile(part(owner, row.id), "rw")) { file.setLength(offset); file.seek(offset); file.write(bytes); file.getFD().sync(); }
        // Returns the offset the next chunk must start at.
        offset += bytes.length; catalog.put(row.with(offset, PARTIAL, row.at, row.rev)); return offset;
    }
    public synchronized JSONObject finish(String owner, String raw) throws Exception {
        // Calling finish again on a ready row succeeds without rechecking, and all declared bytes
        // must be written first.
        owner(owner); Row row = mine(owner, uuid(raw)); if (row.state == READY) return progress(row.size, true); if (row.state == DELETED) throw new SharedFileStore.Failure("deleted"); if (row.offset != row.size) throw new SharedFileStore.Failure("conflict");
        File file = part(owner, row.id); boolean valid;
        // readFully fails on a file shorter than the header; sha256 rehashes the whole file from
        // position zero.
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) { byte[] magic = new byte[MAGIC.length]; input.readFully(magic); valid = input.length() == row.size && Arrays.equals(magic, MAGIC) && sha256(input).equals(row.sha); }
        // A bad file is discarded and the offset reset, so the client must upload again from the
        // start.
        if (!valid) { file.delete(); catalog.put(row.with(0, PARTIAL, row.at, row.rev)); throw new SharedFileStore.Failure("integrity"); }
        // The rename publishes the blob before the row turns READY with a new revision, so list
        // only shows rows whose blob exists.
        if (!file.renameTo(blob(owner, row.id))) throw new IOException("cannot publish"); catalog.put(row.with(row.size, READY, clock.getAsLong(), catalog.nextRev())); onChanged.run(); return progress(row.size, true);
    }
    public synchronized byte[] read(String owner, String raw, long size, String sha, long offset) throws Exception {
        // The caller must name the exact size and hash it expects, so a replaced recording is
        // reported as a conflict.
        owner(owner); Row row = mine(owner, uuid(raw)); if (row.state != READY) throw new SharedFileStore.Failure("not_found"); if (row.size != size || !row.sha.equals(sha)) throw new SharedFileStore.Failure("conflict");
        // Returns up to one chunk; for size 300000 and offset 196608 that is 103392 bytes, and
        // offset equal to size gives an empty array.
        if (offset < 0 || offset > row.size) throw new SharedFileStore.Failure("invalid"); byte[] data = new byte[(int) Math.min(CHUNK, row.size - offset)];
        try (RandomAccessFile file = new RandomAccessFile(blob(owner, row.id), "r")) { if (file.length() != row.size) throw new SharedFileStore.Failure("not_found"); file.seek(offset); file.readFully(data); } return data;
    }
    public synchronized JSONObject list(String owner, long since, String client) throws Exception {
        // A client holding a different database id gets a full resync from revision zero, flagged
        // by reset in the reply.
        owner(owner); String id = dbId.get(); boolean reset = client != null && !client.equals(id); long next = reset ? 0 : Math.max(0, since);
        // One extra row tells whether another page follows; pages are also capped by encoded size.
        List<Row> rows = catalog.since(owner, next, PAGE_ROWS + 1); JSONArray items = new JSONArray(); boolean more = false; int used = 0;
        // Partial rows and ready rows without a blob are skipped but still advance next; the first
        // item is always included even if it alone exceeds PAGE_BYTES.
        for (int i = 0; i < rows.size(); i++) { Row row = rows.get(i); if (i == PAGE_ROWS) { more = true; break; } if (row.state == DELETED || row.state == READY && hasBlob(row)) { JSONObject item = row.item(); used += item.toString().getBytes(StandardCharsets.UTF_8).length + 1; if (used > PAGE_BYTES && items.length() > 0) { more = true; break; } items.put(item); } next = row.rev; }
        // With no further page, next jumps to the catalog revision so later calls skip revisions
        // with no listed rows.
        if (!more) next = Math.max(next, catalog.rev()); JSONObject out = new JSONObject().put("ok", true).put("db", id).put("rev", catalog.rev()).put("next", next).put("more", more).put("items", items); if (reset) out.put("reset", true); return out;
    }
    public synchronized void delete(String owner, String raw, long at) throws Exception {
        // Deleting an already deleted row is a no-op, and an id owned by someone else is hidden as
        // not_found.
        owner(owner); String id = uuid(raw); Row row = catalog.find(id); if (row != null && !owner.equals(row.owner)) throw new SharedFileStore.Failure("not_found"); if (row != null && row.state == DELETED) return;
        File blob = blob(owner, id), temp = part(owner, id); if (blob.exists() && !blob.delete() || temp.exists() && !temp.delete()) throw new IOException("cannot delete");
        // A client timestamp is capped at one minute past the clock, and a missing or non-positive
        // one uses the clock; an unknown id still gets a tombstone so other clients learn of the
        // delete.
        long marker = at > 0 ? Math.min(at, clock.getAsLong() + 60_000) : clock.getAsLong(); Row deleted = row != null ? row.with(0, DELETED, marker, catalog.nextRev()) : new Row(id, owner, "", 0, 0, 0, 0, null, 0, "", 0, DELETED, marker, catalog.nextRev());
        catalog.put(deleted); onChanged.run();
    }
    /**
     * The legacy owner and owners that are not central are left untouched; the count is catalog
     * rows removed, and the folder is deleted even if that count is zero.
     */
    public int forget(String owner) { synchronized (this) { if (owner == null || LEGACY.equals(owner) || !SharedFileStore.centralOwner(owner)) return 0; int removed = catalog.deleteOwner(owner); deleteTree(new File(root, owner)); if (removed > 0) onChanged.run(); return removed; } }
    /**
     * Checks owners from both the catalog and folder names on disk, so orphaned folders are purged
     * too; calling forget re-enters the same lock.
     */
    public synchronized int retain(Set<String> active) { Set<String> owners = new HashSet<>(catalog.owners()); File[] folders = root.listFiles(File::isDirectory); if (folders != null) for (File folder : folders) owners.add(folder.getName()); int removed = 0; for (String owner : owners) if (!active.contains(owner) && !LEGACY.equals(owner) && SharedFileStore.centralOwner(owner)) removed += forget(owner); return removed; }
    /**
     * Deletes depth-first so folders are empty before removal; anything that cannot be deleted is
     * queued for deletion at JVM exit.
     */
    private static void deleteTree(File file) { File[] children = file.listFiles(); if (children != null) for (File child : children) deleteTree(child); if (file.exists() && !file.delete()) file.deleteOnExit(); }
    /**
     * Hashes the whole file in 64 KiB reads and returns the digest in hex through
     * SharedFileStore.hex, for comparison with the stored sha.
     */
    private static String sha256(RandomAccessFile input) throws Exception { MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[64 * 1024]; input.seek(0); for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read); return SharedFileStore.hex(digest.digest()); }
}
