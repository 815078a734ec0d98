/*
 * Shared click handler with no state: every click on any view it is attached to calls toggle on
 * the static Home.sideMenu.
 */
package app.ui;

import android.view.View;

import com.lordedor.kojekmerchant.Home;

public final class HomeClickListener implements View.OnClickListener {
    public static final HomeClickListener INSTANCE = new HomeClickListener();

    private HomeClickListener() {
    }

    @Override
    public final void onClick(View view) {
        Home.sideMenu.toggle();
    }
}
