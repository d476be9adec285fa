/*
 * Shows a detail screen for one VOD title, built from data carried in the launching Intent, and
 * hands playback to VodPlayerActivity as pipe-separated entry strings. Fields already known are
 * drawn at once. load() then applies cached movie or series info, or fetches it on VodRepo.INFO_EX
 * and posts the result back through Async.MAIN. Movies get a version strip and resume or restart
 * buttons. Series get a season bar and an episode RecyclerView whose adapter reads the shared
 * `shown` list. Posted results are dropped once `alive` is false, and info results are also
 * dropped when `item` has changed meanwhile.
 */
package com.brivetor.tv;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fiche détaillée d'un titre VOD : on voit tout AVANT de lancer la lecture —
 * grand fond, titre, synopsis, note, distribution, durée…
 *
 * Films : informations, versions disponibles et reprise de lecture.
 * Séries : saisons + épisodes, et pour chaque épisode sa miniature, sa durée et
 *          son résumé quand ils sont connus.
 */
public class VodDetailActivity extends BaseActivity {

    /**
     * Intent key read in onCreate; when true, applyInfo starts playback once for a series, after
     * its seasons are applied.
     */
    static final String EXTRA_AUTOPLAY = "autoplay";

    /**
     * The title on screen; a version pick replaces it, and load() compares against it to discard
     * late results.
     */
    private VodItem item;
    /**
     * At most one of movie and series is non-null, matching item.series; both stay null until info
     * is found.
     */
    private VodRepo.MovieInfo movie;
    private VodRepo.SeriesInfo series;
    /**
     * Set only from the main thread when the ExtArt lookup returns; the adapter reads its episode
     * map for missing thumbnails.
     */
    private ExtArt.Art art;      // jaquettes d'épisodes / backdrop externes (séries)
    /**
     * Holds the resolved URL (high-res or poster), so setBackdrop can skip reloading the same
     * image and callers can test whether the poster fallback is showing.
     */
    private String backdropUrl;  // ce que montre le fond actuellement

    private TextView kind, tech, title, meta, plot, cast, btnPlay, btnRestart, dStatus;
    private ImageView backdrop, logo;
    /**
     * Kept in the same order as the chips in versionBar; the click handler maps chip i to
     * versions.get(i).
     */
    private List<VodItem> versions = new ArrayList<>();
    private LinearLayout versionBar, seasonBar;
    private View seasonScroll;
    private RecyclerView episodeList;
    private EpisodeAdapter adapter;
    /**
     * Season whose episodes fill `shown`; the episode click handler passes it to startEpisodes.
     * Stays -1 until selectSeason runs.
     */
    private int season = -1;
    /**
     * Backing list of the episode adapter, cleared and refilled in place by selectSeason, which
     * then notifies the adapter.
     */
    private final List<VodRepo.Episode> shown = new ArrayList<>();
    /** Vrai quand la lecture doit démarrer toute seule une fois la série chargée. */
    private boolean autoplay;
    /**
     * True from onStart until onDestroy; every posted callback checks it before touching views.
     */
    private boolean alive;

    /** Pose dans un Intent toutes les données de la fiche. */
    static void putItem(Intent i, VodItem it) {
        // The extra keys here must match the ones onCreate reads back; a key written with a
        // different name would silently fall back to its default.
        i.putExtra("series", it.series).putExtra("id", it.id).putExtra("name", it.name)
                .putExtra("poster", it.poster).putExtra("year", it.year)
                .putExtra("genre", it.genre).putExtra("ext", it.ext)
                .putExtra("cat", it.catId).putExtra("added", it.added)
                .putExtra("tags", it.tags)
                .putExtra("rating", it.rating).putExtra("backdrop", it.backdrop)
                .putExtra("plot", it.plot);
    }

    /**
     * Turns null into "" so later isEmpty() checks and setText calls get a non-null string.
     */
    private static String nz(String s) { return s == null ? "" : s; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_detail);

