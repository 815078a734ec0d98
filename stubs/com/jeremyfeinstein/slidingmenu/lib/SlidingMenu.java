// Stands in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (own code written from Home's calls).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = Gravity.LEFT;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private int mode = LEFT, touchModeAbove = TOUCHMODE_MARGIN, behindOffset, shadowWidth;
    private Drawable shadow;
    private boolean fadeEnabled;
    private float fadeDegree;
    private OnOpenListener openListener;
    private OnCloseListener closeListener;

    public SlidingMenu(Activity activity) {
        super(activity);
        // The panel swallows touches on its empty parts, so they do not reach the content below.
        setClickable(true);
        setVisibility(GONE);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        // Stored only, so no edge swipe opens the menu, unlike the library.
        touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadow = getContext().getDrawable(resId);
        invalidate();
    }

    public void setBehindOffset(int offsetPixels) {
        behindOffset = offsetPixels;
        requestLayout();
    }

    public void setFadeEnabled(boolean enabled) {
        // Stored only; no fade is drawn, unlike the library's dimming as the menu opens.
        fadeEnabled = enabled;
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    // The menu panel is laid over the activity's content, on the side given by the mode.
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored and the panel covers the content, whereas the library moves the
        // content aside.
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, mode));
    }

    public void setMenu(int layoutResId) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
    }

    public void toggle() {
        if (isActivated()) {
            b();
        } else {
            // Appears at once, where the library slides it open with an animation.
            setVisibility(VISIBLE);
            setActivated(true);
            if (openListener != null) openListener.onOpen();
        }
    }

    // Closes the menu; a closed menu stays as it is.
    public void b() {
        if (!isActivated()) return;
        setVisibility(GONE);
        setActivated(false);
        if (closeListener != null) closeListener.onClose();
    }

    // The panel is as wide as its parent less the behind offset, so that much content stays visible.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    // The shadow runs along the panel's edge that faces the content.
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadow == null || shadowWidth <= 0) return;
        int left = mode == LEFT ? getWidth() - shadowWidth : 0;
        shadow.setBounds(left, 0, left + shadowWidth, getHeight());
        shadow.draw(canvas);
    }
}
