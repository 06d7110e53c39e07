// Replaces the ghdownload library, which no registry serves: the download records in SQLite, one a URL.
package com.gh.ghdownload.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gh.ghdownload.entity.DownloadEntry;

import java.util.ArrayList;

public class DBController extends SQLiteOpenHelper {

    private static final String TABLE = "download_entry";

    private static DBController instance;

    public static synchronized DBController getInstance(Context context) {
        if (instance == null) {
            instance = new DBController(context.getApplicationContext());
        }
        return instance;
    }

    private DBController(Context context) {
        super(context, "ghdownload.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (url TEXT PRIMARY KEY, name TEXT, extra TEXT, status TEXT,"
                + " percent INTEGER, currentLength INTEGER, totalLength INTEGER, speed INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void newOrUpdate(DownloadEntry entry) {
        ContentValues values = new ContentValues();
        values.put("url", entry.url);
        values.put("name", entry.name);
        values.put("extra", entry.extra);
        values.put("status", entry.status.name());
        values.put("percent", entry.percent);
        values.put("currentLength", entry.currentLength);
        values.put("totalLength", entry.totalLength);
        values.put("speed", entry.speed);
        SQLiteDatabase db = getWritableDatabase();
        if (db.update(TABLE, values, "url = ?", new String[]{entry.url}) == 0) {
            db.insert(TABLE, null, values);
        }
    }

    public synchronized DownloadEntry queryByUrl(String url) {
        ArrayList<DownloadEntry> entries = query("url = ?", new String[]{url});
        return entries.isEmpty() ? null : entries.get(0);
    }

    public synchronized ArrayList<DownloadEntry> queryAll() {
        return query(null, null);
    }

    public synchronized void deleteByUrl(String url) {
        getWritableDatabase().delete(TABLE, "url = ?", new String[]{url});
    }

    private ArrayList<DownloadEntry> query(String selection, String[] args) {
        ArrayList<DownloadEntry> entries = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, selection, args, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                DownloadEntry entry = new DownloadEntry(cursor.getString(cursor.getColumnIndexOrThrow("url")));
                entry.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                entry.extra = cursor.getString(cursor.getColumnIndexOrThrow("extra"));
                entry.status = DownloadEntry.DownloadStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("status")));
                entry.percent = cursor.getInt(cursor.getColumnIndexOrThrow("percent"));
                entry.currentLength = cursor.getLong(cursor.getColumnIndexOrThrow("currentLength"));
                entry.totalLength = cursor.getLong(cursor.getColumnIndexOrThrow("totalLength"));
                entry.speed = cursor.getLong(cursor.getColumnIndexOrThrow("speed"));
                entries.add(entry);
            }
        }
        return entries;
    }
}
