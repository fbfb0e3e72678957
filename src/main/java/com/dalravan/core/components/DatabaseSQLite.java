/*
 * Opens a local SQLite database that holds a binary table of keyed blobs with MIME types, and
 * answers queries for the rest of the app either synchronously as JSON or on a background thread
 * as a stream of router events. Creation and upgrades each make sure the table exists and announce
 * it on the "view-database" channel. querySync and the worker in execute lock the same helper
 * instance, so only one of them works on the database at a time. The static helpers quote a string
 * as an SQL literal for callers that build query text.
 */
package com.dalravan.core.components;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalravan.core.SmvApplication;
import com.dalravan.core.bridge.Router;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseSQLite extends SQLiteOpenHelper {
    
    /**
     * Target for lifecycle and result events. Only the four-argument constructor sets it, and
     * onCreate, onUpgrade and execute all emit through it.
     */
    SmvApplication app = null;
    
    public DatabaseSQLite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    
    public DatabaseSQLite(Context context, String name, int version, SmvApplication app) {
        this(context, name, null, version);
        this.app = app;
    }
    
    @Override
    public void onConfigure(SQLiteDatabase db) {
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key is the primary key, so a plain INSERT of a second row under an existing key
        // fails. The MIME type may be NULL, but the data may not.
        String sql = "" +
                     "CREATE TABLE IF NOT EXISTS [binary] (" +
                     "[key] varchar(64) NOT NULL, " +
                     "[mimetype] varchar(64) NULL, " +
                     "[data] longblob NOT NULL, " +
                     "PRIMARY KEY ([key])" +
                     ");" +
                     "";
        db.execSQL(sql);
        // Fired when the database file is first created, with no parameters.
        app.emit(new Router.Event("view-database", "create", null));
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Same table definition as onCreate. IF NOT EXISTS leaves an existing table and its rows
        // untouched, so an upgrade keeps stored data and only adds the table if it is missing.
        String sql = "" +
        "CREATE TABLE IF NOT EXISTS [binary] (" +
        "[key] varchar(64) NOT NULL, " +
        "[mimetype] varchar(64) NULL, " +
        "[data] longblob NOT NULL, " +
        "PRIMARY KEY ([key])" +
        ");" +
        "";
        db.execSQL(sql);
        // Versions go out as decimal strings: moving from version 1 to 2 emits old_version "1" and
        // new_version "2".
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("old_version", oldVersion + "");
        params.put("new_version", newVersion + "");
        app.emit(new Router.Event("view-database", "upgrade", params));
    }
    
    /**
     * Turns the first row of a SELECT into an HTTP-style response. Its "Body" column becomes
     * content and its "Content-Type" column becomes the single header. With no rows the result is
     * {"content": "", "headers": {}}, and a missing column reads as an empty string through
     * optString.
     */
    public JSONObject querySyncFirstToHttp(String query) {
        JSONObject ret = querySync(query);
        JSONObject headers = new JSONObject();
        JSONObject val = null;
        try {
            val = new JSONObject("{\"content\": \"\"}");
            JSONArray data = ret.optJSONArray("data");
            if (data != null && data.length() > 0) {
                ret = data.optJSONObject(0);
                if (ret != null) {
                    headers.put("Content-Type", ret.optString("Content-Type"));
                    val.put("content",          ret.optString("Body"));
                }
            }
            // Headers are attached even when no row was found, so the key is present on every
            // normal return.
            val.put("headers", headers);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
    
    /**
     * Returns {"data": [...]} with one object per row, or {"error": ...}, or null for a null
     * query. It is synchronized on this helper, which is the same lock the worker in execute
     * takes.
     */
    public synchronized JSONObject querySync(String query) {
        if (query == null) {
            return null;
        }
        SQLiteDatabase  db = this.getWritableDatabase();
        JSONObject         val = new JSONObject();
        try {
            // The check is case-sensitive and needs a space after the keyword, so "select ..." is
            // refused with the error below.
            if (query.startsWith("SELECT ")) {
                JSONArray list = new JSONArray();
                val.put("data", list);
                Cursor cursor  =  db.rawQuery(query, null);
                if (cursor != null) {
                    int cnt = cursor.getColumnCount();
                    while (cursor.moveToNext()) {
                        JSONObject row = new JSONObject();
                        for (int k = 0; k < cnt; k++) {
                            // Every column is read as text. org.json drops a key that is put with
                            // a null value, so NULL columns are left out of the row object.
                            String value  = cursor.getString(k);
                            row.put(cursor.getColumnName(k), value);
                        }
                        list.put(row);
                    }
                    cursor.close();
                } else {
                    val.put("error", "Bad request, no result");
                }
            } else {
                val.put("error", "Bad request, only SELECT allowed");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }
    
    /**
     * Runs the query on a new thread and returns at once. For a SELECT it emits one "data" event
     * per row, each a map from column name to value, and then "end". Any other statement runs
     * through execSQL and produces only "end". If the statement throws, the job emits "error" with
     * errstr instead.
     */
    public void execute(final String query, final String callback) {
        new Thread() {
            @Override
            public void run() {
                // One database job at a time: each closes the database when it is done
                synchronized (DatabaseSQLite.this) {
                    String cb = "callback:" + callback;
                    if (query == null) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("errstr", "query_is_null");
                        // This error goes to the bare callback name, not to the
                        // "callback:"-prefixed name used for every other result.
                        app.emit(new Router.Event(callback, "error", params));
                        return;
                    }
                    SQLiteDatabase  db = DatabaseSQLite.this.getWritableDatabase();
                    try {
                        if (query.startsWith("SELECT ")) {
                            // Rows are emitted while the lock is held, so they arrive in cursor
                            // order and before "end".
                            Cursor cursor  =  db.rawQuery(query, null);
                            try {
                                int cnt = cursor.getColumnCount();
                                while (cursor.moveToNext()) {
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    for (int k = 0; k < cnt; k++) {
                                        String value  = cursor.getString(k);
                                        params.put(cursor.getColumnName(k), value == null ? null : new String((value).getBytes("UTF-8"), "UTF-8"));
                                    }
                                    app.emit(new Router.Event(cb, "data", params));
                                }
                            } finally {
                                cursor.close();
                            }
                        } else {
                            db.execSQL(query);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed query ends with an error in place of "end"
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("errstr", e.getMessage());
                        // The database is closed before the error is emitted, in the same order
                        // the success path follows before "end".
                        db.close();
                        app.emit(new Router.Event(cb, "error", params));
                        return;
                    }
                    db.close();
                    app.emit(new Router.Event(cb, "end", null));
                }
            }
        }.start();
    }
    
    /**
     * Wraps sqlString in single quotes and doubles every quote inside it, so O'Brien becomes
     * 'O''Brien'. A string with no quote is appended unchanged between the quotes. Returns the
     * same buffer for chaining.
     */
    public static StringBuffer appendEscapedSQLString(StringBuffer sb, String sqlString) {
        sb.append('\'');
        if (sqlString.indexOf('\'') != -1) {
            int length = sqlString.length();
            for (int i = 0; i < length; i++) {
                char    c = sqlString.charAt(i);
                if (c == '\'') {
                    sb.append('\'');
                }
                sb.append(c);
            }
        } else
            sb.append(sqlString);
        sb.append('\'');
        return sb;
    }
    
    /**
     * Returns the quoted literal as a new String, for example 'abc' for abc.
     */
    public static String sqlEscapeString(String value) {
        StringBuffer escaper = new StringBuffer();
        appendEscapedSQLString(escaper, value);
        return new String(escaper);
    }
    
}