        Intent in = getIntent();
        // Missing name, year, genre and tags become ""; a missing or empty ext becomes "mp4";
        // added and rating default to 0; id, poster, cat, backdrop and plot stay null when absent.
        item = new VodItem(in.getBooleanExtra("series", false), in.getStringExtra("id"),
                nz(in.getStringExtra("name")), in.getStringExtra("poster"),
                nz(in.getStringExtra("year")), nz(in.getStringExtra("genre")),
                nz(in.getStringExtra("ext")).isEmpty() ? "mp4"
                        : in.getStringExtra("ext"),
                in.getLongExtra("added", 0), in.getStringExtra("cat"),
                nz(in.getStringExtra("tags")), in.getFloatExtra("rating", 0), in.getStringExtra("backdrop"),
                in.getStringExtra("plot"));
        autoplay = in.getBooleanExtra(EXTRA_AUTOPLAY, false);

        kind = findViewById(R.id.dKind);
        tech = findViewById(R.id.dTech);
        logo = findViewById(R.id.dLogo);
        versionBar = findViewById(R.id.versionBar);
        title = findViewById(R.id.dTitle);
        meta = findViewById(R.id.dMeta);
        plot = findViewById(R.id.dPlot);
        cast = findViewById(R.id.dCast);
        btnPlay = findViewById(R.id.btnPlay);
        btnRestart = findViewById(R.id.btnRestart);
        dStatus = findViewById(R.id.dStatus);
        backdrop = findViewById(R.id.dBackdrop);
        episodeList = findViewById(R.id.episodeList);
        seasonBar = findViewById(R.id.seasonBar);
        seasonScroll = findViewById(R.id.seasonScroll);

        // Ce qu'on sait déjà s'affiche tout de suite (pas d'écran vide).
        kind.setText(item.series ? "SÉRIE" : "FILM");
        title.setText(item.name);
        meta.setText(VodActivity.meta(item));
        plot.setText(nz(item.plot));
        dStatus.setText("Chargement…");
        // Passing a null backdrop falls back to the poster, shown dimmed, until a real backdrop
        // arrives.
        setBackdrop(item.backdrop);

        // Gives the D-pad a starting point on the main action.
        btnPlay.requestFocus();
        btnPlay.setOnClickListener(v -> play(false));
        // "J'aime" / "Pas pour moi" : re-cliquer le même pouce retire la note.
        findViewById(R.id.btnLike).setOnClickListener(v -> rate(1));
        findViewById(R.id.btnDislike).setOnClickListener(v -> rate(-1));
        refreshLike();
        btnRestart.setOnClickListener(v -> play(true));

        if (item.series) {
            // Bouton caché tant que les épisodes ne sont pas chargés.
            btnPlay.setVisibility(View.INVISIBLE);
            // With no item animator, the notify calls made when art arrives or on resume redraw
            // cards without RecyclerView's change animation.
            episodeList.setLayoutManager(new SafeFocus.Row(this));
            episodeList.setItemAnimator(null);
            adapter = new EpisodeAdapter();
            episodeList.setAdapter(adapter);
        }

