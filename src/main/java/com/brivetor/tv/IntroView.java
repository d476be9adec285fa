package com.brivetor.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/** Animated HERMESTV intro for the TV app: glow, filament, wordmark reveal with a light sweep,
 *  slogan, then a looping loader bar once the reveal is over. */
public class IntroView extends View {

    private static final String WORD = "HERMESTV";
    /** Index of the first letter of "TV" in WORD. */
    private static final int TV_FROM = 6;
    /** Accent color — the "TV" letters. */
    private static final int RED = 0xFFE50914;
    static final String SLOGAN = "Le streaming, à la vitesse des dieux";
    /** Multiplier applied to elapsed time. */
    private static final float SPEED = 1.8f;
    /** Point the animation jumps to on {@link #finishNow()}. */
    static final long DURATION_MS = 1888;
    /** End of the reveal; the loader runs after it. */
    static final long TOTAL_MS = 3400;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);   // own instance: the glint's shader must not hijack the lockup's fill paint
    private final Matrix matrix = new Matrix();
    private long start;
    private boolean running;

    public IntroView(Context context) { super(context); init(); }
    public IntroView(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    private void init() {
        paint.setTypeface(Skin.brandFont(getContext()));
        paint.setTextAlign(Paint.Align.LEFT);              // manual text layout for per-letter morph
        sweepPaint.setTypeface(Skin.brandFont(getContext()));
        sweepPaint.setTextAlign(Paint.Align.LEFT);
    }

    void start() { start = SystemClock.uptimeMillis(); running = true; invalidate(); }
    /**
     * Shifting start back sets the clock to DURATION_MS of unscaled time, about 3.4 s of animation
     * time after SPEED.
     */
    void finishNow() { start = SystemClock.uptimeMillis() - DURATION_MS; }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) postInvalidateOnAnimation();
    }

    // ───────── tempo helpers ─────────

    private static float clamp(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
    /**
     * Progress of t between a and b, clamped to 0..1; a must differ from b.
     */
    private float ph(long t, long a, long b) { return clamp((float) (t - a) / (b - a)); }
    private static float easeOut(float x) { float u = 1 - x; return 1 - u * u * u; }
    private static float easeInOut(float x) {
        return x < 0.5f ? 4 * x * x * x : 1 - (float) Math.pow(-2 * x + 2, 3) / 2;
    }

    private static final long SLOGAN_START = 2100;

    // ───────── frame ─────────

    @Override protected void onDraw(Canvas canvas) {
        final float w = getWidth(), h = getHeight();
        canvas.drawColor(Color.BLACK);
        if (!running) return;

        // Animation time runs 1.8 times faster than real time, so TOTAL_MS 3400 is reached after
        // about 1.9 s.
        long t = (long) ((SystemClock.uptimeMillis() - start) * SPEED);
        float d = getResources().getDisplayMetrics().density;
        final float cx = w / 2f, cy = h * 0.46f;

        // Camera push-in: one gentle scale over the whole reveal.
        float cam = 1f + 0.07f * easeOut(clamp(t / 4300f));   // 1 → 1.07
        canvas.save();
        canvas.scale(cam, cam, cx, cy);

        // Typography: text size bounded by both width and height.
        float size = Math.min(0.115f * w, h * 0.2f);
        paint.setTextSize(size);
        float baseline = cy + size * 0.35f;

        // ── 1. LOCKUP BLOOM — a quiet red aura behind the wordmark.
        float bloomA = easeOut(ph(t, 200, 1800));
        float bloomOut = 1f - 0.25f * ph(t, 2600, 3400);
        float bloom = bloomA * bloomOut;
        if (bloom > 0f) {
            paint.setShader(new RadialGradient(
                    cx, cy, w * 0.42f,
                    new int[]{ (((int) (70f * bloom)) << 24) | (RED & 0xFFFFFF), (RED & 0xFFFFFF) },
                    null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
        }

        // ── 2. FILAMENT — thin red line that draws and fades behind the logo.
        float lineGrow = easeInOut(ph(t, 0, 900));
        float lineFade = 1f - ph(t, 1000, 1900);
        if (lineGrow > 0f && lineFade > 0f) {
            float half = w * 0.36f * lineGrow;
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(cx - half, 0, cx + half, 0,
                    new int[]{ (RED & 0xFFFFFF), RED, (RED & 0xFFFFFF) },
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            // The alpha is applied on top of the shader's gradient alpha.
            paint.setAlpha((int) (255 * lineFade));
            canvas.drawRect(cx - half, cy - 1.5f * d, cx + half, cy + 1.5f * d, paint);
            paint.setShader(null);
            paint.setAlpha(255);
        }

        // ── 3. LOGO — letters appear one by one, shrinking into place.
        //       Tracking animates (letters gather). Letters from TV_FROM on ("TV") are red.
        float track = size * (0.55f - 0.47f * easeOut(ph(t, 500, 2200)));
        float[] width = new float[WORD.length()];
        float total = 0;
        for (int i = 0; i < WORD.length(); i++) {
            width[i] = paint.measureText(WORD, i, i + 1);
            total += width[i] + (i < WORD.length() - 1 ? track : 0);
        }
        float x = cx - total / 2f;
        float[] lx = new float[WORD.length()];        // committed x per letter (sweep needs it)
        for (int i = 0; i < WORD.length(); i++) {
            lx[i] = x;
            // Each letter starts 110 ms after the previous one; the last one (i = 7) settles at
            // 2070.
            float p = easeOut(ph(t, 520 + 110 * i, 1300 + 110 * i));
            if (p > 0f) {
                // letter starts enlarged around its center and settles to scale 1
                float s = 1.7f - 0.7f * p;
                canvas.save();
                canvas.scale(s, s, x + width[i] / 2f, cy);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(i >= TV_FROM ? RED : Color.WHITE);
                paint.setAlpha((int) (255 * p));
                canvas.drawText(WORD, i, i + 1, x, baseline, paint);
                canvas.restore();
            }
            x += width[i] + (i < WORD.length() - 1 ? track : 0);
        }
        // The white and red letter colors are reset per letter, so only alpha needs restoring
        // here.
        paint.setAlpha(255);

        // one-shot sweep: glint of light across the wordmark as it locks.
        float sweep = ph(t, 1900, 2700);
        if (sweep > 0f && sweep < 1f) {
            float band = w * 0.16f;
            // The band runs from one band-width left of the word to one past its right end.
            float sx = (-band + (total + band * 2f) * easeInOut(sweep)) + (cx - total / 2f);
            sweepPaint.setTextSize(size);
            sweepPaint.setShader(new LinearGradient(0, 0, band, 0,
                    new int[]{ 0x00FFFFFF, 0xFFFFFFFF, 0x00FFFFFF },
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            // Moves the gradient so its bright middle sits at sx.
            matrix.setTranslate(sx - band / 2f, 0);
            sweepPaint.getShader().setLocalMatrix(matrix);
            for (int i = 0; i < WORD.length(); i++)
                canvas.drawText(WORD, i, i + 1, lx[i], baseline, sweepPaint);
            sweepPaint.setShader(null);
        }

        // ── 4. SLOGAN — appears discreetly below once the logo is locked.
        float sl = easeOut(ph(t, SLOGAN_START, SLOGAN_START + 800));
        if (sl > 0f) {
            paint.setTextSize(size * 0.20f);
            // The typeface is set again because drawing the slogan shares the logo's paint.
            paint.setTypeface(Skin.brandFont(getContext()));
            paint.setColor(Color.WHITE);
            paint.setAlpha((int) (200 * sl));
            paint.setLetterSpacing(0.16f);
            float sw = paint.measureText(SLOGAN);
            float sy = baseline + size * 0.62f + (1f - sl) * 14f * d;   // rise into place
            canvas.drawText(SLOGAN, cx - sw / 2f, sy, paint);
            paint.setLetterSpacing(0f);
            paint.setAlpha(255);
            // Size and spacing go back to the logo's values, which the next frame's measurement
            // relies on.
            paint.setTextSize(size);
        }

        // The loader below is drawn without the camera scale.
        canvas.restore();   // end of camera push

        // ── 5. LOADER — soft track with a red bar, only once the reveal ends
        if (t > TOTAL_MS) {
            // One loader cycle every 2520 ms of animation time; cos makes the bar ease back and
            // forth.
            float ph = ((t - TOTAL_MS) % 2520L) / 2520f;
            float pw = 110f * d, tr = 260f * d;
            float barX = (cx - tr / 2f) + (tr - pw) * (0.5f - 0.5f * (float) Math.cos(ph * 2 * Math.PI));
            float py = baseline + size * 1.15f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x33FFFFFF);
            canvas.drawRoundRect(cx - tr / 2f, py, cx + tr / 2f, py + 2.5f * d, 2f * d, 2f * d, paint);
            paint.setColor(RED);
            canvas.drawRoundRect(barX, py, barX + pw, py + 2.5f * d, 2f * d, 2f * d, paint);
        }

        // Keeps redrawing every frame, the loader included, for as long as the view is drawn.
        postInvalidateOnAnimation();
    }
}
