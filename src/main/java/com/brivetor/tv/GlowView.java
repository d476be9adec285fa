package com.brivetor.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/** Halo coloré derrière l'aperçu : la couleur moyenne de l'image, plus vive quand l'aperçu a le focus. */
public final class GlowView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color;
    private boolean focused;

    public GlowView(Context c) { super(c); }

    public GlowView(Context c, AttributeSet a) { super(c, a); }

    /** Halo plus intense quand l'aperçu a le focus. */
    public void setFocused(boolean f) {
        if (focused == f) return;
        focused = f;
        invalidate();
    }

    /** Couleur du halo, appliquée tout de suite ; 0 l'efface. */
    public void setInstant(int argb) {
        if (color == argb) return;
        color = argb;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        if (color == 0 || getWidth() == 0 || getHeight() == 0) return;
        int alpha = focused ? 0xB0 : 0x60;
        int inner = (alpha << 24) | (color & 0xFFFFFF);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        paint.setShader(new RadialGradient(cx, cy, Math.max(cx, cy), inner, color & 0xFFFFFF, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