        // Versions exist only for movies; for a series the list stays empty, so play() never adds
        // the versions extras.
        if (!item.series) buildVersions();
        load();
    }

    /** Une pastille par version du même film ; la sélectionnée est celle qu'on lit. */
    private void buildVersions() {
        versions = VodRepo.versions(item);
        View scroll = findViewById(R.id.versionScroll);
        versionBar.removeAllViews();
        // With fewer than two versions the strip is hidden and left with no chips, so the click
        // handler's index mapping is never used.
        if (versions.size() < 2) { scroll.setVisibility(View.GONE); return; }
        scroll.setVisibility(View.VISIBLE);
        for (VodItem v : versions) {
            TextView t = new TextView(this);
            t.setText(VodRepo.versionLabel(v));
            t.setTextSize(13); t.setTypeface(t.getTypeface(), Typeface.BOLD);
            t.setPadding(dp(12), dp(5), dp(12), dp(5));
            t.setFocusable(true); t.setClickable(true);
            t.setTextColor(getResources().getColorStateList(R.color.nf_btn_secondary_text));
            t.setBackgroundResource(R.drawable.nf_season);
            // The chip whose id matches the current item starts selected.
            t.setSelected(v.id.equals(item.id));
            // -2 is LayoutParams.WRAP_CONTENT for both width and height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = dp(8); t.setLayoutParams(lp);
            t.setOnClickListener(x -> {
                // Choosing the version already shown does nothing.
                if (v.id.equals(item.id)) return;
                item = v;                        // "ce" film = la version choisie
                // Re-marks the selection by index, relying on chip i having been built from
                // versions.get(i).
                for (int i = 0; i < versionBar.getChildCount(); i++)
                    versionBar.getChildAt(i).setSelected(
                            versions.get(i).id.equals(item.id));
                // Le détail dépend de l'id : on recharge pour cette version.
                movie = null; tech.setVisibility(View.GONE);
                // load() reads the new item's cache or fetches its info; refreshButtons runs
                // because the resume position is stored under item.key(), which differs per
                // version.
                load(); refreshButtons();
            });
            versionBar.addView(t);
        }
    }

    /** Logo du titre : remplace le nom en gros caractères quand il est trouvé.
     *  Sinon le nom reste affiché. */
    private void loadLogo(String tmdbId) {
        // With no TMDB key set, no lookup happens and the text title stays.
        String key = AppPrefs.tmdbKey(this);
        if (key.isEmpty()) return;
        VodRepo.INFO_EX.execute(() -> {
            // Runs on the info executor; a null URL means no logo, and nothing is posted.
            String url = TmdbArt.logo(key, item, tmdbId);
            if (url == null) return;
            Async.MAIN.post(() -> {
                // Results that arrive after onDestroy are dropped, so no views are touched once
                // the screen is gone.
                if (!alive) return;
                // The title is swapped for the logo only inside the loader callback, so the name
                // stays visible while the image loads.
                PosterLoader.load(logo, url, 720, fromCache -> {
                    logo.setVisibility(View.VISIBLE);
                    title.setVisibility(View.GONE);
                });
            });
        });
    }

    /**
     * Set here and not in onCreate; it is cleared in onDestroy, not onStop.
     */
    @Override protected void onStart() { super.onStart(); alive = true; }
    /**
     * alive is cleared before super.onDestroy so that background callbacks posted from now on are
     * ignored; a screen that is only stopped still takes them, to show them when it comes back.
     */
    @Override protected void onDestroy() { alive = false; super.onDestroy(); }

    @Override
    protected void onResume() {
        // Stored positions and progress may have changed while the player was in front.
        super.onResume();
        // Au retour du lecteur : on recale les boutons "reprendre"
        // et la progression des épisodes.
        refreshButtons();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void load() {
        // 1) Infos en cache : affichage immédiat.
        movie = item.series ? null : VodRepo.cachedMovie(item);
        series = item.series ? VodRepo.cachedSeries(item) : null;
        if (movie != null || series != null) applyInfo();

        Config cfg = ChannelRepository.config();
        // Cache manqué : chargement en arrière-plan.
        final VodItem asked = item;
        // Fetches only when the cache had nothing; with a cache hit, the cached info is kept as
        // is.
        if (movie == null && series == null)
            VodRepo.INFO_EX.execute(() -> {
                VodRepo.MovieInfo mi = null;
                VodRepo.SeriesInfo si = null;
                try {
                    // If the call throws, mi and si stay null and applyInfo shows the
                    // "unavailable" or "no episode" status.
                    if (asked.series) si = VodRepo.seriesInfo(cfg, asked);
                    else mi = VodRepo.movieInfo(cfg, asked);
                } catch (Exception e) { /* pas d'infos : on affiche l'état indisponible */ }
                final VodRepo.MovieInfo fm = mi; final VodRepo.SeriesInfo fs = si;
                Async.MAIN.post(() -> {
                    // A result for a version that is no longer the one shown is dropped.
                    if (!alive || item != asked) return;
                    movie = fm; series = fs; applyInfo();
                });
            });

        // 2) Séries : fond et jaquettes d'épisodes externes.
        if (item.series) VodRepo.INFO_EX.execute(() -> {
            ExtArt.Art a = ExtArt.series(item.name, item.year);
            if (a == null) return;
            Async.MAIN.post(() -> {
                if (!alive) return;
                art = a;
                // Replaces the backdrop only while none is set or the dimmed poster is showing, so
                // an existing real backdrop is never overwritten here.
                if (backdropUrl == null || backdropUrl.equals(item.poster)) {
                    // Le fond de la série prime, sinon celui trouvé ici.
                    String bd = (series != null && series.backdrop != null)
                            ? series.backdrop : a.backdrop;
                    if (bd != null) setBackdrop(bd);
                }
                // Rebinds every visible card so episodes lacking their own image can pick up the
                // external thumbnail.
                if (adapter != null) adapter.notifyItemRangeChanged(0,
                        adapter.getItemCount()); // miniatures d'épisodes
            });
        });
    }

    /** Change le fond ; sans url, retombe sur le poster, affiché tamisé.
     *  Ne recharge pas une image déjà affichée. */
    private void setBackdrop(String url) {
        // Example: setBackdrop(null) loads item.poster and fades to alpha 0.3; a real URL goes
        // through PosterLoader.hiRes and fades to alpha 1.
        boolean fallback = url == null;
        String poster = fallback ? item.poster : PosterLoader.hiRes(url);
        // Returns when there is no image at all, or when the same URL is already shown.
        if (poster == null || poster.equals(backdropUrl)) return;
        // Recorded before the load finishes, so a second call with the same URL is skipped even
        // while the first is still loading.
        backdropUrl = poster;
        PosterLoader.load(backdrop, poster, 1920,
                fromCache -> backdrop.animate().alpha(fallback ? 0.3f : 1f).setDuration(400).start());
    }

    private void applyInfo() {
        // Clears the loading status; the branches below set a new one when info is missing.
        dStatus.setText("");
        if (!item.series) {
            if (movie == null) {                 // pas d'infos
                dStatus.setText("Informations indisponibles."); refreshButtons(); return;
            }
            StringBuilder m = new StringBuilder();
            // Values from the fetched info win; empty ones fall back to what the Intent carried.
            String y = movie.year.isEmpty() ? item.year : movie.year;
            if (!y.isEmpty()) m.append(y);
            // Parts are joined with "  ·  " only after the first. Example: year "2019", 125 min,
            // rating "7.46", genre "Drame" give "2019  ·  2 h 05  ·  ★ 7.5  ·  Drame".
            if (movie.durationMin > 0)
                m.append(m.length() > 0 ? "  ·  " : "").append(duration(movie.durationMin));
            String rt = rating(movie.rating);
            if (!rt.isEmpty()) m.append(m.length() > 0 ? "  ·  " : "").append("★ ").append(rt);
            String g = movie.genre.isEmpty() ? item.genre : movie.genre;
            if (!g.isEmpty()) m.append(m.length() > 0 ? "  ·  " : "").append(g);
            if (!item.tags.isEmpty()) m.append("  ·  ").append(item.tags);
            meta.setText(m);
            // An empty plot keeps the text shown from the Intent.
            if (!movie.plot.isEmpty()) plot.setText(movie.plot);
            setCast(movie.cast, movie.director);
            tech.setText(movie.tech);
            tech.setVisibility(movie.tech.isEmpty() ? View.GONE : View.VISIBLE);
            // Skips the TMDB logo lookup when a logo is already visible, for example after a
            // version switch.
            if (logo.getVisibility() != View.VISIBLE) loadLogo(movie.tmdbId);
            // A movie backdrop replaces whatever is shown; setBackdrop still skips an identical
            // URL.
            if (movie.backdrop != null) setBackdrop(movie.backdrop);
            refreshButtons();
        } else {
            // Backdrop priority for series: the series info first, then the external art, and only
            // while no real backdrop is set.
            if (backdropUrl == null || backdropUrl.equals(item.poster)) {
                String bd = (series != null && series.backdrop != null) ? series.backdrop
                        : art != null ? art.backdrop : null;
                if (bd != null) setBackdrop(bd);
            }
            if (series != null && !series.seasons.isEmpty()) {
                int eps = 0;
                // Total episode count across every season, used in the meta line.
                for (List<VodRepo.Episode> l : series.seasons.values()) eps += l.size();
                StringBuilder m = new StringBuilder();
                String y = series.year.isEmpty() ? item.year : series.year;
                if (!y.isEmpty()) m.append(y).append("  ·  ");
                // Singular or plural by count. Example: one season of 8 episodes reads "1 saison
                // ·  8 épisodes".
                m.append(series.seasons.size()).append(series.seasons.size() > 1 ? " saisons" : " saison")
                        .append("  ·  ").append(eps).append(eps > 1 ? " épisodes" : " épisode");
                String rt = rating(series.rating);
                if (!rt.isEmpty()) m.append("  ·  ★ ").append(rt);
                String g = series.genre.isEmpty() ? item.genre : series.genre;
                if (!g.isEmpty()) m.append("  ·  ").append(g);
                meta.setText(m);
                if (!series.plot.isEmpty()) plot.setText(series.plot);
                setCast(series.cast, series.director);
                if (logo.getVisibility() != View.VISIBLE) loadLogo(series.tmdbId);
                // Saisons : le dernier épisode regardé donne la saison par défaut.
                String last = VodStore.lastEpisode(this, item.id);
                // seasons is a sorted map, so firstKey is the lowest season number; that is the
                // default when there is no history.
                int first = series.seasons.firstKey();
                if (last != null) {
                    try {
                        // A non-numeric first field, or a season that no longer exists, keeps the
                        // lowest season.
                        int s = Integer.parseInt(last.split("\\|")[0]);
                        if (series.seasons.containsKey(s)) first = s;
                    } catch (NumberFormatException ignored) {}
                }
                // The bar and selection are built only the first time, so a later applyInfo call
                // does not reset the season the user picked.
                if (seasonBar.getChildCount() == 0) { buildSeasonBar(); selectSeason(first, last); }
                btnPlay.setVisibility(View.VISIBLE);
                btnPlay.requestFocus();
                refreshButtons();
                // Cleared before playing so a later applyInfo call cannot start playback a second
                // time.
                if (autoplay) { autoplay = false; play(false); }
            } else {
                dStatus.setText("Aucun épisode disponible.");
            }
        }
    }

    /**
     * Each line appears only when its value has non-blank text. Example: cast "A, B" and director
     * "C" give "Avec : A, B", a line break, then "Réalisation : C"; neither gives an empty text.
     */
    private void setCast(String c, String d) {
        StringBuilder s = new StringBuilder();
        if (c != null && !c.trim().isEmpty()) s.append("Avec : ").append(c.trim());
        if (d != null && !d.trim().isEmpty())
            s.append(s.length() > 0 ? "\n" : "").append("Réalisation : ").append(d.trim());
        cast.setText(s);
    }

    private void buildSeasonBar() {
        seasonBar.removeAllViews();
        seasonScroll.setVisibility(View.VISIBLE);
        episodeList.setVisibility(View.VISIBLE);
        // Chips follow the sorted key order; each tag holds its season number, and selectSeason
        // compares against it.
        for (int s : series.seasons.keySet()) {
            TextView t = new TextView(this);
            t.setText("Saison " + s);
            t.setTag(s);
            t.setTextSize(14);
            t.setTypeface(t.getTypeface(), Typeface.BOLD);
            t.setPadding(dp(16), dp(6), dp(16), dp(6));
            t.setFocusable(true);
            t.setClickable(true);
            t.setGravity(Gravity.CENTER);
            t.setTextColor(getResources().getColorStateList(R.color.nf_btn_secondary_text));
            t.setBackgroundResource(R.drawable.nf_season);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = dp(8);
            t.setLayoutParams(lp);
            t.setOnClickListener(v -> selectSeason(s, null));
            seasonBar.addView(t);
        }
    }

    /**
     * Converts dp to pixels, truncating. Example: density 2.0 turns dp(12) into 24 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    private void selectSeason(int s, String last) {
        season = s;
        shown.clear();
        // A season missing from the map leaves `shown` empty.
        List<VodRepo.Episode> l = series.seasons.get(s);
        if (l != null) shown.addAll(l);
        for (int i = 0; i < seasonBar.getChildCount(); i++)
            seasonBar.getChildAt(i).setSelected(s == (int) seasonBar.getChildAt(i).getTag());
        // The whole list is notified because `shown` was rebuilt in place.
        adapter.notifyDataSetChanged();
        // Sur la saison du dernier épisode vu, on se pose dessus.
        int sel = 0;
        if (last != null) {
            String[] a = last.split("\\|");
            for (int i = 0; i < shown.size(); i++)
                if (a.length >= 3 && shown.get(i).id.equals(a[2])) sel = i;
        }
        episodeList.scrollToPosition(sel);
    }

    /** Texte du dernier épisode regardé ("S1 · E4"), ou null. */
    private String lastEpisodeText() {
        String last = VodStore.lastEpisode(this, item.id);
        if (last == null) return null;
        // Example: "2|5|abc" gives "S2 · E5"; a value with fewer than two fields gives null.
        String[] a = last.split("\\|");
        return a.length >= 2 ? "S" + a[0] + " · E" + a[1] : null;
    }

    private void refreshButtons() {
        if (!item.series) {
            // The position is in milliseconds and is stored per version key; 0 means nothing to
            // resume, which also hides the restart button.
            long pos = VodStore.position(this, item.key());
            if (pos > 0) {
                btnPlay.setText("▶  Reprendre à " + clock(pos));
                btnRestart.setVisibility(View.VISIBLE);
            } else {
                btnPlay.setText(R.string.vod_play);
                btnRestart.setVisibility(View.GONE);
            }
        } else if (series != null && !series.seasons.isEmpty()) {
            String t = lastEpisodeText();
            btnPlay.setText(t == null
                    ? "▶  Lecture  S" + series.seasons.firstKey() + " · E1"
                    : "▶  Reprendre  " + t);
        }
    }

    // ---------- Lecture ----------

    private void play(boolean fromStart) {
        // Every play, resumed or restarted, puts the title in the recents.
        VodStore.addRecent(this, item);
        if (!item.series) {
            // Single-entry queue "m|id|ext|name|0|0"; pipes in the name become spaces so the
            // player splits exactly six fields.
            Intent i = new Intent(this, VodPlayerActivity.class)
                    .putExtra("entries", new String[]{
                            "m|" + item.id + "|" + item.ext + "|" + item.name.replace("|", " ") + "|0|0"})
                    .putExtra("from_start", fromStart);
            putTmdb(i);
            // Plusieurs versions : le lecteur reçoit la liste et la courante.
            if (versions.size() > 1) {
                // Each version is sent as "id|ext|label", together with the index of the one now
                // selected (0 if none matches).
                String[] vs = new String[versions.size()];
                int idx = 0;
                for (int k = 0; k < vs.length; k++) {
                    VodItem v = versions.get(k);
                    vs[k] = v.id + "|" + v.ext + "|" + VodRepo.versionLabel(v);
                    if (v.id.equals(item.id)) idx = k;
                }
                i.putExtra("versions", vs)
                 .putExtra("version_index", idx);
            }
            startActivity(i);
            return;
        }
        // A series does nothing until its seasons are loaded.
        if (series == null || series.seasons.isEmpty()) return;
        // Reprise sur le dernier épisode vu ; sinon premier épisode de la première saison.
        String last = VodStore.lastEpisode(this, item.id);
        int s = series.seasons.firstKey(), idx = 0;
        // Scans every season for the stored episode id; if the same id appears more than once, the
        // last match in season order wins.
        if (last != null) {
            String[] a = last.split("\\|");
            for (Map.Entry<Integer, List<VodRepo.Episode>> e : series.seasons.entrySet())
                for (int k = 0; k < e.getValue().size(); k++)
                    if (a.length >= 3 && e.getValue().get(k).id.equals(a[2])) {
                        s = e.getKey(); idx = k;
                    }
        }
        startEpisodes(s, idx, fromStart);
    }

    /** Lance la lecture sur l'épisode {@code idx} de la saison {@code s} puis
     *  les suivants, saisons suivantes comprises. */
    private void startEpisodes(int s, int idx, boolean fromStart) {
        // Starting from an episode card also lands here, so that path records the recent too.
        VodStore.addRecent(this, item);
        List<String> entries = new ArrayList<>();
        // Queues from (s, idx) onward through later seasons in ascending order. Example: season 1
        // with 3 episodes and season 2 with 2, s=1 and idx=2 give 3 entries: the third episode of
        // season 1, then both episodes of season 2.
        for (Map.Entry<Integer, List<VodRepo.Episode>> e : series.seasons.entrySet()) {
            if (e.getKey() < s) continue;
            List<VodRepo.Episode> l = e.getValue();
            for (int k = 0; k < l.size(); k++) {
                if (e.getKey() == s && k < idx) continue;
                VodRepo.Episode ep = l.get(k);
                String label = item.name + " · S" + ep.season + " E" + ep.number
                        + (ep.title.isEmpty() ? "" : " · " + ep.title);
                // Entry format "e|id|ext|label|season|number"; the label's pipes are replaced so
                // the field count stays fixed.
                entries.add("e|" + ep.id + "|" + ep.ext + "|" + label.replace("|", " ")
                        + "|" + ep.season + "|" + ep.number);
            }
        }
        Intent i = new Intent(this, VodPlayerActivity.class)
                .putExtra("entries",
                        entries.toArray(new String[0]))
                .putExtra("series_id", item.id);
        putTmdb(i);
        startActivity(i.putExtra("from_start", fromStart));
    }

    /** "J'aime" (+1) / "Pas pour moi" (-1), puis rappel de l'effet. */
    private void rate(int v) {
        // Pressing the thumb already set clears it. Example: stored 1, Like gives 0 ("Note
        // retirée"); stored 1, Dislike gives -1.
        int next = VodStore.like(this, item) == v ? 0 : v;
        VodStore.setLike(this, item, next);
        refreshLike();
        Toast.makeText(this, next > 0
                ? "Ajouté à vos goûts : on vous proposera des titres similaires"
                : next < 0
                ? "Noté : on vous proposera moins de titres de ce genre"
                : "Note retirée", Toast.LENGTH_SHORT).show();
    }

    private void refreshLike() {
        // A check mark shows which rating is stored, if any.
        int v = VodStore.like(this, item);
        ((TextView) findViewById(R.id.btnLike))
                .setText(v > 0 ? "👍  J'aime ✓" : "👍  J'aime");
        ((TextView) findViewById(R.id.btnDislike))
                .setText(v < 0 ? "👎  Pas pour moi ✓" : "👎");
    }

    /** Transmet au lecteur de quoi retrouver la fiche TMDB du titre. */
    private void putTmdb(Intent i) {
        // tmdb_id is null while the info is not loaded or has no TMDB id; name, year and the
        // series flag are always sent.
        i.putExtra("tmdb_id",
                item.series ? (series != null ? series.tmdbId : null)
                : (movie != null ? movie.tmdbId : null))
         .putExtra("tmdb_series", item.series)
         .putExtra("tmdb_name", item.name)
         .putExtra("tmdb_year", item.year);
    }

    /** Adaptateur de la liste d'épisodes : une large carte par épisode. */
    private final class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.VH> {
        /**
         * Count follows `shown`, so callers must notify after selectSeason changes it.
         */
        @Override public int getItemCount() { return shown.size(); }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_vod_episode, parent, false));
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            VodRepo.Episode e = shown.get(pos);
            // Image fournie avec l'épisode, sinon jaquette externe (clé saison*1000 + numéro).
            String img = e.image;
            if (img == null && art != null)
                img = art.episodes.get(e.season * 1000 + e.number);
            // The "E<number>" label is set on every card, next to the image.
            h.fallback.setText("E" + e.number);
            // img may still be null here; it is passed to PosterLoader.load all the same.
            PosterLoader.load(h.image, img, 400, null);

            h.duration.setText(e.durationMin > 0 ? duration(e.durationMin) : "");
            h.duration.setVisibility(e.durationMin > 0 ? View.VISIBLE : View.GONE);
            h.title.setText(e.number + ". " + (e.title.isEmpty()
                    ? "Épisode " + e.number : e.title));

            // Progression de lecture : barre si en cours, "Vu" si terminé.
            float p = VodStore.progress(VodDetailActivity.this, "e" + e.id);
            boolean showP = p > 0f && p < 1f;
            h.progress.setVisibility(showP ? View.VISIBLE : View.GONE);
            h.track.setVisibility(showP ? View.VISIBLE : View.GONE);
            if (showP) {
                ViewGroup.LayoutParams lp = h.progress.getLayoutParams();
                // The bar is 200 dp wide at full progress. Example: density 2.0 and p = 0.25 give
                // 100 px.
                lp.width = (int) (200 * getResources().getDisplayMetrics().density * p);
                h.progress.setLayoutParams(lp);
            }
            // Example: p = 0.4 shows "En cours · 40 %"; p = 0 shows the plot, or "" when there is
            // none.
            h.info.setText(p >= 1f ? "✓ Vu"
                    : showP ? "En cours · " + Math.round(p * 100) + " %"
                    : nz(e.plot));

            // pos indexes `shown`, which mirrors the selected season's list, so it is also the
            // index startEpisodes expects within that season.
            h.itemView.setOnClickListener(v -> startEpisodes(season, pos, false));
            h.itemView.setOnFocusChangeListener((v, has) -> VodActivity.ring(v, has));
            // Applies the ring for the view's current focus at bind time; the listener above only
            // reacts to later focus changes.
            VodActivity.ring(h.itemView, h.itemView.hasFocus());
        }

        /**
         * Looks up each card's views once, in the constructor, so binding does not search the
         * layout again.
         */
        final class VH extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView fallback, duration, title, info;
            final View progress, track;

            VH(View v) {
                super(v);
                image = v.findViewById(R.id.epImage);
                fallback = v.findViewById(R.id.epFallback);
                duration = v.findViewById(R.id.epDuration);
                title = v.findViewById(R.id.epTitle);
                info = v.findViewById(R.id.epInfo);
                progress = v.findViewById(R.id.epProgress);
                track = v.findViewById(R.id.epProgressTrack);
                // Les jaquettes sont découpées au contour de leur conteneur.
                ((View) image.getParent()).setClipToOutline(true);
            }
        }
    }

    static String rating(String r) {
        try {
            // Accepts a decimal comma. Example: "7,46" gives "7.5"; zero, negative or unparsable
            // text gives "". Locale.US keeps a dot in the output.
            float f = Float.parseFloat(r.trim().replace(',', '.'));
            return f > 0 ? String.format(Locale.US, "%.1f", f) : "";
        } catch (NumberFormatException e) { return ""; }
    }

    static String duration(int min) {
        // Example: 125 gives "2 h 05", 60 gives "1 h 00", 45 gives "45 min".
        return min >= 60 ? (min / 60) + " h " + (min % 60 < 10 ? "0" : "") + (min % 60)
                : min + " min";
    }

    static String clock(long ms) {
        // Milliseconds are truncated to whole seconds. Example: 3,725,000 gives "1:02:05" and
        // 65,000 gives "1:05".
        long s = ms / 1000;
        return s >= 3600
                ? String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                : String.format("%d:%02d", s / 60, s % 60);
    }
}
