/*
 * Shared long-click handler with no state: it passes the view to SignUp.consumeTouch and returns
 * true, which marks the long press as handled.
 */
package app.ui;

import android.view.View;

import com.lordedor.kojekmerchant.SignUp;

public final class SignUpLongClickListener implements View.OnLongClickListener {
    public static final SignUpLongClickListener INSTANCE = new SignUpLongClickListener();
    private SignUpLongClickListener() {
    }

    @Override
    public final boolean onLongClick(View view) {

        SignUp.consumeTouch(view);
        return true;
    }
}
