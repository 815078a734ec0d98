/*
 * Turns any uncaught exception into a restart. The full stack trace is printed into a string, Main
 * is started with that text under the extra "Error", and then the process is killed.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import com.lordedor.kojekmerchant.Main;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Restarts Main with the stack trace of an uncaught exception in the extra "Error", so that Main
 * reports it, then ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public final Activity activity;

    public CrashHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        Intent intent = new Intent(activity, Main.class);
        intent.putExtra("Error", trace.toString());
        // NEW_TASK together with CLEAR_TASK drops every activity already in the task, so Main
        // comes up as the only screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // This runs after startActivity, so the restart request is issued before the process ends.
        Process.killProcess(Process.myPid());
    }
}
