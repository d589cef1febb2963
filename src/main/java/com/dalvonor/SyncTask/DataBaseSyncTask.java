/*
 * Lets a hybrid web page fetch JSON over HTTP and store it in a local WCDB SQLite table, store a
 * given array of objects, create a table from a sample object, and delete rows by one column. Each
 * public method reads its arguments by position from the JSONArray the host passes and does the
 * work on a thread from ThreadHelper. That thread then posts what 0 for success, or -1 with a
 * message, to a Handler that runs the page callback. Storage runs saveInDataBase, then
 * createOrUpdateTable, then batchInsertOrUpdateData on the global writable database; these methods
 * are synchronized on this instance, so one write runs at a time per instance. Table columns and
 * their types come from the keys and value types of the first object in each batch.
 */
package com.dalvonor.SyncTask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteStatement;
import com.tencent.wcdb.repair.RepairKit;
import com.dalvonor.helper.LogHelper;
import com.dalvonor.helper.ThreadHelper;
import com.dalvonor.sqliteDB.SqliteTaskDBHelper;
import com.dalvonor.utils.SQLiteUtil;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataBaseSyncTask extends StandardFeature {

    /**
     * Tag passed to every LogHelper call in this class.
     */
    private final static String CLASS_TAG = "DataBaseSyncTask";

    /**
     * 执行HTTP请求
     *
     * @param urlStr   {@link String} 总接口
     * @param method   {@link String} 请求方法
     * @param post     {@link String} 发送内容
     * @param callback {@link Handler.Callback} 回调方法
     * @return {@link String} 返回的响应内容
     * @throws Exception 不出意外
     */
    private String execTask(String urlStr, String method, String post, Handler.Callback callback) throws Exception {
        // Returns the body decoded as UTF-8 only for HTTP 200. Any other status still reads the
        // body, from the error stream, and throws it as the IOException message, so the caller
        // sees the server's error text.
        String result = null;
        HttpURLConnection connection = null;
        String requestMethod = null;
        if (method != null) {
            // Locale.ROOT keeps the upper-casing the same whatever the device locale; a null
            // method falls back to GET below.
            requestMethod = method.toUpperCase(Locale.ROOT);
        }
        Handler handler = null;
        if (callback != null) {
            // Progress is reported on the main looper, where the host's calls run.
            handler = new Handler(Looper.getMainLooper(), callback);
        }
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(requestMethod == null ? "GET" : requestMethod);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("User-Agent", "Database Sync Task");
            // Connecting may wait 20 s and each read may wait 120 s before a timeout exception is
            // thrown.
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(120 * 1000);
            connection.setUseCaches(false);
            if (Objects.equals(requestMethod, "POST")) {
                connection.setDoOutput(true);
                connection.setDoInput(true);
            }
            // Only a request that sends a body (doOutput, as for POST) writes one.
            if (post != null && connection.getDoOutput()) {
                byte[] body = post.getBytes(StandardCharsets.UTF_8);
                // Content-Length is the byte count after UTF-8 encoding, not the character count,
                // e.g. "汉" is one character but three bytes.
                connection.setRequestProperty("Content-Length", "" + body.length);
                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.flush();
                LogHelper.i(CLASS_TAG, "设置POST内容完成");
            }
            // When getOutputStream has already opened the connection for a POST body, this connect
            // call is ignored.
            connection.connect();
            InputStream is;
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
            } else {
                is = connection.getErrorStream();
            }
            // 字节数组输出流
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[10240];
            int len;
            // progress[0] counts bytes read so far and progress[1] is the Content-Length header,
            // which HttpURLConnection reports as -1 when the server sends none, as with chunked
            // transfer.
            int[] progress = null;
            if (handler != null) {
                progress = new int[]{0, connection.getContentLength()};
            }
            while ((len = is.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
                if (handler != null) {
                    // Every message carries this same array, so a message handled later on the
                    // main thread shows the count as it stands then, not at send time.
                    progress[0] += len;
                    Message message = new Message();
                    message.obj = progress;
                    handler.sendMessage(message);
                }
            }
            // The body is decoded once, after it is fully buffered, so a multi-byte character
            // split across two 10240-byte reads stays whole.
            result = new String(baos.toByteArray(), "utf-8");
            baos.flush();
            is.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(result);
            }
            return result;
        } catch (Exception e) {
            // Matching is by exact class, so a subclass such as SocketTimeoutException gets no log
            // line here; every exception is still rethrown unchanged.
            Class cls = e.getClass();
            if (cls.equals(MalformedURLException.class)) {
                LogHelper.e(CLASS_TAG, "无法创建URL对象");
            } else if (cls.equals(IOException.class)) {
                LogHelper.e(CLASS_TAG, "无法连接至: " + urlStr);
            } else if (cls.equals(JSONException.class)) {
                LogHelper.e(CLASS_TAG, "无法解析对象：" + e.getMessage());
            }
            throw e;
        } finally {
            // The connection is disconnected on both the return path and the throw path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 从对象中解析JSONArray对象
     * <p>
     * path的格式例如：["arr1"]/["arr2.arr21"]/["arr3.arr31.arr311"]
     *
     * @param obj
     * @param path
     * @return {@link JSONArray}
     * @throws Exception
     */
    private JSONArray decodeResponseData(Object obj, String path) throws Exception {
        // Walks a dot-separated path: a segment applied to a JSONArray is parsed as an index and
        // one applied to a JSONObject is a key. For example, "data.list" on
        // {"data":{"list":[{"id":1}]}} yields [{"id":1}], and "rows.0" takes element 0 of "rows".
        String[] paths = path.split("\\.");
        // A raw response string is parsed here; any other obj is used as an already parsed
        // JSONObject or JSONArray.
        if (Objects.equals(obj.getClass(), String.class)) {
            obj = new JSONObject((String) obj);
        }
        for (int i = 0; i < paths.length; i++) {
            // A missing member makes opt return null, which is caught at the next step with a
            // message naming the segments up to the one about to be read; a null left after the
            // last segment is not an error.
            if (obj == null) {
                throw new Exception("指定的成员路径与返回值不一致：" + String.join(".", Arrays.copyOf(paths, i + 1)));
            }
            if (JSONArray.class.equals(obj.getClass())) {
                obj = ((JSONArray) obj).opt(Integer.parseInt(paths[i]));
            } else {
                obj = ((JSONObject) obj).opt(paths[i]);
            }
        }
        // A path that ends on nothing gives an empty array, which saveInDataBase then skips.
        if (obj == null) {
            return new JSONArray();
        }
        // A single object is wrapped so callers always get an array of rows; any other value must
        // already be a JSONArray, or the cast throws ClassCastException.
        if (JSONObject.class.equals(obj.getClass())) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(obj);
            return jsonArray;
        } else {
            return (JSONArray) obj;
        }
    }

    /**
     * 批量插入数据
     *
     * @param context
     * @param tableName
     * @param jsonArray
     * @param keyColumn
     * @throws Exception
     */
    private synchronized void saveInDataBase(Context context, String tableName, JSONArray jsonArray, String keyColumn) throws Exception {
        // An empty batch returns before the database is opened, so no table is created.
        if (jsonArray.length() < 1) {
            LogHelper.i(CLASS_TAG, String.format("表[%s]数据小于1，不执行插入", tableName));
            return;
        }
        SQLiteDatabase writableDatabase = SqliteTaskDBHelper.getGlobalWritableDataBase(context);
        // The first element alone defines the columns. Creating the schema first makes every key
        // of that row a column before the inserts, which name exactly those keys.
        createOrUpdateTable(writableDatabase, tableName, jsonArray.getJSONObject(0), keyColumn);
        batchInsertOrUpdateData(writableDatabase, tableName, jsonArray, keyColumn);
        LogHelper.i(CLASS_TAG, "所有数据已插入");
    }

    /**
     * 创建或更新表结构
     *
     * @param context
     * @param tableName
     * @param object
     * @param keyColumn
     * @throws Exception
     */
    private synchronized void createOrUpdateTable(Context context, String tableName, JSONObject object, String keyColumn) throws Exception {
        // Gets the shared writable database and delegates to the overload below; like the other
        // writers, it is synchronized on this instance.
        SQLiteDatabase writableDatabase = SqliteTaskDBHelper.getGlobalWritableDataBase(context);
        createOrUpdateTable(writableDatabase, tableName, object, keyColumn);
    }

    /**
     * 创建或更新表结构
     *
     * @param writableDatabase
     * @param tableName
     * @param object
     * @param keyColumn
     * @throws Exception
     */
    private synchronized void createOrUpdateTable(SQLiteDatabase writableDatabase, String tableName, JSONObject object, String keyColumn) throws Exception {
        // The CREATE and every added column commit together; if any statement throws,
        // setTransactionSuccessful is skipped and endTransaction rolls all of it back.
        writableDatabase.beginTransactionNonExclusive();
        LogHelper.i(CLASS_TAG, "IMMEDIATE 事务");
        try {
            LogHelper.i(CLASS_TAG, String.format("尝试创建表[%s]", tableName));
            Map<String, String> columnDefinitions = new HashMap<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String k = it.next();
                Class<?> valueClass = object.get(k).getClass();
                String v = quoteIdentifier(k);
                // Example: {"id":7,"price":2.5,"ok":true,"name":"a"} gives "id" INTEGER, "price"
                // INTEGER, "ok" NUMERIC and "name" NONE. Nested objects, arrays and JSON null also
                // get NONE.
                if (Integer.class.equals(valueClass) || Double.class.equals(valueClass) || Long.class.equals(valueClass)) {
                    v += " INTEGER";
                } else if (Boolean.class.equals(valueClass)) {
                    v += " NUMERIC";
                } else {
                    v += " NONE";
                }
                // The definitions sit in a HashMap, so column order in the CREATE and ALTER
                // statements need not follow the object's key order.
                columnDefinitions.put(k, v);
            }
            List<String> sqls = new ArrayList<>();
            sqls.addAll(columnDefinitions.values());
            // The primary key clause is added only when keyColumn is given, and it names keyColumn
            // whether or not the sample object carries that key.
            if (keyColumn != null) {
                sqls.add(String.format("PRIMARY KEY(%s)", quoteIdentifier(keyColumn)));
            }
            // IF NOT EXISTS leaves an existing table's types and primary key unchanged; only the
            // missing-column pass below alters it.
            String createTableSQL = String.format("CREATE TABLE IF NOT EXISTS %s (%s)", quoteIdentifier(tableName), String.join(",", sqls));
            LogHelper.i(CLASS_TAG, createTableSQL);
            writableDatabase.execSQL(createTableSQL);
            LogHelper.i(CLASS_TAG, String.format("提取表[%s]结构", tableName));
            // The stored CREATE text in sqlite_master also reflects columns added earlier by ALTER
            // TABLE, so it lists every current column for the search below.
            Cursor rawQuery = writableDatabase.rawQuery("SELECT SQL FROM SQLITE_MASTER WHERE TYPE = 'table' AND NAME = ?", new String[]{tableName});
            JSONArray tableStructRows = SQLiteUtil.CursorToJsonArray(rawQuery);
            String tableStruct = tableStructRows.getString(0);

            // 寻找缺少的字段
            sqls.clear();
            LogHelper.i(CLASS_TAG, tableStruct);
            for (String k : columnDefinitions.keySet()) {
                // A key counts as present when its name occurs as a whole word in the stored CREATE
                // text, so "title" is not found inside "subtitle". Only absent keys get an ALTER
                // TABLE ADD. Existing columns are never dropped or retyped.
                if (Pattern.compile("(?<!\\w)" + Pattern.quote(k) + "(?!\\w)").matcher(tableStruct).find()) {
                    continue;
                }
                sqls.add(columnDefinitions.get(k));
            }

            // Each missing column gets its own ALTER statement, since SQLite's ALTER TABLE ADD
            // takes one column at a time.
            if (sqls.size() > 0) {
                LogHelper.i(CLASS_TAG, String.format("更新表[%s]结构", tableName));
                for (String columnDefinition : sqls) {
                    String alterTableSQL = String.format("ALTER TABLE %s ADD %s", quoteIdentifier(tableName), columnDefinition);
                    LogHelper.i(CLASS_TAG, alterTableSQL);
                    writableDatabase.execSQL(alterTableSQL);
                }
            }
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
            LogHelper.i(CLASS_TAG, "IMMEDIATE 事务提交");
        }
        // 备份 Master 表
        try {
            // After the commit, WCDB's RepairKit saves the schema to a file beside the database
            // whose name ends in "-mbak". A failure here is only logged, so the schema change
            // still stands.
            RepairKit.MasterInfo.save(writableDatabase, writableDatabase.getPath() + "-mbak", null);
            LogHelper.i(CLASS_TAG, "WCDB 备份Master");
        } catch (Exception e) {
            LogHelper.wtf(CLASS_TAG, "WCDB 备份Master失败");
            LogHelper.wtf(CLASS_TAG, e);
        }
    }

    /**
     * 批量插入或更新数据
     *
     * @param writableDatabase SQLiteDatabase
     * @param tableName        {@link String} 表名
     * @param jsonArray        {@link JSONArray} 数据
     * @param keyColumn        {@link String} 主键
     * @throws Exception
     */
    private synchronized void batchInsertOrUpdateData(SQLiteDatabase writableDatabase, String tableName, JSONArray jsonArray, String keyColumn) throws Exception {
        // With a key column, rows whose key matches any incoming row are deleted and then all rows
        // are inserted, which replaces them; without one, rows are only appended.
        LogHelper.i(CLASS_TAG, "批量插入数据，" + (keyColumn == null ? "未指定主键，仅插入数据" : String.format("已指定主键[%s]，会先删除同主键数据", keyColumn)));
        int dataLen = jsonArray.length();
        // Only the first object's keys name the inserted columns. Keys found only in later objects
        // are dropped, and a later object missing one of them makes get throw JSONException, which
        // rolls back the whole batch.
        JSONObject firstObject = jsonArray.optJSONObject(0);
        ArrayList<String> entries = new ArrayList<>();
        for (Iterator<String> iterator = firstObject.keys(); iterator.hasNext(); ) {
            entries.add(iterator.next());
        }
        String[] placeholders = new String[entries.size()];
        // There is one "?" per column, e.g. keys id and name give INSERT INTO "t" ("id","name")
        // VALUES(?,?).
        Arrays.fill(placeholders, "?");
        List<String> columns = new ArrayList<>();
        for (String entry : entries) {
            columns.add(quoteIdentifier(entry));
        }
        writableDatabase.beginTransactionNonExclusive();
        LogHelper.i(CLASS_TAG, "IMMEDIATE 事务");
        // The insert statement is compiled once and reused for every row; insertData clears its
        // bindings before each use.
        SQLiteStatement sqLiteStatement = writableDatabase.compileStatement(String.format("INSERT INTO %s (%s) VALUES(%s)", quoteIdentifier(tableName), String.join(",", columns), String.join(",", placeholders)));
        // All deletes run before any insert, in one transaction, so the table never holds both an
        // old and a new row for a key, and a failure anywhere restores the previous contents.
        try {
            if (keyColumn != null && !keyColumn.equals(JSONObject.NULL)) {
                SQLiteStatement deleteStatement = writableDatabase.compileStatement(String.format("DELETE FROM %s WHERE %s = ?", quoteIdentifier(tableName), quoteIdentifier(keyColumn)));
                ArrayList<String> keyColumns = new ArrayList<>();
                keyColumns.add(keyColumn);
                for (int i = 0; i < dataLen; i++) {
                    deleteData(jsonArray.optJSONObject(i), keyColumns, deleteStatement);
                }
            }
            for (int i = 0; i < dataLen; i++) {
                insertData(jsonArray.optJSONObject(i), entries, sqLiteStatement);
            }
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
            // After each batch, SQLite is asked to release what memory it can; the freed byte
            // count is only logged.
            LogHelper.i(CLASS_TAG, String.format("释放SQLite内存%s字节", SQLiteDatabase.releaseMemory()));
        }
    }

    /**
     * 插入数据
     *
     * @param jsonObject   {@link JSONObject} 每行数据的JSON对象
     * @param entries      {@link ArrayList} 表字段数据
     * @param sqLiteStatement SQLiteStatement
     * @throws Exception
     */
    private void insertData(JSONObject jsonObject, ArrayList<String> entries, SQLiteStatement sqLiteStatement) throws Exception {
        String insertSQL = null;
        try {
            // Bindings left by the previous row are cleared first. SQLite parameter indexes start
            // at 1, so key i binds to index i + 1.
            sqLiteStatement.clearBindings();
            int columnCount = entries.size();
            for (int i = 0; i < columnCount; i++) {
                String key = entries.get(i);
                Object value = jsonObject.get(key);
                // Both a Java null and JSONObject.NULL, which stands for JSON null, are stored as
                // SQL NULL.
                if (value == null || value.equals(JSONObject.NULL)) {
                    sqLiteStatement.bindNull(i + 1);
                    continue;
                }
                Class<?> aClass = value.getClass();
                if (String.class.equals(aClass)) {
                    sqLiteStatement.bindString(i + 1, (String) value);
                } else if (JSONObject.class.equals(aClass)) {
                    // Nested objects and arrays are stored as text with a type prefix, e.g.
                    // {"a":1} becomes objectjson:[{"a":1}] and [1,2] becomes arrayjson:[[1,2]].
                    sqLiteStatement.bindString(i + 1, String.format("objectjson:[%s]", value));
                } else if (JSONArray.class.equals(aClass)) {
                    sqLiteStatement.bindString(i + 1, String.format("arrayjson:[%s]", value));
                } else if (Integer.class.equals(aClass)) {
                    sqLiteStatement.bindLong(i + 1, Long.parseLong(value.toString()));
                } else if (Long.class.equals(aClass)) {
                    sqLiteStatement.bindLong(i + 1, (Long) value);
                } else if (Boolean.class.equals(aClass)) {
                    sqLiteStatement.bindLong(i + 1, (Boolean) value ? 1 : 0);
                } else {
                    // The remaining types, such as Double, are bound as doubles read back through
                    // optDouble; a boolean is bound above as SQLite's 1 or 0.
                    sqLiteStatement.bindDouble(i + 1, jsonObject.optDouble(key));
                }
            }
            // The statement text is kept only so the failure log can show which insert failed.
            insertSQL = sqLiteStatement.toString();
            sqLiteStatement.executeInsert();
        } catch (Exception e) {
            LogHelper.i(CLASS_TAG, String.format("语句执行失败: insertSQL: %s", insertSQL));
            LogHelper.wtf(CLASS_TAG, e.getMessage());
            throw e;
        }
    }

    /**
     * 删除数据
     *
     * @param jsonObject   {@link JSONObject} 每行数据的JSON对象
     * @param entries      {@link ArrayList} 表字段数据
     * @param sqLiteStatement SQLiteStatement
     * @throws Exception
     */
    private void deleteData(JSONObject jsonObject, ArrayList<String> entries, SQLiteStatement sqLiteStatement) throws Exception {
        // Binds one parameter per name in entries. The batch callers pass a single key column, so
        // each call deletes the rows whose key equals this object's value, e.g. {"id":5} with
        // entries ["id"] deletes the rows where "id" = 5.
        String deleteSQL = null;
        try {
            sqLiteStatement.clearBindings();
            int columnCount = entries.size();
            for (int i = 0; i < columnCount; i++) {
                String key = entries.get(i);
                // get throws JSONException when the object lacks the key, which fails the whole
                // enclosing transaction.
                Object value = jsonObject.get(key);
                if (value == null || value.equals(JSONObject.NULL)) {
                    sqLiteStatement.bindNull(i + 1);
                    continue;
                }
                Class<?> aClass = value.getClass();
                if (String.class.equals(aClass)) {
                    sqLiteStatement.bindString(i + 1, (String) value);
                } else if (JSONObject.class.equals(aClass)) {
                    sqLiteStatement.bindString(i + 1, String.format("objectjson:[%s]", value));
                } else if (JSONArray.class.equals(aClass)) {
                    sqLiteStatement.bindString(i + 1, String.format("arrayjson:[%s]", value));
                } else if (Integer.class.equals(aClass)) {
                    sqLiteStatement.bindLong(i + 1, Long.parseLong(value.toString()));
                } else if (Long.class.equals(aClass)) {
                    sqLiteStatement.bindLong(i + 1, (Long) value);
                } else {
                    sqLiteStatement.bindDouble(i + 1, jsonObject.optDouble(key));
                }
            }
            deleteSQL = sqLiteStatement.toString();
            // Every matching row is removed; zero matches is not an error.
            sqLiteStatement.executeUpdateDelete();
        } catch (Exception e) {
            LogHelper.i(CLASS_TAG, String.format("语句执行失败: deleteSQL: %s", deleteSQL));
            LogHelper.wtf(CLASS_TAG, e.getMessage());
            throw e;
        }
    }

    /**
     * 通过HttpURLConnection实现数据库同步的方法函数
     *
     * @param webView   {@link IWebview}
     * @param jsonArray {@link JSONArray}
     *                  [0]: 回调函数 [1]: 进度回调函数 [2]: 同步地址 [3]: 同步设置对象
     */
    public void syncTask(IWebview webView, JSONArray jsonArray) {
        // Arguments by position: 0 is the result callback id, 1 the progress callback id, 2 the
        // URL, and 3 the settings with method, data, propPath, tableName and primaryKey.
        JSONObject settings = jsonArray.optJSONObject(3);
        // A missing progress id yields null, so execTask gets no callback and reports no progress.
        String progressCallbackId = jsonArray.optString(1, null);
        // This Handler uses the calling thread's Looper. what 0 reports "success"; any other what
        // reports {"message": ...} with what as the status. Either way the callback is not kept.
        Handler handler = new Handler(msg -> {
            if (msg.what == 0) {
                JSUtil.execCallback(webView, jsonArray.optString(0), "success", JSUtil.OK, false);
            } else {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("message", msg.obj);
                } catch (JSONException e) {
                    LogHelper.wtf(CLASS_TAG, e);
                }
                JSUtil.execCallback(webView, jsonArray.optString(0), obj, msg.what, false);
            }
            return true;
        });
        // Network, parsing and storage all run off the calling thread; only the final result comes
        // back through handler.
        Thread thread = ThreadHelper.createCrashThread(() -> {
            try {
                // The body defaults to "{}" when settings has no data; execTask sends it only for POST.
                JSONArray response = decodeResponseData(execTask(jsonArray.optString(2), settings.optString("method", "GET"), settings.optString("data", "{}"), progressCallbackId == null ? null : (msg) -> {
                    // Each progress message reports {"downloaded", "total"} with keepCallback
                    // true, so the page callback can fire many times; total is -1 when the server
                    // sent no length.
                    int[] progress = (int[]) msg.obj;
                    System.out.println(String.format("loaded: %s, total: %s", progress[0], progress[1]));
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("downloaded", progress[0]);
                        obj.put("total", progress[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    JSUtil.execCallback(webView, progressCallbackId, obj, JSUtil.OK, true);
                    return true;
                }), settings.optString("propPath"));
                System.gc();
                // primaryKey falls back to null, in which case rows are only inserted, never
                // replaced.
                saveInDataBase(webView.getContext(), settings.optString("tableName"), response, settings.optString("primaryKey", null));
                handler.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
                Message message = new Message();
                // Newlines are removed from the message before it goes to the page.
                message.obj = e.getMessage().replace("'", "'").replace("\n", "");
                LogHelper.wtf(CLASS_TAG, (String) message.obj);
                // -1 marks failure and becomes the status passed to the error callback.
                message.what = -1;
                handler.sendMessage(message);
            }
        });
        thread.start();
    }

    /**
     * 保存数据的通用方法
     *
     * @param webView   {@link IWebview}
     * @param jsonArray {@link JSONArray}
     */
    public void batchSaveData(IWebview webView, JSONArray jsonArray) {
        // Same callback contract as syncTask, except this handler also requests garbage collection
        // before reporting, after a possibly large batch.
        Handler handler = new Handler(msg -> {
            System.gc();
            if (msg.what == 0) {
                JSUtil.execCallback(webView, jsonArray.optString(0), "success", JSUtil.OK, false);
            } else {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("message", msg.obj);
                } catch (JSONException e) {
                    LogHelper.wtf(CLASS_TAG, e);
                }
                JSUtil.execCallback(webView, jsonArray.optString(0), obj, msg.what, false);
            }
            return true;
        });
        Thread thread = ThreadHelper.createCrashThread(() -> {
            try {
                // Arguments: 0 is the callback id and 1 the settings with tableName, data (the row
                // array) and an optional primaryKey.
                JSONObject settings = jsonArray.optJSONObject(1);
                String tableName = settings.optString("tableName");
                JSONArray data = settings.optJSONArray("data");
                LogHelper.i(CLASS_TAG, String.format("batchSaveData: table[%s] data len[%s]", tableName, data.length()));
                // An absent primaryKey gives null, meaning plain inserts; a present one turns on
                // delete-then-insert.
                saveInDataBase(webView.getContext(), tableName, data, settings.has("primaryKey") ? settings.optString("primaryKey") : null);
                handler.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
                Message message = new Message();
                message.obj = e.getMessage();
                LogHelper.wtf(CLASS_TAG, e.getMessage());
                message.what = -1;
                handler.sendMessage(message);
            }
        });
        thread.start();
    }

    /**
     * 主动创建表结构方法
     *
     * @param webView   {@link IWebview}
     * @param jsonArray {@link JSONArray}
     */
    public void createOrUpdateTable(IWebview webView, JSONArray jsonArray) {
        Handler handler = new Handler(msg -> {
            if (msg.what == 0) {
                JSUtil.execCallback(webView, jsonArray.optString(0), "success", JSUtil.OK, false);
            } else {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("message", msg.obj);
                } catch (JSONException e) {
                    LogHelper.wtf(CLASS_TAG, e);
                }
                JSUtil.execCallback(webView, jsonArray.optString(0), obj, msg.what, false);
            }
            return true;
        });
        Thread thread = ThreadHelper.createCrashThread(() -> {
            try {
                // Arguments: 0 is the callback id and 1 the settings with tableName, entity (a
                // sample object whose keys and value types define the columns) and an optional
                // primaryKey.
                JSONObject settings = jsonArray.optJSONObject(1);
                System.out.println(settings.has("primaryKey"));
                // Only the schema is created or extended; the entity itself is not inserted.
                createOrUpdateTable(webView.getContext(), settings.optString("tableName"), settings.optJSONObject("entity"), settings.has("primaryKey") ? settings.optString("primaryKey") : null);
                handler.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
                Message message = new Message();
                message.obj = e.getMessage().replace("'", "'").replace("\n", "");
                LogHelper.wtf(CLASS_TAG, (String) message.obj);
                message.what = -1;
                handler.sendMessage(message);
            }
        });
        thread.start();
    }

    /**
     * 批量删除表里面字段key的数据
     *
     * @param context   {@link Context}
     * @param tableName {@link String}
     * @param key       {@link String}
     * @param values    {@link JSONArray}
     * @throws Exception 不出意外
     */
    private synchronized void batchDeleteDataByColumnKey(Context context, String tableName, String key, JSONArray values) throws Exception {
        SQLiteDatabase writableDatabase = SqliteTaskDBHelper.getGlobalWritableDataBase(context);
        batchDeleteDataByColumnKey(writableDatabase, tableName, key, values);
    }

    private synchronized void batchDeleteDataByColumnKey(SQLiteDatabase writableDatabase, String tableName, String key, JSONArray values) throws Exception {
        // The table and key column are written into the SQL as quoted identifiers, while each
        // value is bound as a parameter.
        SQLiteStatement deleteStatement = writableDatabase.compileStatement(String.format("DELETE FROM %s WHERE %s=?", quoteIdentifier(tableName), quoteIdentifier(key)));
        ArrayList<String> keyColumns = new ArrayList<>();
        keyColumns.add(key);
        LogHelper.i(CLASS_TAG, "IMMEDIATE 事务");
        // All deletions commit together, so one failing row, such as an object without the key,
        // rolls back every deletion in the call.
        writableDatabase.beginTransactionNonExclusive();
        try {
            int len = values.length();
            for (int i = 0; i < len; i++) {
                // Each element of values must be an object holding the key, e.g. key "id" with
                // values [{"id":3},{"id":5}] deletes the rows whose id is 3 or 5.
                deleteData(values.optJSONObject(i), keyColumns, deleteStatement);
            }
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
            SQLiteDatabase.releaseMemory();
        }
    }

    private synchronized void batchDeleteDataByColumnKey() {

    }

    /**
     * Wraps a name in double quotes and doubles any quote inside it, so SQLite reads it as one
     * identifier: my"tab becomes "my""tab", and a name such as order is not taken as a keyword.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * 批量删除表里面字段key的数据
     *
     * @param iWebView  {@link IWebview}
     * @param jsonArray {@link JSONArray}
     */
    public void batchDeleteDataByColumnKey(IWebview iWebView, JSONArray jsonArray) {
        Handler handler = new Handler(msg -> {
            if (msg.what == 0) {
                JSUtil.execCallback(iWebView, jsonArray.optString(0), "success", JSUtil.OK, false);
            } else {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("message", msg.obj);
                } catch (JSONException e) {
                    LogHelper.wtf(CLASS_TAG, e);
                }
                JSUtil.execCallback(iWebView, jsonArray.optString(0), obj, msg.what, false);
            }
            return true;
        });
        Thread thread = ThreadHelper.createCrashThread(() -> {
            try {
                // Arguments: 0 is the callback id, 1 the settings with "table" and "key" (not
                // "tableName" as in the other methods), and 2 the array of objects whose key
                // values select the rows to delete.
                JSONObject settings = jsonArray.optJSONObject(1);
                // 传入的values必须是数组
                JSONArray values = jsonArray.optJSONArray(2);
                batchDeleteDataByColumnKey(iWebView.getContext(), settings.optString("table"), settings.optString("key"), values);
                handler.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
                Message message = new Message();
                message.obj = e.getMessage().replace("'", "'").replace("\n", "");
                LogHelper.wtf(CLASS_TAG, (String) message.obj);
                message.what = -1;
                handler.sendMessage(message);
            }
        });
        thread.start();
    }

}
