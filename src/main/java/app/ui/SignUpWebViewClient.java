/*
 * When a sign-up page fails to load, this client replaces the content of the screen's wvTos
 * WebView with a centered HTML message built from the ErrTOSCantLoadDetail string resource.
 * Finished page loads are ignored.
 */
package app.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.helpers.Utils;

import com.lordedor.kojekmerchant.R;
import com.lordedor.kojekmerchant.SignUp;

public class SignUpWebViewClient extends WebViewClient {

    public final SignUp activity;

    @Override
    public void onPageFinished(WebView view, String url) {
        // Do nothing
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        String errMsg = Utils.newBuilder("<html><body style='font-size:20px'><div align='center'><br><br><br><br><b>")
                .append(activity.getResources().getString(R.string.ErrTOSCantLoadDetail))
                .append("</b></div></body></html>").toString();
        // Always writes the message into activity.wvTos, whichever WebView reported the error.
        activity.wvTos.loadData(errMsg, "text/html", "UTF-8");
    }

    public SignUpWebViewClient(SignUp activity) {
        this.activity = activity;
    }
}
