/*
 * Feeds a list or grid widget with channel rows built from a list given to setItems, which also
 * asks the widget to redraw. getView either inflates a new row or reuses a recycled one, and
 * caches the row's child views in a Holder stored as the view tag. It then clears any leftover
 * translation animation and fills in the row number, name, favourite marker and logo.
 */
package com.brivetor.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptateur de la grille des chaînes. Le logo est chargé via
 * {@link LogoLoader}.
 */
final class ChannelAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Starts empty, so getCount returns 0 until setItems is first called.
     */
    private List<Channel> items = new ArrayList<>();

    ChannelAdapter(Context ctx) {
        inflater = LayoutInflater.from(ctx);
    }

    void setItems(List<Channel> newItems) {
        // The adapter keeps the caller's list object itself. newItems must not be null, or the
        // next getCount throws.
        this.items = newItems;
        notifyDataSetChanged();
    }

    @Override public int getCount() { return items.size(); }
    @Override public Channel getItem(int position) { return items.get(position); }
    /**
     * The id is just the position, so ids shift whenever the list changes.
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder h;
        // A null convertView means no recycled row is available, so views are looked up once and
        // kept in the tag for later reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_channel, parent, false);
            h = new Holder();
            h.num = convertView.findViewById(R.id.chNum);
            h.logo = convertView.findViewById(R.id.chLogo);
            h.name = convertView.findViewById(R.id.chName);
            h.fav = convertView.findViewById(R.id.chFav);
            convertView.setTag(h);
        } else {
            h = (Holder) convertView.getTag();
        }

        // On remet l'item d'aplomb et on purge l'animation de translation
        // éventuellement en cours (recyclage).
        convertView.animate().cancel();
        // A recycled row may have been left mid-animation or offset, and without this reset it
        // would be drawn displaced.
        convertView.setTranslationY(0f);

        Channel ch = items.get(position);
        // The number is the 1-based list position, not a channel attribute: position 0 shows "1".
        h.num.setText(String.valueOf(position + 1));
        h.name.setText(ch.name);
        h.fav.setVisibility(FavoritesStore.isFavorite(ch) ? View.VISIBLE : View.GONE);
        LogoLoader.load(h.logo, ch.logo);
        return convertView;
    }

    private static final class Holder {
        TextView num, name;
        ImageView logo, fav;
    }
}
