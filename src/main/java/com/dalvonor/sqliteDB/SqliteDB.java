/*
 * Exposes two plugin methods that web code calls with a params array of callback id, SQL text and
 * an optional array of bind values. Each call runs its SQL on a new thread from ThreadHelper,
 * writes a success flag and message into a Bundle, then posts an empty message to a Handler bound
 * to the calling thread's looper, whose callback answers the web side with OK or -1. executeSql
 * stores JSON object and array bind values as prefixed strings, and selectSql turns column values
 * with those prefixes back into JSON.
 */
package com.dalvonor.sqliteDB;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.dalvonor.helper.LogHelper;
import com.dalvonor.helper.ThreadHelper;
import com.dalvonor.utils.SQLiteUtil;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于操作SqlitePlus的插件类
 * 目前仅支持下列方法的调用
 * <ul>
 *     <li>executeSql</li>
 *     <li>selectSql</li>
 * </ul>
 */



public class SqliteDB extends StandardFeature {

    private static final String CLASS_TAG = "Sqlite_Task";

    /**
     * 执行除了查询外的sql
     *
     * @param view js view
     * @param params 参数
     */
    public synchronized void executeSql(IWebview view, JSONArray params) {
        LogHelper.i(CLASS_TAG,"执行executeSql");
        // Index 0 is the callback id, index 1 the SQL text, index 2 the optional bind values.
        String callbackID = params.optString(0);
        // The worker thread fills this Bundle before sending the message, so the handler reads
        // both keys only after they are set.
        Bundle bundle = new Bundle();
        Handler handler = new Handler(msg -> {
            if (bundle.getBoolean("isSuccess")) {
                JSUtil.execCallback(view, callbackID, bundle.getString("result"), JSUtil.OK, false);
            } else {
                JSONObject result = new JSONObject();
                try {
                    result.put("message", bundle.getString("result"));
                } catch (JSONException e) {
                    LogHelper.wtf(CLASS_TAG,e);
                    e.printStackTrace();
                }
                // Failures reach the web side with status -1 and an object of the form {"message":
                // ...}.
                JSUtil.execCallback(view, callbackID, result, -1, false);
            }
            return true;
        });
        // The SQL runs on this thread, so the synchronized lock covers only the setup and the
        // method returns before the statement executes.
        ThreadHelper.createCrashThread(() -> {
            try {
                //sql的参数
                JSONArray bindSqlArgs = params.optJSONArray(2);
                String[] args = null;
                // Without a bind array, args stays null and the statement runs through the
                // one-argument execSQL.
                if (bindSqlArgs != null) {
                    int length = bindSqlArgs.length();
                    args = new String[length];
                    for (int i = 0; i < length; i++) {
                        Object arg = bindSqlArgs.opt(i);
                        if (arg == null) {
                            args[i] = null;
                        } else if (JSONObject.class.equals(arg.getClass())) {
                            //如果是Json类型 再设计
                            args[i] = String.format("objectjson:[%s]", arg);
                        }else if (JSONArray.class.equals(arg.getClass())){
                            // For example the array [1,2] is stored as "arrayjson:[[1,2]]" and the
                            // object {"a":1} as "objectjson:[{"a":1}]"; selectSql strips the
                            // prefix and the outer brackets to restore them.
                            args[i] = String.format("arrayjson:[%s]", arg);
                        }else {
                            // Any other value is bound as its string form, so the number 5 becomes
                            // "5".
                            args[i] = bindSqlArgs.optString(i);
                        }
                    }
                }
                //获取全局可写入数据库
                SQLiteDatabase db = SqliteTaskDBHelper.getGlobalWritableDataBase(view.getContext());
                Log.i(CLASS_TAG,params.optString(1));
                if (args != null) {
                    // The number of bind values must match the placeholders in the statement.
                    db.execSQL(params.optString(1),args);
                }else {
                    db.execSQL(params.optString(1));
                }
                bundle.putBoolean("isSuccess",true);
                bundle.putString("result","success");
            } catch (Exception e) {
                LogHelper.wtf(CLASS_TAG,e);
                bundle.putBoolean("isSuccess",false);
                // Newlines are removed from the exception message before it is sent back as the
                // error text.
                bundle.putString("result",e.getMessage().replace("'", "'").replace("\n", ""));
            }
            // Sent after either branch, so the handler reports both success and failure.
            handler.sendEmptyMessage(0);
        }).start();
    }
    /**
     * Runs a query and answers with an object {"rows": [...]}, one JSON object per row keyed by
     * column name.
     */
    public void selectSql(IWebview view, JSONArray params) {
        LogHelper.i(CLASS_TAG,"执行selectSql");
        String callbackID = params.optString(0);
        Bundle bundle = new Bundle();
        // Carries the result object from the worker thread to the handler, which reads it only on
        // success.
        AtomicReference<JSONObject> result = new AtomicReference<>();
        Handler handler = new Handler(msg -> {
            if (bundle.getBoolean("isSuccess")) {
                JSUtil.execCallback(view, callbackID, result.get(), JSUtil.OK, false);
            } else {
                JSONObject error = new JSONObject();
                try {
                    error.put("message", bundle.getString("result"));
                } catch (JSONException e) {
                    // put is very impossible error
                    LogHelper.wtf(CLASS_TAG,e);
                }
                JSUtil.execCallback(view, callbackID, error, -1, false);
            }
            return true;
        });
        ThreadHelper.createCrashThread(() -> {
            try {
                //sql的参数
                JSONArray bindSqlArgs = params.optJSONArray(2);
                String[] args = null;
                if (bindSqlArgs != null) {
                    int length = bindSqlArgs.length();
                    args = new String[length];
                    for (int i = 0; i < length; i++) {
                        // Bind values here are passed as plain strings with no JSON prefixing.
                        args[i] = bindSqlArgs.optString(i);
                    }
                }
                //获取全局可读数据库
                SQLiteDatabase db = SqliteTaskDBHelper.getGlobalReadableDataBase(view.getContext());
                Cursor cursor = db.rawQuery(params.optString(1),args);
                bundle.putBoolean("isSuccess",true);
                // The result object is created only after rawQuery succeeded; on failure the
                // handler uses the Bundle message instead.
                result.set(new JSONObject());
                JSONArray rows = SQLiteUtil.CursorToJsonArray(cursor);
                //自动检查是否有json，注意，这个比较浪费cpu，如果不需要可以自行注释掉
                result.get().put("rows",rows);
                // The cursor is closed once its rows are copied into JSON, so the loop below works
                // only on the JSON array.
                cursor.close();
                for (int i = 0, length = rows.length(); i < length; i++) {
                    JSONObject row = rows.getJSONObject(i);
                    JSONArray columnNames = row.names();
                    for (int j = 0, columnCount = columnNames.length(); j < columnCount; j++) {
                        Object item = row.get(columnNames.getString(j));
                        if (item == null) {
                            row.put(columnNames.getString(j),JSONObject.NULL);
                        }else {
                            if (item.getClass().equals(String.class)){
                                String str = (String) item;
                                if (str.startsWith("objectjson:[")&&str.endsWith("]")){
                                    // "objectjson:[" is 12 characters, so "objectjson:[{"a":1}]"
                                    // yields {"a":1}; a payload that fails to parse throws and the
                                    // whole query is reported as a failure.
                                    row.put(columnNames.getString(j),new JSONObject(str.substring(12,str.length()-1)));
                                }else if (str.startsWith("arrayjson:[")&&str.endsWith("]")){
                                    // "arrayjson:[" is 11 characters, so "arrayjson:[[1,2]]"
                                    // yields [1,2].
                                    row.put(columnNames.getString(j),new JSONArray(str.substring(11,str.length()-1)));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogHelper.wtf(CLASS_TAG,e);
                bundle.putBoolean("isSuccess",false);
                bundle.putString("result",e.getMessage().replace("'", "'").replace("\n", ""));
            }
            handler.sendEmptyMessage(0);
        }).start();
    }
}
