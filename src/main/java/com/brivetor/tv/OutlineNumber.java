/*
 * Draws one integer as outlined bold text scaled to the view's height. setNumber stores the
 * decimal string and requests a redraw. onDraw sizes, places and paints the text with two paints
 * that share typeface, size and right alignment.
 */
package com.brivetor.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/** Channel number drawn like Netflix's Top-10 art: big, bold, dark type with a grey
 *  outline, right-aligned just past the view's right edge. */
public class OutlineNumber extends View {

    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public OutlineNumber(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        float d = getResources().getDisplayMetrics().density;

        Typeface bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        stroke.setTypeface(bold); stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(2.5f * d); stroke.setColor(0xFF8C8C8C);   // grey outline
        stroke.setTextAlign(Paint.Align.RIGHT);

        fill.setTypeface(bold); fill.setColor(0xFF141414);              // near-black fill
        fill.setTextAlign(Paint.Align.RIGHT);
    }

    void setNumber(int n) { text = String.valueOf(n); invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        float h = getHeight();
        // Multi-digit numbers are shrunk to fit more glyphs: a 100 px tall view gives 78 px text
        // for "12" and 95 px text for "7".
        float size = h * (text.length() > 1 ? 0.78f : 0.95f);
        stroke.setTextSize(size); fill.setTextSize(size);

        // Right edge sits past the view's right edge: 4dp for one digit, 14dp for more.
        float right = getWidth() + (text.length() > 1 ? 14 : 4) * getResources().getDisplayMetrics().density;
        // The baseline is raised by 40% of the font descent, so the digits sit near the bottom
        // edge without touching it.
        float baseline = h - fill.descent() * 0.4f;
        canvas.drawText(text, right, baseline, fill);
        canvas.drawText(text, right, baseline, stroke);   // outline on top of the fill
    }
}
