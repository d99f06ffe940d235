package com.ralvotec.relio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared files per owner in root/<owner>: an upload grows a part file by sequential chunks and is
 * renamed to its id once length and SHA-256 match; a file shared from this phone is copied in
 * whole. The catalog records each item's offset and state. Every public mutator is synchronized on
 * this instance.
 */
public final class SharedFileStore {
    public static final int PARTIAL = 0, READY = 1, REMOVED = 2;
    /** The limits RelioFilesExtension announces: 256 MiB a file, 1 GiB and 512 items in all. */
    public static final long MAX_FILE = 256L << 20, MAX_TOTAL = 1024L << 20, RESERVE = 64L << 20;
    public static final int MAX_ITEMS = 512, CHUNK = 192 * 1024;
    /** Directions: sent by the central, or shared from this phone. */
    public static final String IPHONE = "iphone", ANDROID = "android";
    public interface Catalog {
        Item find(String owner, String id); List<Item> ready(String owner); void insert(Item item);
        void setOffset(String owner, String id, long offset); void setReady(String owner, String id); void tombstone(String owner, String id);
        long[] usage(); Set<String> owners(); int moveOwner(String from, String to); int deleteOwner(String owner);
    }
    public static final class Item {
        public final String owner, id, name, mime, sha, direction; public final long size, created, offset; public final int state;
        public Item(String owner, String id, String name, String mime, long size, String sha, String direction, long created, long offset, int state) {
            this.owner = owner; this.id = id; this.name = name; this.mime = mime; this.size = size; this.sha = sha; this.direction = direction; this.created = created; this.offset = offset; this.state = state;
        }
        JSONObject json() throws JSONException { return new JSONObject().put("id", id).put("name", name).put("mime", mime).put("size", size).put("sha256", sha).put("createdAt", created).put("direction", direction); }
    }
    /** A refusal with its wire code, e.g. "not_found" or "storage_full". */
    public static final class Failure extends Exception {
        public final String code;
        public Failure(String code) { super(code); this.code = code; }
    }
    private final Catalog catalog; private final File root; private volatile Runnable onChanged = () -> {}; private volatile Consumer<Item> onReceived = item -> {};
    public SharedFileStore(Catalog catalog, File root) { this.catalog = catalog; this.root = root; }
    public void setOnChanged(Runnable r) { onChanged = r == null ? () -> {} : r; }
    /** Told of each upload from the central once it is ready. */
    public void setOnReceived(Consumer<Item> r) { onReceived = r == null ? item -> {} : r; }
    public static String hex(byte[] bytes) { StringBuilder s = new StringBuilder(bytes.length * 2); for (byte b : bytes) s.append(Character.forDigit(b >> 4 & 15, 16)).append(Character.forDigit(b & 15, 16)); return s.toString(); }
    /** A central's owner is its FileKeys.centralId: 32 lowercase hex digits. */
    public static boolean centralOwner(String owner) { return owner != null && owner.matches("[0-9a-f]{32}"); }
    /** Any other owner was written by RELIO before the Tether core. */
    public static boolean preTetherOwner(String owner) { return owner != null && !owner.isEmpty() && !centralOwner(owner); }
    /** Path separators and control characters become "_"; at most 120 characters; "file" when nothing is left. */
    public static String safeName(String name) { String s = name == null ? "" : name.replaceAll("[\\p{Cntrl}/\\\\]", "_").trim(); if (s.length() > 120) s = s.substring(0, 120); return s.isEmpty() || s.equals(".") || s.equals("..") ? "file" : s; }
    private static String mime(String mime) { return mime == null || mime.isEmpty() ? "application/octet-stream" : mime; }
    private File folder(String owner) throws IOException { File f = new File(root, owner); if (!f.isDirectory() && !f.mkdirs()) throw new IOException("shared storage unavailable"); return f; }
    private File blob(String owner, String id) { return new File(new File(root, owner), id); }
    private File part(String owner, String id) { return new File(new File(root, owner), id + ".part"); }
    private Item mine(String owner, String id) throws Failure { Item item = catalog.find(owner, id); if (item == null) throw new Failure("not_found"); return item; }
    private static JSONObject progress(long offset, boolean ready) throws JSONException { return new JSONObject().put("offset", offset).put("ready", ready); }
    public synchronized File readyFile(String owner, String id) { Item item = catalog.find(owner, id); File file = item == null || item.state != READY ? null : blob(owner, id); return file != null && file.isFile() && file.length() == item.size ? file : null; }
    public synchronized boolean sharedFromHere(String owner, String sha) { for (Item item : catalog.ready(owner)) if (ANDROID.equals(item.direction) && item.sha.equals(sha)) return true; return false; }
    public synchronized boolean arriving(String owner, String id) { Item item = catalog.find(owner, id); return item != null && item.state == PARTIAL; }
    public synchronized Collection<String> owners() { return catalog.owners(); }
    public synchronized int readyCount(String owner) { return catalog.ready(owner).size(); }
    public synchronized JSONArray items(String owner) throws JSONException { JSONArray items = new JSONArray(); for (Item item : catalog.ready(owner)) items.put(item.json()); return items; }
    /**
     * The central's small requests. begin, put, finish and get move a file in chunks; list and
     * remove need no transfer.
     */
    public synchronized JSONObject request(String owner, JSONObject body) throws Exception {
        switch (body.optString("op")) {
            case "list": return new JSONObject().put("ok", true).put("items", items(owner));
            case "begin": return begin(owner, body);
            case "put": return progress(write(owner, body.getString("id"), body.getLong("offset"), Base64.getDecoder().decode(body.getString("data")), false), false);
            case "finish": return finishBulk(owner, body.getString("id"), false);
            case "get": return new JSONObject().put("ok", true).put("data", Base64.getEncoder().encodeToString(readBulk(owner, body.getString("id"), body.getLong("size"), body.getString("sha256"), body.getLong("offset"))));
            case "remove": remove(owner, body.getString("id")); return new JSONObject().put("ok", true);
            default: throw new Failure("invalid");
        }
    }
    private JSONObject begin(String owner, JSONObject body) throws Exception {
        String id = RecordingStore.uuid(body.optString("id")); long size = body.getLong("size"); String sha = body.getString("sha256");
        if (size < 0 || !sha.matches("[0-9a-f]{64}")) throw new Failure("invalid");
        Item item = catalog.find(owner, id);
        if (item != null) {
            // The same id goes on only with the same size and hash; a removed id stays taken.
            if (item.state == REMOVED) throw new Failure("deleted"); if (item.size != size || !item.sha.equals(sha)) throw new Failure("conflict");
            if (item.state == READY) return progress(size, true);
            // A part file shorter than the stored offset restarts the upload at 0.
            if (part(owner, id).length() < item.offset) { catalog.setOffset(owner, id, 0); return progress(0, false); }
            return progress(item.offset, false);
        }
        // usage() is {count, bytes, bytes missing}; 64 MiB of the disk always stays free.
        long[] usage = catalog.usage(); File folder = folder(owner);
        if (size > MAX_FILE || usage[0] >= MAX_ITEMS || usage[1] + size > MAX_TOTAL || folder.getUsableSpace() - RESERVE - usage[2] < size) throw new Failure("storage_full");
        new FileOutputStream(part(owner, id)).close();
        catalog.insert(new Item(owner, id, safeName(body.optString("name", null)), mime(body.optString("mime", null)), size, sha, IPHONE, System.currentTimeMillis(), 0, PARTIAL));
        return progress(0, false);
    }
    /**
     * Chunks land in order at the stored offset. A replay may send again bytes that are stored;
     * those are skipped, and a replay to a ready file changes nothing.
     */
    private long write(String owner, String id, long position, byte[] bytes, boolean replay) throws Exception {
        Item item = mine(owner, id); if (item.state == REMOVED) throw new Failure("deleted");
        if (item.state == READY) { if (replay) return item.size; throw new Failure("conflict"); }
        long skip = item.offset - position;
        if (bytes.length > CHUNK || position + bytes.length > item.size || skip < 0 || skip > 0 && !replay) throw new Failure("conflict");
        if (skip >= bytes.length) return item.offset;
        // setLength drops bytes past the stored offset left by a failed write; the sync comes before the catalog.
        try (RandomAccessFile file = new RandomAccessFile(part(owner, id), "rw")) { file.setLength(item.offset); file.seek(item.offset); file.write(bytes, (int) skip, bytes.length - (int) skip); file.getFD().sync(); }
        long offset = position + bytes.length; catalog.setOffset(owner, id, offset); return offset;
    }
    public synchronized void writeBulk(String owner, String id, long position, byte[] bytes, boolean replay) throws Exception { write(owner, id, position, bytes, replay); }
    /** Publishes a complete upload whose hash matches; a bad one starts again from 0. */
    public synchronized JSONObject finishBulk(String owner, String id, boolean replay) throws Exception {
        Item item = mine(owner, id); if (item.state == READY) return progress(item.size, true); if (item.state == REMOVED) throw new Failure("deleted"); if (item.offset != item.size) throw new Failure("conflict");
        File part = part(owner, id);
        if (part.length() != item.size || !sha256(part).equals(item.sha)) { part.delete(); catalog.setOffset(owner, id, 0); throw new Failure("integrity"); }
        if (!part.renameTo(blob(owner, id))) throw new IOException("cannot publish");
        catalog.setReady(owner, id); onReceived.accept(catalog.find(owner, id)); onChanged.run(); return progress(item.size, true);
    }
    /** Up to CHUNK bytes of a ready file from offset; size and hash must be the file's. */
    public synchronized byte[] readBulk(String owner, String id, long size, String sha, long offset) throws Exception {
        Item item = mine(owner, id); if (item.state != READY) throw new Failure("not_found"); if (item.size != size || !item.sha.equals(sha)) throw new Failure("conflict");
        if (offset < 0 || offset > size) throw new Failure("invalid"); byte[] data = new byte[(int) Math.min(CHUNK, size - offset)];
        try (RandomAccessFile file = new RandomAccessFile(blob(owner, id), "r")) { if (file.length() != size) throw new Failure("not_found"); file.seek(offset); file.readFully(data); } return data;
    }
    /** The tombstone keeps the id taken. Removing it again changes nothing. */
    private void remove(String owner, String id) throws Exception {
        Item item = mine(owner, id); if (item.state == REMOVED) return;
        blob(owner, id).delete(); part(owner, id).delete(); catalog.tombstone(owner, id); onChanged.run();
    }
    /**
     * Copies a file shared from this phone, and closes the stream. The copy runs outside the
     * lock; it is kept only while wanted still holds.
     */
    public void importStream(String owner, String id, String name, String mime, InputStream in, BooleanSupplier wanted) throws Exception {
        File part; synchronized (this) { folder(owner); part = part(owner, id); }
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); long size = 0;
        try (InputStream input = in; OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) { size += read; if (size > MAX_FILE) throw new Failure("storage_full"); digest.update(buffer, 0, read); out.write(buffer, 0, read); }
        } catch (Exception e) { part.delete(); throw e; }
        synchronized (this) {
            // An id already catalogued was imported by an earlier pass that stopped before its queue row went.
            try {
                if (!wanted.getAsBoolean()) throw new Failure("unpaired"); if (catalog.find(owner, id) != null) { part.delete(); return; }
                long[] usage = catalog.usage(); if (usage[0] >= MAX_ITEMS || usage[1] + size > MAX_TOTAL) throw new Failure("storage_full");
                if (!part.renameTo(blob(owner, id))) throw new IOException("cannot publish");
            } catch (Exception e) { part.delete(); throw e; }
            catalog.insert(new Item(owner, id, safeName(name), mime(mime), size, hex(digest.digest()), ANDROID, System.currentTimeMillis(), size, READY)); onChanged.run();
        }
    }
    public void exportTo(String owner, String id, OutputStream out) throws Exception {
        File file = readyFile(owner, id); if (file == null) throw new Failure("not_found");
        try (InputStream in = new FileInputStream(file)) { byte[] buffer = new byte[64 * 1024]; for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read); }
    }
    /**
     * Moves the files of from to to. An id that to already holds stays with from; returns how
     * many files moved.
     */
    public synchronized int adopt(String from, String to) throws IOException {
        int moved = catalog.moveOwner(from, to); File[] files = new File(root, from).listFiles();
        if (files != null) for (File file : files) { String id = file.getName().replaceFirst("\\.part$", ""); if (catalog.find(from, id) == null) file.renameTo(new File(folder(to), file.getName())); }
        new File(root, from).delete(); if (moved > 0) onChanged.run(); return moved;
    }
    /** Drops the owner's rows and folder; returns how many ready files went. */
    public synchronized int deleteOwner(String owner) { int removed = catalog.deleteOwner(owner); deleteTree(new File(root, owner)); onChanged.run(); return removed; }
    private static void deleteTree(File file) { File[] children = file.listFiles(); if (children != null) for (File child : children) deleteTree(child); file.delete(); }
    private static String sha256(File file) throws Exception { MessageDigest digest = MessageDigest.getInstance("SHA-256"); try (InputStream in = new FileInputStream(file)) { byte[] buffer = new byte[64 * 1024]; for (int read; (read = in.read(buffer)) != -1; ) digest.update(buffer, 0, read); } return hex(digest.digest()); }
}
