/*
 * Drives the live TV screen: a channel list with preview playback and a guide panel, which can
 * switch to fullscreen playback with an overlay. A list selection is debounced through
 * previewRunnable into playNow. playNow resets the per-channel state, starts the ExoPlayer through
 * startMedia and asks EpgRepository for the programmes. Player callbacks feed handlePlayerError,
 * which tries the alternate URL, then other qualities or the backup provider (nextSource,
 * applySource), then timed retries. Catch-up builds a queue of candidate URLs and tries them in
 * order; seeking rebuilds the URL after a debounce. The Runnables posted on Async.MAIN share the
 * activity's fields, and onStop removes them and releases the player, while the alive flag makes
 * late async callbacks return early.
 */
package com.brivetor.tv;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Main screen — two layouts:
 * - preview: category column + channel column + EPG panel;
 * - fullscreen: playback with overlay (name / EPG / "Start over from the beginning" button).
 */
public class LiveActivity extends BaseActivity {
    // Set by an alert: opens fullscreen playback directly on that channel
    // (FavoritesStore key), whatever group the list was showing
    static final String EXTRA_CHANNEL = "channel";
    // Category index to open on
    static final String EXTRA_GROUP = "group";

    // Debounce before a list selection starts playback
    private static final long PREVIEW_DELAY_MS = 150;
    // Debounce for fullscreen zapping
    private static final long ZAP_DELAY_MS = 100;
    // Reconnection backoff
    private static final int MAX_RETRIES = 2;
    /**
     * Wait before each reconnect round once every source has failed. MAX_RETRIES caps both this
     * round counter and busyRetries, but each has its own counter, and both are reset on
     * STATE_READY.
     */
    private static final long RETRY_DELAY_MS = 2000;
    /**
     * Timed reconnect rounds for the current channel. It is reset by playNow, applySource,
     * retryNow, resumeLive, onStart and on reaching STATE_READY, so it only counts consecutive
     * failures.
     */
    private int retries;
    // Busy server: separate limit, long back-off
    private int busyRetries;

    private ListView list;
    private ChannelAdapter adapter;
    private View leftPanel, rightPanel, epgPanel;
    private View overlay;
    /**
     * In preview its ratio is enabled and its height is WRAP_CONTENT. enterFullscreen turns the
     * ratio off and sets MATCH_PARENT, and exitFullscreen undoes both.
     */
    private RatioFrameLayout videoBox;
    private PlayerView playerView;
    private ProgressBar spinner;
    private View loadCard, soBarRow, netBox;
    private TextView soElapsed, soTotalText;
    private ImageView loadLogo;
    private TextView loadName, loadProg, liveBadge, speedText;
    /**
     * Receives two fractions of the programme from updateBar: the played edge and the current
     * time.
     */
    private SegmentBar segBar;
    private WifiView wifi;
    private TextView groupTitle, statusMsg;
    private TextView epgName, epgNow, epgNowTime, epgNext;
    private TextView ovName, ovNow, ovBadge, fsButton, fsSources;

    // Source picker — a modal panel driven by D-pad
    private View sourcesPanel;
    /**
     * While this is true in fullscreen, every key goes first to handleSourcesKey. The srcWait and
     * srcBackupWait polls stop as soon as it turns false.
     */
    private boolean sourcesOpen;
    private TextView srcSub, srcLoading, srcBackupNote;
    private View srcBackupCol;
    /**
     * Index into SRC_LABELS and srcRows: 0 to 3 is the main column, 4 to 7 the backup column. The
     * LEFT/RIGHT and UP/DOWN handling in handleSourcesKey relies on this split.
     */
    private int srcCursor;
    /**
     * Quality label to channel, filled by allVariants. Backup entries carry the " Secours" suffix,
     * so their keys match SRC_LABELS rows 4 to 7 directly.
     */
    private Map<String, Channel> srcVariants = new LinkedHashMap<>();
    /**
     * One row per SRC_LABELS entry, all created once in buildSourceRows and only shown or hidden
     * afterwards.
     */
    private final View[] srcRows = new View[8];
    private final TextView[] srcLabel = new TextView[8], srcState = new TextView[8];
    // Source picked as SD, so the badge shows "SD" even without a quality in the name
    private Channel sdChannel;
    // A StreamGuard slot is held for the current playback
    private boolean guardHeld;
    // Rows of the picker: main source levels, then the backup provider's
    private static final String[] SRC_LABELS = {
            "4K", "FHD", "HD", "SD", "4K Secours", "FHD Secours", "HD Secours", "SD Secours"};
    /**
     * Indexed with i % 4, so both columns share the same names. refreshSourceRows only displays
     * the second element of each pair.
     */
    private static final String[][] SRC_NAMES = {
            {"4K Ultra HD", "2160p"}, {"Full HD", "1080p"}, {"HD", "720p"}, {"SD", "576p"}};
    /**
     * Null between onStop and the next onStart. Most playback methods return early while it is
     * null.
     */
    private ExoPlayer player;
    /**
     * Volume ramp started at each first frame; it is cancelled before a new ramp and on release.
     */
    private ValueAnimator fade;

    /**
     * Index 0 is Favorites, 1 is all channels, then the repository's groups in their order.
     * setGroup, changeGroup, openByKey and the intent extras depend on this numbering.
     */
    private List<String> groupNames = new ArrayList<>();
    private int groupIndex;
    /**
     * Channels of the displayed group, also handed to the adapter. selected is an index into it.
     */
    private List<Channel> current = new ArrayList<>();
    /**
     * Position in current of the highlighted row; zap, the list listeners and onStart keep it in
     * range.
     */
    private int selected;
    /**
     * The channel or source actually played. It is compared by identity to decide whether a
     * restart is needed.
     */
    private Channel playing;
    // Failed sources for the channel being watched (quality switches itself)
    private final Set<Channel> triedSources = new HashSet<>();
    private boolean skipSameChannelOnce; // Avoid the zap on return from fullscreen if still on same channel
    private boolean fullscreen;
    private boolean pendingFullscreen; // A deep link (alert): open fullscreen at first start
    /**
     * Stays null when onCreate redirected to MainActivity, and onStart and onNewIntent then do
     * nothing.
     */
    private Config config;

    /**
     * HH:mm in the device locale; every time on screen goes through fmt with this formatter.
     */
    private final SimpleDateFormat timeFmt =
            new SimpleDateFormat("HH:mm", Locale.getDefault());


    /**
     * Current and next programmes from the guide, or a current one inferred by maybeInferNow.
     * nowProg drives canStartOver, the progress bar and the loading card.
     */
    private Programme nowProg, nextProg;
    // True while the displayed programmes are inherited from the source we switched from
    private boolean inheriting;
    /**
     * Snapshot taken by applySource, reused by showEpg while the new source still reports no
     * current programme.
     */
    private Programme inheritNow, inheritNext;
    /**
     * Incremented by each requestEpg. A callback whose captured token no longer matches is
     * dropped, so a slow answer for a previous channel cannot overwrite the current guide.
     */
    private int epgToken;

    private boolean hasFrame; // First frame rendered

    // "Start over from the beginning"/catch-up: attempt queue with auto-fallback
    private boolean startOver;   // A catch-up stream is playing (instead of the live)
    // Rewind/fast-forward in catch-up: debounced so the URL is rebuilt only once the keys settle
    private static final long SEEK_APPLY_DELAY_MS = 700;
    private Programme soProg;    // The programme being replayed
    /**
     * Example: with minute alignment, a programme starting 20:03:25 is requested from 20:03:00, so
     * soBase is -25,000 ms and the player's position 0 maps to 25 s before the programme start.
     */
    private long soBase;         // Programme-relative position of the media start (up to 1-min alignment)
    private long soPending = -1; // Seek destination (programme-relative), -1 = none
    private final Runnable soApplySeek = new Runnable() {
        @Override
        public void run() {
            applySoSeek();
        }
    };
    /**
     * Candidates for the current catch-up request, tried from soIdx onwards. It is rebuilt by
     * startOverFromBeginning and by each applied seek.
     */
    private List<SoAttempt> soAttempts = new ArrayList<>();
    private int soIdx;
    /**
     * Programme title with its time range; updateBar appends the playback time and remaining time
     * to it in the overlay.
     */
    private String soInfoBase = "", ovBase = "";

    private boolean btnFocused; // D-pad focus on the button row (else: OK = play/pause)
    private int btnSel; // Focused button: 0 = "Sources", 2 = "Start over from the beginning" (1 is never shown)
    private boolean inferRequested; // Inference of the current programme already attempted for this channel
    private boolean errored;    // Playback is dead
    /**
     * handlePlayerError moves it from 0 to 1 once before switching to another source, and each
     * reconnect round sets it back to 0.
     */
    private int attempt;        // 0 = main URL, 1 = alternate

    /**
     * Created lazily in showGarageThumb and inserted as the second child of videoBox, then only
     * shown or hidden.
     */
    private ImageView garageThumb;
    private ValueAnimator garageZoom;

    private static final long STALL_MS = 12000; // Buffering this long = dead stream, switch source
    /**
     * Armed on every STATE_BUFFERING and disarmed on READY or the first frame. During catch-up or
     * after a fatal error it does nothing. When no untried source remains it also does nothing,
     * and the player keeps buffering on the same source.
     */
    private final Runnable stallRunnable = new Runnable() {
        @Override
        public void run() {
            if (!alive || player == null || startOver || errored) return;
            Channel next = nextSource();
            if (next != null) applySource(next, true);
        }
    };
    // Refresh of the progress bar while the overlay is shown
    private static final long BAR_REFRESH_MS = 500;
    /**
     * Reposts itself only while the fullscreen overlay is visible: every 500 ms in catch-up, every
     * 1000 ms live. hideOverlay and onStop also remove it, and showOverlay restarts it.
     */
    private final Runnable soBarTick = new Runnable() {
        @Override
        public void run() {
            if (!fullscreen || !overlayVisible()) return;
            updateBar();
            Async.MAIN.postDelayed(this, startOver ? BAR_REFRESH_MS : 1000);
        }
    };

