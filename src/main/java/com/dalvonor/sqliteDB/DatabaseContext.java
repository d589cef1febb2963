/*
 * Wraps a Context so database names resolve to files under a tl_db folder beside the app's
 * external files directory, creating the file and its parent folders when it does not exist yet.
 */
package com.dalvonor.sqliteDB;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.io.IOException;

/**
 * <p>Title:DatabaseContext </p>
 * <p>Description:自定义SQLite数据库存放路径 </p>
 */
public class DatabaseContext extends ContextWrapper {
    /**
     * 构造函数
     *
     * @param base 原有的Context
     */
    public DatabaseContext(Context base) {
        super(base);
    }
    /**
     * 获得数据库路径，如果不存在，则创建对象
     *
     * @param dbPath 数据库路径
     * @return 数据库文件对像
     */
    @Override
    public File getDatabasePath(String dbPath) {
        // Relative names are placed under the tl_db folder, so "tl_native_db" becomes "<parent of
        // external files dir>/tl_db/tl_native_db.db"; absolute paths are kept and only get the
        // suffix.
        if (dbPath.charAt(0) != File.separatorChar) {
            //默认路径
            dbPath = String.format(
                    "%s/%s/%s",
                    getExternalFilesDir(null).getParent(),
                    "tl_db",
                    dbPath
            );
        }
        if (!dbPath.endsWith(".db")) {
            dbPath += ".db";
        }
        File file = new File(dbPath);
        // If creation fails the error is only printed and the File is still returned.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                //数据库文件创建失败
                e.printStackTrace();
            }
        }
        return file;
    }
}
