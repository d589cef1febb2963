/*
 * Turns every row of an Android Cursor into a JSONObject keyed by column name, and gathers those
 * rows into a JSONArray or an ArrayList. Both collectors hand a callback to ReadCursorData.
 * ReadCursorData walks the cursor from its first row and passes each finished row, with the column
 * names, to that callback. The cursor's position is moved, but the cursor is never closed here.
 */
package com.dalvonor.utils;

import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteUtil {

    public static JSONArray CursorToJsonArray(Cursor cursor) throws JSONException {
        final JSONArray result = new JSONArray();
        // An empty cursor gives an empty array, because ReadCursorData returns before it calls the
        // callback.
        ReadCursorData(cursor, (jsonObject,  column)->{
            result.put(jsonObject);
        });
        return result;
    }

    public static ArrayList<JSONObject> CursorToArrayList(Cursor cursor) throws JSONException {
        final ArrayList<JSONObject> result = new ArrayList<>();
        ReadCursorData(cursor, (row, columns)->{
            result.add(row);
        });
        return result;
    }

    public static void ReadCursorData(Cursor cursor, CursorRowReaderCallback callback) throws JSONException {
        // moveToFirst returns false when there are no rows, so the do-while below runs only if at
        // least one row exists. It also rewinds a cursor that was already read past its start.
        boolean isOk = cursor.moveToFirst();
        if(!isOk) {
            return;
        }
        final String[] columns = cursor.getColumnNames();
        do {
            JSONObject rowObject = new JSONObject();
            for(int i=0; i<columns.length; i++) {
                String col = columns[i];
                int colIndex = cursor.getColumnIndex(col);
                // A negative index skips the column, so that key is left out of the row object.
                if(colIndex < 0) {
                    continue;
                }
                switch(cursor.getType(colIndex)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        long intval = cursor.getLong(colIndex);
                        // Values outside the int range are never cast, so they keep every digit.
                        // The ternary's type is long, so each value is put as a Long.
                        rowObject.put(col, intval > Integer.MAX_VALUE || intval < Integer.MIN_VALUE ? intval : (int) intval);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        rowObject.put(col, cursor.getDouble(colIndex));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        // Blob bytes are never read; the key holds fixed placeholder text instead.
                        rowObject.put(col, "[blob data]");
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                        rowObject.put(col, JSONObject.NULL);
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        rowObject.put(col, cursor.getString(colIndex));
                        break;
                    default:
                        rowObject.put(col, "[unknown data type]");
                }
            }
            // The same columns array is passed with every row.
            callback.run(rowObject, columns);
            isOk = cursor.moveToNext();
        } while(isOk);
    }

    /**
     * Lets callers take rows one at a time. run declares no checked exceptions, so a lambda cannot
     * throw them.
     */
    @FunctionalInterface
    public static interface CursorRowReaderCallback {
        public void run(JSONObject jsonRowObject, String[] columns);
    }

}
