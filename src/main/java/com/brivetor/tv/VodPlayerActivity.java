/*
 * Plays a queue of movies or episodes, given as pipe-separated entries, one at a time on a single
 * ExoPlayer. onCreate parses the extras and builds the player, and start loads the current entry
 * at its saved position, swapping in the chosen version for movies. A one-second tick refreshes
 * the seek bar and times, shows the skip and next buttons and saves progress; ended and next move
 * index along the queue. Intro and credit times are fetched by loadSegments off the main thread
 * once playback is ready. alive, set in onStart and cleared in onStop, lets a late result be
 * dropped.
 */
package com.brivetor.tv;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.Locale;

/**
 * Lecteur des films et épisodes. Extras : entries (« m|id|ext|nom|0|0 » ou
 * « e|idÉpisode|ext|libellé|saison|numéro », joués à la suite), from_start, series_id, versions
 * (« id|ext|libellé ») et version_index, tmdb_* (sauts d'intro TheIntroDB). Reprise, position
 * enregistrée, épisode suivant, pistes audio et sous-titres, décalage audio.
 */
public final class VodPlayerActivity extends BaseActivity {
    /**
     * One 10 s step for the buttons, the D-pad keys and the player's own seek increments.
     */
    private static final long SEEK_MS = 10_000;
    private static final long HIDE_MS = 4000;

    private ExoPlayer player;
    private PlayerView view;
    private TextView msg, pTitle, pTime, pRemaining, pSyncLabel;
    private View pControls, pPanel, pSkip, pNextCard, pBuffering;
    private NfSeekBar pSeek;
    private LinearLayout pAudioList, pTextList;
    /**
     * Shared with the player; sync changes its offset in microseconds.
     */
    private final PlayerFactory.AudioShift shift = new PlayerFactory.AudioShift();

    /**
     * Each entry is already split into its fields; index picks the current one.
     */
    private String[][] entries;
    private int index;
    private boolean fromStart;
    private String seriesId, tmdbId;
    private VodItem tmdbTitle;   // titre à chercher sur TMDB quand l'id n'est pas connu
    private String[] versions;
    private int versionIndex;
    /**
     * Reset in start, so one title's intro and credit times never apply to the next.
     */
    private IntroDb.Segments segments;
    private boolean alive;

