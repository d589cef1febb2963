// Stand-in for WCDB's RepairKit (WCDB's native library cannot load on this JVM). WCDB's page-level
// salvage of a damaged SQLite file is not rebuilt: MasterInfo keeps the table definitions from
// sqlite_master in a backup file, and output() creates those tables in the destination and copies
// into them the rows that SQLite can still read from the damaged file.
package com.tencent.wcdb.repair;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.tencent.wcdb.database.SQLiteCipherSpec;
import com.tencent.wcdb.database.SQLiteDatabase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RepairKit {

    /** The table definitions of a database: table name to its CREATE statement. */
    public static class MasterInfo {
        private final JSONObject tables;

        private MasterInfo(JSONObject tables) {
            this.tables = tables;
        }

        /** Writes the database's table definitions to path. The key is not used: nothing is encrypted. */
        public static boolean save(SQLiteDatabase db, String path, byte[] key) throws IOException, JSONException {
            JSONObject tables = new JSONObject();
            try (Cursor cursor = db.rawQuery("SELECT name, sql FROM sqlite_master WHERE type = 'table'"
                    + " AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND name <> 'android_metadata'", null)) {
                while (cursor.moveToNext()) {
                    tables.put(cursor.getString(0), cursor.getString(1));
                }
            }
            Files.write(Paths.get(path), tables.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        }

        /** Reads back what save wrote, only the given tables when tables is not null; fails when the file is missing. */
        public static MasterInfo load(String path, byte[] key, String[] tables) throws IOException, JSONException {
            JSONObject saved = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            if (tables != null) {
                for (Iterator<String> names = saved.keys(); names.hasNext(); ) {
                    if (!Arrays.asList(tables).contains(names.next())) {
                        names.remove();
                    }
                }
            }
            return new MasterInfo(saved);
        }
    }

    private final String path;
    private final MasterInfo master;

    public RepairKit(String path, byte[] key, SQLiteCipherSpec cipherSpec, MasterInfo master) {
        this.path = path;
        this.master = master;
    }

    /** Returns 0 when anything could be read from the damaged file, and 1 when nothing could. */
    public int output(SQLiteDatabase dest, int flags) {
        android.database.sqlite.SQLiteDatabase source;
        try {
            source = android.database.sqlite.SQLiteDatabase.openDatabase(path, null,
                    android.database.sqlite.SQLiteDatabase.OPEN_READONLY, db -> { });
        } catch (SQLiteException e) {
            return 1;
        }
        boolean readAny = false;
        try {
            for (Iterator<String> names = master.tables.keys(); names.hasNext(); ) {
                String table = names.next();
                dest.execSQL(master.tables.optString(table));
                try (Cursor rows = source.rawQuery("SELECT * FROM " + quote(table), null)) {
                    String[] columns = rows.getColumnNames();
                    String[] quoted = new String[columns.length];
                    String[] marks = new String[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        quoted[i] = quote(columns[i]);
                        marks[i] = "?";
                    }
                    String insert = String.format("INSERT INTO %s (%s) VALUES(%s)", quote(table),
                            String.join(",", quoted), String.join(",", marks));
                    Object[] values = new Object[columns.length];
                    while (rows.moveToNext()) {
                        for (int i = 0; i < values.length; i++) {
                            values[i] = value(rows, i);
                        }
                        dest.execSQL(insert, values);
                        readAny = true;
                    }
                    readAny = true;
                } catch (SQLiteException e) {
                    // This table's remaining rows can't be read; the other tables are still copied.
                }
            }
        } finally {
            source.close();
        }
        return readAny ? 0 : 1;
    }

    /** Nothing is held between calls. */
    public void release() {
    }

    private static Object value(Cursor cursor, int i) {
        switch (cursor.getType(i)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(i);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(i);
            case Cursor.FIELD_TYPE_STRING:
                return cursor.getString(i);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(i);
            default:
                return null;
        }
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
