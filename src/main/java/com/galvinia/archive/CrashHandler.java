package com.galvinia.archive;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Saves the stack trace of an uncaught exception to the file "stack.trace", which the next start
 * offers to mail (MainActivity.sendStackTraceReport), then hands the exception on to the handler
 * that was installed before.
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {
    final Context context;
    final Thread.UncaughtExceptionHandler previousHandler;

    CrashHandler(MainActivity activity, Context context) {
        this.context = context;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            FileOutputStream out = context.openFileOutput("stack.trace", Context.MODE_PRIVATE);
            out.write(trace.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
        }
        if (this.previousHandler != null) {
            this.previousHandler.uncaughtException(thread, throwable);
        }
    }
}
