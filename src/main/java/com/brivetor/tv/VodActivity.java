/*
 * Drives the video-on-demand home screen. It builds titled rows of VodItem cards from VodRepo,
 * VodStore and Recommender and shows them as a vertical RecyclerView of horizontal RecyclerViews,
 * with a hero banner above that mirrors the focused card. Catalog updates, typing and focus
 * changes all go through runnables on Async.MAIN that are removed and reposted, so bursts collapse
 * into one rebuild, search or hero update. rebuild compares a signature of the rows and
 * diff-applies only on change, holding back the focused row until focus leaves it. The hero
 * resolves plot, backdrop and logo on a background thread checked against a sequence number, zooms
 * the backdrop, and can start a muted preview player under a StreamGuard slot, while a grid panel
 * reuses the card adapter for full categories and a cancellable search.
 */
package com.brivetor.tv;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * VOD home: hero banner with Ken-Burns backdrop (auto-preview after 2.5 s),
 * rows (Resume → Top 10 → Recommended → Newest → per category),
 * one-row-at-a-time vertical scrolling.
 */
public class VodActivity extends BaseActivity {

    /**
     * Caps the newest rows and the category rows; a category holding more than 30 items shows its
     * first 30 plus a trailing see-all tile.
     */
    private static final int ROW_MAX = 30;
    /**
     * View types returned by CardsAdapter.getItemViewType; the shared pool raises the recycled
     * limit for T_POSTER only.
     */
    private static final int T_POSTER = 0, T_TOP = 1, T_MORE = 2;

    private RecyclerView rowsRv, gridList;
    private View gridPanel;
    private EditText input;
    private TextView status, gridTitle, gridStatus;
    private ImageView heroBg, heroLogo;
    private PlayerView heroVideo;
    private ExoPlayer preview;
    /**
     * previewGuard is true from StreamGuard.acquire until the matching release in stopPreview;
     * previewHad records whether the player ever reached buffering or ready, and is passed to that
     * release.
     */
    private boolean previewHad, previewGuard;

    private TextView heroKind, heroTitle, heroMeta, heroPlot;
    private TextView[] tabs;

    /**
     * Rows currently bound to rowsAdapter; replaced only inside applyRows, right before the diff
     * is dispatched, so positions here match what the adapter was last told.
     */
    private final List<Row> rows = new ArrayList<>();
    private RowsAdapter rowsAdapter;
    /**
     * One pool shared by every inner row list, so cards scrolled out of one row can be reused by
     * another row.
     */
    private final RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool();

    private int mode = 0; // 0 home, 1 series accueil, 2 films accueil
    private int gridMode = 0; // 0 closed, 1 search, 2 category
    /**
     * Joined signatures of the last applied rows; rebuild applies new rows only when this differs,
     * and clearing it forces the next rebuild to apply.
     */
    private String lastSignature = "";
    /**
     * Title of the row and key of the card that last took focus inside the rows; restoreFocus uses
     * them to put focus back after an apply or after a category grid closes.
     */
    private String focusRow, focusKey;
    private VodItem heroItem;
    /**
     * deferred marks a held-back update to the focused row; focusedOnce stops the automatic
     * first-card focus once set; inRows is set when a row card gains focus and cleared when a tab,
     * the search tab or a hero button does.
     */
    private boolean deferred, focusedOnce, inRows;

