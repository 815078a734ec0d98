/*
 * Catches tel: links in the order-detail WebView and hands them to DetailOrder.openDialer with the
 * owning screen. Every other URL returns false, so the WebView loads it itself. The two overrides
 * cover old and newer Android versions with the same check.
 */
package app.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lordedor.kojekmerchant.DetailOrder;

public class DetailOrderWebViewClient extends WebViewClient {

    public final DetailOrder order;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("tel:")) {
            DetailOrder.openDialer(order, url);
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request-based overload exists only from Lollipop on. The version check guards the
        // getUrl call, and older devices reach the String overload above instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();
            if (url.startsWith("tel:")) {
                DetailOrder.openDialer(order, url);
                return true;
            }
        }

        return false;
    }

    public DetailOrderWebViewClient(DetailOrder order) {
        this.order = order;
    }
}
