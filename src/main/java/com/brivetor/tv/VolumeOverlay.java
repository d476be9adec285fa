/*
 * Shows a short-lived volume pill over the current activity when a volume or mute key is pressed,
 * after changing the music stream's volume directly. handle filters the key and adjusts the
 * stream. show reads the new level, builds the views if needed and schedules the shared HIDE
 * runnable on Async.MAIN, which removes them. The static card, bar and label fields are shared
 * state: build sets all three and hide clears all three, so show treats a null or detached card as
 * the signal to rebuild.
 */
package com.brivetor.tv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Petit bandeau de volume qui s'affiche au premier plan pour les touches physiques
 * (volume/muet). On vise STREAM_MUSIC via adjustStreamVolume.
 */
final class VolumeOverlay {
    /**
     * Display time counted from the last key press, since each press restarts it.
     */
    private static final long SHOW_MS = 1800;

    private static View card;
    private static VolumeBar bar;
    private static TextView label;

    /**
     * A single shared instance, so removeCallbacks can cancel exactly the hide that is pending.
     */
    private static final Runnable HIDE = new Runnable() { @Override public void run() { hide(); } };

    private VolumeOverlay() {}

    /** Intercepte les touches volume et ajuste le volume soi-meme. */
    static boolean handle(Activity a, KeyEvent event) {
        int code = event.getKeyCode();
        // Any other key returns false so the caller keeps dispatching it normally.
        if (code != KeyEvent.KEYCODE_VOLUME_UP
                && code != KeyEvent.KEYCODE_VOLUME_DOWN
                && code != KeyEvent.KEYCODE_VOLUME_MUTE) return false;
        // A held key arrives as repeated ACTION_DOWN events, so each repeat adjusts the volume
        // again, while every other action is consumed without effect.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true; // engloutit l'up aussi
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        int dir = code == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE
                : code == KeyEvent.KEYCODE_VOLUME_DOWN ? AudioManager.ADJUST_LOWER
                : AudioManager.ADJUST_TOGGLE_MUTE;
        // Flags 0 leaves out FLAG_SHOW_UI, so the system volume panel is not shown and this
        // overlay takes its place.
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir, 0);
        show(a, am);
        return true;
    }

    private static void show(Activity a, AudioManager am) {
        // A card that was removed by hide, or that is no longer attached, forces a rebuild on
        // activity a.
        if (card == null || card.getParent() == null) build(a);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // muet quand l'index vaut 0 ou que le flux est coupe
        boolean muted = vol == 0 || am.isStreamMute(AudioManager.STREAM_MUSIC);
        // For example, an index of 7 out of 15 gives a level of 0.467 and a label of 47 %. The max
        // == 0 check and Math.max(1, max) both keep a zero maximum from dividing by zero.
        float level = max == 0 ? 0f : vol / (float) max;
        bar.set(level, muted);
        label.setText(muted ? "Muet" : Math.round(vol * 100f / Math.max(1, max)) + " %");
        card.setVisibility(View.VISIBLE);
        Async.MAIN.removeCallbacks(HIDE);
        // Removing before posting restarts the countdown, so rapid presses keep the pill up until
        // 1800 ms after the last one.
        Async.MAIN.postDelayed(HIDE, SHOW_MS);
    }

    private static void build(Activity a) {
        // Detaches any pill still attached to an older activity's content root and cancels its
        // pending hide before new views replace the static fields.
        hide(); // force une reconstruction propre si l'activite a change
        // Sizes below are given in dp and converted to pixels, so the 260 dp bar is 520 px at
        // density 2.
        float d = a.getResources().getDisplayMetrics().density;

        LinearLayout pill = new LinearLayout(a);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setBackgroundResource(Skin.drawable(a, R.attr.dFsPanel));
        pill.setPadding((int)(22*d), (int)(14*d), (int)(22*d), (int)(14*d));

        TextView note = new TextView(a);
        note.setText("♪");
        note.setTextColor(Color.WHITE);
        note.setTextSize(26);
        Skin.font(note);
        pill.addView(note);

        bar = new VolumeBar(a);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(260*d), (int)(12*d));
        lp.leftMargin = (int)(14*d); lp.rightMargin = (int)(14*d);
        pill.addView(bar, lp);

        label = new TextView(a);
        label.setTextColor(Color.WHITE);
        label.setTextSize(18);
        label.setMinWidth((int)(60*d));
        Skin.font(label);
        pill.addView(label);

        ViewGroup root = a.findViewById(android.R.id.content);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        fl.bottomMargin = (int)(60*d);
        // The content root is a FrameLayout, so the pill is drawn above the activity's own layout,
        // centred 60 dp above the bottom edge.
        root.addView(pill, fl);
        card = pill;
    }

    static void hide() {
        Async.MAIN.removeCallbacks(HIDE);
        if (card != null && card.getParent() instanceof ViewGroup) {
            ((ViewGroup) card.getParent()).removeView(card);
        }
        // Clearing all three together keeps them consistent, so the next show rebuilds from
        // scratch.
        card = null; bar = null; label = null;
    }

    /** Barre de volume : piste discrete + remplissage blanc (rouge si muet). */
    private static final class VolumeBar extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private float level;
        private boolean muted;

        VolumeBar(Context c) { super(c); }

        void set(float level, boolean muted) {
            this.level = level;
            this.muted = muted;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // Using half the height as the corner radius gives fully round ends.
            float r = h / 2f;
            paint.setColor(0x55FFFFFF); // piste
            rect.set(0, 0, w, h);
            canvas.drawRoundRect(rect, r, r, paint);
            if (level > 0f) {
                paint.setColor(muted ? 0xFFFF8A80 : Color.WHITE);
                // The fill is at least h wide, so a small non-zero level still shows a round dot:
                // with w 520, h 24 and level 0.02, the width 10.4 is widened to 24. At level 0
                // nothing is filled, while a muted stream with a non-zero index keeps its fill in
                // the muted colour.
                rect.set(0, 0, Math.max(h, w * level), h);
                canvas.drawRoundRect(rect, r, r, paint);
            }
        }
    }
}
