/*
 * Keeps a SQLite queue of content URIs waiting to be copied into the shared file store for the
 * current UI owner, and drains it on one daemon scheduler thread. enqueue stores a batch and calls
 * wake, which keeps at most one pending timer; the timer runs drain, which imports the earliest
 * due row and either deletes it or reschedules it with backoff, or marks it failed with next=-1.
 * pending, discard and forgetOwner read or remove rows, and every removal path here goes through
 * releaseIfUnused, so a persisted read grant is dropped only once no row names that URI.
 */
package com.ralvotec.relio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Process;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable queue of shared file imports, drained by one background worker. */
public final class SharedFileImports {
	/**
	 * A single thread means drain never overlaps itself; daemon so the worker does not hold the
	 * process open.
	 */
	private static final ScheduledExecutorService WORK = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "RELIO file imports");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Read and replaced only under the class lock, through synchronized wake and the lambda's
	 * synchronized block.
	 */
	private static ScheduledFuture<?> timer;
	private SharedFileImports() {}
	private static SQLiteDatabase db(Context context) { return RelioFiles.get(context).getDatabase().getDb(); }
	/**
	 * A null cursor, an empty result or a provider RuntimeException all leave name null, which is
	 * still passed to safeName.
	 */
	static String displayName(Context c, Uri uri) {
		String name = null;
		try (Cursor cursor = c.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
		} catch (RuntimeException ignored) {}
		return SharedFileStore.safeName(name);
	}
	/** Persists one batch, removing the failed entry it replaces in the same transaction. */
	public static void enqueue(Context context, List<Uri> uris, String peer, boolean persist, String replaceId)
			throws Exception {
		// Only the current UI owner may enqueue; the check comes before any grant is taken or any
		// row is written.
		if (!peer.equals(RelioFiles.get(context).uiOwner()))
			throw new SharedFileStore.Failure("unpaired");
		// A SecurityException is ignored because a grant that cannot be persisted may still be
		// readable now; drain checks permission again before reading.
		if (persist) for (Uri uri : uris) {
			try {
				context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (SecurityException ignored) {}
		}
		SQLiteDatabase db = db(context);
		String obsolete = null;
		db.beginTransaction();
		try {
			// Only a failed row (next=-1) can be replaced; its URI is read before the delete so
			// the grant can be released after commit.
			if (replaceId != null) {
				try (Cursor cursor = db.rawQuery("SELECT uri FROM shared_file_imports WHERE owner=? AND id=? AND next=-1",
						new String[]{peer, replaceId})) {
					if (cursor.moveToFirst()) obsolete = cursor.getString(0);
				}
				db.execSQL("DELETE FROM shared_file_imports WHERE owner=? AND id=? AND next=-1",
						new Object[]{peer, replaceId});
			}
			for (Uri uri : uris)
				db.execSQL("INSERT INTO shared_file_imports VALUES(?,?,?,?,0,0,'')", new Object[]{
					UUID.randomUUID().toString(), peer, uri.toString(), displayName(context, uri)});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Runs after commit so the lookup sees the new rows; if the batch reuses the same URI, the
		// grant is kept.
		if (obsolete != null) releaseIfUnused(context, db, obsolete);
		RelioFiles.get(context).filesChanged();
		wake(context, 0);
	}
	/** Runs at most the single earliest future timer instead of leaving one sleeping worker per queued item. */
	public static synchronized void wake(Context context, long delay) {
		// A live timer due no later than requested is kept: with one due in 3000 ms, wake(0)
		// replaces it but wake(60000) returns; cancel(false) never interrupts a drain already
		// running.
		if (timer != null && !timer.isDone() && timer.getDelay(TimeUnit.MILLISECONDS) <= delay) return;
		if (timer != null) timer.cancel(false);
		Context applicationContext = context.getApplicationContext();
		timer = WORK.schedule(() -> {
			// Cleared before draining because a running future is not done and has a negative
			// delay, so without this the wake in drain would return early and nothing would be
			// rescheduled.
			synchronized (SharedFileImports.class) { timer = null; }
			drain(applicationContext);
		}, delay, TimeUnit.MILLISECONDS);
	}
	private static void drain(Context context) {
		RelioFiles files = RelioFiles.get(context);
		final String peer;
		// With no UI owner the drain just stops and schedules nothing.
		try { peer = files.uiOwner(); } catch (Exception e) { return; }
		try {
			SQLiteDatabase db = db(context);
			for (;;) {
				final String id;
				final String uriText;
				final long due;
				final int attempts;
				try (Cursor cursor = db.rawQuery("SELECT id,uri,next,attempts FROM shared_file_imports "
						+ "WHERE owner=? AND next>=0 ORDER BY next,rowid LIMIT 1", new String[]{peer})) {
					if (!cursor.moveToFirst()) return;
					id = cursor.getString(0);
					uriText = cursor.getString(1);
					due = cursor.getLong(2);
					attempts = cursor.getInt(3);
				}
				long wait = due - System.currentTimeMillis();
				// The wait is capped at one minute, so a row due in 5 minutes is rechecked after
				// 60 s.
				if (wait > 0) { wake(context, Math.min(wait, 60000)); return; }
				Uri uri = Uri.parse(uriText);
				try {
					// Non-content URIs take the permission path and are marked failed at once.
					if (!"content".equals(uri.getScheme())) throw new SecurityException();
					if (context.checkUriPermission(uri, Process.myPid(), Process.myUid(),
							Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED)
						throw new SecurityException();
					// The last argument lets the store ask whether peer is still the UI owner
					// while the stream is read.
					files.getStore().importStream(peer, id, displayName(context, uri),
							context.getContentResolver().getType(uri),
							context.getContentResolver().openInputStream(uri), () -> peer.equals(files.uiOwnerOrNull()));
					db.delete("shared_file_imports", "id=?", new String[]{id});
					releaseIfUnused(context, db, uriText);
				} catch (Exception e) {
					boolean permission = e instanceof SecurityException || e instanceof FileNotFoundException;
					boolean full = e instanceof SharedFileStore.Failure
							&& ((SharedFileStore.Failure) e).code.equals("storage_full");
					String error = permission ? "Choose this file again."
							: full ? "Shared storage is full or the file is too large." : "Could not read this file.";
					// Permission and storage-full errors fail at once; otherwise retries wait 5 s,
					// 10 s, 20 s, 40 s for attempts 0 to 3, and the fifth failure sets -1.
					long next = permission || full || attempts >= 4 ? -1 : System.currentTimeMillis() + (5000L << attempts);
					db.execSQL("UPDATE shared_file_imports SET next=?,attempts=?,error=? WHERE id=?",
						new Object[]{next, attempts + 1, error, id});
				}
				files.filesChanged();
			}
		} catch (RuntimeException e) {
			wake(context, 10000);
		}
	}
	public static JSONArray pending(Context context, String peer) throws Exception {
		JSONArray array = new JSONArray();
		try (Cursor cursor = db(context).rawQuery("SELECT id,name,error,next FROM shared_file_imports "
				+ "WHERE owner=? ORDER BY rowid", new String[]{peer})) {
			// failed is true exactly when next is -1, the state that discard and a replacing
			// enqueue act on.
			while (cursor.moveToNext()) array.put(new JSONObject().put("id", cursor.getString(0))
					.put("name", cursor.getString(1)).put("error", cursor.getString(2))
					.put("failed", cursor.getLong(3) < 0));
		}
		return array;
	}
	public static void discard(Context context, String peer, String id) throws Exception {
		SQLiteDatabase db = db(context);
		String uri; 
		try (Cursor cursor = db.rawQuery("SELECT uri FROM shared_file_imports WHERE owner=? AND id=? AND next=-1",
				new String[]{peer, id})) {
			// Unknown ids and rows still queued are left alone.
			if (!cursor.moveToFirst()) return;
			uri = cursor.getString(0); 
		}
		db.delete("shared_file_imports", "owner=? AND id=? AND next=-1", new String[]{peer, id});
		releaseIfUnused(context, db, uri);
		RelioFiles.get(context).filesChanged();
	}
	static void forgetOwner(Context context, String peer) {
		SQLiteDatabase db = db(context);
		java.util.ArrayList<String> uris = new java.util.ArrayList<>();
		// URIs are collected before the delete so each grant can be checked after its rows are
		// gone.
		try (Cursor cursor = db.rawQuery("SELECT uri FROM shared_file_imports WHERE owner=?", new String[]{peer})) {
			while (cursor.moveToNext()) uris.add(cursor.getString(0));
		}
		db.delete("shared_file_imports", "owner=?", new String[]{peer});
		for (String uri : uris) releaseIfUnused(context, db, uri);
	}
	/**
	 * A URI named by several rows keeps its grant until the last row is removed; a
	 * SecurityException is ignored when no persisted grant is held.
	 */
	private static void releaseIfUnused(Context context, SQLiteDatabase db, String uriText) {
		try (Cursor cursor = db.rawQuery("SELECT 1 FROM shared_file_imports WHERE uri=? LIMIT 1",
				new String[]{uriText})) {
			if (cursor.moveToFirst()) return;
		}
		try {
			context.getContentResolver().releasePersistableUriPermission(Uri.parse(uriText),
					Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} catch (SecurityException ignored) {}
	}
}
