/*
 * Runs the TV home screen: a muted preview of the last-watched channel with an ambient glow
 * sampled from its frames, tiles that open the other screens, and a rotating row of favourite
 * channels showing their evening guide. onCreate wires views and listeners once. onResume reloads
 * favourites, rebinds the row, starts the preview and schedules the runnables on Async.MAIN;
 * onPause cancels them, resets the glow and releases the player. Each scheduled runnable checks
 * the resumed flag first, so a callback that lands after onPause does nothing. The row shows
 * favourites from offset, modulo the list size, and guide lists are cached per channel id for
 * fillLines to read.
 */
package com.brivetor.tv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Accueil : salutation + tuile de lancement du live, la dernière chaîne qui tourne,
 *  puis une rangée paginée des favoris avec leur guide du soir (20h→02h). */
public class HomeActivity extends BaseActivity {

    /**
     * Period of tick; a slide happens only with more than 3 favourites, no card focused and no
     * slide already running.
     */
    private static final long CAROUSEL_MS = 5000;   // une page toutes les ~5 s
    /**
     * Duration of the track translation in slideNext.
     */
    private static final long SLIDE_MS = 450;
    /**
     * Gap between startPreview and startPreviewPlayer; releasePreview removes a pending
     * previewStart, so a quick pause and resume starts at most one player.
     */
    private static final long PREVIEW_DELAY_MS = 400;

    private Config config;
    private TextView weatherText;
    private PlayerView previewView;
    private TextView previewMsg, previewLabel;
    private FrameLayout carouselClip;
    private LinearLayout track;
    private View arrowLeft, arrowRight;
    private TextView carouselEmpty;

    /**
     * Non-null only between a successful startPreviewPlayer and releasePreview; startPreviewPlayer
     * returns early while it is set.
     */
    private ExoPlayer preview;
    private Channel previewChannel;
    /**
     * Reset by startPreview and set on the first playback error, so the secondary URL is tried at
     * most once per preview.
     */
    private boolean previewTriedAlt;
    /**
     * resumed gates every delayed callback; cardFocused, set by the card focus listeners, pauses
     * auto-rotation; sliding blocks both timed and key rotation while the track animates.
     */
    private boolean resumed, cardFocused, sliding;
    /**
     * elapsedRealtime of the last Back press, compared in onBackPressed.
     */
    private long lastBack;
    /**
     * cellW is a third of the clip width, set by layoutCells; offset is the index in favs of the
     * favourite shown in the first cell.
     */
    private int cellW, offset;

