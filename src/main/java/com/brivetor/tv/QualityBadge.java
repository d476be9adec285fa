/*
 * Styles a TextView as a quality pill. The prefix of q picks the background drawable and text
 * colour, then bold type, no shadow and density-scaled padding are applied.
 */
package com.brivetor.tv;

import android.graphics.Typeface;
import android.widget.TextView;

/** Quality pills. FHD, 4K and UHD get a GOLD pill with dark text; everything else
 *  stays a soft neutral pill with white text. The drawable carries fill + rounded
 *  corners; padding is 9dp × 2dp, scaled by the screen density. */
final class QualityBadge {
    private QualityBadge() {}

    /** Style {@code view} as a quality pill for {@code q} (may be null → soft pill). */
    static void apply(TextView view, String q) {
        // The match is on prefix and case-sensitive, so "FHD 60fps" gets the gold pill while "HD"
        // or "fhd" stays soft.
        final boolean hd = q != null && (q.startsWith("FHD") || q.startsWith("4K") || q.startsWith("UHD"));
        view.setBackgroundResource(hd ? R.drawable.badge_gold : R.drawable.badge_soft);
        view.setTextColor(hd ? 0xFF1E1606 : 0xFFFFFFFF);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setShadowLayer(0f, 0, 0, 0); // no text shadow on the pill
        float d = view.getResources().getDisplayMetrics().density;
        // Padding is truncated to whole pixels: at density 1.5 it is 13 px by 3 px.
        int ph = (int) (9 * d), pv = (int) (2 * d);
        view.setPadding(ph, pv, ph, pv);
    }
}
