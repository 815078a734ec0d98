/*
 * Shared paths and endpoints: the image cache folder on external storage, and two server URLs that
 * can each be overridden by a JVM system property and otherwise fall back to a fixed default.
 */
package app.ui;

import android.os.Environment;

public interface Constants {

    public static final String cacheDirectory = Environment.getExternalStorageDirectory().toString() + "/SHOPAPP/Cache/";

    public static final String server = System.getProperty("merchant.server", "https://www.api-server.example/asghdte72jdhe9jnufiveand/androidmerchant5.php");

    public static final String errorServer = System.getProperty("merchant.errorServer", "http://www.error-report.example/saveerror/saveerror.php");
}
