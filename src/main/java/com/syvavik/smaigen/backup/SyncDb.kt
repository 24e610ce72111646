/*
 * Tracks backup progress per file in a SQLite table keyed by the file's key, storing its modified
 * time, size, hash, a done flag, a retry count and the last error. putSha writes a row first,
 * while markDone and markFailed only update an existing row, so calling them before putSha changes
 * nothing. get ignores a row whose modified or size differ, so an edited file reads as absent
 * until it is hashed again.
 */
package com.syvavik.smaigen.backup

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SyncDb(ctx: Context) : SQLiteOpenHelper(ctx, "sync.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE media (key TEXT PRIMARY KEY, modified INTEGER, size INTEGER, " +
                "sha TEXT, done INTEGER DEFAULT 0, tries INTEGER DEFAULT 0, error TEXT)")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * done is true only when the stored integer is 1; tries counts the markFailed calls since the
     * last putSha.
     */
    data class Row(val sha: String?, val done: Boolean, val tries: Int)

    /** Returns the row for this exact version of the file (key + modified + size), or null. */
    fun get(m: LocalMedia): Row? = readableDatabase.rawQuery(
        "SELECT sha, done, tries, modified, size FROM media WHERE key=?", arrayOf(m.key)
    ).use { c ->
        if (!c.moveToFirst() || c.getLong(3) != m.modified || c.getLong(4) != m.size) null
        else Row(c.getString(0), c.getInt(1) == 1, c.getInt(2))
    }

    /**
     * CONFLICT_REPLACE deletes the old row for this key, so error goes back to NULL and done and
     * tries restart at 0.
     */
    fun putSha(m: LocalMedia, sha: String) = writableDatabase.insertWithOnConflict("media", null,
        ContentValues().apply {
            put("key", m.key); put("modified", m.modified); put("size", m.size)
            put("sha", sha); put("done", 0); put("tries", 0)
        }, SQLiteDatabase.CONFLICT_REPLACE)

    fun markDone(m: LocalMedia) = writableDatabase.execSQL(
        "UPDATE media SET done=1, error=NULL WHERE key=?", arrayOf(m.key))

    fun markFailed(m: LocalMedia, err: String) = writableDatabase.execSQL(
        "UPDATE media SET tries=tries+1, error=? WHERE key=?", arrayOf(err.take(300), m.key))

    /** (done, total) */
    fun counts(): Pair<Int, Int> = readableDatabase.rawQuery(
        "SELECT sum(done), count(*) FROM media", null
    ).use { c -> if (c.moveToFirst()) c.getInt(0) to c.getInt(1) else 0 to 0 }

    /** Clears done, tries and error on every row. */
    fun resetAll() = writableDatabase.execSQL("UPDATE media SET done=0, tries=0, error=NULL")
}
