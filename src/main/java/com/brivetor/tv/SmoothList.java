package com.brivetor.tv;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Défilement animé des ListView : quand la première ligne visible avance ou recule d'un cran, les lignes
 * glissent depuis leur ancienne place (120 ms), si l'animation de focus est activée.
 */
final class SmoothList {
    private SmoothList() {}

    static void attach(ListView lv) {
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastFirst = -1;
            @Override public void onScrollStateChanged(AbsListView v, int s) {}
            @Override public void onScroll(AbsListView v, int firstVisible, int visible, int total) {
                // Seul un saut d'exactement un cran est animé.
                int prev = lastFirst;
                lastFirst = firstVisible;
                // A jump of exactly one row in either direction is animated; the first callback,
                // and larger jumps from a fling or setSelection, only update lastFirst.
                if (prev < 0 || firstVisible == prev || Math.abs(firstVisible - prev) != 1) return;
                if (!AppPrefs.focusAnim(v.getContext())) return; // animation désactivée par le réglage
                int dir = firstVisible - prev;
                View anchor = v.getChildAt(0);
                if (anchor == null) return;
                float itemH = anchor.getHeight();
                for (int i = 0; i < v.getChildCount(); i++) {
                    View child = v.getChildAt(i);
                    child.animate().cancel(); // repart de zéro si le défilement accélère
                    // Each row starts shifted one row height back toward where it was and slides
                    // to 0, which assumes all rows are as tall as the first one.
                    child.setTranslationY(dir * itemH);
                    child.animate().translationY(0f).setDuration(120).start();
                }
            }
        });
    }
}
