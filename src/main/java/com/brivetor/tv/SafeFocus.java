package com.brivetor.tv;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Gestionnaires de focus centralisés — garde-fous universels (TV + mobile).
 *
 * Règle générale : aucun appui de direction ne fait "disparaître" le focus. Si le voisin visuellement
 * attendu n'est pas encore attaché (le défilement RecyclerView recycle ses vues), on défile vers lui et on
 * retient le focus — au lieu de laisser Android choisir un autre élément.
 */
final class SafeFocus {
    private SafeFocus() {}

    /** GridLayout avec garde-fou : jamais de perte de focus sur déplacement haut/bas/gauche/droite. */
    static final class Grid extends GridLayoutManager {
        Grid(Context c, int span) { super(c, span); }

        @Override public View onInterceptFocusSearch(View focused, int dir) {
            View cur = findContainingItemView(focused);
            if (cur == null) return super.onInterceptFocusSearch(focused, dir);
            final int pos = getPosition(cur);
            final int span = getSpanCount();
            int target;
            switch (dir) {
                case View.FOCUS_UP:
                    // On the first row, moving up is left to the default search so focus can leave
                    // the grid.
                    if (pos < span) return super.onInterceptFocusSearch(focused, dir);
                    target = pos - span; break;
                case View.FOCUS_LEFT:
                    if (pos % span == 0) return focused;   // bord gauche → ne rien faire
                    target = pos - 1; break;
                case View.FOCUS_DOWN:
                    // Moving down from the next-to-last row into a shorter last row lands on the
                    // last item instead of leaving the grid. For example, with span 4 and 10
                    // items, position 5 goes to 9 and position 6 also goes to 9.
                    target = Math.min(pos + span, getItemCount() - 1);
                    // If the clamped target is still on the same row, there is no row below, so
                    // focus stays where it is.
                    if (target / span == pos / span) return focused;   // dernière ligne → ne rien faire
                    break;
                case View.FOCUS_RIGHT:
                    if (pos % span == span - 1) return focused;        // bord droit → ne rien faire
                    target = pos + 1; break;
                default: return super.onInterceptFocusSearch(focused, dir);
            }
            // A negative target cannot occur here, but this check also covers an empty adapter,
            // where getItemCount() - 1 is -1.
            if (target < 0 || target >= getItemCount()) return focused;
            // Reattached: hand it focus. Otherwise scroll toward it and KEEP focus (retry next frame).
            View found = findViewByPosition(target);
            if (found != null) return found;
            // scrollToPosition only asks for a new layout; keeping the current focus lets the next
            // key press find the view once it is attached.
            scrollToPosition(target);
            return focused;
        }
    }

    /** Rangée unique horizontale avec garde-fou : la gauche/droite ne fait disparaître le focus nulle part. */
    static final class Row extends LinearLayoutManager {
        Row(Context c) { super(c, HORIZONTAL, false); }

        @Override public View onInterceptFocusSearch(View focused, int dir) {
            if (dir != View.FOCUS_LEFT && dir != View.FOCUS_RIGHT) return super.onInterceptFocusSearch(focused, dir);
            View cur = findContainingItemView(focused);
            if (cur == null) return super.onInterceptFocusSearch(focused, dir);
            int target = getPosition(cur) + (dir == View.FOCUS_RIGHT ? 1 : -1);
            if (target < 0 || target >= getItemCount()) return focused;   // bord → ne rien faire
            View found = findViewByPosition(target);
            if (found != null) return found;
            scrollToPosition(target);
            return focused;
        }
    }

    /**
     * Pile verticale de rangées avec garde-fou : le haut/bas passe à la rangée voisine. Si celle-ci n'est
     * pas encore attachée ou n'a encore aucune carte, on défile dessus et on GARDE le focus (on réessaie à
     * l'appui suivant) au lieu de le perdre.
     */
    static final class Rows extends LinearLayoutManager {
        Rows(Context c) { super(c); }

        @Override public View onInterceptFocusSearch(View focused, int dir) {
            if (dir != View.FOCUS_DOWN && dir != View.FOCUS_UP) return super.onInterceptFocusSearch(focused, dir);
            View cur = findContainingItemView(focused);
            if (cur == null) return super.onInterceptFocusSearch(focused, dir);
            int target = getPosition(cur) + (dir == View.FOCUS_DOWN ? 1 : -1);
            if (target >= getItemCount()) return focused;           // bas du défilement → on reste
            // Above the first row, the default search runs so focus can move to whatever sits
            // above the list.
            if (target < 0) return super.onInterceptFocusSearch(focused, dir); // bord haut → la montée sort
            View row = findViewByPosition(target);
            // Once the neighbouring row has an attached card, the default search picks the card
            // closest on screen.
            if (row != null && hasFocusableCard(row)) return super.onInterceptFocusSearch(focused, dir);
            // La rangée voisine n'a pas encore de carte : on défile dessus en retenant le focus.
            scrollToPosition(target);
            return focused;
        }

        /** Vrai si la liste de cartes de cette rangée a au moins un enfant attaché. */
        private static boolean hasFocusableCard(View row) {
            View cards = row.findViewById(R.id.rowList);
            // Returns false when the row has no view with the id rowList, or when that view is not
            // a RecyclerView.
            return cards instanceof RecyclerView && ((RecyclerView) cards).getChildCount() > 0;
        }
    }
}
