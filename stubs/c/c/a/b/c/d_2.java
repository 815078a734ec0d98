// Stand-in for Google Play services' availability check: services always answer available (0); an error gets a plain dialog.
package c.c.a.b.c;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class d_2 {
    public static final d_2 c_4 = new d_2();

    /**
     * Always 0 (success) here; Play services actually checks the device's installed services.
     */
    public int a(Context context, int requiredVersion) {
        return 0;
    }

    public Dialog a(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ")")
                .setOnCancelListener(cancelListener)
                .create();
    }
}
