/*
 * Adapts a list of Programme objects to rows for an AdapterView. Each row shows the start and end
 * time as local HH:mm and a status tag. The tag comes from the programme's archive flag and from
 * ReplayStore lookups for the current channel. setChannel only stores the channel; rows use it
 * once they are rebound, for example after setItems.
 */
package com.brivetor.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Programme rows: time range · title · state tag. Knows the selected channel so it
 *  can ask the replay store which programmes were already seen or can be resumed. */
final class ProgrammeAdapter extends BaseAdapter {

    private final Context ctx;
    private final LayoutInflater inflater;
    /**
     * SimpleDateFormat is not thread-safe; here it is used only inside getView.
     */
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private List<Programme> items = new ArrayList<Programme>();
    private Channel channel;

    ProgrammeAdapter(Context ctx) {
        this.ctx = ctx;
        this.inflater = LayoutInflater.from(ctx);
    }

    void setChannel(Channel ch) { this.channel = ch; }

    void setItems(List<Programme> items) {
        // The caller's list is held directly, not copied.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override public int getCount() { return items.size(); }
    @Override public Programme getItem(int position) { return items.get(position); }
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : inflater.inflate(R.layout.item_programme, parent, false);
        Programme p = items.get(position);
        ((TextView) v.findViewById(R.id.pgTime)).setText(
                timeFmt.format(new Date(p.start)) + " – " + timeFmt.format(new Date(p.end)));
        ((TextView) v.findViewById(R.id.pgTitle)).setText(p.title);
        TextView tag = v.findViewById(R.id.pgTag);
        // Without a channel no row can be seen or resumable, so only the not-archived tag can
        // appear.
        boolean seen = channel != null && ReplayStore.isSeen(ctx, channel, p);
        long resume = channel == null ? 0 : ReplayStore.position(ctx, channel, p);
        // Tag precedence is not archived, then seen, then a resume point of at least 60 s; a
        // shorter position shows no tag.
        if (!p.archive) {
            tag.setText(R.string.replay_not_archived);
            tag.setTextColor(Skin.color(ctx, R.attr.cMuted));
            tag.setVisibility(View.VISIBLE);
        } else if (seen) {
            tag.setText("✓ Déjà vu");
            tag.setTextColor(0xFF7BD88F);
            tag.setVisibility(View.VISIBLE);
        } else if (resume >= 60_000) {
            long sec = resume / 1000;
            // For example, a resume position of 754,000 ms gives 754 s and "Reprendre à 12:34";
            // minutes are never split into hours.
            tag.setText(String.format(Locale.US, "Reprendre à %d:%02d", sec / 60, sec % 60));
            tag.setTextColor(Skin.color(ctx, R.attr.cTime));
            tag.setVisibility(View.VISIBLE);
        } else {
            // Every branch sets the visibility, and the alpha below is set on every call, so a
            // recycled row never keeps the previous row's tag or dimming.
            tag.setVisibility(View.GONE);
        }
        // Not-archived rows are informational, not playable — dim them.
        v.setAlpha(p.archive ? (seen ? 0.7f : 1f) : 0.55f);
        return v;
    }
}
