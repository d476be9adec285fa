package com.brivetor.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Mini-barre de progression en 3 couches — avance (blanc), en direct (rouge), futur (gris) —
 * plus sobre qu'une SeekBar et sans aucun contrôle.
 */
public class SegmentBar extends View {
    private static final int FUTURE = 0x55FFFFFF;
    private static final int LIVE = 0xFFFF8A80;     // rouge clair
    private static final int WHITE = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float play;   // 0..1
    private float live;   // 0..1

    public SegmentBar(Context c) { super(c); }
    public SegmentBar(Context c, AttributeSet a) { super(c, a); }

    /** play/live en fraction 0..1 ; l'avance est bornée par le direct. */
    void set(float playFrac, float liveFrac) {
        this.live = Math.max(0f, Math.min(1f, liveFrac));
        // Clamping play to live, not to 1, keeps the white progress from ever drawing past the red
        // live part.
        this.play = Math.max(0f, Math.min(live, playFrac));
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2f;
        // Each layer is drawn on top of the previous one from x = 0, so the visible red is only
        // the part between play and live.
        draw(canvas, 0, w, h, r, FUTURE);        // fond (futur)…
        draw(canvas, 0, w * live, h, r, LIVE);   // …puis le direct…
        draw(canvas, 0, w * play, h, r, WHITE);  // …puis l'avance, par-dessus
    }

    private void draw(Canvas c, float x0, float x1, float h, float r, int color) {
        // A zero width is skipped, so at 0 progress nothing is drawn rather than a rounded dot.
        if (x1 <= x0) return;
        paint.setColor(color);
        rect.set(x0, 0, x1, h);
        c.drawRoundRect(rect, r, r, paint);
    }
}
