package com.brivetor.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indicateur de signal wifi : 4 barres qui se remplissent selon le niveau
 * (1 à 4). Tracé en code pour s'adapter à n'importe quelle taille/densité.
 */
public class WifiView extends View {
    private static final int GOOD = 0xFFFFFFFF;  // bon
    private static final int MID  = 0xFFFFD54F;  // passable
    private static final int BAD  = 0xFFFF6B6B;  // faible

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private int bars = 4;

    public WifiView(Context c) { super(c); }
    public WifiView(Context c, AttributeSet a) { super(c, a); }

    /** 1 (faible) à 4 (excellent). Redessine si le niveau change. */
    void setBars(int level) {
        // Clamps to 1..4, so a level of 0 or less still lights one bar; redraws only on change.
        int l = Math.max(1, Math.min(4, level));
        if (l != bars) { bars = l; invalidate(); }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float gap = w * 0.08f;
        // Gap is 8% of width; e.g. w=100 gives gap 8 and bars 19 wide.
        float bw = (w - 3 * gap) / 4f; // 4 barres, 3 interstices
        // teinte du signal : blanc bien rempli, jaune moyen, rouge faible
        int on = bars >= 3 ? GOOD : bars == 2 ? MID : BAD;
        for (int i = 0; i < 4; i++) {
            // Bar i is (i+1)/4 of the height, so the rightmost bar fills the whole height.
            float bh = h * (i + 1) / 4f; // monte avec l'indice
            float l = i * (bw + gap);
            r.set(l, h - bh, l + bw, h);
            paint.setColor(i < bars ? on : 0x44FFFFFF);
            canvas.drawRoundRect(r, bw / 2.5f, bw / 2.5f, paint);
            if (i < bars) { // reflet plus clair sur la barre allumée
                paint.setColor(0x55FFFFFF);
                // The highlight covers the left part of the bar and the top 55% of its height.
                r.set(l + bw * .15f, h - bh + 1, l + bw * .5f, h - bh + bh * .55f);
                canvas.drawRoundRect(r, bw / 4f, bw / 4f, paint);
            }
        }
    }
}