    /**
     * True between onStart and onStop. Guide, inference, measurement and lag callbacks check it,
     * because they can arrive after the player is gone.
     */
    private boolean alive;

    private static final long EPG_REFRESH_MS = 30L * 1000L;
    /**
     * Refreshes the guide of the playing channel every 30 s. It reposts itself until onStop
     * removes it, and it is first posted one period after onStart.
     */
    private final Runnable epgTick = new Runnable() {
        @Override public void run() {
            if (playing != null) requestEpg(playing);
            Async.MAIN.postDelayed(this, EPG_REFRESH_MS);
        }
    };

    // Host: publishes the live playback position once a second (-1 when not playing live)
    private final Runnable lagTick = new Runnable() {
        @Override public void run() {
            // Stops reposting once the screen has stopped; onStop also removes the pending tick.
            if (!alive) return;
            RelayHub.setHostPosition(player != null && !startOver && player.isPlaying()
                    ? player.getCurrentPosition() : -1);
            Async.MAIN.postDelayed(this, 1000);
        }
    };

    private final RelayTuner.ScreenZap screenZap = new RelayTuner.ScreenZap() {
        @Override
        public void zap(Channel ch) {}
    };

    /**
     * Bounds-checked on purpose: if a group switch emptied the list after it was posted, selected
     * 0 is out of range and nothing plays.
     */
    private final Runnable previewRunnable = new Runnable() {
        @Override
        public void run() {
            ZapTrace.mark("debounce elapsed");
            if (selected >= 0 && selected < current.size()) playNow(current.get(selected));
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without loaded channels there is nothing to list. The screen hands over to MainActivity
        // and leaves config null, so the later onStart returns immediately.
        if (!ChannelRepository.isLoaded()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        config = ChannelRepository.config();
        // Tracing is set up before any playNow or key handling calls ZapTrace.
        ZapTrace.init(this);

        setContentView(R.layout.activity_live);
        leftPanel = findViewById(R.id.leftPanel);
        rightPanel = findViewById(R.id.rightPanel);
        epgPanel = findViewById(R.id.epgPanel);
        overlay = findViewById(R.id.overlay);
        videoBox = findViewById(R.id.videoBox);
        playerView = findViewById(R.id.playerView);
        spinner = findViewById(R.id.spinner);
        loadCard = findViewById(R.id.loadCard);
        loadLogo = findViewById(R.id.loadLogo);
        loadName = findViewById(R.id.loadName);
        loadProg = findViewById(R.id.loadProg);
        liveBadge = findViewById(R.id.liveBadge);
        speedText = findViewById(R.id.speedText);
        wifi = findViewById(R.id.wifi);
        netBox = findViewById(R.id.netBox);
        groupTitle = findViewById(R.id.groupTitle);
        statusMsg = findViewById(R.id.statusMsg);
        epgName = findViewById(R.id.epgName);
        epgNow = findViewById(R.id.epgNow);
        epgNowTime = findViewById(R.id.epgNowTime);
        epgNext = findViewById(R.id.epgNext);
        ovName = findViewById(R.id.ovName);
        ovNow = findViewById(R.id.ovNow);
        ovBadge = findViewById(R.id.ovBadge);
        fsButton = findViewById(R.id.fsButton);
        fsSources = findViewById(R.id.fsSources);
        sourcesPanel = findViewById(R.id.sourcesPanel);
        // Must run after sourcesPanel is found, because it adds the loading text, both columns and
        // all eight rows into that panel.
        buildSourceRows();

        // Start preparing the source index now, in the background: by
        // the time the menu is opened it is most likely already in memory.
        Async.IO.execute(new Runnable() {
                    @Override public void run() { SourceIndex.prepare(); }
                });
        soBarRow = findViewById(R.id.soBarRow);
        segBar = findViewById(R.id.segBar);
        soElapsed = findViewById(R.id.soElapsed);
        soTotalText = findViewById(R.id.soTotal);
        list = findViewById(R.id.channelList);
        // Keep the screen awake while browsing or watching
        list.setKeepScreenOn(true);
        playerView.setKeepScreenOn(true);

        // Initialised before setGroup below, which may filter by favourites, and before
        // FavoritesStore.keyOf is used to match an alert's channel.
        FavoritesStore.init(this);

        // Garage 24/24 virtual channel
        if (GarageChannel.enabled()) GarageChannel.init(this);
        // This order gives Favorites index 0 and all channels index 1, which the rest of the
        // screen assumes.
        groupNames.add(getString(R.string.favorites));
        groupNames.add(getString(R.string.all_channels));
        groupNames.addAll(ChannelRepository.groups());

        adapter = new ChannelAdapter(this);
        list.setAdapter(adapter);
        SmoothList.attach(list);
        // Rows do not take focus themselves, so the ListView keeps D-pad selection and the
        // selection listener keeps firing.
        list.setItemsCanFocus(false);
        list.setEmptyView(findViewById(R.id.listEmpty));
        // In preview, moving the highlight only updates names and schedules a debounced preview.
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (fullscreen) return; // Fullscreen zap goes through onDispatchKey
                selected = pos;
                onSelectionChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // OK on a row skips the debounce: playNow starts that channel at once, then the screen
        // goes fullscreen.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                selected = pos;
                ZapTrace.begin("clic OK -> " + current.get(pos).name);
                playNow(current.get(pos));    // Change immediately, no preview delay
                enterFullscreen();
            }
        });
        // Long-press = toggle favorite
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                // The long press is consumed, so it does not also count as a click.
                toggleFavorite(pos);
                return true;
            }
        });

        // Opened by an alert: show all channels, else the requested category
        String open = getIntent().getStringExtra(EXTRA_CHANNEL);
        // An alert opens group 1 (all channels) so the pushed channel can be found whatever its
        // category. Otherwise EXTRA_GROUP is used, with 1 as the default.
        int start = open != null ? 1
                : getIntent().getIntExtra(EXTRA_GROUP, 1);
        if (start < 0 || start >= groupNames.size()) start = 1;  // Category gone → all channels
        setGroup(start);

        // Alert: select the pushed channel and open it fullscreen on start
        if (open != null) {
            // If no channel matches the key, the list stays on its first row and no fullscreen is
            // scheduled. pendingFullscreen defers enterFullscreen to onStart, once the player
            // exists.
            for (int i = 0; i < current.size(); i++) {
                if (open.equals(FavoritesStore.keyOf(current.get(i)))) {
                    selected = i;
                    list.setSelection(i);
                    pendingFullscreen = true;
                    break;
                }
            }
        }

        list.requestFocus();

        // Debug only: show a sample alert
        if (ZapTrace.enabled() && getIntent().hasExtra("debug_alert")) {
            // Shows a sample alert 9 s after creation, using the second favourite when there are
            // at least two and null otherwise.
            Async.MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    List<Channel> fav = FavoritesStore.filter(ChannelRepository.all());
                    AlertCenter.showSample(fav.size() > 1 ? fav.get(1) : null);
                }
            }, 9000);
        }
    }

    /** Alert while the screen is already displayed: same target, without a new onCreate. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this alert rather than the
        // launch intent.
        setIntent(intent);
        String key = intent.getStringExtra(EXTRA_CHANNEL);
        // A null config means onCreate redirected, and no list or player exists to act on.
        if (key != null && config != null) openByKey(key);
    }

    private void openByKey(String key) {
        // setGroup resets the selection to row 0 and may post a preview, but playNow below removes
        // that pending preview. When no row matches, the list is left on all channels with its
        // previous playback.
        if (groupIndex != 1) setGroup(1);
        for (int i = 0; i < current.size(); i++) {
            if (key.equals(FavoritesStore.keyOf(current.get(i)))) {
                selected = i;
                list.setSelection(i);
                playNow(current.get(i));
                // playNow has already started the channel, so enterFullscreen here only changes
                // the layout and shows the overlay.
                if (!fullscreen) enterFullscreen();
                return;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Same guard as in onNewIntent: nothing was set up.
        if (config == null) return;
        alive = true;

        // A fresh player on every start, because onStop releases the old one.
        createPlayer();
        // Returning to a screen that was already playing restarts the same channel from its main
        // URL, without clearing its guide state as playNow would.
        if (playing != null) {
            attempt = 0;
            retries = 0;
            startMedia();
        } else if (!current.isEmpty()) {
            // Auto-start on the selected channel.
            playNow(current.get(Math.max(0, Math.min(selected, current.size() - 1))));
        }
        // Set only by an alert in onCreate; it is cleared first so a later onStart does not reopen
        // fullscreen.
        if (pendingFullscreen) {
            pendingFullscreen = false;
            enterFullscreen();
        }
        // Back to a fullscreen overlay: its hide timer and bar ticker, removed at onStop, restart.
        if (fullscreen && overlayVisible()) showOverlay();

        // When the guide data becomes ready, the playing channel's programmes are fetched again;
        // onStop clears this listener.
        EpgRepository.setReadyListener(new Runnable() {
            @Override
            public void run() {
                if (alive && playing != null) requestEpg(playing);
            }
        });
        Async.MAIN.postDelayed(epgTick, EPG_REFRESH_MS);

        // Only the host publishes lag and takes screen zaps. The remove before post leaves a
        // single lagTick loop even if the previous one was still queued.
        if (Role.HOST) {
            RelayTuner.screen = screenZap;
            Async.MAIN.removeCallbacks(lagTick);
            Async.MAIN.post(lagTick);
        }
    }

    @Override
    protected void onStop() {
        // Cleared only if it still points at this screen's handler, so another registration is
        // left alone.
        if (RelayTuner.screen == screenZap) RelayTuner.screen = null;
        Async.MAIN.removeCallbacks(lagTick);
        // -1 tells the hub that nothing is playing live.
        if (Role.HOST) RelayHub.setHostPosition(-1);

        // Cleared before the removals so any callback already running sees the stopped state.
        alive = false;
        if (garageZoom != null) garageZoom.cancel();
        Async.MAIN.removeCallbacks(previewRunnable);
        Async.MAIN.removeCallbacks(retryRunnable);
        Async.MAIN.removeCallbacks(hideOverlayRunnable);
        Async.MAIN.removeCallbacks(soBarTick);
        Async.MAIN.removeCallbacks(stallRunnable);
        // Closed without going back to the bar, since the overlay is hidden anyway.
        if (sourcesOpen) closeSources(false);
        Async.MAIN.removeCallbacks(epgTick);
        EpgRepository.setReadyListener(null);
        // Leaves catch-up before release, so the next onStart restarts the live stream rather than
        // the replayed programme.
        leaveStartOver();
        // Releasing also gives back the StreamGuard slot and ends the host relay.
        releasePlayer();
        super.onStop();
    }

    private void createPlayer() {
        // Host: a player that also relays the stream
        player = Role.HOST ? PlayerFactory.createRelaying(this) : PlayerFactory.create(this);
        if (ZapTrace.enabled()) player.addAnalyticsListener(new ZapAnalytics());
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Each buffering phase re-arms the stall watchdog. The remove before post keeps a
                // single pending check, so the 12 s count restarts at every buffering phase. The
                // loading card is not shown over a failure message.
                if (state == Player.STATE_BUFFERING) {
                    if (!errored) showLoading(true);
                    Async.MAIN.removeCallbacks(stallRunnable);
                    Async.MAIN.postDelayed(stallRunnable, STALL_MS);
                } else if (state == Player.STATE_READY) {
                    Async.MAIN.removeCallbacks(stallRunnable);
                    showLoading(false);
                    statusMsg.setVisibility(View.GONE);
                    retries = 0;
                    busyRetries = 0;
                    errored = false;
                } else if (state == Player.STATE_ENDED) {
                    // Start over from the beginning reached the end of the programme → back to live
                    if (startOver) {
                        Toast.makeText(LiveActivity.this,
                                R.string.fs_back_to_live_end, Toast.LENGTH_LONG).show();
                        resumeLive();
                    }
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                // A frame is really there: disarm the stall watchdog
                Async.MAIN.removeCallbacks(stallRunnable);
                // A frame is on screen: the sound ramps up and the channel key is saved as the
                // last one watched.
                hasFrame = true;
                showLoading(false);
                fadeInSound();
                if (playing != null) AppPrefs.setLastChannel(LiveActivity.this, FavoritesStore.keyOf(playing));
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                handlePlayerError(error);
            }
        });
        // Audio diagnosis: log the audio tracks of each stream
        player.addListener(new Player.Listener() {
            @Override
            public void onTracksChanged(Tracks tracks) {
                logAudioTracks(tracks);
            }
        });
        // Keeps the last frame on screen while the player is reset for the next channel, instead
        // of going black.
        playerView.setKeepContentOnPlayerReset(true);
        playerView.setPlayer(player);
    }

    // If the sound does not come out, at least the log tells which tracks
    // the stream has and whether they are supported
    private void logAudioTracks(Tracks tracks) {
        int n = 0;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int i = 0; i < group.length; i++) {
                Format f = group.getTrackFormat(i);
                n++;
                Log.i("IptvAudio", "piste audio"
                        + " mime=" + f.sampleMimeType
                        + " codecs=" + f.codecs
                        + " canaux=" + f.channelCount
                        + " hz=" + f.sampleRate
                        + " supportee=" + group.isTrackSupported(i)
                        + " selectionnee=" + group.isTrackSelected(i));
            }
        }
        if (n == 0) Log.i("IptvAudio", "aucune piste audio dans ce flux");
    }

    /** Loading card with the channel's name, logo and current programme. */
    private void showLoading(boolean on) {
        if (!on) {
            loadCard.setVisibility(View.GONE);
            return;
        }
        if (errored) return;
        if (playing != null) {
            ChannelName cn = ChannelName.parse(playing.name);
            loadName.setText(cn.title);
            LogoLoader.load(loadLogo, playing.logo);
            loadProg.setText(nowProg != null ? nowProg.title : "");
        }
        loadCard.setVisibility(View.VISIBLE);
    }

    // Fade-in of the sound at the first frame: avoids a brutal sound start
    private void fadeInSound() {
        if (fade != null) fade.cancel();
        if (player == null) return;
        fade = ValueAnimator.ofFloat(0f, 1f);
        fade.setDuration(550);
        fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                if (player != null) player.setVolume((Float) a.getAnimatedValue());
            }
        });
        fade.start();
    }

    /**
     * The fade is cancelled first so its listener cannot touch a released player.
     */
    private void releasePlayer() {
        if (fade != null) fade.cancel();
        // Host: the relayed stream ends with the player
        if (Role.HOST) RelayHub.end();
        // The slot is returned only if one was taken, and the flag is cleared first. The second
        // argument tells StreamGuard whether a player existed.
        if (guardHeld) {
            guardHeld = false;
            StreamGuard.release(this, player != null);
        }
        if (player != null) {
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }

    // Attempt 1: the alternate URL if any, else the same URL forced as HLS
    private MediaItem buildItem(Channel ch, int att) {
        MediaItem.Builder b = new MediaItem.Builder();
        String url = ch.url;
        if (att == 1) {
            if (ch.altUrl != null) {
                url = ch.altUrl;
            } else {
                b.setMimeType(MimeTypes.APPLICATION_M3U8);
            }
        }
        return b.setUri(url).build();
    }

    /**
     * Shared by the StreamGuard wait, the busy-server back-off and reconnect rounds. Every poster
     * removes it first, so only one restart is ever pending.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            startMedia();
        }
    };
    /**
     * Does nothing without a player or a channel. Otherwise it takes a StreamGuard slot if needed,
     * shows the loading card, mutes for the fade, and prepares the item for the current attempt
     * with auto-play.
     */
    private void startMedia() {
        if (player == null || playing == null) return;
        // No video stream on the Garage channel, even on retry.
        if (GarageChannel.is(playing)) {
            showGarage();
            return;
        }
        hideGarageThumb();
        // The slot is taken once per playback and the flag is set even when a wait is returned, so
        // the delayed retry does not acquire a second slot. StreamGuard's callback releases the
        // player.
        if (!guardHeld) {
            long wait = StreamGuard.acquire(this, new Runnable() {
                @Override public void run() { releasePlayer(); }
            });
            guardHeld = true;
            // A positive wait means playback must be delayed: the card shows and startMedia runs
            // again after that many milliseconds.
            if (wait > 0) {
                showLoading(true);
                Async.MAIN.removeCallbacks(retryRunnable);
                Async.MAIN.postDelayed(retryRunnable, wait);
                return;
            }
        }
        ZapTrace.mark("startMedia attempt=" + attempt
                + (attempt == 0 ? " (principal)" : " (secours)"));
        statusMsg.setVisibility(View.GONE);
        showLoading(true);
        player.setVolume(0f);
        // The host relay is labelled with the channel name before the new item is set.
        if (Role.HOST) RelayHub.begin(playing.name);
        player.setMediaItem(buildItem(playing, attempt));
        ZapTrace.mark("media item ready -> prepare()");
        player.prepare();
        player.setPlayWhenReady(true);
        ZapTrace.mark("prepare() returned");
    }

    /**
     * Order of handling: busy server, catch-up failure, falling behind the live window, alternate
     * URL, another source, timed retries, then a final failure message. Nothing happens after
     * onStop or without a player.
     */
    private void handlePlayerError(PlaybackException error) {
        if (!alive || player == null) return;
        // Server busy: retry with a long delay, up to a limit
        if (PlayerFactory.isBusy(error) && !startOver) {
            if (busyRetries < MAX_RETRIES) {
                busyRetries++;
                showLoading(false);
                showStatus(getString(R.string.server_busy));
                Async.MAIN.removeCallbacks(retryRunnable);
                Async.MAIN.postDelayed(retryRunnable, 6000);
            } else {
                errored = true;
                showLoading(false);
                showStatus(getString(R.string.server_busy_failed));
            }
            return;
        }
        // In catch-up, every other error moves on to the next catch-up URL instead of touching the
        // live fallbacks.
        if (startOver) { onStartOverFailed(); return; }
        // Fell behind the live window: jump back to the live edge
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // Playback jumps to the live edge and prepares again on the same source, without
            // counting as a failure.
            player.seekToDefaultPosition();
            player.prepare();
            return;
        }
        // Alternate URL first, then another quality or the backup provider,
        // then retries from scratch
        if (attempt == 0) {
            // The first real failure on a source only switches to attempt 1 (alternate URL or
            // forced HLS).
            attempt = 1;
            showStatus(getString(R.string.try_other_version));
            startMedia();
            return;
        }
        // After the alternate also fails, another quality or the backup provider is tried;
        // applySource resets attempt to 0 for it.
        Channel alt = nextSource();
        if (alt != null) {
            applySource(alt, true);
        } else if (retries < MAX_RETRIES) {
            retries++;
            attempt = 0;
            showLoading(true);
            showStatus(getString(R.string.reconnecting, retries, MAX_RETRIES));
            Async.MAIN.removeCallbacks(retryRunnable);
            Async.MAIN.postDelayed(retryRunnable, RETRY_DELAY_MS);
        } else {
            errored = true;
            showLoading(false);
            showStatus(getString(R.string.play_failed) + "\n" + getString(R.string.play_failed_hint));
        }
    }

    private void showStatus(String msg) {
        statusMsg.setText(msg);
        statusMsg.setVisibility(View.VISIBLE);
    }

    /**
     * Plays a channel from scratch. It cancels a pending preview, refreshes the names, and then
     * restarts only if the channel differs or playback is dead.
     */
    private void playNow(Channel ch) {
        ZapTrace.mark("playNow");
        Async.MAIN.removeCallbacks(previewRunnable);
        updateNames(ch);
        // Same channel as the one playing: nothing to restart → just refresh the EPG
        if (ch == playing && player != null && !errored) {
            requestEpg(ch);
            return;
        }
        // Catch-up belongs to the previous programme and is dropped before the switch.
        if (startOver) leaveStartOver();
        nowProg = null;
        nextProg = null;
        inferRequested = false;
        inheriting = false;
        busyRetries = 0;
        // A new channel starts a new fallback chain. The channel itself counts as tried so
        // nextSource never offers it back, and any backup mapping is forgotten.
        triedSources.clear();
        triedSources.add(ch);
        backupBase = null;
        playing = ch;
        attempt = 0;
        retries = 0;
        errored = false;
        Async.MAIN.removeCallbacks(retryRunnable);
        // Cleared before startMedia so the loading card does not show the previous channel's
        // programme.
        resetEpgTexts();

        startMedia();
        requestEpg(ch);
    }

    // Manual retry: starts again from a clean slate.
    private void retryNow() {
        // Keeps the channel, its tried sources and its guide state; only the counters and the
        // failure flag are reset before the main URL is tried again.
        busyRetries = 0;
        errored = false;
        attempt = 0;
        retries = 0;
        startMedia();
    }

    private void setGroup(int index) {
        // Group 0 filters all channels by favourites, 1 takes them all, and any other index looks
        // its name up in the repository.
        groupIndex = index;
        if (index == 0) current = FavoritesStore.filter(ChannelRepository.all());
        else if (index == 1) current = ChannelRepository.all();
        else current = ChannelRepository.inGroup(groupNames.get(index));
        adapter.setItems(current);
        selected = 0;
        list.setSelection(0);
        // Example title: "‹   Sport (12)   ›", with arrows hinting that LEFT and RIGHT change the
        // group.
        groupTitle.setText("‹   " + groupNames.get(index) + " (" + current.size() + ")   ›");
        // With an empty group nothing is selected and the current playback keeps going.
        if (!current.isEmpty()) onSelectionChanged();
    }

    // Favorite: add/remove the channel, then rebuild the list if the
    // displayed category is Favorites itself.
    private void toggleFavorite(int pos) {
        if (pos < 0 || pos >= current.size()) return;
        // toggle returns the new state, which picks the toast message and the heart effect.
        boolean nowFav = FavoritesStore.toggle(current.get(pos));
        Toast.makeText(this,
                nowFav ? R.string.fav_added : R.string.fav_removed,
                Toast.LENGTH_SHORT).show();
        if (nowFav) Pop.heart(this);
        if (groupIndex == 0) {
            // Favorites = the current category: rebuild the list
            // (the channel leaves if unfavorited) and keep the position.
            current = FavoritesStore.filter(ChannelRepository.all());
            adapter.setItems(current);
            // Keeps the row in range after removal. Example: removing the last of three favourites
            // at position 2 leaves two and selects 1; removing the only one gives 0 on an empty
            // list.
            selected = Math.min(pos, Math.max(0, current.size() - 1));
            list.setSelection(selected);
            groupTitle.setText("‹   " + groupNames.get(0) + " (" + current.size() + ")   ›");
        } else {
            // Refresh the ★ without resetting everything.
            adapter.notifyDataSetChanged();
        }
    }

    private void changeGroup(int delta) {
        // Wraps in both directions. Example: five groups, index 0 and delta -1 gives ((-1 % 5) +
        // 5) % 5 = 4.
        int n = groupNames.size();
        if (n <= 1) return;
        setGroup(((groupIndex + delta) % n + n) % n);
    }

    /**
     * Updates the names immediately and replaces any pending preview. In fullscreen the delay is
     * 100 ms, in the list 150 ms.
     */
    private void onSelectionChanged() {
        if (selected < 0 || selected >= current.size()) return;
        Channel ch = current.get(selected);
        updateNames(ch);
        Async.MAIN.removeCallbacks(previewRunnable);
        // The skip flag is used up by this call whatever happens. SourceIndex.sameChannel also
        // lets another source of the playing channel count as the same channel when returning from
        // fullscreen.
        boolean skip = skipSameChannelOnce && SourceIndex.sameChannel(ch, playing);
        skipSameChannelOnce = false;
        // Identity check: selecting the object already playing never schedules a restart.
        if (ch != playing && !skip) {
            ZapTrace.begin((fullscreen ? "zap plein écran" : "sélection liste") + " -> " + ch.name);
            Async.MAIN.postDelayed(previewRunnable, fullscreen ? ZAP_DELAY_MS : PREVIEW_DELAY_MS);
        }
    }

    private void zap(int delta) {
        if (current.isEmpty()) return;
        // Wraps around the list. Example: 10 channels, selected 0 and delta -1 gives (0 - 1 + 10)
        // % 10 = 9.
        selected = (selected + delta + current.size()) % current.size();
        list.setSelection(selected);
        onSelectionChanged();
    }

    // Quality badge: on a switched source, the quality of the source
    // actually played; otherwise the one from the channel name
    private void updateNames(Channel ch) {
        // base maps a backup source back to the main channel it replaces, so the name shown stays
        // the main channel's with a " · Secours" suffix.
        Channel shown = base(ch);
        epgName.setText(shown.name + (shown != ch ? "  ·  Secours" : ""));
        ChannelName cn = ChannelName.parse(shown.name);
        // The number shown is the position in the current group plus one, not a channel number
        // from the playlist.
        ovName.setText((selected + 1) + "  ·  " + cn.title);
        String quality = shown != ch ? qualityLabel(ch) : cn.quality;
        // qualityLabel and the parsed name may give no quality; a source picked as SD still gets
        // the "SD" badge.
        if (quality == null && ch == sdChannel) quality = "SD";
        ovBadge.setText(quality != null ? quality : "");
        if (quality != null) QualityBadge.apply(ovBadge, quality);
        ovBadge.setVisibility(quality == null ? View.GONE : View.VISIBLE);
        // Guide texts are cleared only while the highlighted channel is not the one playing, so
        // browsing in fullscreen does not show another channel's programme.
        if (ch != playing) {
            resetEpgTexts();
        }
    }

    private void resetEpgTexts() {
        epgNow.setText("");
        epgNowTime.setText("");
        epgNext.setText("");
        ovNow.setText("");
    }

    private void requestEpg(Channel ch) {
        ZapTrace.mark("EPG demandé (asynchrone)");
        // The token is captured before the request; see epgToken.
        final int token = ++epgToken;
        // The guide is fetched for base(ch), so a backup source shows the main channel's
        // programmes.
        EpgRepository.request(config, base(ch), new EpgRepository.Callback() {
            @Override
            public void onInfo(EpgRepository.Info info) {
                ZapTrace.mark("EPG reçu");
                if (alive && token == epgToken) showEpg(info);
            }
        });
    }

    private void showEpg(EpgRepository.Info info) {
        // After a source switch, keep the programmes of the previous source
        // until the new one reports its own
        if (inheriting) {
            if (info.now == null && inheritNow != null) {
                info.now = inheritNow;
                if (info.next == null) info.next = inheritNext;
            } else if (info.now != null) {
                inheriting = false;
            }
        }

        nextProg = info.next;
        updateBar();

        if (info.now != null) {
            // A missing current programme keeps the known one, unless the known one has already
            // ended; then it is dropped and inference may run again.
            nowProg = info.now;
        } else if (nowProg != null && nowProg.end < System.currentTimeMillis()) {
            // The known programme is over and nothing replaced it: the
            // "Start over" button would target a finished programme
            nowProg = null;
            inferRequested = false;
        }
        updateButton();

        // A current programme is inferred only when the guide gave none; maybeInferNow checks its
        // own conditions.
        if (info.now == null) maybeInferNow();

        // In catch-up, the overlay text comes from soInfoBase through updateBar, so only the
        // panel's title is updated here.
        if (startOver) {
            epgNow.setText(info.now != null ? info.now.title : getString(R.string.epg_unavailable));
            return;
        }

        String now;
        if (info.now != null) {
            now = info.now.title;
            ovBase = now + "   " + fmt(info.now.start) + " – " + fmt(info.now.end);
            epgNowTime.setText(fmt(info.now.start) + " – " + fmt(info.now.end));
            ovNow.setText(ovBase);
        } else {
            // Without a current programme the message is chosen in this order: loading, then
            // error, then unavailable.
            now = getString(info.loading ? R.string.epg_loading
                    : info.error ? R.string.epg_error : R.string.epg_unavailable);
            epgNowTime.setText("");
            ovBase = now;
            ovNow.setText(now);
        }
        epgNow.setText(now);
        // The loading card shows the programme as soon as it is known
        if (loadCard.getVisibility() == View.VISIBLE && info.now != null) {
            loadProg.setText(info.now.title);
        }
        if (info.next != null) {
            epgNext.setText(getString(R.string.epg_next,
                    info.next.title + "  (" + fmt(info.next.start) + " – " + fmt(info.next.end) + ")"));
        } else {
            epgNext.setText("");
        }
    }

    private String fmt(long ms) {
        return timeFmt.format(new Date(ms));
    }

    private void watchGarage() {
        // watchNow returning false means no player app was found, and the toast says so.
        if (!GarageChannel.watchNow(this)) Toast.makeText(this,
                "Installez SmartTube pour regarder Garage 24/24",
                Toast.LENGTH_LONG).show();
    }

    // Darkened thumbnail of the video currently scheduled on the Garage channel
    private void showGarageThumb(String videoId) {
        if (garageThumb == null) {
            garageThumb = new ImageView(this);
            garageThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            garageThumb.setColorFilter(0x73000000,
                    PorterDuff.Mode.SRC_ATOP);
            // Added once at child index 1 of videoBox and filling it; later calls only show it
            // again.
            videoBox.addView(garageThumb, 1,
                    new FrameLayout.LayoutParams(-1, -1));
        }
        garageThumb.setVisibility(View.VISIBLE);
        String url = "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
        // If the view's tag already equals this URL and it holds a drawable, the method returns
        // early, so the image is not reloaded and the zoom is not restarted.
        if (url.equals(garageThumb.getTag()) && garageThumb.getDrawable() != null) return;
        PosterLoader.load(garageThumb, url, 960,
                new PosterLoader.Done() {
                    @Override public void shown(boolean fromCache) {
                        // Slow Ken Burns zoom: 1.0 → 1.1 over 20 s, back and forth.
                        startGarageZoom();
                    }
                });
    }

    private void startGarageZoom() {
        if (garageZoom != null) garageZoom.cancel();
        Drawable d = garageThumb.getDrawable();
        // Needs a measured view and a drawable with known size, otherwise the matrix would divide
        // by zero or use an unlaid-out width.
        if (d == null || d.getIntrinsicWidth() <= 0 || garageThumb.getWidth() == 0) return;
        garageThumb.setScaleType(ImageView.ScaleType.MATRIX);
        final float vw = garageThumb.getWidth(), vh = garageThumb.getHeight();
        final float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // Cover scale. Example: a 1920x1080 view and a 480x360 image give max(4, 3) = 4; at a
        // factor of 1.1, s = 4.4 and the image is drawn 2112x1584, translated by (-96, -252) to
        // stay centred.
        final float base = Math.max(vw / dw, vh / dh); // COVER
        final Matrix m = new Matrix();
        garageZoom = ValueAnimator.ofFloat(1f, 1.1f);
        garageZoom.setDuration(20000);
        garageZoom.setRepeatMode(ValueAnimator.REVERSE);
        garageZoom.setRepeatCount(ValueAnimator.INFINITE);
        garageZoom.setInterpolator(new LinearInterpolator());
        garageZoom.addUpdateListener(a -> {
            float s = (float) a.getAnimatedValue() * base;
            m.setScale(s, s);
            // Keep the image centred while zooming
            m.postTranslate((vw - dw * s) / 2f, (vh - dh * s) / 2f);
            garageThumb.setImageMatrix(m);
        });
        garageZoom.start();
    }

    private void hideGarageThumb() {
        if (garageZoom != null) garageZoom.cancel();
        if (garageThumb != null) garageThumb.setVisibility(View.GONE);
    }

    /**
     * The Garage channel has no stream: the player is emptied, the StreamGuard slot and the relay
     * are released, and the status text shows the current slot's video title with an OK hint or an
     * install hint.
     */
    private void showGarage() {
        player.stop();
        player.clearMediaItems();
        if (guardHeld) {
            guardHeld = false;
            StreamGuard.release(this, true);
        }
        if (Role.HOST) RelayHub.end();
        showLoading(false);
        errored = false;
        GarageChannel.init(this);
        // The slot is looked up at the current time; with no slot, only the hint text is shown and
        // no thumbnail.
        GarageChannel.Slot s = GarageChannel.at(System.currentTimeMillis());
        String what = (s == null) ? "" : ("En ce moment : " + s.video.title + "\n\n");
        if (s != null) showGarageThumb(s.video.id);
        statusMsg.setText(what + (GarageChannel.player(this) == null
                ? "Installez SmartTube ou YouTube sur cette box pour regarder cette chaîne."
                : "Appuyez sur OK pour regarder"));
        statusMsg.setVisibility(View.VISIBLE);
    }

    /**
     * Asks once for the draw-over-other-apps permission. The positive button opens the system page
     * for this package and shows a toast if that page cannot be opened; the negative button starts
     * watching anyway.
     */
    private void garageSetup() {
        new AlertDialog.Builder(this)
                .setTitle("Garage 24/24 : réglage à faire une fois")
                .setMessage("Pour cacher le lecteur SmartTube, bloquer l'avance rapide et afficher l'horloge, HermesTV doit pouvoir s'afficher par-dessus les autres applis. Activez HermesTV sur l'écran suivant, puis revenez avec Retour.")
                .setPositiveButton("Ouvrir le réglage", (d, w) -> {
                    try {
                        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception e) {
                        Toast.makeText(this,
                                "Réglage introuvable sur cette box", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Regarder quand même", (d, w) -> watchGarage())
                .show();
    }

    private void enterFullscreen() {
        // The Garage channel never enters fullscreen here: playback goes to an external app, after
        // setup when the overlay permission is missing.
        if (GarageChannel.is(playing)) {
            if (!GarageService.canOverlay(this)) garageSetup();
            else watchGarage();
            return;
        }
        // Already fullscreen: nothing to change.
        if (fullscreen) return;
        fullscreen = true;
        leftPanel.setVisibility(View.GONE);
        epgPanel.setVisibility(View.GONE);
        rightPanel.setPadding(0, 0, 0, 0);
        videoBox.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        videoBox.setRatioEnabled(false);
        videoBox.requestLayout();
        // Going fullscreen on a dead channel retries it
        if (errored) retryNow();

        showOverlay();
        // Inference only runs in fullscreen, so entering it is the moment to try.
        maybeInferNow();
    }

    private void exitFullscreen() {
        // Catch-up does not survive leaving fullscreen; the live stream restarts.
        if (startOver) resumeLive();
        fullscreen = false;
        hideOverlay();
        leftPanel.setVisibility(View.VISIBLE);
        epgPanel.setVisibility(View.VISIBLE);
        // The 20 dp preview padding converted to pixels. Example: density 2.0 gives 40 px.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        rightPanel.setPadding(padding, padding, padding, padding);
        videoBox.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        videoBox.setRatioEnabled(true);
        videoBox.requestLayout();
        updateButton();
        // Back in the list, keep the current playback if it is the same channel
        skipSameChannelOnce = true;
        Async.MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                skipSameChannelOnce = false;
            }
        }, 600);
        list.requestFocus();
        list.setSelection(selected);
    }

    private final Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            hideOverlay();
        }
    };

    /**
     * Each call restarts the auto-hide timer with the user's duration and restarts the bar ticker,
     * so any key that shows the overlay also extends it.
     */
    private void showOverlay() {
        overlay.setVisibility(View.VISIBLE);
        updateButton();
        updateBar();
        Async.MAIN.removeCallbacks(hideOverlayRunnable);
        Async.MAIN.postDelayed(hideOverlayRunnable, AppPrefs.overlayMs(this));
        Async.MAIN.removeCallbacks(soBarTick);
        Async.MAIN.postDelayed(soBarTick, BAR_REFRESH_MS);
    }

    private void hideOverlay() {
        Async.MAIN.removeCallbacks(hideOverlayRunnable);
        Async.MAIN.removeCallbacks(soBarTick);
        overlay.setVisibility(View.GONE);
        // Hiding the overlay drops focus from the button row, so the next OK toggles pause again.
        btnFocused = false;
        updateButton();
    }

    private boolean overlayVisible() {
        return overlay.getVisibility() == View.VISIBLE;
    }

    private boolean buttonAvailable() {
        return startOver || canStartOver();
    }

    private void togglePause() {
        if (player == null) return;
        // When playback is dead, OK retries instead of pausing: catch-up restarts at its first
        // candidate URL, live starts a clean retry.
        if (errored) {
            // Nothing to resume: retry the catch-up attempts, or the live
            if (startOver) {
                errored = false;
                soIdx = 0;
                startSoAttempt();
            } else {
                retryNow();
            }
            return;
        }
        boolean want = !player.getPlayWhenReady();
        player.setPlayWhenReady(want);
        // The status line shows "paused" while paused and is cleared when playback resumes.
        if (want) statusMsg.setVisibility(View.GONE);
        else showStatus(getString(R.string.paused));
    }

    /** Start over is possible: catch-up channel, programme started at least 90 s ago
     * and not ended for more than 2 minutes. */
    private boolean canStartOver() {
        long now = System.currentTimeMillis();
        return playing != null && playing.hasReplay() && nowProg != null
                && now - nowProg.start >= 90_000
                && now < nowProg.end + 120_000;
    }

    /** Without a current programme but with a next one: infer the current one from
     * the end of the last past programme up to the start of the next. */
    private void maybeInferNow() {
        // Requires fullscreen, no current programme, a known next one, a catch-up channel and no
        // earlier attempt for this channel.
        if (!fullscreen || nowProg != null || nextProg == null || inferRequested) return;
        if (playing == null || !playing.hasReplay()) return;
        inferRequested = true;
        // The channel is captured so an answer that arrives after a zap is ignored.
        final Channel requested = playing;
        EpgRepository.requestPast(config, requested, new EpgRepository.PastCallback() {
            @Override
            public void onResult(List<Programme> past, boolean loading, boolean error) {
                // Rechecked on arrival, because the guide may have provided a current programme or
                // the channel may have changed while the request ran.
                if (!alive || requested != playing || nowProg != null || nextProg == null) return;
                if (past == null) return;
                long now = System.currentTimeMillis();
                Programme last = null;
                // Picks the past programme that ended most recently, ignoring any that has not
                // ended yet.
                for (Programme p : past) {
                    if (p.end <= now && (last == null || p.end > last.end)) last = p;
                }
                // Only for gaps of up to 6 hours
                if (last != null && now < nextProg.start
                        && nextProg.start - last.end <= 6 * 3600 * 1000) {
                    nowProg = new Programme(getString(
                            R.string.programme_current), last.end, nextProg.start);
                    updateButton();
                    updateBar();
                }
            }
        });
    }

    /** Button row state: "Start over"/"Back to live" shown only when usable,
     * "Sources" always present while the bar is shown. */
    private void updateButton() {
        // The restart button appears only in fullscreen, with the overlay up, and in catch-up or
        // when a restart is possible.
        boolean wanted = fullscreen && overlay.getVisibility() == View.VISIBLE
                && (startOver || canStartOver());
        fsButton.setVisibility(wanted ? View.VISIBLE : View.GONE);
        fsButton.setText(startOver ? R.string.fs_back_live : R.string.fs_start_over);
        boolean barShown = fullscreen && overlay.getVisibility() == View.VISIBLE;
        // If the restart button has just disappeared while focused, focus falls back to "Sources".
        if (btnSel == 2 && !wanted) btnSel = 0;
        fsButton.setSelected(wanted && btnFocused && btnSel == 2);
        fsSources.setSelected(barShown && btnFocused && btnSel == 0);
    }

    private int prevBtn() {
        // Example: from btnSel 2 this returns 0. From 0 it returns -1, which makes LEFT leave
        // fullscreen.
        for (int b = btnSel - 1; b >= 0; b--) if (btnShown(b)) return b;
        return -1;
    }

    private int nextBtn() {
        // From 0 this returns 2 only when the restart button is available, otherwise -1, and RIGHT
        // then leaves btnSel unchanged.
        for (int b = btnSel + 1; b <= 2; b++) if (btnShown(b)) return b;
        return -1;
    }

    private boolean btnShown(int b) {
        return b == 0 || (b == 2 && buttonAvailable());
    }

    /** Put the D-pad focus on the button row, on "Start over" if available, else "Sources". */
    private void setBtnFocus(boolean focused) {
        btnFocused = focused;
        // The selection is reset even when focus is removed, so the next focus starts on the
        // preferred button.
        btnSel = buttonAvailable() ? 2 : 0;
        showOverlay();
    }

    /**
     * Example: two candidates, one containing ".m3u8" and one with none of the three markers, give
     * three attempts: the first as-is, and the second as-is and then forced to HLS.
     */
    private void buildSoAttempts(List<CatchupUrl.Candidate> candidates) {
        soAttempts = new ArrayList<>();
        for (CatchupUrl.Candidate c : candidates) {
            soAttempts.add(new SoAttempt(c.url, false, c.id));
            // Unknown extension: try it as-is first, then forced as HLS
            if (!c.url.contains(".m3u8") && !c.url.contains(".ts")
                    && !c.url.contains(".php")) {
                soAttempts.add(new SoAttempt(c.url, true, c.id));
            }
        }
    }

    /** Catch-up start times aligned to the minute. */
    private boolean minuteOnly() {
        // Xtream playlists, and channels whose catch-up mode is "xc", only accept minute-aligned
        // start times.
        return config.type == Config.XTREAM
                || (playing != null && "xc".equals(playing.catchupMode));
    }

    /** End of the replayable range: programme end, at most 60 s before now. */
    private long soEnd() {
        // Example: a programme ending at 21:00 replayed at 20:30 can be requested up to 20:29.
        return Math.min(soProg.end, System.currentTimeMillis() - 60_000);
    }

    private void startOverFromBeginning() {
        if (player == null || !canStartOver()) return;
        Programme p = nowProg;
        boolean minute = minuteOnly();
        // Rounds down to the minute when required. Example: 20:03:25 becomes 20:03:00.
        long startMs = minute ? (p.start / 60_000) * 60_000 : p.start;
        long endMs = Math.min(p.end, System.currentTimeMillis() - 60_000);
        List<CatchupUrl.Candidate> candidates =
                CatchupUrl.build(config, playing, startMs, endMs);
        // No usable URL for this channel: catch-up mode is never entered.
        if (candidates.isEmpty()) {
            Toast.makeText(this, R.string.fs_start_over_unavailable,
                    Toast.LENGTH_LONG).show();
            return;
        }
        ZapTrace.begin("reprise depuis le début -> " + playing.name);
        soProg = p;
        // Negative or zero offset of the media start relative to the programme start, for example
        // -25,000 ms; see soBase.
        soBase = startMs - p.start;
        soPending = -1;
        startOver = true;
        errored = false;
        Async.MAIN.removeCallbacks(retryRunnable);

        soInfoBase = p.title + "   " + fmt(p.start) + " – " + fmt(p.end);

        buildSoAttempts(candidates);
        soIdx = 0;
        startSoAttempt();
        showOverlay();    // The "Back to live" button is displayed immediately
    }

    private void startSoAttempt() {
        // Past the last attempt this does nothing; onStartOverFailed checks the index first and
        // falls back to live.
        if (player == null || soIdx >= soAttempts.size()) return;
        SoAttempt a = soAttempts.get(soIdx);
        ZapTrace.mark("reprise: tentative " + (soIdx + 1) + "/" + soAttempts.size()
                + " format=" + a.format);
        MediaItem.Builder b = new MediaItem.Builder().setUri(a.url);
        if (a.forceHls) b.setMimeType(MimeTypes.APPLICATION_M3U8);
        statusMsg.setVisibility(View.GONE);
        showLoading(true);
        player.setVolume(0f);
        // On the host, the relayed stream is labelled as the channel's catch-up.
        if (Role.HOST && playing != null) RelayHub.begin(playing.name + " (reprise)");
        player.setMediaItem(b.build());
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void onStartOverFailed() {
        // Advances through the queue one error at a time, and returns to live with a toast once
        // every attempt has failed.
        soIdx++;
        if (soIdx < soAttempts.size()) { startSoAttempt(); return; }
        Toast.makeText(this, R.string.fs_start_over_unavailable,
                Toast.LENGTH_LONG).show();
        resumeLive();
    }

    /** Leave catch-up mode: drop the state tied to the replayed programme. */
    private void leaveStartOver() {
        // Only clears the catch-up state; the callers (resumeLive, playNow, applySource, onStop)
        // decide what plays next.
        startOver = false;
        btnFocused = false;
        soPending = -1;
        Async.MAIN.removeCallbacks(soApplySeek);
        updateButton();
        updateBar();
    }

    /** Back to the live of the channel ("Back to live", end of the replayed programme, or failure). */
    private void resumeLive() {
        // Starts live again on the same channel from its main URL, with fresh counters, and
        // refreshes the guide.
        leaveStartOver();
        attempt = 0;
        retries = 0;
        errored = false;
        Async.MAIN.removeCallbacks(retryRunnable);
        startMedia();
        if (playing != null) requestEpg(playing);
        if (fullscreen) showOverlay();
    }

    // --- catch-up mode: progress bar + time + seeking ---

    private long soTotalMs() { return Math.max(1, soProg.end - soProg.start); }

    /** Programme-relative position: the pending seek if any, else the played one. */
    private long soPosition() {
        // Example: soBase -25,000 and a player position of 600,000 give 575,000 ms into the
        // programme. A pending seek wins, so repeated presses build on it.
        return soPending >= 0 ? soPending
                : soBase + (player != null ? Math.max(0, player.getCurrentPosition()) : 0);
    }

    private void updateBar() {
        updateNet();
        updateLiveBadge();
        // The bar follows the replayed programme in catch-up and the current programme live, and
        // is hidden when neither applies or outside fullscreen.
        Programme p = startOver ? soProg : nowProg;
        if (p == null || !fullscreen) {
            soBarRow.setVisibility(View.GONE);
            return;
        }
        long now = System.currentTimeMillis();
        long total = Math.max(1, p.end - p.start);
        // Live: edge = now. Catch-up: edge = playback position.
        long edge = startOver ? p.start + Math.max(0, Math.min(total, soPosition())) : now;
        soBarRow.setVisibility(View.VISIBLE);
        segBar.set((float) (edge - p.start) / total, (float) (now - p.start) / total);
        soElapsed.setText(fmt(Math.min(edge, p.end)));
        soTotalText.setText(fmt(p.end));
        // Time remaining until the programme ends
        String remaining = remaining(p.end - edge);
        if (startOver) {
            String at = getString(R.string.replay_on_air, fmt(edge));
            ovNow.setText(soInfoBase + "   ·   " + at + "   ·   " + remaining);
        } else if (ovBase.length() > 0) {
            ovNow.setText(ovBase + "   ·   " + remaining);
        }
    }

    private String remaining(long ms) {
        // Rounds up to whole minutes. Example: 61 s gives 2; zero or negative gives 0; 3,720,000
        // ms gives 62, which is passed as 1 hour and 2 minutes.
        long min = Math.max(0, (ms + 59_999) / 60_000);
        return min >= 60
                ? getString(R.string.remaining_h, min / 60, min % 60)
                : getString(R.string.remaining_min, min);
    }

    /** Network indicator: signal + measured speed. Visible in overlay+fullscreen only. */
    private void updateNet() {
        // Shown only with the preference on, in fullscreen with the overlay up and with a player.
        boolean show = AppPrefs.netIndicator(this) && fullscreen
                && overlay.getVisibility() == View.VISIBLE && player != null;
        netBox.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;

        // Bars from the buffered duration and the buffering state
        boolean loading = player.getPlaybackState() == Player.STATE_BUFFERING;
        // NetMeter derives the bars from the buffered duration and whether the player is
        // buffering.
        wifi.setBars(NetMeter.bars(player.getTotalBufferedDuration(), loading));

        double mbps = NetMeter.mbps();
        // Shows the measured rate when positive, a dash after a failed measurement, and "test…"
        // while none has completed.
        speedText.setText(mbps > 0 ? String.format(Locale.getDefault(), "%.0f Mb/s", mbps)
                : NetMeter.failed() ? "—" : "test…");

        // Speed measurement paced by NetMeter; refresh when it completes.
        NetMeter.measureIfDue(new Runnable() {
            @Override public void run() {
                if (alive && fullscreen) updateNet();
            }
        });
    }

    /** « En direct » / « Décalé » badge, decided by the player state. */
    private void updateLiveBadge() {
        // Hidden outside the fullscreen overlay, after a fatal error, or without a player.
        if (!fullscreen || overlay.getVisibility() != View.VISIBLE
                || errored || player == null) {
            liveBadge.setVisibility(View.GONE);
            return;
        }
        boolean ready = player.getPlaybackState() == Player.STATE_READY;
        // Catch-up always shows the shifted badge. Live shows "EN DIRECT" only once the player is
        // READY, not while buffering.
        if (startOver) {
            liveBadge.setText("DÉCALÉ");
            liveBadge.setBackgroundResource(R.drawable.bg_shift_badge);
            liveBadge.setVisibility(View.VISIBLE);
        } else if (ready) {
            liveBadge.setText("● EN DIRECT");
            liveBadge.setBackgroundResource(R.drawable.bg_live_badge);
            liveBadge.setVisibility(View.VISIBLE);
        } else {
            liveBadge.setVisibility(View.GONE);
        }
        Skin.font(liveBadge);
    }

    private static String formatDuration(long ms) {
        // Example: 3,725,000 ms gives "1:02:05" and 125,000 ms gives "02:05".
        long s = ms / 1000;
        long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.US, "%02d:%02d", m, sec);
    }

    /** Seek step, growing with key repeat. */
    private static long soStep(int repeat) {
        // Key repeats 0 to 3 move by 1 minute, 4 to 11 by 5 minutes, 12 and up by 10 minutes.
        if (repeat < 4) return 60_000;
        if (repeat < 12) return 5 * 60_000;
        return 10 * 60_000;
    }

    /** Seek: move the displayed position now; the stream is reloaded once,
     *  a beat later, rather than for every intermediate position. */
    private void requestSoSeek(int direction, int repeat) {
        if (player == null || soProg == null) return;
        // The furthest seek stays 20 s before the replayable end. Example: a programme from 20:00
        // to 21:00 at 20:30 has soEnd at 20:29, so maxPos is 1,720,000 ms.
        long maxPos = Math.max(0, soEnd() - soProg.start - 20_000);
        soPending = Math.max(0, Math.min(maxPos, soPosition() + direction * soStep(repeat)));
        Sfx.tick(this);
        updateBar();
        Async.MAIN.removeCallbacks(soApplySeek);
        // Each press postpones the reload by 700 ms, so a burst of presses produces a single new
        // URL.
        Async.MAIN.postDelayed(soApplySeek, SEEK_APPLY_DELAY_MS);
    }

    private void applySoSeek() {
        // The pending value is consumed first, so the bar goes back to following the player.
        long pos = soPending;
        soPending = -1;
        if (!startOver || pos < 0 || player == null || soProg == null) return;
        long epoch = soProg.start + pos;
        // Minute alignment again. Example: position 754,000 on a programme starting at 20:03:25
        // gives 20:15:59, rounded down to 20:15:00.
        if (minuteOnly()) epoch = (epoch / 60_000) * 60_000;
        if (epoch < soProg.start - 59_999) epoch = soProg.start;
        List<CatchupUrl.Candidate> candidates =
                CatchupUrl.build(config, playing, epoch, soEnd());
        // No URL for the new range: the seek is dropped and the current stream keeps playing.
        if (candidates.isEmpty()) return;
        buildSoAttempts(candidates);
        // Recomputed from the aligned start so soPosition stays consistent with the new media.
        soBase = epoch - soProg.start;
        soIdx = 0;
        errored = false;
        startSoAttempt();
    }

    // --- Sources ---

    // Main-source channel a backup source stands in for
    private Channel backupBase;

    private String sourceLabel(Channel ch) {
        String q = qualityLabel(ch);
        // Used in the failure toast when a source has no known quality.
        return q == null ? "cette qualité" : q;
    }

    /** Quality of the source actually played; backup sources get " Secours". */
    private String qualityLabel(Channel ch) {
        if (BackupSource.isBackup(ch)) return BackupSource.qualityOf(ch) + " Secours";
        return SourceIndex.qualityOf(ch);
    }

    private Channel base(Channel ch) {
        // Maps a backup source to its main channel only while a mapping is known; every other
        // channel maps to itself.
        return BackupSource.isBackup(ch) && backupBase != null ? backupBase : ch;
    }

    private Map<String, Channel> allVariants(Channel ch) {
        Channel b = base(ch);
        // Main variants are keyed by quality and backup variants by quality plus " Secours", so
        // both columns can share one map.
        Map<String, Channel> all = new LinkedHashMap<>(SourceIndex.variants(b));
        // The source actually played must be in the list even if the index lacks it
        if (!all.containsValue(b) && !BackupSource.isBackup(b)) {
            all.put(String.valueOf(SourceIndex.qualityOf(b)), b);
        }
        for (Map.Entry<String, Channel> e : BackupSource.variants(b).entrySet())
            all.put(e.getKey() + " Secours", e.getValue());
        return all;
    }

    /** Next untried source: main source first (degrading), then the backup provider. Null = exhausted. */
    private Channel nextSource() {
        if (playing == null) return null;
        Channel b = base(playing);
        Map<String, Channel> main = SourceIndex.variants(b);
        if (!BackupSource.isBackup(playing)) {
            // Tries the main variants in the fallback order of the playing quality. While a backup
            // source is playing, the main variants are not revisited.
            for (String q : SourceIndex.fallbackOrder(SourceIndex.qualityOf(playing))) {
                Channel v = main.get(q);
                if (v != null && !triedSources.contains(v)) return v;
            }
        }
        Map<String, Channel> bv = BackupSource.variants(b);
        // Fixed order on the backup provider: FHD, HD, SD, then 4K. The mapping to the main
        // channel is recorded before the source is returned.
        for (String q : new String[]{"FHD", "HD", "SD", "4K"}) {
            Channel v = bv.get(q);
            if (v != null && !triedSources.contains(v)) { backupBase = b; return v; }
        }
        return null;
    }

    private void applySource(Channel target, boolean fromFailure) {
        if (player == null || target == playing) return;
        Channel from = playing;
        // A failure keeps the tried set so the chain continues; a manual pick clears it, so the
        // fallback chain restarts from the chosen source.
        if (fromFailure) {
            Toast.makeText(this,
                    "La " + sourceLabel(from) + " ne répond pas, on bascule en " + sourceLabel(target),
                    Toast.LENGTH_LONG).show();
        } else {
            triedSources.clear();
        }
        triedSources.add(target);
        // The mapping is recorded only when moving from a main source to a backup source, so
        // backup-to-backup switches keep the original main channel.
        if (BackupSource.isBackup(target) && !BackupSource.isBackup(from)) backupBase = from;
        // Remembered only when the index classes the target as SD; see sdChannel.
        sdChannel = "SD".equals(SourceIndex.qualityOf(target)) ? target : null;
        // Keep showing the current programmes until the new source reports its own
        inheritNow = nowProg;
        inheritNext = nextProg;
        inheriting = true;
        if (startOver) leaveStartOver();
        Async.MAIN.removeCallbacks(previewRunnable);
        Async.MAIN.removeCallbacks(retryRunnable);
        Async.MAIN.removeCallbacks(stallRunnable);
        playing = target;
        attempt = 0;
        retries = 0;
        errored = false;
        updateNames(target);
        startMedia();
        requestEpg(target);
        if (fullscreen) showOverlay();
    }

    private void buildSourceRows() {
        // Layout: the loading text, then two columns, each with a heading. The backup column also
        // holds a note, and rows 0 to 3 go to the main column, 4 to 7 to the backup column.
        LinearLayout panel = (LinearLayout) sourcesPanel;
        srcSub = (TextView) findViewById(R.id.srcSub);
        float dp = getResources().getDisplayMetrics().density;
        srcLoading = new TextView(this);
        srcLoading.setText("Chargement des sources…");
        srcLoading.setTextColor(0xCCFFFFFF);
        srcLoading.setTextSize(17);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = (int) (18 * dp);
        panel.addView(srcLoading, lp);
        LinearLayout cols = new LinearLayout(this);
        cols.setOrientation(LinearLayout.HORIZONTAL);
        lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = (int) (14 * dp);
        panel.addView(cols, lp);
        LinearLayout[] col = new LinearLayout[2];
        for (int c = 0; c < 2; c++) {
            col[c] = new LinearLayout(this);
            col[c].setOrientation(LinearLayout.VERTICAL);
            lp = new LinearLayout.LayoutParams((int) (340 * dp), -2);
            if (c == 1) lp.leftMargin = (int) (28 * dp);
            cols.addView(col[c], lp);
            TextView h = new TextView(this);
            h.setText(c == 0 ? "SOURCE PRINCIPALE" : "SOURCE DE SECOURS");
            h.setTextColor(Skin.color(this, R.attr.cMuted));
            h.setTextSize(13);
            h.setLetterSpacing(0.12f);
            h.setTypeface(Typeface.DEFAULT_BOLD);
            col[c].addView(h);
        }
        srcBackupCol = col[1];
        srcBackupNote = new TextView(this);
        srcBackupNote.setTextColor(0x99FFFFFF);
        srcBackupNote.setTextSize(15);
        lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = (int) (12 * dp);
        col[1].addView(srcBackupNote, lp);
        for (int i = 0; i < 8; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(Skin.drawable(this, R.attr.dFsButton));
            row.setPadding((int) (18 * dp), (int) (12 * dp), (int) (18 * dp), (int) (12 * dp));
            TextView badge = new TextView(this);
            badge.setTextSize(15);
            // Backup rows show the plain quality badge; their column heading tells them apart.
            badge.setText(SRC_LABELS[i % 4]);
            QualityBadge.apply(badge, SRC_LABELS[i % 4]);
            row.addView(badge, new LinearLayout.LayoutParams(-2, -2));
            TextView name = new TextView(this);
            name.setTextColor(-1);
            name.setTextSize(18);
            name.setSingleLine(true);
            lp = new LinearLayout.LayoutParams(0, -2, 1f);
            lp.leftMargin = (int) (14 * dp);
            row.addView(name, lp);
            TextView state = new TextView(this);
            state.setTextSize(14);
            state.setSingleLine(true);
            lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = (int) (12 * dp);
            row.addView(state, lp);
            lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = (int) (8 * dp);
            col[i < 4 ? 0 : 1].addView(row, lp);
            srcRows[i] = row;
            srcLabel[i] = name;
            srcState[i] = state;
        }
    }

    private void openSources() {
        // Hides the overlay and shows the panel titled with the main channel's name. While the
        // index is not ready, the rows are hidden and readiness is polled every 300 ms.
        if (playing == null) return;
        hideOverlay();
        sourcesOpen = true;
        sourcesPanel.setVisibility(View.VISIBLE);
        srcSub.setText(ChannelName.parse(base(playing).name).title);
        if (!SourceIndex.ready()) {
            // Index still being prepared: show the loading text and poll
            srcLoading.setVisibility(View.VISIBLE);
            for (View r : srcRows) r.setVisibility(View.GONE);
            srcBackupCol.setVisibility(View.GONE);
            Async.MAIN.removeCallbacks(srcWait);
            Async.MAIN.postDelayed(srcWait, 300);
        } else {
            fillSources();
        }
    }

    private final Runnable srcWait = new Runnable() {
        @Override public void run() {
            if (!sourcesOpen) return;
            if (SourceIndex.ready()) fillSources();
            else Async.MAIN.postDelayed(srcWait, 300);
        }
    };

    private void fillSources() {
        srcLoading.setVisibility(View.GONE);
        // The variants are computed once per fill, and all row and key handling reads this map.
        srcVariants = allVariants(playing);
        String current = qualityLabel(playing);
        srcCursor = -1;
        boolean anyBackup = false;
        for (int i = 0; i < SRC_LABELS.length; i++) {
            String q = SRC_LABELS[i];
            // The main 4K row shows only when that variant exists. Main FHD, HD and SD rows always
            // show and are greyed when missing. Backup rows show only when present.
            boolean rowShown = i == 0 ? srcVariants.containsKey("4K")
                    : i >= 4 ? srcVariants.containsKey(q) : true;
            srcRows[i].setVisibility(rowShown ? View.VISIBLE : View.GONE);
            if (i >= 4 && rowShown) anyBackup = true;
            if (q.equals(current)) srcCursor = i;
        }
        // The cursor starts on the row matching the played quality, or on FHD when none matches.
        if (srcCursor < 0) srcCursor = 1; // Default: FHD
        boolean backupConfigured = BackupSource.configured();
        srcBackupCol.setVisibility(backupConfigured ? View.VISIBLE : View.GONE);
        srcBackupNote.setVisibility(anyBackup ? View.GONE : View.VISIBLE);
        // A backup catalogue with no channels yet is reported as loading; otherwise this channel
        // is missing there.
        srcBackupNote.setText(BackupSource.channelCount() == 0
                ? "Chargement de la source de secours…"
                : "Cette chaîne n'existe pas chez le fournisseur de secours.");
        // Backup catalogue still loading: refill once it has channels
        if (!anyBackup && backupConfigured
                && BackupSource.channelCount() == 0) {
            Async.MAIN.removeCallbacks(srcBackupWait);
            Async.MAIN.postDelayed(srcBackupWait, 1000);
        }
        refreshSourceRows();
    }

    private final Runnable srcBackupWait = new Runnable() {
        @Override public void run() {
            if (!sourcesOpen) return;
            if (BackupSource.channelCount() > 0) fillSources();
            else Async.MAIN.postDelayed(srcBackupWait, 1000);
        }
    };

    private void refreshSourceRows() {
        String cur = playing == null ? null : qualityLabel(playing);
        int accent = Skin.color(this, R.attr.cAccent);
        for (int i = 0; i < SRC_LABELS.length; i++) {
            String q = SRC_LABELS[i];
            boolean avail = srcVariants.containsKey(q);
            boolean current = q.equals(cur);
            srcLabel[i].setText(SRC_NAMES[i % 4][1]);
            srcLabel[i].setTypeface(current ? Typeface.DEFAULT_BOLD
                    : Typeface.DEFAULT);
            // The playing row says it is in progress, missing rows say unavailable, and the rest
            // have no state text.
            srcState[i].setText(current ? "●  En cours" : (avail ? "" : "Indisponible"));
            srcState[i].setTextColor(current ? accent : 0x99FFFFFF);
            srcRows[i].setAlpha(avail ? 1f : 0.4f);
            srcRows[i].setSelected(i == srcCursor);
        }
    }

    /**
     * Returns true to consume the key. Only the zap keys return false, after closing the panel, so
     * the normal zap handling runs.
     */
    private boolean handleSourcesKey(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_BACK:
                closeSources(true);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                int dir = code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
                // Movement stays inside the cursor's column and skips hidden or missing rows. If
                // none is found, the cursor does not move.
                int lo = srcCursor < 4 ? 0 : 4, hi = lo + 4;
                for (int i = srcCursor + dir; i >= lo && i < hi; i += dir) {
                    if (srcRows[i].getVisibility() == View.VISIBLE && srcVariants.containsKey(SRC_LABELS[i])) {
                        srcCursor = i;
                        break;
                    }
                }
                refreshSourceRows();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                int want = code == KeyEvent.KEYCODE_DPAD_RIGHT ? 4 : 0;
                if ((srcCursor >= 4) == (want == 4)) return true; // Same column
                // Looks for the nearest usable row in the other column, at growing distance, up
                // first. Example: from SD (3) going right, rows 7, 6, 5 and 4 are tried in that
                // order.
                int wantRow = (srcCursor % 4) + want, best = -1;
                for (int d = 0; d < 4 && best < 0; d++) {
                    for (int i : new int[]{wantRow - d, wantRow + d}) {
                        if (i < want || i >= want + 4) continue;
                        if (srcRows[i].getVisibility() == View.VISIBLE && srcVariants.containsKey(SRC_LABELS[i])) {
                            best = i;
                            break;
                        }
                    }
                }
                if (best >= 0) { srcCursor = best; refreshSourceRows(); }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // OK is ignored while the index is still loading.
                if (srcLoading.getVisibility() == View.VISIBLE) return true;
                // A shown but missing main row gives null, which ends in the unavailable toast;
                // picking the playing source just shows the bar again.
                Channel target = srcVariants.get(SRC_LABELS[srcCursor]);
                closeSources(false);
                if (target == null) Toast.makeText(this,
                        "Qualité indisponible pour cette chaîne", Toast.LENGTH_SHORT).show();
                else if (target != playing) applySource(target, false);
                else showOverlay();
                return true;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                // Zap keys close the panel and go on to the normal handling
                closeSources(false);
                return false;
            default:
                return true;
        }
    }

    private void closeSources(boolean backToBar) {
        sourcesOpen = false;
        sourcesPanel.setVisibility(View.GONE);
        // Back returns focus to the "Sources" button that opened the panel; a close from OK or a
        // zap key leaves the bar hidden.
        if (backToBar && fullscreen) {
            // Focus goes back to the "Sources" button that opened the panel
            btnFocused = true;
            btnSel = 0;
            showOverlay();
        }
    }

    @Override
    protected boolean onDispatchKey(KeyEvent event) {
        // Only key-down events are handled here; everything else goes to the base class.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.onDispatchKey(event);
        int code = event.getKeyCode();
        if (ZapTrace.enabled() && code == KeyEvent.KEYCODE_F11
                && playing != null) {
            // Simulated failure: an HTTP error, twice in a row, to exercise
            // the fallback chain without waiting for a real outage
            PlaybackException boom = new PlaybackException(
                    "panne simulée", null,
                    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
            // Two errors in a row: the first moves from the main URL to the alternate, the second
            // goes on to the next source or to the reconnect rounds.
            handlePlayerError(boom);
            handlePlayerError(boom);
            return true;
        }
        // In fullscreen, the open source panel sees keys first.
        if (fullscreen && sourcesOpen && handleSourcesKey(code)) return true;
        if (fullscreen) {
            switch (code) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // UP cycles: hidden overlay is shown, focus on the buttons is removed, and
                    // otherwise the overlay is hidden.
                    if (!overlayVisible()) {
                        showOverlay();
                    } else if (btnFocused) {
                        setBtnFocus(false);
                    } else {
                        hideOverlay();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // DOWN shows the overlay with the button row focused, on the restart button
                    // when available.
                    if (!overlayVisible()) {
                        btnFocused = true;
                        btnSel = buttonAvailable() ? 2 : 0;
                        showOverlay();
                    } else if (!btnFocused) {
                        setBtnFocus(true);
                    } else {
                        showOverlay();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    // The rewind key always seeks in catch-up, even while the button row has
                    // focus; LEFT seeks only without button focus.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND && startOver) {
                        requestSoSeek(-1, event.getRepeatCount());
                        showOverlay();
                    } else if (btnFocused) {
                        int p = prevBtn();
                        if (p >= 0) { btnSel = p; showOverlay(); }
                        else exitFullscreen();    // Leave only when nothing is further left
                    } else if (startOver) {
                        requestSoSeek(-1, event.getRepeatCount());
                        showOverlay();
                    } else {
                        exitFullscreen();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    // RIGHT moves between buttons when they have focus, otherwise it seeks forward
                    // in catch-up; live, it only shows the overlay.
                    if (btnFocused) {
                        int n = nextBtn();
                        if (n >= 0) btnSel = n;
                    } else if (startOver) {
                        requestSoSeek(1, event.getRepeatCount());
                    }
                    showOverlay();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Key repeats do not trigger actions, so holding OK does not toggle pause over
                    // and over.
                    if (event.getRepeatCount() == 0 && overlayVisible()) {
                        if (btnFocused) {
                            btnFocused = false;
                            if (btnSel == 0) openSources();
                            else if (startOver) resumeLive();
                            else startOverFromBeginning();
                        } else {
                            togglePause();
                        }
                    }
                    // Opening the sources panel must not bring the overlay back on top of it.
                    if (sourcesOpen) return true;
                    showOverlay();
                    // While paused, the auto-hide timer is removed so the overlay stays.
                    if (player != null && !player.getPlayWhenReady()) Async.MAIN.removeCallbacks(hideOverlayRunnable);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (event.getRepeatCount() == 0) togglePause();
                    showOverlay();
                    // While paused, the overlay stays
                    if (player != null && !player.getPlayWhenReady()) Async.MAIN.removeCallbacks(hideOverlayRunnable);
                    return true;
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    // Zapping moves the list selection, which plays the new channel after the 100
                    // ms debounce.
                    zap(-1);
                    showOverlay();
                    return true;
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    zap(1);
                    showOverlay();
                    return true;
                default:
                    break;
            }
        }
        if (!fullscreen) {
            // In the list, LEFT and RIGHT change the category rather than moving focus.
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) { changeGroup(-1); return true; }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) { changeGroup(1); return true; }
        }
        return super.onDispatchKey(event);
    }

    @Override
    public void onBackPressed() {
        // Back closes the source panel first, then leaves fullscreen, and only then leaves the
        // screen.
        if (sourcesOpen) closeSources(true);
        else if (fullscreen) exitFullscreen();
        else super.onBackPressed();
    }

    // One catch-up attempt: URL + whether to force HLS.
    private static final class SoAttempt {
        final String url;
        final boolean forceHls;
        /**
         * Carries the candidate's id so traces can tell which URL format is being tried.
         */
        final int format; // Candidate id, for tracing
        SoAttempt(String url, boolean forceHls, int format) {
            this.url = url;
            this.forceHls = forceHls;
            this.format = format;
        }
    }
}
