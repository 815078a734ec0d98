/*
 * Makes Home's blackOverlay VISIBLE as soon as an animation starts, so the overlay can be seen
 * while it animates in. It pairs with HideViewAnimationListener, which hides the overlay when an
 * animation ends.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

import com.lordedor.kojekmerchant.Home;

public class ShowViewAnimationListener implements Animation.AnimationListener {

    public final Home home;

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        home.blackOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    public ShowViewAnimationListener(Home home) {
        this.home = home;
    }
}
