package io.github.elvoto.bsbforpiliplus

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/**
 * 以 content://[SettingsFile.AUTHORITY]/kv 提供 SharedPreferences "config"：每行 (key, value)，供 Hook 端的 Prefs 读取。
 */
class ConfigProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(arrayOf("key", "value"))
        val prefs = context!!.getSharedPreferences(SettingsFile.NAME, Context.MODE_PRIVATE)
        for ((k, v) in prefs.all) cursor.addRow(arrayOf(k, v?.toString() ?: ""))
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