    /**
     * Controls stay up while the tracks panel is open.
     */
    private final Runnable hide = () -> { if (!pPanel.isShown()) pControls.setVisibility(View.GONE); };
    private final Runnable tick = new Runnable() { public void run() {
        if (player == null) return;
        // An unknown duration is clamped to 0, so the remaining time shows blank.
        long pos = player.getCurrentPosition(), dur = Math.max(0, player.getDuration());
        pSeek.set(pos, player.getBufferedPosition(), dur);
        pTime.setText(fmt(pos));
        pRemaining.setText(dur > 0 ? "-" + fmt(dur - pos) : "");
        long[] intro = introRange();
        // Shown only inside [start, end): with an intro of 30000 to 90000 ms, position 45000 shows
        // the button and 90000 hides it.
        pSkip.setVisibility(intro != null && pos >= intro[0] && pos < intro[1] ? View.VISIBLE : View.GONE);
        // Shown only when a following entry exists and a known credits start has been reached.
        pNextCard.setVisibility(index + 1 < entries.length && segments != null && segments.creditsStart > 0
                && pos >= segments.creditsStart ? View.VISIBLE : View.GONE);
        // Progress is saved every second while playing.
        if (player.isPlaying() && pos > 0) save(false);
        // Reschedules itself; onStop removes it.
        Async.MAIN.postDelayed(this, 1000);
    }};

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_player);
        view = findViewById(R.id.vodPlayer);
        msg = findViewById(R.id.vodPlayerMsg);
        pControls = findViewById(R.id.pControls);
        pTitle = findViewById(R.id.pTitle);
        pTime = findViewById(R.id.pTime);
        pRemaining = findViewById(R.id.pRemaining);
        pSeek = findViewById(R.id.pSeek);
        pPanel = findViewById(R.id.pPanel);
        pAudioList = findViewById(R.id.pAudioList);
        pTextList = findViewById(R.id.pTextList);
        pSkip = findViewById(R.id.pSkip);
        pNextCard = findViewById(R.id.pNextCard);
        pBuffering = findViewById(R.id.pBuffering);
        pSyncLabel = findViewById(R.id.pSyncLabel);

        String[] raw = getIntent().getStringArrayExtra("entries");
        // The return stops setup, since nothing below can work without entries and a config.
        if (raw == null || raw.length == 0 || ChannelRepository.config() == null) { finish(); return; }
        entries = new String[raw.length][];
        // The -1 limit keeps empty fields, so "m|12|mkv||0|0" still has six fields with an empty
        // label.
        for (int i = 0; i < raw.length; i++) entries[i] = raw[i].split("\\|", -1);
        fromStart = getIntent().getBooleanExtra("from_start", false);
        seriesId = getIntent().getStringExtra("series_id");
        tmdbId = getIntent().getStringExtra("tmdb_id");
        String tmdbName = getIntent().getStringExtra("tmdb_name");
        // A name-only placeholder is built only when no TMDB id was passed, so the id can be
        // searched later.
        if (tmdbId == null && tmdbName != null)
            tmdbTitle = new VodItem(getIntent().getBooleanExtra("tmdb_series", false), "", tmdbName, null,
                    getIntent().getStringExtra("tmdb_year"), "", "mp4", 0, "", "", 0, null, null);
        versions = getIntent().getStringArrayExtra("versions");
        versionIndex = getIntent().getIntExtra("version_index", 0);

        player = PlayerFactory.createVod(this, SEEK_MS, SEEK_MS, shift);
        view.setPlayer(player);
        view.setUseController(false);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                pBuffering.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                // READY hides any error message and starts the segment lookup.
                if (state == Player.STATE_READY) { msg.setVisibility(View.GONE); loadSegments(); }
                if (state == Player.STATE_ENDED) ended();
            }
            @Override public void onPlayerError(PlaybackException e) {
                // The message stays up until the next READY state.
                msg.setText(PlayerFactory.isBusy(e) ? getString(R.string.server_busy) : "Lecture impossible.");
                msg.setVisibility(View.VISIBLE);
            }
            // Track lists are rebuilt on every change so their checkmarks stay current.
            @Override public void onTracksChanged(Tracks tracks) { fillTracks(); }
        });

        findViewById(R.id.pPlay).setOnClickListener(v -> player.setPlayWhenReady(!player.getPlayWhenReady()));
        findViewById(R.id.pBack10).setOnClickListener(v -> seekBy(-SEEK_MS));
        findViewById(R.id.pFwd10).setOnClickListener(v -> seekBy(SEEK_MS));
        findViewById(R.id.pNext).setOnClickListener(v -> next());
        pNextCard.setOnClickListener(v -> next());
        pSkip.setOnClickListener(v -> { long[] r = introRange(); if (r != null) player.seekTo(r[1]); });
        findViewById(R.id.pTracks).setOnClickListener(v -> {
            // Opening the panel focuses the first audio entry so the D-pad lands in it.
            pPanel.setVisibility(pPanel.isShown() ? View.GONE : View.VISIBLE);
            if (pPanel.isShown() && pAudioList.getChildCount() > 0) pAudioList.getChildAt(0).requestFocus();
        });
        // 50_000 µs is 50 ms per press.
        findViewById(R.id.pSyncMinus).setOnClickListener(v -> sync(-50_000));
        findViewById(R.id.pSyncPlus).setOnClickListener(v -> sync(50_000));
        View pVersions = findViewById(R.id.pVersions);
        // The versions button appears only when there is more than one version.
        pVersions.setVisibility(versions != null && versions.length > 1 ? View.VISIBLE : View.GONE);
        // Cycles around: with 3 versions, index 2 goes to 0. start(false) resumes the saved
        // position, since the stored key comes from the entry, not the version.
        pVersions.setOnClickListener(v -> { versionIndex = (versionIndex + 1) % versions.length; start(false); });
        start(fromStart);
    }

    private String[] entry() { return entries[index]; }

    private boolean episode() { return "e".equals(entry()[0]); }

    /** Clé VodStore : m + id du film, e + id de l'épisode. */
    private String key() { return entry()[0] + entry()[1]; }

    private void start(boolean fromBeginning) {
        String[] e = entry();
        String id = e[1], ext = e[2];
        // Versions replace the id and extension only for movies, never for episodes.
        if (!episode() && versions != null && versionIndex < versions.length) {
            String[] v = versions[versionIndex].split("\\|", -1);
            id = v[0];
            ext = v[1];
        }
        segments = null;
        // Entries shorter than four fields show no title.
        pTitle.setText(e.length > 3 ? e[3] : "");
        ((TextView) findViewById(R.id.pQuality)).setText(versions != null && versionIndex < versions.length
                ? versions[versionIndex].split("\\|", -1)[2] : "");
        // The saved position is used unless the caller asks to start over.
        long resume = fromBeginning ? 0 : VodStore.position(this, key());
        // The start position is given with the media item, so playback opens at the resume point.
        player.setMediaItem(MediaItem.fromUri(VodRepo.streamUrl(ChannelRepository.config(), episode(), id, ext)), resume);
        player.prepare();
        player.setPlayWhenReady(true);
        // Season and number come from fields 4 and 5 and fall back to 0.
        if (episode() && seriesId != null)
            VodStore.setLastEpisode(this, seriesId, num(e, 4), num(e, 5), e[1]);
        showControls();
    }

    private static int num(String[] e, int i) {
        // A missing or non-numeric field gives 0.
        try { return e.length > i ? Integer.parseInt(e[i]) : 0; } catch (NumberFormatException x) { return 0; }
    }

    private void save(boolean finished) {
        // A finished title is marked seen instead of having a position saved.
        if (finished) { VodStore.markSeen(this, key()); return; }
        VodStore.save(this, key(), player.getCurrentPosition(), player.getDuration(), episode());
    }

    /** Fin d'un titre : vu, puis l'épisode suivant s'il y en a un. */
    private void ended() {
        // Marked seen before moving on, so the next entry's save uses its own key.
        save(true);
        if (index + 1 < entries.length) next();
        else finish();
    }

    private void next() {
        // Does nothing on the last entry.
        if (index + 1 >= entries.length) return;
        // An ended title was already marked seen in ended, so only partial progress is saved here.
        if (player.getPlaybackState() != Player.STATE_ENDED) save(false);
        index++;
        // The next entry always starts at 0, not at a saved position.
        start(true);
    }

    private void seekBy(long d) {
        long dur = player.getDuration();
        // Clamped to 0 and, when the duration is known, to the duration: at 5000 ms, a step of
        // -10000 gives 0.
        long to = Math.max(0, player.getCurrentPosition() + d);
        player.seekTo(dur > 0 ? Math.min(to, dur) : to);
        showControls();
    }

    private void sync(long deltaUs) {
        // The offset is cumulative: two plus presses give 100000 µs, shown as "Audio +100 ms".
        shift.offsetUs += deltaUs;
        pSyncLabel.setText(String.format(Locale.FRANCE, "Audio %+d ms", shift.offsetUs / 1000));
    }

    /** Intro du titre : TheIntroDB, sinon celle déjà notée pour la série. */
    private long[] introRange() {
        // The start is clamped to 0; when no segment intro is found, episodes fall back to the
        // intro stored for the series, and movies get null.
        if (segments != null && segments.introEnd > 0) return new long[]{Math.max(0, segments.introStart), segments.introEnd};
        return episode() ? VodStore.intro(this, seriesId) : null;
    }

    private void loadSegments() {
        // Runs once per entry while segments is unset, and only when an id or a name to search is
        // available.
        if (segments != null || (tmdbId == null && tmdbTitle == null)) return;
        final String[] e = entry();
        // Movies query with season and number 0.
        final int season = episode() ? num(e, 4) : 0, number = episode() ? num(e, 5) : 0;
        final long dur = player.getDuration();
        // The index is captured so a result that arrives after the queue has moved on can be
        // dropped.
        final int at = index;
        final String known = tmdbId;
        final VodItem byName = tmdbTitle;
        tmdbTitle = null;   // la recherche par nom ne se fait qu'une fois
        Async.IO.execute(() -> {
            // Runs on the IO executor: a known id is used as is, otherwise a search by name.
            String id = known != null ? known : TmdbArt.findId(AppPrefs.tmdbKey(this), byName);
            IntroDb.Segments s = IntroDb.fetch(id, season, number, dur);
            Async.MAIN.post(() -> {
                // The id is kept even when the result is dropped, so later entries skip the
                // search.
                tmdbId = id;
                // Dropped when the screen is stopped, the entry has changed or nothing was found.
                if (!alive || at != index || s == null) return;
                segments = s;
                // The intro is stored per series so other episodes can use it through introRange.
                if (episode() && s.introEnd > 0) VodStore.setIntro(this, seriesId, Math.max(0, s.introStart), s.introEnd);
            });
        });
    }

    private void fillTracks() {
        fill(pAudioList, C.TRACK_TYPE_AUDIO);
        fill(pTextList, C.TRACK_TYPE_TEXT);
    }

    private void fill(LinearLayout list, final int type) {
        // Rebuilt from scratch each time, so entries never pile up.
        list.removeAllViews();
        // The text list begins with an entry that turns off the whole text track type.
        if (type == C.TRACK_TYPE_TEXT) item(list, "Désactivés", () -> player.setTrackSelectionParameters(
                player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()));
        for (final Tracks.Group g : player.getCurrentTracks().getGroups()) {
            if (g.getType() != type) continue;
            for (int i = 0; i < g.length; i++) {
                final int ti = i;
                String lang = g.getTrackFormat(i).language;
                String label = g.getTrackFormat(i).label != null ? g.getTrackFormat(i).label
                        : lang != null ? new Locale(lang).getDisplayLanguage(Locale.FRANCE) : "Piste " + (list.getChildCount() + 1);
                // Choosing a track turns its type back on and forces that track in its group.
                item(list, (g.isTrackSelected(i) ? "✓ " : "") + label, () -> player.setTrackSelectionParameters(
                        player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(type, false)
                                .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), ti)).build()));
            }
        }
    }

    private void item(LinearLayout list, String label, Runnable action) {
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(16);
        t.setTextColor(0xFFFFFFFF);
        t.setPadding(24, 12, 24, 12);
        t.setFocusable(true);
        t.setBackgroundResource(R.drawable.nf_option);
        // The panel closes after any choice.
        t.setOnClickListener(v -> { action.run(); pPanel.setVisibility(View.GONE); });
        list.addView(t);
    }

    private void showControls() {
        pControls.setVisibility(View.VISIBLE);
        // Removing the pending hide first makes each call restart the 4 s countdown.
        Async.MAIN.removeCallbacks(hide);
        Async.MAIN.postDelayed(hide, HIDE_MS);
    }

    private static String fmt(long ms) {
        // Negative input shows 0:00. 3725000 ms gives "1:02:05", and 65000 gives "1:05".
        long s = Math.max(0, ms) / 1000;
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    @Override protected boolean onDispatchKey(KeyEvent e) {
        // Handled only on key down with a player and the panel closed. While the controls are
        // hidden, center toggles play and left/right seek, and the key is consumed; otherwise it
        // shows the controls and goes on to normal dispatch.
        if (e.getAction() == KeyEvent.ACTION_DOWN && player != null && !pPanel.isShown()) {
            switch (e.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
                    if (!pControls.isShown()) { player.setPlayWhenReady(!player.getPlayWhenReady()); showControls(); return true; }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_MEDIA_REWIND:
                    if (!pControls.isShown()) { seekBy(-SEEK_MS); return true; }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (!pControls.isShown()) { seekBy(SEEK_MS); return true; }
                    break;
            }
            showControls();
        }
        // Both down and up are consumed so Back closes the panel without leaving the screen.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && pPanel.isShown()) {
            if (e.getAction() == KeyEvent.ACTION_UP) pPanel.setVisibility(View.GONE);
            return true;
        }
        return super.onDispatchKey(e);
    }

    @Override protected void onStart() {
        super.onStart();
        alive = true;
        // Restarts the tick that onStop removed, and resumes playback.
        if (player != null) { Async.MAIN.post(tick); player.setPlayWhenReady(true); }
    }

    @Override protected void onStop() {
        alive = false;
        Async.MAIN.removeCallbacks(tick);
        if (player != null) {
            // Saves unless the title ended (already marked seen) or has not started.
            if (player.getPlaybackState() != Player.STATE_ENDED && player.getCurrentPosition() > 0) save(false);
            player.setPlayWhenReady(false);
        }
        super.onStop();
    }

    @Override protected void onDestroy() {
        Async.MAIN.removeCallbacks(hide);
        // The view is detached before release, and the field is cleared so later null checks skip
        // the player.
        if (player != null) { view.setPlayer(null); player.release(); player = null; }
        super.onDestroy();
    }
}
