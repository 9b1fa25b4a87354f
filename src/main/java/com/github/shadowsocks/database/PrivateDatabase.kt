/*
 * Stores server profiles in one SQLite table and reads them back as Profile objects.
 * PrivateDatabase.init must run before profileDao is read; Core.init does this. A list is inserted
 * in one transaction, so a failing row leaves none of it stored, and each profile takes the id its
 * row was given.
 */
package com.github.shadowsocks.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The app's own database: the server profiles from the API. */
class PrivateDatabase(context: Context) : SQLiteOpenHelper(context, "profile.db", null, 1) {
    companion object {
        lateinit var profileDao: ProfileDao
            private set

        fun init(context: Context) {
            profileDao = ProfileDao(PrivateDatabase(context))
        }
    }

    override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE Profile (id INTEGER PRIMARY KEY " +
            "AUTOINCREMENT, name TEXT, host TEXT NOT NULL, remotePort INTEGER NOT NULL, password TEXT NOT NULL, " +
            "method TEXT NOT NULL, flag TEXT NOT NULL)")

    /**
     * Only version 1 exists, so there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) { }

    class ProfileDao(private val helper: SQLiteOpenHelper) {
        fun insertProfileList(profiles: List<Profile>) = helper.writableDatabase.run {
            beginTransaction()
            try {
                // insertOrThrow throws on a failed row, which skips setTransactionSuccessful so
                // that endTransaction rolls the whole list back.
                for (p in profiles) p.id = insertOrThrow("Profile", null, ContentValues().apply {
                    put("name", p.name)
                    put("host", p.host)
                    put("remotePort", p.remotePort)
                    put("password", p.password)
                    put("method", p.method)
                    put("flag", p.flag)
                })
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }

        fun get(id: Long) = query("id = ?", id.toString()).firstOrNull()
        fun getByHost(host: String) = query("host = ?", host).firstOrNull()
        fun list() = query(null)
        fun deleteAll() = helper.writableDatabase.delete("Profile", null, null)

        /**
         * Rows come back ordered by id, and use closes the cursor even when reading throws.
         */
        private fun query(where: String?, vararg args: String): List<Profile> =
            helper.readableDatabase.query("Profile", null, where, args, null, null, "id").use { it.profiles() }

        /**
         * Columns are read by position, so this order must match the CREATE TABLE: id, name, host,
         * remotePort, password, method, flag.
         */
        private fun Cursor.profiles() = generateSequence { if (moveToNext()) this else null }.map {
            Profile(getLong(0), getString(1), getString(2), getInt(3), getString(4), getString(5), getString(6))
        }.toList()
    }
}
