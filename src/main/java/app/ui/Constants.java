package app.ui;

import android.os.Environment;

public interface Constants {

    public static final String cacheDirectory = Environment.getExternalStorageDirectory().toString() + "/SHOPAPP/Cache/";
}
