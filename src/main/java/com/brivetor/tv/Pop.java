/*
 * Plays a one-shot heart animation over the activity. heart() adds a centred 96 dp ImageView to
 * the content frame, chains two ViewPropertyAnimator stages, and removes the view in the last end
 * action. Each call adds its own view, so quick repeated calls show overlapping hearts.
 */
package com.brivetor.tv;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Like / favourite: a red heart pops and fades in the centre of the screen.
 *
 * The heart fades in while growing from 30% to 125% of its size, then after a
 * short pause shrinks back to full size while fading out, and is removed.
 */
final class Pop {
    private Pop() {}

    static void heart(final Activity a) {
        final ViewGroup root = a.findViewById(android.R.id.content);
        // Without a content root there is nowhere to attach the view, so nothing is shown.
        if (root == null) return;
        final ImageView iv = new ImageView(a);
        iv.setImageResource(R.drawable.ic_heart);
        int size = (int) (96 * a.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size,
                Gravity.CENTER);
        root.addView(iv, lp);
        iv.setScaleX(0.3f); iv.setScaleY(0.3f); iv.setAlpha(0f);
        iv.animate().alpha(1f).scaleX(1.25f).scaleY(1.25f)
                .setDuration(220).withEndAction(new Runnable() {
                    @Override public void run() {
                        // The full timeline is a 220 ms grow, a 160 ms hold, then a 380 ms shrink
                        // and fade, about 760 ms in all.
                        iv.animate().scaleX(1f).scaleY(1f).alpha(0f)
                                .setStartDelay(160).setDuration(380)
                                .withEndAction(new Runnable() {
                                    @Override public void run() { root.removeView(iv); }
                                }).start();
                    }
                }).start();
    }
}
