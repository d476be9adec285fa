/*
 * Custom view that draws a playback progress track. A caller pushes position, buffered and
 * duration through set(), which stores them and schedules a redraw. onDraw then scales them to the
 * track width on every frame. Focus changes also trigger a redraw, because track height and thumb
 * size depend on focus.
 */
package com.brivetor.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/** Slim Netflix-style seek bar: red played fill, brighter buffered segment and a
 *  round red thumb, which grows and gets a white ring while focused. Driven by set(). */
public class NfSeekBar extends View {

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private long duration, position, buffered;

    public NfSeekBar(Context ctx, AttributeSet attrs) { super(ctx, attrs); }

    void set(long position, long buffered, long duration) {
        this.position = position; this.buffered = buffered; this.duration = duration;
        invalidate();
    }

    @Override protected void onFocusChanged(boolean gainFocus, int direction, Rect prev) {
        super.onFocusChanged(gainFocus, direction, prev); invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        final float h = (isFocused() ? 6 : 4) * density;
        // pad is also the thumb radius, so the track ends are inset just enough for the whole
        // thumb to fit at 0% and at 100%.
        final float pad = (isFocused() ? 10 : 7) * density;   // room for the thumb
        final float x0 = pad, x1 = getWidth() - pad, cy = getHeight() / 2f;
        final float span = x1 - x0;
        // Both fractions are clamped to 1 and are 0 when the duration is unknown. For example,
        // position 30 s of 120 s gives 0.25; on a 1000 px view at density 1, unfocused, that puts
        // the thumb at 7 + 986 × 0.25 = 253.5 px.
        final float playedF = duration > 0 ? Math.min(1f, (float) position / duration) : 0f;
        final float bufF    = duration > 0 ? Math.min(1f, (float) buffered / duration) : 0f;

        // Track background
        p.setColor(0x66FFFFFF);
        // Layers are drawn back to front, so the played fill covers the buffered fill where they
        // overlap.
        canvas.drawRoundRect(x0, cy - h / 2, x1, cy + h / 2, h / 2, h / 2, p);
        // Buffered segment
        p.setColor(0x99FFFFFF);
        canvas.drawRoundRect(x0, cy - h / 2, x0 + span * bufF, cy + h / 2, h / 2, h / 2, p);
        // Played segment — Netflix red
        p.setColor(0xFFE50914);
        canvas.drawRoundRect(x0, cy - h / 2, x0 + span * playedF, cy + h / 2, h / 2, h / 2, p);
        // Thumb
        p.setColor(0xFFE50914);
        canvas.drawCircle(x0 + span * playedF, cy, pad, p);
        if (isFocused()) {
            p.setColor(0xFFFFFFFF);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2f * density);
            canvas.drawCircle(x0 + span * playedF, cy, pad, p);
            // The Paint is reused on every draw, so the fill style must be restored before the
            // next frame draws its segments.
            p.setStyle(Paint.Style.FILL);
        }
    }
}
