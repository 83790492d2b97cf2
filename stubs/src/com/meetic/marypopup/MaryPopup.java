// Stand-in for the MaryPopup library (not served): shows a view over the screen, below its
// anchor, on a dimmed background that closes it when touched.
package com.meetic.marypopup;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MaryPopup {
    private final Activity activity;
    private View content, anchor;
    private int blackOverlayColor;
    private boolean cancellable;

    private MaryPopup(Activity activity) {
        this.activity = activity;
    }

    public static MaryPopup with(Activity activity) {
        return new MaryPopup(activity);
    }

    /** Whether a touch outside closes the popup. */
    public MaryPopup cancellable(boolean cancellable) {
        this.cancellable = cancellable;
        return this;
    }

    /** Colour of the overlay behind the popup. */
    public MaryPopup blackOverlayColor(int color) {
        blackOverlayColor = color;
        return this;
    }

    /** Background colour of the popup itself. */
    public MaryPopup backgroundColor(int color) {
        return this;
    }

    public MaryPopup content(View content) {
        this.content = content;
        return this;
    }

    public MaryPopup b(boolean value) {
        return this;
    }

    public MaryPopup c(boolean value) {
        return this;
    }

    public MaryPopup e(boolean value) {
        return this;
    }

    public MaryPopup from(View anchor) {
        this.anchor = anchor;
        return this;
    }

    /** Shows the content below the anchor. */
    public void show() {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(blackOverlayColor);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = location[0];
        params.topMargin = location[1] + anchor.getHeight();
        overlay.addView(content, params);
        if (cancellable) {
            overlay.setOnClickListener(v -> decor.removeView(overlay));
        }
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
