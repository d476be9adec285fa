/*
 * A FrameLayout that, while its flag is on, ignores the parent's height constraint and measures
 * exactly 16:9 of its offered width; with the flag off it measures normally.
 */
package com.brivetor.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RatioFrameLayout extends FrameLayout {
    private boolean ratioEnabled = true;

    public RatioFrameLayout(Context context) { super(context); }
    public RatioFrameLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Actif → hauteur forcée à 16:9 de la largeur ; inactif → mesure normale. */
    void setRatioEnabled(boolean enabled) {
        // The guard skips needless relayouts; requestLayout makes onMeasure run again with the new
        // mode.
        if (ratioEnabled != enabled) { ratioEnabled = enabled; requestLayout(); }
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        if (ratioEnabled) {
            int w = MeasureSpec.getSize(wSpec);
            // Multiplying before dividing keeps precision, but integer division truncates: width
            // 1000 gives 9000 / 16 = 562.
            int h = w * 9 / 16;
            super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(wSpec, hSpec);
        }
    }
}
