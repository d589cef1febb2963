package com.dalvonor.helper;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Process-wide logger with static state. setLogContext must run before any write; the files go
 * into one folder per day, named 1.log, 2.log, and so on.
 */
public class LogHelper {
    //最大日志文件大小5M
    public static final int MAX_LOG_FILE_SIZE = 5<<20;

    private static FileOutputStream logOutputStream = null;
    private static File currentLogFile = null;
    private static Context globalContext = null;


    public static boolean canWriteLog() {
        return currentLogFile!=null&&currentLogFile.exists()&&currentLogFile.canWrite();
    }


    public static void setLogContext(Context ctx){
        globalContext = ctx;
    }


    /**
     * Needs setLogContext first, because a null globalContext throws NullPointerException here.
     */
    public static String logStorageDir(){
        return globalContext.getExternalFilesDir(null) + "/logs";
    }
    public synchronized static File getToDayLogDir() {
        // One folder per local calendar day, named yyyy-MM-dd, under logStorageDir().
        String toDayPath = String.format("%s/%s/",
                LogHelper.logStorageDir(),
                new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()))
        );
        File file = new File(toDayPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 获取当前可用的log文件，该方法不会直接打开文件
     */
    private synchronized static File getCurrentLogFile()
            throws Exception {

        // Checked first so that logStorageDir below is never reached with a null context.
        if (globalContext == null) {

            throw new Exception("GlobalContext not can Null");

        } else if (canWriteLog()&&currentLogFile.length()<MAX_LOG_FILE_SIZE) {

            return currentLogFile;

        } else {
            String logDir = getToDayLogDir().getPath();
            int index = 1;
            File file = new File(
                    logDir
                            + File.separator
                            + String.format("%d.log", index));
            int fileIndex = 1;

            // Probes the numbered files and stops at the first existing, writable file not over
            // the cap, or at the first missing file it manages to create.
            while (!file.exists() || !file.canWrite() ||file.length()>MAX_LOG_FILE_SIZE) {

                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    if(file.createNewFile()){
                        break;
                    }
                }
                file = new File(logDir + File.separator + String.format("%d.log", fileIndex++));

            }

            return currentLogFile = file;

        }
    }

    /**
     * 获取当前可用的文件流
     * @return 返回当前可用的日志文件输出流，构造方法为 getCurrentLogFile
     */
    private synchronized static FileOutputStream getLogOutputStream()
            throws Exception {

        // The stream is reused only while its file stays writable and under the cap. Otherwise a
        // new stream is opened on whatever getCurrentLogFile picks.
        if (logOutputStream != null&&canWriteLog()&&currentLogFile.length()<MAX_LOG_FILE_SIZE) {

            return logOutputStream;

        } else {

            if (logOutputStream != null) {
                logOutputStream.flush();
            }

            // Opened for append, so an existing file chosen here keeps its earlier entries.
            return logOutputStream = new FileOutputStream(getCurrentLogFile(), true);
        }
    }

    /**
     * 打印日志到日志文件 不换行
     */
    public synchronized static boolean print(String s) {
        try {
            getLogOutputStream().write(
                    s.getBytes(StandardCharsets.UTF_8)
            );
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 打印日志到日志文件 自动到时日期 自动换行
     *
     * @param TAG tag标签
     * @param s   日志信息
     * @return 返回true表示成功，反之，失败
     */
    private static boolean print(String TAG, String s) {

        // Example output: "[info/Main][yyyy-MM-dd hh:mm:ss]: text\r\n". hh is a 12-hour clock with
        // no AM/PM marker.
        String print = String.format(
                "[%s][%s]: %s\r\n",
                TAG,
                new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
                        .format(new Date(System.currentTimeMillis())),
                s
        );
        return LogHelper.print(print);
    }

    /**
     * 打印日志到日志文件
     *
     * @param TAG tag标签
     * @param s   日志信息
     * @param tr  异常错误对象
     * @return 返回true表示成功，反之，失败
     */
    public synchronized static boolean print(String TAG, String s, Throwable tr) {
        // Returns the header write's result only if the stack trace is also written. Any exception
        // while writing the trace gives false.
        boolean ret = LogHelper.print(TAG, s);
        try {
            PrintStream printStream = new PrintStream(getLogOutputStream());
            tr.printStackTrace(printStream);
            printStream.flush();
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 向控制台及日志文件 打印 INFO级别的信息
     *
     * @param TAG tag标签
     * @param s   日志信息
     * @return 返回true表示成功，反之，失败
     */
    public static boolean i(String TAG, String s) {
        Log.i(TAG, s);
        return LogHelper.print("info/" + TAG, s);
    }

    /**
     * 向控制台及日志文件 打印 Error级别的信息
     *
     * @param TAG tag标签
     * @param s   日志信息
     * @return 返回true表示成功，反之，失败
     */
    public static boolean e(String TAG, String s) {
        Log.e(TAG, s);
        return print("error/" + TAG, s);
    }

    /**
     * 向控制台及日志文件 打印 Error级别的信息
     *
     * @param TAG tag标签
     * @param s   日志信息
     * @return 返回true表示成功，反之，失败
     */
    public static boolean e(String TAG, String s, Throwable tr) {
        Log.e(TAG, s, tr);
        return print("error/" + TAG, s, tr);
    }

    /**
     * 向控制台及日志文件 打印 Error级别的信息
     *
     * @param TAG tag标签
     * @param s   日志信息
     * @return 返回true表示成功，反之，失败
     */
    public static boolean wtf(String TAG, String s) {

        // wtf is treated as error level here, going to Log.e and an "error/" tag.
        return e(TAG, s);
    }

    /**
     * 向控制台及日志文件 打印 Error级别的信息
     *
     * @param TAG tag标签
     * @param s   日志信息
     * @return 返回true表示成功，反之，失败
     */
    public static boolean wtf(String TAG, String s, Throwable tr) {

        return e(TAG, s, tr);
    }

    /**
     * 向控制台及日志文件 打印 Error级别的信息
     *
     * @param TAG tag标签
     * @return 返回true表示成功，反之，失败
     */
    public static boolean wtf(String TAG, Throwable tr) {

        Log.wtf(TAG, tr);
        // The message is null here, so the header line ends in ": null".
        return print("error/" + TAG, null, tr);
    }

    /**
     * 向控制台及日志文件 打印 WARN级别的信息
     *
     * @param TAG tag标签
     * @param s   日志信息
     * @return 返回true表示成功，反之，失败
     */
    public static boolean w(String TAG, String s) {

        Log.w(TAG, s);
        return print("warn/" + TAG, s);
    }
}
