/*
 * Kills the current process by its own pid without finishing any activity first.
 */
package com.lordedor.kojekmerchant;

import android.os.Process;

/**
 * Ends the app's process, as SignIn's double back asks.
 */
public class AppCloser {

    public static void closeApp() {
        Process.killProcess(Process.myPid());
    }
}
