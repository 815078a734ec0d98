/*
 * Shared long-click handler with no state: it passes the view to EditProfile.consumeTouch and
 * returns true, which marks the long press as handled.
 */
package app.ui;

import android.view.View;

import com.lordedor.kojekmerchant.EditProfile;

public final class EditProfileLongClickListener implements View.OnLongClickListener {
    public static final EditProfileLongClickListener INSTANCE = new EditProfileLongClickListener();
    private EditProfileLongClickListener() {
    }

    @Override
    public final boolean onLongClick(View view) {
        EditProfile.consumeTouch(view);
        return true;
    }
}
