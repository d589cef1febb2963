/*
 * Manages the shared database file tl_native_db, resolved through DatabaseContext, keeping one
 * cached helper and connection for writing and another for reading. The getters reopen a
 * connection when it is missing or closed. Each helper carries a corruption handler that tries
 * WCDB RepairKit with the master backup beside the file, writes the recovered data to a temporary
 * database, closes the cached connections and renames the temporary file over the original. The
 * schema is version 1 and onCreate and onUpgrade are empty, so tables come only from SQL that
 * callers run.
 */
package com.dalvonor.sqliteDB;

import android.content.Context;

import com.tencent.wcdb.DatabaseErrorHandler;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteOpenHelper;
import com.tencent.wcdb.repair.RepairKit;
import com.dalvonor.helper.LogHelper;

import java.io.File;

/**
 * SqliteTask 数据库打开, 维护类
 *
 */
public class SqliteTaskDBHelper extends SQLiteOpenHelper {

    /**
     * Helpers and connections are cached per access mode, and a getter replaces both the helper
     * and the connection together.
     */
    private static SqliteTaskDBHelper globalWriteableHelper = null;
    private static SqliteTaskDBHelper globalReadableHelper = null;
    private static SQLiteDatabase writeableDatabase = null;
    private static SQLiteDatabase readableDatabase = null;

    public static final String CLASS_TAG = "SqliteTaskDBHelper";


    /**
     * 获取一个SqliteTaskDBHelper 
     */
    private synchronized static SqliteTaskDBHelper getGlobalHelper(Context context){
        // DatabaseContext turns the name into the full tl_db path ending in .db, and that full
        // path is passed on as the database name.
        Context dbContext = new DatabaseContext(context.getApplicationContext());
        String dbPath = dbContext.getDatabasePath("tl_native_db").getPath();
        // A new helper is built on every call, fixed at version 1 and carrying the repair handler
        // below.
        return new SqliteTaskDBHelper(dbContext, dbPath, null, 1,(db) -> {
            //当数据库损坏时，尝试修复
            LogHelper.wtf(CLASS_TAG,"数据库已损坏");
            // Locking on the corrupted connection keeps two repair attempts on it from running at
            // once.
            synchronized (db) {
                RepairKit.MasterInfo masterInfo = null;
                try {
                    // The master backup is read from the database path plus "-mbak"; if loading
                    // throws, masterInfo stays null and the final error is logged.
                    masterInfo = RepairKit.MasterInfo.load(
                            db.getPath() + "-mbak",
                            null,null);
                } catch (Exception e) {
                    LogHelper.wtf(CLASS_TAG,e);
                }
                if (masterInfo!=null){
                    LogHelper.i(CLASS_TAG,"尝试修复数据库");
                    // The temporary file name appends the current milliseconds and ".db" to the
                    // original path.
                    String newDBPath = db.getPath()+System.currentTimeMillis()+".db";
                    File tempDBFile = new File(newDBPath);
                    tempDBFile.getParentFile().mkdirs();
                    SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(tempDBFile, null);
                    //初始化
                    RepairKit kit = new RepairKit(
                            db.getPath(),
                            null,
                            null,
                            masterInfo
                    );
                    // A non-zero result from output counts as a failed repair, and the method
                    // returns without replacing the original file.
                    if (kit.output(database,0)!=0) {
                        LogHelper.wtf(CLASS_TAG,"彻底GG，无法修复数据库 与数据彻底say bye bye");
                        kit.release();
                        return;
                    }
                    // 关闭数据库
                    File database_parent = new File(db.getPath());
                    // File.delete removes the folder only if it is empty, and mkdirs makes sure it
                    // exists before the rename.
                    database_parent = database_parent.getParentFile();
                    database_parent.delete();
                    database_parent.mkdirs();
                    // The cached connections are closed so that the next getter call sees them as
                    // not open and reopens them on the recovered file.
                    if (db.isOpen()) {
                        if (writeableDatabase != null) {
                            writeableDatabase.close();
                        }
                        if (readableDatabase != null) {
                            readableDatabase.close();
                        }
                        db.close();
                    }
                    // Moves the recovered data onto the original database path.
                    tempDBFile.renameTo(new File(db.getPath()));
                    database.close();
                    (new File(newDBPath)).deleteOnExit();
                    kit.release();
                    LogHelper.i(CLASS_TAG,"喜大普奔，成功一次挽救数据危机！现在你的数据安全了");
                    return;
                }
                // Reached only when the master backup could not be loaded.
                LogHelper.wtf(CLASS_TAG,"WCDB Master读取失败，完犊子了，无法恢复数据库");
            }
        });
    }

    public synchronized static SQLiteDatabase getGlobalWritableDataBase(Context context){
        if (writeableDatabase == null || !writeableDatabase.isOpen()){

           // The previous helper is closed before it is replaced by a new one.
           if (globalWriteableHelper!=null){
               globalWriteableHelper.close();
           }
           globalWriteableHelper = getGlobalHelper(context);
           writeableDatabase = globalWriteableHelper.getWritableDatabase();
        } 
        return writeableDatabase;
    }

    public synchronized static SQLiteDatabase getGlobalReadableDataBase(Context context){
        if (readableDatabase == null || !readableDatabase.isOpen()){

            if (globalReadableHelper!=null){
                globalReadableHelper.close();
            }
            globalReadableHelper = getGlobalHelper(context);
            readableDatabase = globalReadableHelper.getReadableDatabase();
        }
        return readableDatabase;
    }



    /**
     * Without an error handler this constructor gets the default corruption behaviour instead of
     * the repair logic.
     */
    public SqliteTaskDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }


    public SqliteTaskDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }



    /**
     * No tables are created here; the schema comes entirely from statements sent through
     * executeSql.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // Prints the database path each time a connection is opened.
        System.out.println(db.getPath());
        System.out.println(db.getPath());
    }

    /**
     * Not reached while the version passed in getGlobalHelper stays 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