    /**
     * Debounce targets: callers remove and then repost these, so a burst of events leads to a
     * single run.
     */
    private final Runnable rebuildTask = new Runnable() { @Override public void run() { rebuild(); } };
    private final Runnable searchTask = new Runnable() { @Override public void run() { runSearch(); } };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_vod);
        rowsRv = findViewById(R.id.vodRows);
        gridList = findViewById(R.id.gridList);
        gridPanel = findViewById(R.id.gridPanel);
        input = findViewById(R.id.searchInput);
        status = findViewById(R.id.vodStatus);
        gridTitle = findViewById(R.id.gridTitle);
        gridStatus = findViewById(R.id.gridStatus);
        heroBg = findViewById(R.id.heroBg);
        heroVideo = findViewById(R.id.heroVideo);
        heroLogo = findViewById(R.id.heroLogo);
        // Initialises the repository with this context before the VodRepo.supported and
        // ensureLoaded calls further down.
        VodRepo.init(this);
        heroKind = findViewById(R.id.heroKind);
        heroTitle = findViewById(R.id.heroTitle);
        heroMeta = findViewById(R.id.heroMeta);
        heroPlot = findViewById(R.id.heroPlot);

        // The index into tabs equals the mode value, so tabs[mode] is always the selected tab.
        tabs = new TextView[] { findViewById(R.id.tabHome), findViewById(R.id.tabSeries), findViewById(R.id.tabFilms) };

        // Keeps up to 40 idle poster cards in the shared pool; the other view types keep the
        // pool's default limit.
        pool.setMaxRecycledViews(T_POSTER, 40);
        rowsRv.setLayoutManager(new SafeFocus.Rows(this));
        // size the bottom padding from the real viewport so the last row always
        // lands mid-screen whatever the TV's overscan/resolution
        rowsRv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int bm,
                                                 int pl, int pt, int pr, int pb) {
                // Viewport height minus 215 dp, but never below 30 dp. Example: a list 1080 px
                // tall at density 2 gets 1080 − 430 = 650 px of bottom padding.
                int extra = Math.max(dp(30), bm - t - dp(215));
                // Setting the padding only when it differs stops the resulting relayout from
                // triggering this listener again and again.
                if (rowsRv.getPaddingBottom() != extra) rowsRv.setPadding(0, 0, 0, extra);
            }
        });
        rowsRv.setItemViewCacheSize(3);
        rowsAdapter = new RowsAdapter();
        rowsRv.setAdapter(rowsAdapter);
        // No item animator, so rows changed by diff updates appear at once without change
        // animations.
        rowsRv.setItemAnimator(null);

        gridList.setLayoutManager(new SafeFocus.Grid(this, 7));
        gridList.setItemAnimator(null);

        // Each listener captures its own copy m, since Java lambdas and anonymous classes cannot
        // capture the changing loop variable i.
        for (int i = 0; i < tabs.length; i++) {
            final int m = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { setMode(m); }
            });
        }
        tabs[mode].setSelected(true);
        findViewById(R.id.tabSearch).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openSearch(); }
        });

        // track vertical focus region so rebuilds/resumes never steal it
        View.OnFocusChangeListener outOfRows = new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) inRows = false;
            }
        };
        // Every focusable view outside the rows clears inRows, so rebuilds and restoreFocus leave
        // focus alone once the user has moved up to the tabs or the hero.
        for (TextView t : tabs) t.setOnFocusChangeListener(outOfRows);
        findViewById(R.id.tabSearch).setOnFocusChangeListener(outOfRows);
        findViewById(R.id.heroPlay).setOnFocusChangeListener(outOfRows);
        findViewById(R.id.heroInfo).setOnFocusChangeListener(outOfRows);
        findViewById(R.id.heroPlay).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (heroItem == null) return;
                // On a series, Play opens the detail page with autoplay true; on a movie it
                // records it as recent and starts the player at once.
                if (heroItem.series) openDetail(heroItem, true);
                else playMovie(heroItem);
            }
        });
        findViewById(R.id.heroInfo).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (heroItem != null) openDetail(heroItem, false); }
        });

        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                // Each keystroke restarts a 300 ms timer, so runSearch runs once typing pauses.
                Async.MAIN.removeCallbacks(searchTask);
                Async.MAIN.postDelayed(searchTask, 300);
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
                // Both the search and the done key run the search immediately instead of waiting
                // for the debounce.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    hideIme();
                    runSearch();
                    // This runs synchronously right after posting the search. It focuses whatever
                    // grid cells exist from the previous result, if any; the new result takes the
                    // focus over when it replaces them.
                    if (gridList.getChildCount() > 0) gridList.getChildAt(0).requestFocus();
                    return true;
                }
                return false;
            }
        });

        // Without provider support the screen shows only a message and sets up no listener or
        // rows; onResume checks the same condition and skips its work.
        if (!VodRepo.supported()) {
            showStatus(getString(R.string.vod_unsupported));
            findViewById(R.id.hero).setVisibility(View.INVISIBLE);
            return;
        }
        VodRepo.ensureLoaded();
        // Each catalog change moves a pending rebuild to 400 ms from now, so a run of partial
        // loads causes one rebuild per quiet period.
        VodRepo.setListener(new Runnable() {
            @Override public void run() {
                Async.MAIN.removeCallbacks(rebuildTask);
                Async.MAIN.postDelayed(rebuildTask, 400);
                // live filtering: keep the search grid current as the catalog loads
                if (gridMode == 1) {
                    Async.MAIN.removeCallbacks(searchTask);
                    Async.MAIN.postDelayed(searchTask, 400);
                }
            }
        });
        // Builds rows from whatever is already available, without waiting for the listener to
        // fire.
        rebuild();
    }

    @Override protected void onResume() {
        super.onResume();
        if (rowsAdapter != null && VodRepo.supported()) {
            // Rebuild first so the resume row reflects anything just played; the loop below then
            // rebinds cards already on screen, whose rows keep equal signatures and so are not
            // rebound by the diff.
            rebuild();
            // progress (screen may have just come back from the player)
            for (int i = 0; i < rowsRv.getChildCount(); i++) {
                // Only children currently attached are refreshed; rows bound later read fresh
                // progress in onBindViewHolder anyway.
                RecyclerView inner = rowsRv.getChildAt(i).findViewById(R.id.rowList);
                if (inner != null && inner.getAdapter() != null)
                    inner.getAdapter().notifyItemRangeChanged(0, inner.getAdapter().getItemCount());
            }
            if (gridList.getAdapter() != null)
                gridList.getAdapter().notifyItemRangeChanged(0, gridList.getAdapter().getItemCount());
        }
    }

    /**
     * Stops the preview player and the backdrop zoom whenever the activity leaves the foreground.
     */
    @Override protected void onPause() {
        stopPreview();
        if (kenBurns != null) kenBurns.cancel();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Removes pending runnables and the repository listener, so nothing posted from here runs
        // against a destroyed activity.
        Async.MAIN.removeCallbacks(rebuildTask);
        Async.MAIN.removeCallbacks(searchTask);
        Async.MAIN.removeCallbacks(heroTask);
        VodRepo.setListener(null);
        super.onDestroy();
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // PosterLoader is trimmed at TRIM_MEMORY_RUNNING_LOW and at every higher level.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
            PosterLoader.trim();
    }

    @Override public void onBackPressed() {
        // Back first closes an open grid; only from the rows does it leave the activity, with its
        // own transition.
        if (gridMode != 0) { closeGrid(); return; }
        finish();
        overridePendingTransition(R.anim.vod_home_in, R.anim.vod_out);
    }

    // ---- rows ----

    private void setMode(int m) {
        // Reselecting the current tab does nothing. Otherwise the signature is cleared so the new
        // tab's rows apply even if they match, focus memory is reset so the first card takes
        // focus, and heroItem is cleared so the hero shows the first item.
        if (m == mode) return;
        tabs[mode].setSelected(false);
        mode = m;
        tabs[mode].setSelected(true);
        lastSignature = ""; // force apply on next rebuild
        focusRow = null; focusedOnce = false;
        heroItem = null;
        rebuild();
    }

    /**
     * Assembles rows for the current mode, applies them only when their signature changed, seeds
     * the hero, refreshes recommendations and sets the status line; runs directly, from
     * rebuildTask and from onResume.
     */
    private void rebuild() {
        List<Row> now = new ArrayList<>();
        Recommender.Result rec = Recommender.cached();
        if (mode == 0) {
            // Row order here is the display order; add drops empty lists, so a row appears only
            // when it has items.
            add(now, "Reprendre la lecture", VodStore.recent(this), false, false, null);
            add(now, top10Title(false), VodRepo.top10Popular(false), true, false, null);
            add(now, top10Title(true), VodRepo.top10Popular(true), true, true, null);
            if (rec != null) {
                add(now, "Recommandé pour vous", rec.mixed, false, false, null);
                if (rec.becauseTitle != null)
                    add(now, "Parce que vous avez aimé « " + rec.becauseTitle + " »",
                            rec.because, false, rec.becauseSeries, null);
            }
            add(now, "Nouveautés Films", VodRepo.newest(false, ROW_MAX), false, false, null);
            add(now, "Nouveautés Séries", VodRepo.newest(true, ROW_MAX), false, true, null);
            List<VodRepo.Cat> fc = VodRepo.cats(false), sc = VodRepo.cats(true);
            // Interleaves categories as film 0, series 0, film 1, series 1 and so on, carrying on
            // with the longer list once the shorter one runs out.
            for (int i = 0; i < Math.max(fc.size(), sc.size()); i++) {
                if (i < fc.size()) addCat(now, false, fc.get(i), "Films · ");
                if (i < sc.size()) addCat(now, true, sc.get(i), "Séries · ");
            }
        } else {
            // Mode 1 means series and mode 2 films; these tabs have no resume row and no category
            // prefix.
            boolean series = mode == 1;
            add(now, top10Title(series), VodRepo.top10Popular(series), true, series, null);
            if (rec != null) add(now, "Recommandé pour vous",
                    series ? rec.series : rec.films, false, series, null);
            add(now, series ? "Nouveautés Séries" : "Nouveautés Films", VodRepo.newest(series, ROW_MAX), false, series, null);
            for (VodRepo.Cat c : VodRepo.cats(series)) addCat(now, series, c, "");
        }

        StringBuilder sig = new StringBuilder();
        for (Row r : now) sig.append(r.signature()).append(';');
        // Example: two loads that give the same titles, counts and end items produce the same
        // string, so the adapter is left untouched.
        boolean changed = !sig.toString().equals(lastSignature);
        if (changed) {
            lastSignature = sig.toString();
            applyRows(now);
        }

        // Seeds the hero with the first card of the first row when nothing is shown yet, as on
        // first load or after setMode.
        if (heroItem == null && !rows.isEmpty() && !rows.get(0).items.isEmpty())
            showHero(rows.get(0).items.get(0));

        // Recommendations refresh once loading has finished or once films exist, and Recommender
        // is handed rebuildTask.
        if (!VodRepo.isLoading() || !VodRepo.all(false).isEmpty())
            Recommender.refresh(this, rebuildTask);

        // Status priority: repository error first, then the loading text when no rows exist, then
        // the no-content text, otherwise hidden.
        if (VodRepo.error() != null) showStatus(VodRepo.error());
        else if (rows.isEmpty() && VodRepo.isLoading()) showStatus(getString(R.string.vod_loading));
        else if (rows.isEmpty()) showStatus(getString(R.string.vod_no_fr));
        else showStatus(null);
    }

    /** Diff-apply new rows, never displacing the row the user is reading. */
    private void applyRows(List<Row> now) {
        // next is a copy, so swapping in the old focused row below does not alter the caller's
        // list.
        final List<Row> old = new ArrayList<>(rows);
        final List<Row> next = new ArrayList<>(now);
        boolean first = old.isEmpty();
        // Holding back applies only after the first apply, and only while focus is really on a row
        // card.
        if (!first && inRows && rowsRv.hasFocus() && focusRow != null) {
            // keep the focused row untouched (in place) if its content changed
            for (int i = 0; i < next.size(); i++) {
                if (next.get(i).title.equals(focusRow)) {
                    // When the focused row's content changed, the old Row object takes its slot,
                    // so DiffUtil sees equal contents and leaves it bound. Example: Nouveautés
                    // Films grows from 29 to 30 items while focused; the 29-item row stays until
                    // focus moves to another row.
                    for (Row o : old) if (o.title.equals(focusRow)
                            && !o.signature().equals(next.get(i).signature())) {
                        next.set(i, o);
                        deferred = true; // re-applied once focus moves to another row
                    }
                }
            }
        }
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return old.size(); }
            @Override public int getNewListSize() { return next.size(); }
            // Rows are matched by title, so a title that changes between builds counts as one
            // removal plus one insertion.
            @Override public boolean areItemsTheSame(int o, int n) {
                return old.get(o).title.equals(next.get(n).title);
            }
            @Override public boolean areContentsTheSame(int o, int n) {
                // Identity catches the held-back row; otherwise equal signatures mean the row is
                // not rebound.
                return old.get(o) == next.get(n)
                        || old.get(o).signature().equals(next.get(n).signature());
            }
        }, false);
        rows.clear();
        rows.addAll(next);
        // Indices may have shifted, so alignRow must be allowed to scroll again even to the same
        // index.
        alignedRow = -1;
        diff.dispatchUpdatesTo(rowsAdapter);
        // Focus is placed automatically only on the first apply or while no card has been focused
        // yet; later applies never move it.
        if (first || !focusedOnce) restoreFocus();
    }

    /**
     * Calls top10Popular for the same kind first and ignores its result, so popularMatched is read
     * right after that call.
     */
    private static String top10Title(boolean series) {
        // at least 3 matched popularity entries → "en France cette semaine" wording
        VodRepo.top10Popular(series);
        boolean real = VodRepo.popularMatched >= 3;
        return series
                ? (real ? "Top 10 des séries en France cette semaine" : "Top 10 des séries du moment")
                : (real ? "Top 10 des films en France cette semaine" : "Top 10 des films du moment");
    }

    private static void add(List<Row> out, String title, List<VodItem> items,
                            boolean top10, boolean series, String catId) {
        // Empty lists produce no row, so no title ever appears over an empty list.
        if (items.isEmpty()) return;
        out.add(new Row(title, items, top10, series, catId, false));
    }

    private static void addCat(List<Row> out, boolean series, VodRepo.Cat c, String prefix) {
        // skip generic provider buckets that just mirror the automatic rows above
        String name = clean(c.name);
        // Example: a category cleaned to "Nouveautés Action" or "Latest movies" matches and is
        // dropped.
        if (name.toLowerCase(Locale.ROOT).matches(".*(latest|nouveaut|recent|récent).*")) return;
        List<VodItem> all = VodRepo.category(series, c.id);
        if (all.isEmpty()) return;
        // A row keeps at most 30 items; openCategory later reloads the full list from VodRepo.
        // Copying the subList keeps the row from holding a view into the repository list.
        boolean more = all.size() > ROW_MAX;
        List<VodItem> shown = more ? new ArrayList<>(all.subList(0, ROW_MAX)) : all;
        // The title is prefix plus cleaned name, such as "Films · Action" on the home tab, and it
        // also serves as the row's identity in the diff and in focus memory.
        out.add(new Row(prefix + name, shown, false, series, c.id, more));
    }

    /** Strip provider prefixes, keep the clean French category title. */
    static String clean(String name) {
        // Removes one leading tag: an optional VOD, SRS, SERIES, SÉRIES or FILMS word, an optional
        // | : or - separator, then FR or FRANCE and another optional separator, ignoring case.
        // Example: "FILMS FR: DRAME DE GUERRE" becomes "DRAME DE GUERRE"; without FR or FRANCE
        // nothing is stripped.
        String s = name.replaceFirst("(?i)^\\s*(VOD|SRS|SERIES|SÉRIES|FILMS)?\\s*[|:\\-]?\\s*(FRANCE|FR)\\b\\s*[|:\\-]?\\s*", "").trim();
        // When stripping leaves nothing, as for a name that is only "FR", the whole trimmed name
        // is used.
        if (s.isEmpty()) s = name.trim();
        // Only names with no lowercase letters are recased; mixed-case names are returned
        // unchanged.
        if (s.equals(s.toUpperCase(Locale.ROOT))) { // all caps → title case
            StringBuilder sb = new StringBuilder();
            // Splitting on single spaces and skipping empty pieces also collapses repeated spaces.
            for (String w : s.toLowerCase(Locale.ROOT).split(" ")) {
                if (w.isEmpty()) continue;
                // Words of up to three letters stay upper case, except the listed ones, which get
                // a capital initial. Example: "DRAME DE GUERRE" becomes "Drame De Guerre" and
                // "ACTION TV" becomes "Action TV".
                boolean acronym = w.length() <= 3 && !w.matches("(de|la|le|et|du|des|les|war)");
                sb.append(sb.length() > 0 ? " " : "")
                        .append(acronym ? w.toUpperCase(Locale.ROOT)
                                : Character.toUpperCase(w.charAt(0)) + w.substring(1));
            }
            s = sb.toString();
        }
        return s;
    }

    private void showStatus(String msg) {
        status.setVisibility(msg == null ? View.GONE : View.VISIBLE);
        if (msg != null) status.setText(msg);
    }

    private void restoreFocus() {
        // Never moves focus while a grid is open or before any rows exist.
        if (gridMode != 0 || rows.isEmpty()) return;
        if (focusedOnce && !inRows) return; // user went to nav bar / hero
        int row = 0, item = 0;
        // After the first focus, the remembered row is found by title, with the last match
        // winning, and the card by key; an unknown key falls back to the row's first card.
        if (focusedOnce && focusRow != null) {
            row = -1;
            for (int i = 0; i < rows.size(); i++) if (rows.get(i).title.equals(focusRow)) row = i;
            if (row < 0) return; // row vanished; leave focus where it is
            List<VodItem> l = rows.get(row).items;
            for (int i = 0; i < l.size(); i++) if (l.get(i).key().equals(focusKey)) item = i;
        }
        // Set before focusing, so later applies stop forcing focus even if focusCard finds no
        // view.
        focusedOnce = true;
        focusCard(row, item);
    }

    /**
     * Scrolls in two stages, each posted to run after the next layout: the outer list brings the
     * row into view so its holder exists, then the inner list brings the card in so it can take
     * focus. If either holder is still missing, nothing is focused.
     */
    private void focusCard(final int row, final int item) {
        rowsRv.scrollToPosition(row);
        rowsRv.post(new Runnable() {
            @Override public void run() {
                RecyclerView.ViewHolder vh = rowsRv.findViewHolderForAdapterPosition(row);
                if (vh == null) return;
                final RecyclerView inner = vh.itemView.findViewById(R.id.rowList);
                inner.scrollToPosition(item);
                inner.post(new Runnable() {
                    @Override public void run() {
                        RecyclerView.ViewHolder c = inner.findViewHolderForAdapterPosition(item);
                        if (c != null) c.itemView.requestFocus();
                    }
                });
            }
        });
    }

    /**
     * Index last scrolled to by alignRow; -1 lets the next call scroll. applyRows resets it
     * whenever rows change.
     */
    private int alignedRow = -1;

    /** One-row-at-a-time vertical alignment (slow caret smooth scroll). */
    private void alignRow(Row r) {
        // Row has no equals override, so the lookup is by identity; unknown rows and the already
        // aligned row are ignored, so moving focus within one row starts no scroll.
        int idx = rows.indexOf(r);
        if (idx < 0 || idx == alignedRow) return;
        alignedRow = idx;
        LinearSmoothScroller s = new LinearSmoothScroller(this) {
            // Puts the target row's top edge at the top of the list.
            @Override protected int getVerticalSnapPreference() { return SNAP_TO_START; }
            @Override protected float calculateSpeedPerPixel(DisplayMetrics dm) {
                // 45 ms per inch of travel, against the 25 ms per inch LinearSmoothScroller uses
                // by default, so about 1.8 times slower; at 320 dpi that is about 0.14 ms per
                // pixel.
                return 45f / dm.densityDpi; // slower than default = cinematic caret
            }
        };
        s.setTargetPosition(idx);
        rowsRv.getLayoutManager().startSmoothScroll(s);
    }

    /**
     * Converts dp to pixels, truncating; dp(215) at density 2 is 430.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    /**
     * Shows or hides a card's focus ring; cards whose layout has no ring are left as they are.
     */
    static void ring(View card, boolean on) {
        View r = card.findViewById(R.id.vodRing);
        if (r != null) r.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    }

    // ---- hero banner ----

    /** Debounced focus → hero. Cancelled on every new focus so a long vertical
     *  scroll never hammers the provider per row passed. */
    private final Runnable heroTask = new Runnable() {
        // Runs 400 ms after a card gains focus; each new focus removes the previous post, so only
        // the last focused item reaches showHero.
        @Override public void run() { if (pendingHero != null) showHero(pendingHero); }
    };
    /**
     * Last focused card, read by heroTask when it fires.
     */
    private VodItem pendingHero;
    /**
     * Bumped on each uncached hero load; background work compares its captured value to drop stale
     * items. Volatile because HERO_EX and VodRepo.INFO_EX threads read it.
     */
    private volatile int heroSeq;
    /**
     * Single static thread, so hero lookups from all instances of this screen run one at a time in
     * request order.
     */
    private static final ExecutorService HERO_EX
            = Executors.newSingleThreadExecutor();
    /** Resolved plot + backdrop + logo per item so revisits are instant. */
    private static final LruCache<String, String[]> HERO_CACHE
            = new LruCache<String, String[]>(300);

    /**
     * Updates the hero text at once, schedules the preview, then fills plot, backdrop and logo
     * either from HERO_CACHE, keyed by item key and holding plot, backdrop and logo in that order,
     * or from a background lookup. Ignored while a grid is open.
     */
    private void showHero(final VodItem it) { // it never null here
        if (gridMode != 0) return;
        boolean changed = heroItem != it;
        heroItem = it;
        // Only a different item stops the preview and puts the title text back in place of a logo;
        // showing the same item again keeps both.
        if (changed) { stopPreview(); heroLogo.setVisibility(View.GONE); heroTitle.setVisibility(View.VISIBLE); }
        heroKind.setText(it.series ? "SÉRIE" : "FILM");
        heroTitle.setText(it.name);
        // Titles longer than 26 characters use 24 sp, others 30 sp; setTextSize(float) takes sp.
        heroTitle.setTextSize(it.name.length() > 26 ? 24 : 30);
        heroMeta.setText(meta(it));

        // muted inline preview of the stream after a pause
        if (AppPrefs.vodPreview(this)) {
            // Every hero update restarts the 2.5 s countdown, so a preview starts only once focus
            // rests on one item.
            Async.MAIN.removeCallbacks(previewStart);
            Async.MAIN.postDelayed(previewStart, 2500);
        }

        String[] cached = HERO_CACHE.get(it.key());
        heroPlot.setText(cached != null ? cached[0]
                : (it.plot != null ? it.plot : ""));
        // A cache hit skips the background lookup and leaves heroSeq unchanged.
        if (cached != null) { setBackdrop(cached[1], it); setLogo(cached[2], it); return; }
        // provider thumbnails are small/ugly: show the smallest we have now and
        // swap a hi-res fanart in once something good resolves
        if (it.backdrop != null) setBackdrop(it.backdrop, it);
        // Captured sequence number; any later uncached showHero increments heroSeq and makes this
        // task stop at its next check.
        final int seq = ++heroSeq;
        // Config and the TMDB key are read here on the main thread and captured for the worker.
        final Config cfg = ChannelRepository.config();
        final String tmdbKey = AppPrefs.tmdbKey(this);
        HERO_EX.execute(new Runnable() {
            @Override public void run() {
                // A task queued behind newer ones returns before any lookup.
                if (seq != heroSeq) return; // user moved on
                String plot = it.plot != null ? it.plot : "";
                String bd = it.backdrop;
                String tmdbId = null;
                try {
                    // Movies take plot, backdrop and TMDB id from movieInfo; an empty plot or a
                    // null backdrop keeps the item's own value.
                    if (!it.series) {
                        VodRepo.MovieInfo mi = VodRepo.movieInfo(cfg, it);
                        if (!mi.plot.isEmpty()) plot = mi.plot;
                        if (mi.backdrop != null) bd = mi.backdrop;
                        tmdbId = mi.tmdbId;
                    } else {
                        // no heavyweight detail round-trip for series — external art by name
                        if (bd == null) { ExtArt.Art art = ExtArt.series(it.name, it.year); if (art != null) bd = art.backdrop; }
                        // reuse ids the detail page already resolved, never fetch
                        VodRepo.SeriesInfo si = VodRepo.cachedSeries(it);
                        if (si != null) tmdbId = si.tmdbId;
                    }
                } catch (Exception ignored) { }
                // hero logo from TMDB (best-effort)
                String logo = seq == heroSeq ? TmdbArt.logo(tmdbKey, it, tmdbId) : null;
                // The logo is looked up only while this is still the latest hero load, otherwise
                // null is stored; the results go into HERO_CACHE in both cases.
                final String fp = plot, fb = bd, fl = logo;
                HERO_CACHE.put(it.key(), new String[] { fp, fb, fl });
                // series: warm the episodes/seasons in the background so the
                // detail page is ready the moment the user opens it
                if (it.series && seq == heroSeq) {
                    // Series details are requested on VodRepo.INFO_EX and the result is not used
                    // here; the task checks heroSeq again first, so it is skipped if the user
                    // moved on while it waited.
                    VodRepo.INFO_EX.execute(new Runnable() { @Override public void run() {
                        if (seq != heroSeq) return;
                        try { VodRepo.seriesInfo(cfg, it); } catch (Exception ignored) { }
                    } });
                }
                // UI changes go back to the main thread and apply only while the same item is
                // still in the hero.
                Async.MAIN.post(new Runnable() { @Override public void run() {
                    if (heroItem != it) return;
                    heroPlot.setText(fp);
                    setBackdrop(fb, it);
                    setLogo(fl, it);
                } });
            }
        });
    }

    /**
     * Loads the logo at 660 px; once shown, and only if the item is still current, the logo fades
     * in over 250 ms and the text title is hidden.
     */
    private void setLogo(String url, VodItem it) {
        if (url == null) return; // keep the title text
        PosterLoader.load(heroLogo, url, 660, new PosterLoader.Done() {
            @Override public void shown(boolean fromCache) {
                if (heroItem != it) return;
                heroLogo.setVisibility(View.VISIBLE);
                // swap title text for the logotype
                heroTitle.setVisibility(View.GONE);
                heroLogo.setAlpha(0f);
                heroLogo.animate().alpha(1f).setDuration(250).start();
            }
        });
    }

    /**
     * Running backdrop zoom; cancelled before each new zoom, before each new image and in onPause.
     */
    private ValueAnimator kenBurns;
    /**
     * URL currently loaded into heroBg; a repeat call with the same URL returns early, so the
     * image is not reloaded and its fade and zoom do not restart.
     */
    private String heroUrl;
    /**
     * Target backdrop opacity, 0.35 for a poster fallback and 1 otherwise; stopPreview restores it
     * when the video goes away.
     */
    private float heroBgAlpha = 1f;

    private void setBackdrop(String url, VodItem it) {
        boolean fallback = false;
        // Without a backdrop the poster is used; without either, the backdrop fades out and
        // heroUrl is cleared, so any later URL loads again.
        if (url == null) { url = it.poster; fallback = true; }
        if (url == null) { heroBg.animate().alpha(0f).setDuration(200).start(); heroUrl = null; return; }
        // fallback to the provider poster: already bounded, load as-is
        if (!fallback) url = PosterLoader.hiRes(url);
        if (url.equals(heroUrl)) return;
        heroUrl = url;
        // Cancels a running fade, clears the start delay left by the preview fade-out, and hides
        // the view until the new image arrives.
        heroBg.animate().cancel();
        heroBg.animate().setStartDelay(0);
        heroBg.setAlpha(0f);
        if (kenBurns != null) kenBurns.cancel();
        final boolean fb = fallback;
        // Requests the image at up to 1920 px; the callback sets the alpha and restarts the zoom.
        PosterLoader.load(heroBg, url, 1920, new PosterLoader.Done() {
            @Override public void shown(boolean fromCache) {
                heroBgAlpha = fb ? 0.35f : 1f; // poster fallback is washed out
                // only fade in if the preview isn't already owning the image
                if (preview == null) heroBg.animate().alpha(heroBgAlpha)
                        .setDuration(fromCache ? 150 : 350).start();
                // The zoom restarts on every shown image, whether or not a preview is covering it.
                startKenBurns();
            }
        });
    }

    /** Slow 1.0→1.08 centered zoom over 22 s. */
    private void startKenBurns() {
        // Uses MATRIX scale mode and computes the centre-crop scale itself; it returns early while
        // the drawable or the view has no size yet.
        if (kenBurns != null) kenBurns.cancel();
        Drawable d = heroBg.getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || heroBg.getWidth() == 0) return;
        heroBg.setScaleType(ImageView.ScaleType.MATRIX);
        final float vw = heroBg.getWidth(), vh = heroBg.getHeight();
        final float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // Example: a 1920×1080 view and a 1280×720 image give base 1.5; at the end value 1.08 the
        // scale is 1.62, the image measures 2073.6×1166.4 and is shifted by (−76.8, −43.2).
        final float base = Math.max(vw / dw, vh / dh); // centerCrop scale
        final Matrix m = new Matrix();
        kenBurns = ValueAnimator.ofFloat(1f, 1.08f);
        // Constant rate for 22 s, played once; the last update leaves the image at 1.08.
        kenBurns.setDuration(22000);
        kenBurns.setInterpolator(new LinearInterpolator());
        kenBurns.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                float s = base * (float) a.getAnimatedValue();
                m.setScale(s, s);
                // Recentres the scaled image on every frame, so the zoom grows from the middle.
                m.postTranslate((vw - dw * s) / 2f, (vh - dh * s) / 2f);
                heroBg.setImageMatrix(m);
            }
        });
        kenBurns.start();
    }

    // ---- hero auto-preview ----

    private final Runnable previewStart = new Runnable() { @Override public void run() { startPreview(); } };
    /**
     * previewEnd ends a running preview once its time is up; stopPreview removes both runnables.
     */
    private final Runnable previewEnd = new Runnable() { @Override public void run() { stopPreview(); } };

    /**
     * Runs from previewStart and returns when there is no hero item, a grid is open, the window
     * lacks focus or a preview already exists. It picks a stream and start offset from cached data
     * only, takes a StreamGuard slot, and creates the player after the returned wait.
     */
    private void startPreview() {
        final VodItem it = heroItem;
        if (it == null || gridMode != 0 || !hasWindowFocus() || preview != null) return;
        Config cfg = ChannelRepository.config();
        String url;
        final long at;
        if (!it.series) {
            VodRepo.MovieInfo mi = VodRepo.cachedMovie(it);
            VodItem v = it;
            // Uses the first version whose label has no 4K, CAM, HDTS or HDR; if all are excluded
            // or there are none, the item itself plays.
            for (VodItem x : VodRepo.versions(it)) {
                String lb = VodRepo.versionLabel(x);
                if (lb.contains("4K") || lb.matches(".*(CAM|HDTS|HDR).*")) continue;
                v = x; break;
            }
            url = VodRepo.streamUrl(cfg, false, v.id, v.ext);
            // Movies over 20 minutes start a quarter of the way in, others at 8 minutes. Example:
            // a 120-minute film starts at 120 × 60000 × 0.25 = 1,800,000 ms, which is 30 minutes.
            at = mi != null && mi.durationMin > 20 ? (long) (mi.durationMin * 60000L * 0.25) : 480000;
        } else {
            VodRepo.SeriesInfo si = VodRepo.cachedSeries(it);
            if (si == null || si.seasons.isEmpty()) return; // never fetch just for a preview
            // Plays the first episode of the first season entry in the map's key order.
            VodRepo.Episode ep = si.seasons.firstEntry().getValue().get(0);
            url = VodRepo.streamUrl(cfg, true, ep.id, ep.ext);
            // Episodes over 10 minutes start 30% in, others at 5 minutes; a 45-minute episode
            // starts at 810,000 ms.
            at = ep.durationMin > 10 ? (long) (ep.durationMin * 60000L * 0.3) : 300000;
        }
        final String fUrl = url;
        final long fAt = at;
        // no preview on the host while the relay tuner is active
        if (Role.HOST && RelayTuner.active()) return;
        // acquire returns how long to wait before playback, and is given a callback that stops
        // this preview.
        final long wait = StreamGuard.acquire(this, new Runnable() {
            @Override public void run() { stopPreview(); }
        });
        // Marks the slot as held, so stopPreview releases it exactly once even if the delayed
        // start never creates a player.
        previewGuard = true;
        previewHad = false;
        Async.MAIN.postDelayed(new Runnable() { @Override public void run() {
            // Checks again after the wait: the hero may have changed, stopPreview may have
            // released the slot, or a player may already exist.
            if (heroItem != it || !previewGuard || preview != null) return;
            preview = PlayerFactory.createVod(VodActivity.this, 10000, 10000);
            preview.setVolume(0f);
            heroVideo.setVisibility(View.VISIBLE);
            heroVideo.setPlayer(preview);
            preview.setMediaItem(MediaItem.fromUri(fUrl));
            // PREVIOUS_SYNC lets the seek land on the sync frame at or before the offset instead
            // of decoding up to the exact position.
            preview.setSeekParameters(SeekParameters.PREVIOUS_SYNC);
            preview.seekTo(fAt);
            preview.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int s) {
                    // Either state counts as having used the stream, and the flag goes with the
                    // slot release.
                    if (s == Player.STATE_BUFFERING) previewHad = true;
                    if (s == Player.STATE_READY) previewHad = true;
                }
                @Override public void onRenderedFirstFrame() {
                    heroBg.animate().cancel();
                    // Once video frames render, the backdrop waits 600 ms and then fades out over
                    // 700 ms, leaving only the video.
                    heroBg.animate().alpha(0f).setStartDelay(600).setDuration(700).start();
                }
                // Any playback error removes the preview and frees its slot.
                @Override public void onPlayerError(PlaybackException err) { stopPreview(); }
            });
            preview.prepare();
            preview.setPlayWhenReady(true);
            // Caps each preview at 45 s from the moment the player is created.
            Async.MAIN.removeCallbacks(previewEnd);
            Async.MAIN.postDelayed(previewEnd, 45000); // previews are short — free the slot
        } }, wait);
    }

    /**
     * Can run any number of times: each step checks its own state, the backdrop alpha is restored
     * only if a player existed, and the StreamGuard slot is released only while previewGuard is
     * set.
     */
    private void stopPreview() {
        Async.MAIN.removeCallbacks(previewStart);
        Async.MAIN.removeCallbacks(previewEnd);
        if (heroVideo != null) { heroVideo.setPlayer(null); heroVideo.setVisibility(View.INVISIBLE); }
        // Restoring heroBgAlpha undoes the fade-out that onRenderedFirstFrame started.
        if (heroBg != null && preview != null) { heroBg.animate().cancel(); heroBg.animate().setStartDelay(0); heroBg.setAlpha(heroBgAlpha); }
        if (preview != null) { preview.release(); preview = null; }
        if (previewGuard) { previewGuard = false; StreamGuard.release(this, previewHad); previewHad = false; }
    }

    /** Poster focus: gentle scale (1.1) plus a slow, subtle pan of the
     *  artwork inside the unchanged frame. */
    static void parallax(View card, boolean on) {
        // The running pan animator is kept in the poster's tag under R.id.vodPoster, so every call
        // first cancels the previous one; turning off eases scale and offset back over 200 ms.
        ImageView img = card.findViewById(R.id.vodPoster);
        if (img == null) return;
        Object old = img.getTag(R.id.vodPoster);
        if (old instanceof Animator) ((Animator) old).cancel();
        img.setTag(R.id.vodPoster, null);
        if (!on) {
            img.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setDuration(200).start();
            return;
        }
        float d = card.getResources().getDisplayMetrics().density;
        img.animate().scaleX(1.1f).scaleY(1.1f).setDuration(300).start();
        // Pans between (−4 dp, +3 dp) and (+4 dp, −3 dp), reversing every 2.6 s until cancelled;
        // at density 2 that is ±8 px across and ±6 px up and down.
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(img,
                PropertyValuesHolder.ofFloat("translationX", -4 * d, 4 * d),
                PropertyValuesHolder.ofFloat("translationY", 3 * d, -3 * d));
        a.setDuration(2600);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setRepeatMode(ValueAnimator.REVERSE);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        a.start();
        img.setTag(R.id.vodPoster, a);
    }

    /**
     * Joins the present parts with "  ·  ": recent flag, year, rating, up to two genres and tags.
     * Example: recent, no year, rating 7.46 and genre "Drame, Thriller / Crime" give "Nouveau  ·
     * ★ 7.5  ·  Drame, Thriller".
     */
    static String meta(VodItem it) {
        StringBuilder sb = new StringBuilder();
        if (it.isRecent()) sb.append("Nouveau");
        if (!it.year.isEmpty()) sb.append(sb.length() > 0 ? "  ·  " : "").append(it.year);
        // Locale.US keeps a decimal point whatever the device language.
        if (it.rating > 0) sb.append(sb.length() > 0 ? "  ·  " : "").append("★ ")
                .append(String.format(Locale.US, "%.1f", it.rating));
        if (!it.genre.isEmpty()) {
            // Splits on commas or slashes with any spaces around them; only the first two pieces
            // are shown.
            String[] g = it.genre.split("\\s*[,/]\\s*");
            sb.append(sb.length() > 0 ? "  ·  " : "").append(g[0]);
            if (g.length > 1) sb.append(", ").append(g[1]);
        }
        if (!it.tags.isEmpty()) sb.append(sb.length() > 0 ? "  ·  " : "").append(it.tags);
        return sb.toString();
    }

    // ---- actions ----

    private void openDetail(VodItem it, boolean autoplay) {
        // Stops the preview first so its player and StreamGuard slot are released before the next
        // screen opens.
        stopPreview();
        Intent i = new Intent(this, VodDetailActivity.class);
        VodDetailActivity.putItem(i, it);
        i.putExtra("autoplay", autoplay);
        startActivity(i);
    }

    private void playMovie(VodItem it) {
        // Records the movie as recent before launching, so the rebuild in onResume puts it in the
        // resume row.
        stopPreview();
        VodStore.addRecent(this, it);
        Intent i = new Intent(this, VodPlayerActivity.class);
        // Passes one pipe-separated entry in the "entries" string array.
        i.putExtra("entries", new String[] { "m|" + it.id + "|" + it.ext + "|" + it.name + "|0|0" });
        startActivity(i);
    }

    // ---- category grid ----

    private void openCategory(Row r) {
        // The grid shows every item of the row's category, not only the 30 in the row; rows
        // without a category id are ignored.
        stopPreview();
        if (r == null || r.catId == null) return;
        gridMode = 2;
        gridPanel.setVisibility(View.VISIBLE);
        gridTitle.setText(r.title);
        input.setVisibility(View.GONE);
        List<VodItem> all = VodRepo.category(r.series, r.catId);
        gridStatus.setText(all.size() + (r.series ? " séries" : " films"));
        gridList.setAdapter(new CardsAdapter(all));
        gridList.scrollToPosition(0);
        // Focus is requested after layout, once the first cell exists.
        gridList.post(new Runnable() { @Override public void run() {
            if (gridList.getChildCount() > 0) gridList.getChildAt(0).requestFocus();
        } });
    }

    private void openSearch() {
        stopPreview();
        // Shows the field and keyboard, then runs a search on the current text, which shows the
        // prompt while it has fewer than 2 characters.
        gridMode = 1;
        gridPanel.setVisibility(View.VISIBLE);
        gridTitle.setText("Rechercher");
        input.setVisibility(View.VISIBLE);
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(input, 0);
        runSearch();
    }

    private void closeGrid() {
        // Closing a search returns focus to the search tab; closing a category sets inRows and
        // focusedOnce, so restoreFocus finds focusRow and focusKey again.
        boolean wasSearch = gridMode == 1;
        gridMode = 0;
        hideIme();
        gridPanel.setVisibility(View.GONE);
        // Removing the adapter drops the grid's cards; the next open sets a new one.
        gridList.setAdapter(null);
        if (wasSearch) findViewById(R.id.tabSearch).requestFocus();
        else { inRows = true; focusedOnce = true; restoreFocus(); }
    }

    private void hideIme() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /** Cancellable: a superseded search is cancelled instead of finishing. */
    private volatile int searchSeq;
    /**
     * Each runSearch increments searchSeq; a running search checks it to stop early, and its
     * result is dropped unless the number is still current. One static thread, so searches run one
     * after another.
     */
    private static final ExecutorService SEARCH_EX
            = Executors.newSingleThreadExecutor();

    private void runSearch() {
        if (gridMode != 1) return;
        final String q = input.getText().toString().trim();
        final int seq = ++searchSeq;
        // Queries under 2 characters clear the grid at once; since searchSeq was already bumped,
        // any search still running is discarded too.
        if (q.length() < 2) {
            gridList.setAdapter(new CardsAdapter(new ArrayList<VodItem>()));
            gridStatus.setText("Tapez au moins 2 lettres d'un titre de film ou de série");
            return;
        }
        SEARCH_EX.execute(new Runnable() { @Override public void run() {
            // Returns at most 120 results and stops early once a newer runSearch changes
            // searchSeq.
            final List<VodItem> res = VodRepo.search(q, 120, new VodRepo.Cancel() {
                @Override public boolean cancelled() { return seq != searchSeq; }
            });
            Async.MAIN.post(new Runnable() { @Override public void run() {
                // The result is also dropped if the grid was closed or switched to a category
                // meanwhile.
                if (seq != searchSeq || gridMode != 1) return; // superseded
                // Focus moves to the new first cell only if it was already inside the grid, so
                // typing in the field keeps focus there.
                final boolean refocus = gridList.hasFocus();
                gridList.setAdapter(new CardsAdapter(res));
                if (refocus) gridList.post(new Runnable() { @Override public void run() {
                    if (gridList.getChildCount() > 0) gridList.getChildAt(0).requestFocus();
                } });
                // Example: 120 results read "120+ résultats", 5 read "5 résultats" and 1 reads "1
                // résultat", with a loading suffix while the catalog is still loading.
                if (!res.isEmpty()) gridStatus.setText(res.size() + (res.size() >= 120 ? "+ résultats"
                        : res.size() > 1 ? " résultats" : " résultat")
                        + (VodRepo.isLoading() ? " · chargement du catalogue…" : ""));
                else if (VodRepo.isLoading()) gridStatus.setText(getString(R.string.vod_loading));
                else gridStatus.setText(getString(R.string.vod_no_result) + " pour « " + q + " »");
            } });
        } });
    }

    // ---- adapters ----

    private static final class Row {
        /**
         * title is also the row's identity; catId is null for automatic rows; more adds the
         * see-all tile.
         */
        final String title, catId;
        final List<VodItem> items;
        final boolean top10, series, more;
        Row(String title, List<VodItem> items, boolean top10, boolean series, String catId, boolean more) {
            this.title = title; this.items = items; this.top10 = top10;
            this.series = series; this.catId = catId; this.more = more;
        }
        /**
         * Change key made of title, count and the first and last item keys, such as "Nouveautés
         * Films#30" followed by two keys; a change only in the middle of a list of the same length
         * keeps the same signature.
         */
        String signature() {
            return title + "#" + items.size()
                    + (items.isEmpty() ? "" : items.get(0).key() + items.get(items.size() - 1).key());
        }
    }

    /**
     * One view per Row, each holding its own horizontal card list.
     */
    private final class RowsAdapter extends RecyclerView.Adapter<RowsAdapter.VH> {
        @Override public VH onCreateViewHolder(ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_vod_row, p, false));
        }
        @Override public void onBindViewHolder(VH h, int i) {
            Row r = rows.get(i);
            h.title.setText(r.title);
            h.more.setVisibility(r.more ? View.VISIBLE : View.GONE);
            // A new CardsAdapter on every bind, so a rebound row always shows the Row object now
            // at that position.
            h.list.setAdapter(new CardsAdapter(r));
        }
        @Override public int getItemCount() { return rows.size(); }

        final class VH extends RecyclerView.ViewHolder {
            final TextView title, more;
            final RecyclerView list;
            VH(View v) {
                super(v);
                title = v.findViewById(R.id.rowTitle);
                more = v.findViewById(R.id.rowMore);
                list = v.findViewById(R.id.rowList);
                // Each inner list gets its own layout manager, prefetches 8 cards as it scrolls
                // into view and shares pool with the other rows.
                LinearLayoutManager lm = new SafeFocus.Row(VodActivity.this);
                lm.setInitialPrefetchItemCount(8);
                list.setLayoutManager(lm);
                list.setRecycledViewPool(pool);
                list.setItemViewCacheSize(4);
                list.setItemAnimator(null);
            }
        }
    }

    /**
     * Binds cards for row lists (row set) and for the grid panel (row null); only row cards record
     * focus memory and align rows.
     */
    private final class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.VH> {
        private final List<VodItem> items;
        private final Row row; // null for flat category grids

        CardsAdapter(Row row) { this.row = row; this.items = row.items; }
        CardsAdapter(List<VodItem> items) { this.row = null; this.items = items; }

        @Override public int getItemViewType(int pos) {
            // The slot after the last item is the see-all tile, which exists only when
            // getItemCount added it for a row with more.
            if (pos == items.size()) return T_MORE;
            return row != null && row.top10 ? T_TOP : T_POSTER;
        }

        @Override public VH onCreateViewHolder(ViewGroup p, int t) {
            int res = t == T_TOP ? R.layout.item_vod_top10
                    : t == T_MORE ? R.layout.item_vod_more
                    : R.layout.item_vod_card;
            return new VH(LayoutInflater.from(p.getContext()).inflate(res, p, false));
        }

        @Override public void onBindViewHolder(VH h, int pos) {
            // The see-all tile opens the category grid for this row and shows only a focus ring.
            if (pos == items.size()) { // "see all" tile
                h.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { openCategory(row); }
                });
                h.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override public void onFocusChange(View v, boolean hasFocus) {
                        ring(v, hasFocus);
                    }
                });
                ring(h.itemView, h.itemView.hasFocus());
                return;
            }
            final VodItem it = items.get(pos);
            ring(h.itemView, h.itemView.hasFocus());
            // A recycled view may still hold a poster scaled and panned for an earlier item, so
            // unfocused slots are reset.
            if (!h.itemView.hasFocus()) parallax(h.itemView, false); // recycled slot
            // Only top 10 layouts have a number view; it shows the rank pos + 1.
            if (h.number != null) h.number.setNumber(pos + 1);
            h.posterTitle.setText(it.name);

            PosterLoader.load(h.poster, it.poster);

            // progress (movies resume; series continue)
            float p = it.series ? 0 : VodStore.progress(VodActivity.this, it.key());
            // Series always get 0 progress; the bar shows only for 0 < p < 1.
            boolean showP = p > 0 && p < 1;
            if (h.progress != null) {
                h.progress.setVisibility(showP ? View.VISIBLE : View.GONE);
                h.track.setVisibility(showP ? View.VISIBLE : View.GONE);
                if (showP) {
                    ViewGroup.LayoutParams lp = h.progress.getLayoutParams();
                    // The bar width is 112 dp times progress; 0.5 at density 2 gives 112 px.
                    lp.width = (int) (112 * getResources().getDisplayMetrics().density * p);
                    h.progress.setLayoutParams(lp);
                }
            }
            // Badge precedence: last episode for series, then "VU ✓" for finished movies, then
            // "NOUVEAU" for recent items without a progress bar.
            String badge = null;
            if (it.series) {
                String last = VodStore.lastEpisode(VodActivity.this, it.id);
                if (last != null) {
                    // lastEpisode is split on |, and the first two pieces fill the S and E labels;
                    // fewer pieces give no badge.
                    String[] a = last.split("\\|");
                    if (a.length >= 2) badge = "S" + a[0] + " · E" + a[1];
                }
            }
            if (badge == null && p >= 1f) badge = "VU ✓";
            if (badge == null && it.isRecent() && !showP) badge = "NOUVEAU";
            h.badge.setVisibility(badge == null ? View.GONE : View.VISIBLE);
            if (badge != null) h.badge.setText(badge);

            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { openDetail(it, false); }
            });
            h.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    ring(v, hasFocus);
                    parallax(v, hasFocus);
                    // Every focus, in a row or in the grid, queues a hero update; showHero ignores
                    // it while a grid is open.
                    if (!hasFocus) return;
                    if (row != null) {
                        // Row cards record where focus is, so rebuilds can hold back this row and
                        // restoreFocus can find the card again.
                        inRows = true;
                        boolean changedRow = !row.title.equals(focusRow);
                        focusRow = row.title;
                        focusKey = it.key();
                        alignRow(row); // one-row-at-a-time vertical caret
                        // Leaving for another row while an update is held back clears the
                        // signature and schedules a rebuild in 300 ms, which then applies it.
                        if (changedRow && deferred) { // apply the hidden update now
                            deferred = false;
                            lastSignature = "";
                            Async.MAIN.removeCallbacks(rebuildTask);
                            Async.MAIN.postDelayed(rebuildTask, 300);
                        }
                    }
                    pendingHero = it;
                    Async.MAIN.removeCallbacks(heroTask);
                    Async.MAIN.postDelayed(heroTask, 400); // settle before loading art
                }
            });
        }

        /**
         * One extra slot for the see-all tile when the row has more items than it shows.
         */
        @Override public int getItemCount() { return items.size() + (row != null && row.more ? 1 : 0); }

        final class VH extends RecyclerView.ViewHolder {
            final ImageView poster;
            final TextView posterTitle, badge;
            final View progress, track;
            final OutlineNumber number;
            VH(View v) {
                super(v);
                poster = v.findViewById(R.id.vodPoster);
                posterTitle = v.findViewById(R.id.vodPosterTitle);
                badge = v.findViewById(R.id.vodBadge);
                progress = v.findViewById(R.id.vodProgress);
                track = v.findViewById(R.id.vodProgressTrack);
                number = v.findViewById(R.id.topNumber);
                // Clips the image box to its outline, so the scaled and panned poster stays inside
                // the card frame.
                v.findViewById(R.id.vodImgBox).setClipToOutline(true);
            }
        }
    }
}