    /**
     * Three visible cells plus a fourth that already holds the next favourite, so a slide reveals
     * real content.
     */
    private final View[] cells = new View[4];
    private List<Channel> favs = new ArrayList<>();
    /**
     * Kept across resumes, unlike failed, which onResume clears so earlier failures get retried.
     */
    private final Map<String, List<Programme>> epg = new HashMap<>();
    private final Set<String> pending = new HashSet<>();   // requêtes en cours (anti-doublon)
    private final Set<String> failed = new HashSet<>();    // chaînes sans guide exploitable
    private final Runnable previewStart = new Runnable() { public void run() { startPreviewPlayer(); } };
    /**
     * Reposts itself every CAROUSEL_MS; the chain ends once onPause removes it and clears resumed.
     */
    private final Runnable tick = new Runnable() { public void run() {
        if (!resumed) return;
        if (favs.size() > 3 && !cardFocused && !sliding) slideNext();
        Async.MAIN.postDelayed(this, CAROUSEL_MS);
    } };
    /**
     * One-shot: posted 6 s after each resume and dropped if the screen has paused by then.
     */
    private final Runnable vodPreload = new Runnable() { public void run() {
        if (!resumed) return;
        VodRepo.init(HomeActivity.this);
        VodRepo.preload();
    } };
    /**
     * Repeats every 30 minutes while resumed; onResume already runs one check immediately.
     */
    private final Runnable updateTick = new Runnable() { public void run() {
        if (!resumed) return;
        Updater.checkInBackground(HomeActivity.this);
        Async.MAIN.postDelayed(this, 30 * 60_000L);
    } };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a loaded channel list the screen hands over to MainActivity; config stays null,
        // which makes onResume return at once.
        if (!ChannelRepository.isLoaded()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        config = ChannelRepository.config();

        ZapTrace.init(this);

        setContentView(R.layout.activity_home);
        FavoritesStore.init(this);

        weatherText = findViewById(R.id.weather);
        previewView = findViewById(R.id.previewView);
        // Assigned here because glowTick, updateGlow and onPause all use it.
        glow = findViewById(R.id.glow);
        // Logo affiché, bloc de salutation masqué ; pas de halo en skin Netflix Adv.
        View logo = findViewById(R.id.homeLogo);
        logo.setVisibility(View.VISIBLE);
        ((View) findViewById(R.id.greeting).getParent()).setVisibility(View.GONE);
        if (Skin.isNetflixAdv(this)) glow.setVisibility(View.INVISIBLE);
        // Vidéo de l'aperçu aux coins arrondis (12 dp).
        final float radius = 12 * getResources().getDisplayMetrics().density;
        previewView.setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View v, Outline out) {
                out.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        // Without clipping to the outline the rounded rectangle would not cut the video corners.
        previewView.setClipToOutline(true);
        // Le halo suit le focus de la boîte d'aperçu.
        findViewById(R.id.previewBox).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) { glow.setFocused(hasFocus); }
        });
        previewMsg = findViewById(R.id.previewMsg);
        previewLabel = findViewById(R.id.previewLabel);
        carouselClip = findViewById(R.id.carouselClip);
        track = findViewById(R.id.track);
        carouselEmpty = findViewById(R.id.carouselEmpty);
        arrowLeft = findViewById(R.id.arrowLeft);
        arrowRight = findViewById(R.id.arrowRight);

        View live = findViewById(R.id.btnLive);
        live.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Groupe de départ : 0 s'il y a des favoris, sinon 1.
            Intent i = new Intent(HomeActivity.this, LiveActivity.class);
            // Sends group 1 when no channel is a favourite, otherwise group 0.
            i.putExtra("group", FavoritesStore.filter(ChannelRepository.all()).isEmpty() ? 1 : 0);
            startActivity(i);
        } });
        findViewById(R.id.btnVodTile).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openVod(); } });
        // Group -1 tells open to add no group extra.
        findViewById(R.id.btnReplay).setOnClickListener(open(ReplayActivity.class, -1));
        findViewById(R.id.btnFoot).setOnClickListener(open(FootActivity.class, -1));
        findViewById(R.id.btnSettings).setOnClickListener(open(SettingsActivity.class, -1));
        // Bouton relais : uniquement en mode invité.
        View salon = findViewById(R.id.btnRelay);
        if (Role.GUEST) {
            salon.setVisibility(View.VISIBLE);
            ((TextView) salon).setText("📡  " + RelayClient.hostName(this));
            salon.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // An unpaired guest gets a hint and is sent to settings instead of the relay
                    // view.
                    if (!RelayClient.paired(HomeActivity.this)) {
                        Toast.makeText(HomeActivity.this,
                                "Associez d'abord cette télé : Paramètres → Ma télé partout",
                                Toast.LENGTH_LONG).show();
                        startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
                        return;
                    }
                    startActivity(new Intent(HomeActivity.this, RelayViewActivity.class));
                }
            });
        }
        // Clic sur l'aperçu : ouvre la chaîne dans le live.
        findViewById(R.id.previewBox).setOnClickListener(new View.OnClickListener() {
            // previewChannel is null when no last channel was found, so the click then does
            // nothing.
            @Override public void onClick(View v) { if (previewChannel != null) openChannel(previewChannel); }
        });

        // Carrousel : 4 cellules de même largeur (3 affichées + 1 de réserve).
        LayoutInflater inf = LayoutInflater.from(this);
        // Cells are inflated once here; their widths are set later by layoutCells, once the clip
        // has a width.
        for (int i = 0; i < 4; i++) {
            final View cell = inf.inflate(R.layout.item_fav_card, track, false);
            track.addView(cell);
            cells[i] = cell;
            View card = cell.findViewById(R.id.favCard);
            // La 4e cellule n'est que la réserve du défilement : elle sort du parcours de focus.
            if (i == 3) card.setFocusable(false);
            card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // bindCell stores the Channel as the tag; hidden cells carry null, so clicking
                // them does nothing.
                Object ch = cell.getTag();
                if (ch instanceof Channel) openChannel((Channel) ch);
            } });
            card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) { cardFocused = hasFocus; }
            });
        }
        carouselClip.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Called on every layout pass; layoutCells returns early unless the width actually
            // changed.
            @Override public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) { layoutCells(); }
        });
        // Initial focus goes to the live tile rather than a carousel card.
        live.requestFocus();
        Sfx.welcome(this);

        // Extra "debug_alert" (traces actives) : alerte d'exemple sur le premier favori une fois l'UI posée.
        if (ZapTrace.enabled() && getIntent().hasExtra("debug_alert")) {
            Async.MAIN.postDelayed(new Runnable() { public void run() {
                List<Channel> f = FavoritesStore.filter(ChannelRepository.all());
                // Passes null to showSample when there are no favourites.
                AlertCenter.showSample(f.isEmpty() ? null : f.get(0));
            } }, 2500);
        }
    }

    private View.OnClickListener open(final Class<?> target, final int group) {
        return new View.OnClickListener() { @Override public void onClick(View v) {
            Intent i = new Intent(HomeActivity.this, target);
            // A negative group means no extra, which is how the replay, football and settings
            // tiles use it.
            if (group >= 0) i.putExtra("group", group);
            startActivity(i);
        } };
    }

    // Ouverture de la VOD avec sa transition dédiée.
    private void openVod() {
        startActivity(new Intent(this, VodActivity.class));
        // The custom transition has to be set right after startActivity to apply to this launch.
        overridePendingTransition(R.anim.vod_in, R.anim.vod_home_out);
    }

    private void openChannel(Channel ch) {
        Intent i = new Intent(this, LiveActivity.class);
        // Passes the FavoritesStore key, the same key format findLast compares against.
        i.putExtra("channel", FavoritesStore.keyOf(ch));
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null only when onCreate handed over to MainActivity.
        if (config == null) return;
        resumed = true;
        updateGreeting();
        loadWeather();
        if (Role.HOST) {
            RelayService.ensure(this);   // hôte : s'assure que le service relais tourne
        }

        GarageChannel.ensureFavorite(this);
        BackupSource.init(this);

        Updater.checkInBackground(this);
        // Préchargement du catalogue VOD ~6 s après l'arrivée ; ignoré si l'accueil n'est plus au premier plan.
        Async.MAIN.removeCallbacks(vodPreload);
        Async.MAIN.postDelayed(vodPreload, 6000);
        // Vérification de mise à jour : au réveil puis toutes les 30 min.
        Async.MAIN.removeCallbacks(updateTick);
        Async.MAIN.postDelayed(updateTick, 30 * 60_000L);

        // Les échecs de guide sont retentés à chaque retour sur l'accueil.
        failed.clear();
        // Favourites are reloaded and offset reset, so the row restarts at the first favourite
        // after every return.
        favs = FavoritesStore.filter(ChannelRepository.all());
        offset = 0;
        bindCarousel();
        startPreview();

        // Le guide peut finir de se charger pendant que l'accueil est ouvert : on complète dès l'arrivée.
        EpgRepository.setReadyListener(new Runnable() { public void run() {
            if (!resumed) return;
            failed.clear();
            bindCarousel();
        } });
        Async.MAIN.removeCallbacks(tick);
        Async.MAIN.postDelayed(tick, CAROUSEL_MS);
        Async.MAIN.removeCallbacks(glowTick);
        // The glow loop first runs 600 ms after resume, then reschedules itself.
        Async.MAIN.postDelayed(glowTick, 600);
    }

    @Override
    protected void onPause() {
        Async.MAIN.removeCallbacks(updateTick);
        // Cleared early so callbacks already in flight return without touching views.
        resumed = false;
        Async.MAIN.removeCallbacks(tick);
        Async.MAIN.removeCallbacks(glowTick);
        glow.setInstant(0);
        // Forces the next glow sample to start fresh instead of blending with a colour from before
        // the pause.
        glowInit = false;
        EpgRepository.setReadyListener(null);
        // Un défilement en cours est annulé et le bloc recalé.
        if (track != null) {
            // A cancelled ViewPropertyAnimator does not run withEndAction, so translation and
            // sliding are reset here by hand.
            track.animate().cancel();
            track.setTranslationX(0);
        }
        sliding = false;
        // Also hands the stream back to StreamGuard, or cancels a pending wait for it.
        releasePreview();
        super.onPause();
    }

    /** Navigation rotative :
     *  - → sur la cellule de droite : avance d'un favori, le focus reste en place ;
     *  - ← sur la cellule de gauche : recule d'un favori. */
    @Override
    protected boolean onDispatchKey(KeyEvent e) {
        // Rotation keys apply only with more than 3 favourites and no slide in progress.
        if (e.getAction() == KeyEvent.ACTION_DOWN && favs.size() > 3 && !sliding
                && (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || e.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)) {
            View f = getCurrentFocus();
            int idx = -1;
            // idx stays -1 unless focus is on one of the three visible cards.
            for (int i = 0; i < 3; i++) if (f != null && f == cells[i].findViewById(R.id.favCard)) idx = i;
            int n = favs.size();
            if (idx == 2 && e.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Focus stays on the right cell, which now shows the next favourite; e.g. n = 5,
                // offset 4 becomes 0.
                offset = (offset + 1) % n;
                bindCarousel();
                return true;
            }
            if (idx == 0 && e.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Adding n keeps the result non-negative: offset 0 with n = 5 becomes 4.
                offset = (offset - 1 + n) % n;
                bindCarousel();
                return true;
            }
        }
        // Any other key or position goes to normal focus handling.
        return super.onDispatchKey(e);
    }

    @Override
    public void onBackPressed() {
        // Quitter doit être volontaire : pas de fermeture accidentelle en appuyant une fois sur Retour.
        long now = SystemClock.elapsedRealtime();
        // A second press within 2000 ms closes the screen; otherwise the time is recorded and a
        // hint shown.
        if (now - lastBack < 2000) { finish(); return; }
        lastBack = now;
        Toast.makeText(this, "Appuyez de nouveau sur Retour pour quitter", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // La touche Menu de la télécommande ouvre les paramètres.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void updateGreeting() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 5 to 11 give the morning text, 12 to 17 the afternoon one, anything else the
        // evening one; e.g. 3 h gives evening.
        String g = (h >= 5 && h < 12) ? "Bonjour" : (h >= 12 && h < 18) ? "Bon après-midi" : "Bonsoir";
        ((TextView) findViewById(R.id.greeting)).setText(g);
    }

    private void loadWeather() {
        // Shows the last reading right away, or the bare location label while weatherSuffix is
        // still null.
        setWeather(weatherSuffix);   // affiche l'éventuel dernier relevé tout de suite
        WeatherRepo.load(new WeatherRepo.Callback() { @Override public void onWeather(String text) {
            if (!resumed) return;
            setWeather(text);
        } });
    }

    private String weatherSuffix;

    private void setWeather(String text) {
        weatherSuffix = text;
        // A null reading shows the location alone, otherwise the location followed by the reading.
        weatherText.setText(text == null ? "Le Blanc-Mesnil" : "Le Blanc-Mesnil · " + text);
    }

    /** Dernière chaîne lancée, retrouvée dans la liste du jour. */
    private Channel findLast() {
        String key = AppPrefs.lastChannel(this);
        if (key == null) return null;
        // Searches all channels, not only favourites, so any last-played channel can be previewed.
        for (Channel ch : ChannelRepository.all()) {
            if (key.equals(FavoritesStore.keyOf(ch))) return ch;
        }
        return null;
    }

    // ── Aperçu : la dernière chaîne visionnée, en sourdine ──

    private void startPreview() {
        // Drops any previous player or pending start before choosing a channel.
        releasePreview();
        previewChannel = findLast();
        previewTriedAlt = false;
        // Preview switched off in settings: only a message is shown and no player is created.
        if (!AppPrefs.homePreview(this)) { showPreviewMsg(getString(R.string.preview_off)); previewLabel.setVisibility(View.GONE); return; }
        if (previewChannel == null) { showPreviewMsg(getString(R.string.preview_none)); previewLabel.setVisibility(View.GONE); return; }
        previewLabel.setText(getString(R.string.preview_last, previewChannel.name));
        previewLabel.setVisibility(View.VISIBLE);
        showPreviewMsg(getString(R.string.preview_loading));
        Async.MAIN.postDelayed(previewStart, PREVIEW_DELAY_MS);   // léger décalage avant le démarrage
    }

    private final Runnable glowTick = new Runnable() { public void run() {
        if (!resumed) return;
        // Times updateGlow so the next delay can follow its cost.
        long t0 = SystemClock.elapsedRealtime();
        updateGlow();
        long cost = SystemClock.elapsedRealtime() - t0;
        glowStat(cost);
        // Delay is four times the cost, at least 40 ms; e.g. a 15 ms read waits 60 ms, about 16
        // per second.
        Async.MAIN.postDelayed(this, Math.max(40, 4 * cost));   // adaptatif : 25 Hz au plus
    } };

    private GlowView glow;
    private Bitmap glowBmp;
    /**
     * One int per pixel of the 16×9 sample, 144 in all.
     */
    private final int[] glowPix = new int[16 * 9];
    private final float[] glowHsv = new float[3];
    private float gr, gg, gb;   // couleur dominante, lissée d'une lecture à l'autre
    private boolean glowInit;

    // Métrologie ZapTrace : bilan périodique de la boucle ambilight.
    private long statStart, statCost;
    private int statN;

    /**
     * Only when tracing is on: every 5 s or more it logs the count, rate and mean cost; e.g. 120
     * reads over 5000 ms with 600 ms total log 24/s and 5.0 ms.
     */
    private void glowStat(long cost) {
        if (!ZapTrace.enabled()) return;
        long now = SystemClock.elapsedRealtime();
        if (statStart == 0) statStart = now;
        statN++;
        statCost += cost;
        if (now - statStart >= 5000) {
            ZapTrace.begin("ambilight");
            ZapTrace.mark(statN + " mesures en " + (now - statStart) + " ms = "
                    + (statN * 1000 / (now - statStart)) + "/s ; coût moyen "
                    + (statCost * 10 / Math.max(1, statN)) / 10.0 + " ms");
            statN = 0;
            statCost = 0;
            statStart = now;
        }
    }

    /** Halo ambilight : couleur moyenne de l'image d'aperçu, lissée puis avivée. */
    private void updateGlow() {
        // Without a player, or with focus animation off, the glow is switched off and smoothing
        // restarts.
        if (preview == null || !AppPrefs.focusAnim(this)) { glow.setInstant(0); glowInit = false; return; }
        View surface = previewView.getVideoSurfaceView();
        // Only a TextureView can be read back as a bitmap; frames are skipped while a message
        // covers the video.
        if (!(surface instanceof TextureView) || previewMsg.getVisibility() == View.VISIBLE) return;
        // The 16×9 bitmap is reused, and getBitmap scales the frame into it, so each read handles
        // only 144 pixels.
        if (glowBmp == null) glowBmp = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        Bitmap b = ((TextureView) surface).getBitmap(glowBmp);
        if (b == null) return;
        b.getPixels(glowPix, 0, 16, 0, 0, 16, 9);
        long r = 0, g = 0, bl = 0;
        // Splits each ARGB pixel into red, green and blue bytes and sums them.
        for (int p : glowPix) { r += p >> 16 & 0xff; g += p >> 8 & 0xff; bl += p & 0xff; }
        int n = glowPix.length;
        float tr = (float) r / n, tg = (float) g / n, tb = (float) bl / n;
        // The first sample is taken as is; later ones move 80% toward the new mean, e.g. 100 and
        // 200 give 180.
        if (!glowInit) { gr = tr; gg = tg; gb = tb; glowInit = true; }
        else { gr += (tr - gr) * 0.8f; gg += (tg - gg) * 0.8f; gb += (tb - gb) * 0.8f; }
        // Saturation relevée, luminosité minimale.
        Color.RGBToHSV((int) gr, (int) gg, (int) gb, glowHsv);
        // Raises saturation, capped at 1: 0.5 becomes 0.82.
        glowHsv[1] = Math.min(1f, glowHsv[1] * 1.4f + 0.12f);
        // Brightness never falls below 0.65, so dark scenes still give a visible glow.
        glowHsv[2] = Math.max(0.65f, glowHsv[2]);
        // Forces full alpha on the computed colour.
        glow.setInstant((0xFFFFFF & Color.HSVToColor(glowHsv)) | 0xFF000000);
    }

    private void showPreviewMsg(String msg) { previewMsg.setText(msg); previewMsg.setVisibility(View.VISIBLE); }

    private void startPreviewPlayer() {
        // Returns if paused, if there is no channel, or if a player already exists, e.g. after a
        // gated re-post.
        if (!resumed || previewChannel == null || preview != null) return;
        // Chaîne Garage : pas de lecteur, juste la vidéo en cours.
        if (GarageChannel.is(previewChannel)) {
            GarageChannel.init(this);
            // Looks up the scheduled video for the current time; a null slot shows only the label.
            GarageChannel.Slot s = GarageChannel.at(System.currentTimeMillis());
            showPreviewMsg("Garage 24/24" + (s == null ? "" : "\n" + s.video.title));
            return;
        }
        // Box hôte regardée à distance : pas d'aperçu.
        if (Role.HOST && RelayTuner.active()) { showPreviewMsg("📡 Box regardée à distance"); return; }
        // Le flux est partagé : l'aperçu attend son tour si besoin.
        long gate = StreamGuard.acquire(this, new Runnable() { public void run() { releasePreview(); } });
        // Retries after the wait; removing first keeps a single pending start.
        if (gate > 0) { Async.MAIN.removeCallbacks(previewStart); Async.MAIN.postDelayed(previewStart, gate); return; }
        preview = PlayerFactory.create(this);
        preview.setVolume(0f);   // l'aperçu est toujours muet
        // Passing false means the player does not handle audio focus, so the silent preview never
        // claims it.
        preview.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), false);
        // Aperçu : 720p au plus, piste audio désactivée.
        preview.setTrackSelectionParameters(preview.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                .setMaxVideoSize(1280, 720).build());
        preview.addListener(new Player.Listener() {
            // The first frame hides the loading message, which also lets updateGlow start
            // sampling.
            @Override public void onRenderedFirstFrame() { previewMsg.setVisibility(View.GONE); }
            @Override public void onPlayerError(PlaybackException error) {
                if (!resumed || preview == null) return;
                // Serveur occupé : l'URL de secours n'y changerait rien.
                if (previewTriedAlt || previewChannel.altUrl == null || PlayerFactory.isBusy(error)) { showPreviewMsg(getString(R.string.preview_fail)); return; }
                previewTriedAlt = true;   // une seule tentative sur l'URL de secours
                preview.setMediaItem(MediaItem.fromUri(previewChannel.altUrl));
                preview.prepare();
                preview.setPlayWhenReady(true);
            }
        });
        previewView.setPlayer(preview);
        preview.setMediaItem(MediaItem.fromUri(previewChannel.url));
        preview.prepare();
        preview.setPlayWhenReady(true);
    }

    private void releasePreview() {
        Async.MAIN.removeCallbacks(previewStart);
        // Reports true when a real player was released, false when only a wait was cancelled.
        if (preview != null) { previewView.setPlayer(null); preview.release(); preview = null; StreamGuard.release(this, true); }
        else StreamGuard.release(this, false);   // annulation d'une attente, aucun lecteur à rapporter
    }

    // ── Carrousel paginé ──

    private void layoutCells() {
        // Integer division: a 1000 px clip gives 333 px cells and a 1332 px track.
        int w = carouselClip.getWidth();
        // Skips zero width and unchanged sizes, so setting layout params does not loop through new
        // layout passes.
        if (w <= 0 || w / 3 == cellW) return;
        cellW = w / 3;
        track.setLayoutParams(new FrameLayout.LayoutParams(4 * cellW, ViewGroup.LayoutParams.MATCH_PARENT));
        for (View c : cells) c.setLayoutParams(new LinearLayout.LayoutParams(cellW, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void bindCarousel() {
        int n = favs.size();
        carouselEmpty.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
        track.setVisibility(n == 0 ? View.GONE : View.VISIBLE);
        // Flèches : signalent uniquement un champ de rotation utile (plus de 3 favoris).
        int show = n > 3 ? 4 : n;
        arrowLeft.setVisibility(n > 3 ? View.VISIBLE : View.INVISIBLE);
        arrowRight.setVisibility(n > 3 ? View.VISIBLE : View.INVISIBLE);
        for (int i = 0; i < 4; i++) {
            View cell = cells[i];
            if (i >= show) {
                // En dessous de 4 favoris : autant de cellules que de favoris (pas de doublons).
                cell.setVisibility(View.GONE);
                cell.setTag(null);
                continue;
            }
            // Cell 3 is bound but invisible until slideNext reveals it.
            cell.setVisibility(i == 3 ? View.INVISIBLE : View.VISIBLE);   // la 4e : réserve du défilement
            // Wraps around the list: with n = 5 and offset 3 the cells show favourites 3, 4, 0 and
            // 1.
            bindCell(cell, favs.get((offset + i) % n));
        }
    }

    private void bindCell(View cell, Channel ch) {
        // ensureEpg's callback finds cells by comparing this tag to the same Channel object.
        cell.setTag(ch);
        ((TextView) cell.findViewById(R.id.favName)).setText(ch.name);
        LogoLoader.load((ImageView) cell.findViewById(R.id.favLogo), ch.logo);
        fillLines(cell, ch);
        // fillLines runs first, so the cell shows the loading text until the guide arrives.
        ensureEpg(ch);
    }

    /** Défile d'une cellule : translation lissée du bloc, puis recalage et rebind. */
    private void slideNext() {
        // cellW stays 0 until the first layout, and a zero-width slide would be pointless.
        if (cellW <= 0) return;
        sliding = true;
        // Reveals the standby cell so it slides into view.
        cells[3].setVisibility(View.VISIBLE);
        track.animate().translationX(-cellW).setDuration(SLIDE_MS).withEndAction(new Runnable() { public void run() {
            sliding = false;
            if (!resumed || favs.isEmpty()) return;
            // The track snaps back and the rebind shifts the content by one, replacing the visual
            // shift with real data.
            offset = (offset + 1) % favs.size();
            track.setTranslationX(0);
            bindCarousel();   // offset a changé : le bind décale les favoris d'une cellule
        } }).start();
    }

    private void ensureEpg(final Channel ch) {
        // Skips channels already cached, in flight, or marked failed since the last clear.
        if (epg.containsKey(ch.id) || pending.contains(ch.id) || failed.contains(ch.id)) return;
        pending.add(ch.id);
        EpgRepository.requestPast(config, ch, new EpgRepository.PastCallback() { public void onResult(List<Programme> list, boolean loading, boolean error) {
            pending.remove(ch.id);
            // A null list while still loading is neither cached nor failed, so a later bind
            // requests it again.
            if (list != null) epg.put(ch.id, list);
            else if (!loading) failed.add(ch.id);        // échec : "indisponible", pas de nouvelle requête
            // Refreshes only the cells still showing this exact channel.
            for (View c : cells) if (c.getTag() == ch) fillLines(c, ch);
        } });
    }

    /** Jusqu'à 3 programmes entre 20h (ou maintenant, si plus tard) et 02h : le guide du soir. */
    private List<Programme> evening(List<Programme> all) {
        long now = System.currentTimeMillis();
        Calendar eve = Calendar.getInstance();
        eve.set(Calendar.HOUR_OF_DAY, 20);
        eve.set(Calendar.MINUTE, 0);
        eve.set(Calendar.SECOND, 0);
        eve.set(Calendar.MILLISECOND, 0);
        // Window runs from 20:00 today, or from now if later, to six hours after 20:00, i.e.
        // 02:00.
        long from = Math.max(now, eve.getTimeInMillis());
        long until = eve.getTimeInMillis() + 6 * 3600_000L;
        List<Programme> out = new ArrayList<>();
        for (Programme p : all) {
            // Overlap test: at 21:30 a programme from 21:00 to 22:00 qualifies because it ends
            // after 21:30.
            if (p.end > from && p.start < until) out.add(p);
            // Keeps the first three matches in list order.
            if (out.size() == 3) break;
        }
        return out;
    }

    private void fillLines(View cell, Channel ch) {
        TextView[] t = {
                (TextView) cell.findViewById(R.id.favL1),
                (TextView) cell.findViewById(R.id.favL2),
                (TextView) cell.findViewById(R.id.favL3)
        };
        List<Programme> all = epg.get(ch.id);
        List<Programme> ev = all == null ? new ArrayList<Programme>() : evening(all);
        String msg = null;
        // No data gives "unavailable" if the channel failed, else the loading text; data with an
        // empty evening gives "unavailable".
        if (all == null) msg = getString(failed.contains(ch.id) ? R.string.fav_guide_unavailable : R.string.epg_loading);
        else if (ev.isEmpty()) msg = getString(R.string.fav_guide_unavailable);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            if (msg != null) {
                // A message goes on the first line only; the other two are blanked.
                t[i].setText(i == 0 ? msg : "");
                t[i].setTextColor(Skin.color(this, R.attr.cMuted));
            } else if (i < ev.size()) {
                Programme p = ev.get(i);
                // Start time in 24-hour form followed by the title.
                t[i].setText(DateFormat.format("HH:mm", new Date(p.start)) + "  " + p.title);
                // Programmes that have already started use the cTime colour, later ones cText.
                t[i].setTextColor(Skin.color(this, p.start <= now ? R.attr.cTime : R.attr.cText));
            } else {
                t[i].setText("");
            }
        }
    }
}
