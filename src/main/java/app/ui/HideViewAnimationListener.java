/*
 * Sets Home's blackOverlay to GONE only when an animation ends, so the overlay stays visible while
 * it animates out. It pairs with ShowViewAnimationListener, which makes the overlay visible when
 * an animation starts.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

import com.lordedor.kojekmerchant.Home;

public class HideViewAnimationListener implements Animation.AnimationListener {

    public final Home home;

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        home.blackOverlay.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    public HideViewAnimationListener(Home home) {
        this.home = home;
    }
}
