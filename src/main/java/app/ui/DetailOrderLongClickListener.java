/*
 * Shared long-click handler with no state: it passes the view to DetailOrder.consumeTouch and
 * returns true, which marks the long press as handled.
 */
package app.ui;

import android.view.View;

import com.lordedor.kojekmerchant.DetailOrder;

public final class DetailOrderLongClickListener implements View.OnLongClickListener {
    public static final DetailOrderLongClickListener INSTANCE = new DetailOrderLongClickListener();

    private DetailOrderLongClickListener() {

    }

    @Override
    public final boolean onLongClick(View view) {
        DetailOrder.consumeTouch(view);
        return true;
    }

}
