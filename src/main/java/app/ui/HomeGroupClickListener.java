package app.ui;

import android.view.View;
import android.widget.ExpandableListView;

import com.lordedor.kojekmerchant.Home;

public final class HomeGroupClickListener implements ExpandableListView.OnGroupClickListener {
    public static final HomeGroupClickListener INSTANCE = new HomeGroupClickListener();
    private HomeGroupClickListener() {
    }

    @Override
    public final boolean onGroupClick(ExpandableListView expandableListView, View view, int i,
                                      long l) {
        Home.SlidingMenuFragment.allowChildClick(expandableListView, view, i, l);
        return true;
    }
}
