/*
 * When the profile screen's page fails to load, this client replaces the content of privacyWebView
 * with a centered HTML message built from the ErrTOSCantLoadDetail string resource. Finished page
 * loads are ignored.
 */
package app.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.helpers.Utils;

import com.lordedor.kojekmerchant.EditProfile;
import com.lordedor.kojekmerchant.R;

public class EditProfileWebViewClient extends WebViewClient {

    public final EditProfile profile;

    @Override
    public void onPageFinished(WebView view, String url) {
        // do nothing
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        String errMsg = Utils.newBuilder("<html><body style='font-size:20px'><div align='center'><br><br><br><br><b>")
                .append(profile.getResources().getString(R.string.ErrTOSCantLoadDetail))
                .append("</b></div></body></html>").toString();
        // Always writes the message into profile.privacyWebView, whichever WebView reported the
        // error.
        profile.privacyWebView.loadData(errMsg, "text/html", "UTF-8");
    }

    public EditProfileWebViewClient(EditProfile profile) {
        this.profile = profile;
    }
}
