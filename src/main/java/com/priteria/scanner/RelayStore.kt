/*
 * Keeps outgoing JSON payloads per backend in a SQLite outbox. append stores a payload keyed by
 * its readingId, next reads the oldest for a backend, and accepted deletes it, so a payload stays
 * until it is removed.
 */
package com.priteria.scanner

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

class RelayStore(context: Context): SQLiteOpenHelper(context, "serial-outbox.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE outbox(id TEXT PRIMARY KEY, backend TEXT NOT NULL, payload TEXT NOT NULL, created INTEGER NOT NULL)")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    fun append(backend: String, payload: JSONObject) {
        // A payload without readingId throws JSONException, and an id already in the table fails
        // the primary-key insert.
        writableDatabase.execSQL("INSERT INTO outbox VALUES(?,?,?,?)",
            arrayOf(payload.getString("readingId"), backend, payload.toString(), System.currentTimeMillis()))
    }
    /**
     * Returns null when the backend has nothing queued; the row is not removed here.
     */
    fun next(backend: String): JSONObject? = readableDatabase.rawQuery(
        "SELECT payload FROM outbox WHERE backend=? ORDER BY created LIMIT 1", arrayOf(backend)
    ).use { cursor -> if (cursor.moveToFirst()) JSONObject(cursor.getString(0)) else null }

    fun accepted(id: String, backend: String) {
        writableDatabase.delete("outbox", "id=? AND backend=?", arrayOf(id, backend))
    }
    fun count(): Long = readableDatabase.rawQuery("SELECT COUNT(*) FROM outbox", null).use {
        it.moveToFirst(); it.getLong(0)
    }
}
