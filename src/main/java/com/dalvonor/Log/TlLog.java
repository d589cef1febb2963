/*
 * Builds a zip of recent log files and database files for the JavaScript side and reports the zip
 * path back through a callback. bindContext stores the application context in LogHelper.
 * generateLogZip gathers files on a background thread: dated log files under three days old, any
 * extra paths the caller passes, then the task database. A Handler receives the outcome as a
 * message code and turns it into the JS callback.
 */
package com.dalvonor.Log;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dalvonor.helper.LogHelper;
import com.dalvonor.helper.ThreadHelper;
import com.dalvonor.sqliteDB.SqliteTaskDBHelper;
import com.dalvonor.utils.ZipUtil;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

//日志采集Module
public class TlLog extends StandardFeature {
    /**
     * Tag attached to every exception this module logs through LogHelper.wtf.
     */
    public static final String CLASS_TAG = "TlLog";

    //初始化context
    public String bindContext(IWebview webview, JSONArray args) {
        Context context = webview.getContext();
        // The application context is stored rather than the webview's, so LogHelper holds a
        // context that is not tied to one page.
        LogHelper.setLogContext(context.getApplicationContext());
        return JSUtil.wrapJsVar(true);
    }

    //获取压缩包路径：近3天log文件、task库文件,dbPaths为可自定义提供的文件路径
    public void generateLogZip(IWebview webview, final JSONArray params) {
        // The callback runs on the thread that created this Handler, so results are sent back from
        // there rather than from the worker thread; params[0] is the JS callback id.
        final Handler mHandler = new Handler((message) -> {
            // Message codes: -1 is an error with its text in obj, 200 is success with the zip path
            // in obj, and 0 means the log folder was missing, so the callback gets no path.
            if (message.what == -1) {
                JSUtil.execCallback(webview, params.optString(0), (String)message.obj, -1, false);
            } else if (message.what != 0) {
                JSUtil.execCallback(webview, params.optString(0), (String)message.obj, JSUtil.OK, false);
            } else {
                //Log日志文件夹不存在
                JSUtil.execCallback(webview, params.optString(0), null, JSUtil.OK, false);
            }

            // Returning true marks the message as handled.
            return true;
        });
        // Listing, zipping and database access run off the calling thread.
        ThreadHelper.createCrashThread(() -> {
            try {
                List<String> files = new ArrayList();
                File logDir = new File(LogHelper.logStorageDir());
                if(!logDir.exists()) {
                    //Log日志文件夹不存在
                    mHandler.sendEmptyMessage(0);
                    return;
                }
                File[] dirFiles = logDir.listFiles();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                long nowTime = System.currentTimeMillis();
                for (File dirFile : dirFiles) {
                    try {
                        // Each file name must be a date such as yyyy-MM-dd; the time is fixed at
                        // midnight. A name that does not parse, such as an earlier .zip, throws
                        // and is skipped.
                        long fileTime = dateFormat.parse(dirFile.getName() + " 0:0:0").getTime();
                        long diffTime = nowTime - fileTime;
                        // 259200000 ms = 3 × 24 × 60 × 60 × 1000, so a file is kept when its
                        // date's midnight is under three days ago.
                        if(diffTime < 259200000 ) {
                            //只要三天之内的
                            files.add(dirFile.getPath());
                        }
                    } catch (Exception e) {
                        LogHelper.wtf(CLASS_TAG, e);
                        e.printStackTrace();
                    }
                }
                // params[1] is an optional array of extra file paths. They are added without any
                // age check.
                JSONArray dbPaths = params.optJSONArray(1);
                if(dbPaths != null &&  dbPaths.length() > 0) {
                    int dbSize = dbPaths.length();
                    for(int k=0; k<dbSize; k++) {
                        files.add(dbPaths.getString(k));
                    }
                }
                //把Task的数据库也压缩
                files.add(SqliteTaskDBHelper.getGlobalReadableDataBase(webview.getContext()).getPath());
                // The timestamp name keeps each zip apart. The zip is written into the log folder
                // itself.
                String zipPath = LogHelper.logStorageDir() + File.separator + System.currentTimeMillis() + ".zip";
                ZipUtil.ZipFolder(files.toArray(new String[0]), zipPath);

                //重点在这里将String回传给回调
                Message msg = new Message();
                msg.what = 200;
                msg.obj = zipPath;
                mHandler.sendMessage(msg);
            } catch (Exception e) {
                LogHelper.wtf(CLASS_TAG, e);
                e.printStackTrace();
                Message msg = new Message();
                String error = e.getMessage() == null ? e.toString() : e.getMessage();
                // Newlines are removed from the error text before it goes to the JS callback.
                msg.obj = error.replace("'", "\'").replace("\n", "");
                msg.what = -1;
                mHandler.sendMessage(msg);
            }
        }).start();

    }
}
