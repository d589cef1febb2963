/*
 * Creates threads whose uncaught exceptions are first recorded through LogHelper.e with the thread
 * name, id and message, and then handed on to the process-wide default handler.
 */
package com.dalvonor.helper;

public class ThreadHelper {

    private static Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler
            = (t, e) -> {
        try {
            // A failure while logging is caught so the exception still reaches the default handler
            // below.
            LogHelper.e(
                    "UncaughtExceptionHandler",
                    String.format(
                            "[Thread:%s@%s]: %s",
                            //线程名
                            t.getName(),
                            //线程ID
                            t.getId(),
                            //异常信息
                            e.getMessage())
            );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //将程序的控制权返回给系统
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(t,e);
    };

    /**
     * The thread is returned unstarted, so the caller must call start.
     */
    public static Thread createCrashThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setUncaughtExceptionHandler(defaultUncaughtExceptionHandler);
        return thread;
    }
}
