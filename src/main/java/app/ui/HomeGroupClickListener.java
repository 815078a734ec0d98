/*
 * Shared handler for group clicks in an ExpandableListView. It passes each click to
 * Home.SlidingMenuFragment.allowChildClick and returns true, which tells the list the click is
 * handled so its own group handling does not run.
 */
package app.ui;

import android.view.View;
import android.widget.ExpandableListView;

import com.lordedor.kojekmerchant.Home;

public final class HomeGroupClickListener implements ExpandableListView.OnGroupClickListener {
    public static final HomeGroupClickListener INSTANCE = new HomeGroupClickListener();
    private HomeGroupClickListener() {
    }

    @Override
    public final boolean onGroupClick(ExpandableListView parent, View view, int groupPosition,
                                      long id) {
        Home.SlidingMenuFragment.allowChildClick(parent, view, groupPosition, id);
        return true;
    }
}
