/*
 * Lets the user browse a channel's past programmes one day at a time and play the archived stream
 * through a Media3 ExoPlayer. Moving the channel highlight schedules loadGuide after a short
 * delay; its callback stores the guide, and applyDay filters it into dayList for the day at
 * dayOffset, falling back to one-hour slots. Clicking an entry runs startPlayback, which turns the
 * CatchupUrl candidates into an ordered list of Attempt entries for startAttempt, and each player
 * error moves to the next entry through onPlaybackFailed. Positions are kept in programme time,
 * with baseOffsetMs marking where the current stream begins. The player exists only between
 * onStart and onStop, and the StreamGuard slot is taken before the first attempt and given back in
 * releaseReplayPlayer.
 */
package com.brivetor.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * TV catch-up (replay): pick a channel, browse its past programmes day by day
 * and play the archived stream of the one you choose.
 *
 *   Group title   — favorites / all channels / replay groups (cycled with ◄ ►)
 *   Channel list  — channels of the group
 *   Programme list — programmes of the selected channel, filtered to a single
 *                   day; the day changes with ◄ ► once focus reaches the
 *                   programme list. When a day has no listings, one-hour
 *                   slots are shown for the part of the day within the
 *                   catch-up window.
 *
 * Playback takes the StreamGuard slot before a stream is started.
 */
public class ReplayActivity extends BaseActivity {

    /**
     * Wait before the guide request after a selection; a newer selection within this window
     * cancels the pending one, so scrolling through channels only requests the guide of the
     * channel the highlight stops on.
     */
    private static final long GUIDE_DELAY_MS = 450;
    /**
     * How long the overlay stays up after the last showOverlay call; pausing cancels the hide so
     * it stays while paused.
     */
    private static final long OVERLAY_MS = 4000;
    /**
     * Length of each fallback slot and the step of the slot loop in applyDay.
     */
    private static final long HOUR_MS = 3_600_000;

    // ---- Browse UI
    private View browseRoot;
    private ListView channelList;
    private ListView progList;
    private TextView groupTitle;
    private TextView channelName;
    private TextView dateTitle;
    private TextView notice;
    private TextView hint;

    // ---- Playback UI
    private View playerLayer;
    private PlayerView playerView;
    private View overlay;
    private TextView ovTitle, ovSub, status, rpBubble, elapsedText, totalText;
    private ProgressBar bar, spinner;
    private View emptyBox;

    private Config config;
    private ExoPlayer player;

    /**
     * Index 0 is favourites, index 1 all replay channels, and the replay groups follow from index
     * 2; setGroup relies on these first two positions.
     */
    private List<String> groupNames = new ArrayList<>();
    private int groupIndex;
    // Channels of the selected group (favorites, all or a replay group).
    private List<Channel> current = new ArrayList<>();
    private ChannelAdapter channelAdapter;
    private ProgrammeAdapter progAdapter;

    /**
     * Position in current of the highlighted channel. setGroup resets it to 0 even when current is
     * empty, so every reader checks bounds or emptiness first.
     */
    private int selected;
    /**
     * Channel whose guide is shown or loading; onChannelSelected returns early when the selection
     * lands on it again, which is why toggleFavorite clears it to force a reload.
     */
    private Channel guideCh;
    private List<Programme> guide;
    private boolean guideLoading, guideError;
    /**
     * Incremented by each loadGuide and by showEmptyFavorites; a callback whose token no longer
     * matches is dropped, so a slow answer for a channel already left cannot overwrite the current
     * list.
     */
    private int guideToken;

    /**
     * Exact list shown by progAdapter; the programme click listener indexes it by position, so it
     * is always replaced together with a setItems call.
     */
    private List<Programme> dayList = new ArrayList<>();
    // 0 = today, 1 = yesterday, …
    private int dayOffset;

    // ---- Playback state
    private static final class Attempt {
        /**
         * One playable candidate: the URL, whether the HLS MIME type is forced on it, and the
         * candidate id it came from.
         */
        final String url;
        final boolean forceHls;
        final int format; // candidate format id; remembered for Xtream once it plays

        Attempt(String url, boolean forceHls, int format) {
            this.url = url;
            this.forceHls = forceHls;
            this.format = format;
        }
    }

    /**
     * True from startPlayback until stopPlayback; switches key handling, Back, barTick and the EPG
     * ready listener between playback and browsing.
     */
    private boolean playingMode;
    private Channel playCh;
    private Programme playProg;
    private List<Attempt> attempts = new ArrayList<>();
    /**
     * Index into attempts of the URL being played; once it reaches attempts.size() startAttempt
     * does nothing.
     */
    private int attemptIdx;
    // Seek: baseOffsetMs is the programme time at which the current stream
    // starts (0 normally, later after a resume or a seek).
    private long baseOffsetMs;
    /**
     * Target of a seek not yet applied, in programme time, or -1 when none; while set,
     * currentPosition reports it so the bar previews the target.
     */
    private long pendingSeekMs = -1;
    /**
     * Set once every attempt has failed; keeps the spinner off on later buffering and makes the
     * play/pause key start over from the first attempt.
     */
    private boolean errored;
    // Whether this activity holds the StreamGuard slot.
    private boolean guardHeldR;
    /**
     * Set only when onCreate reached the browse UI; without it onStart creates no player and keys
     * go straight to the base class.
     */
    private boolean ready;
    /**
     * Which column has focus; decides whether ◄ ► change the day or the group, and what Back does.
     */
    private boolean inProgrammes;
    // Overlay subtitle prefix (date and programme times); updateBar appends
    // the on-air time and the remaining time.
    private String ovSubBase = "";
    /**
     * True between onStart and onStop; guide callbacks, the EPG ready listener and playback
     * failures are ignored while false.
     */
    private boolean alive;
    /**
     * Counts barTick runs; at one run per 500 ms, every 30th run gives the 15 s between saved
     * positions.
     */
    private int saveTick;

    /**
     * Posted with GUIDE_DELAY_MS by onChannelSelected and removed again by the next selection,
     * showEmptyFavorites or onStop.
     */
    private final Runnable guideRunnable = new Runnable() {
        @Override
        public void run() {
            loadGuide();
        }
    };
    private final Runnable barTick = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop once playback stops; startPlayback posts
            // it again.
            if (!playingMode) return;
            updateBar();
            // Checkpoint the resume position every ~15 s (and on any exit).
            if (++saveTick % 30 == 0) saveProgress();
            Async.MAIN.postDelayed(this, 500);
        }
    };
    /**
     * Posted 700 ms after each seek key and re-posted by every further press, so repeated presses
     * merge into one seek.
     */
    private final Runnable applySeekRunnable = new Runnable() {
        @Override
        public void run() {
            applySeek();
        }
    };
    private final Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            overlay.setVisibility(View.GONE);
        }
    };

    /**
     * Day header and overlay date format (weekday, day, month) and the clock format, both in the
     * device locale.
     */
    private final SimpleDateFormat dayFmt = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no repository data loaded there is nothing to browse, so the activity hands over to
        // MainActivity and finishes with ready still false.
        if (!ChannelRepository.isLoaded()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        config = ChannelRepository.config();
        setContentView(R.layout.activity_replay);
        browseRoot = findViewById(R.id.browseRoot);
        playerLayer = findViewById(R.id.rpPlayerLayer);
        overlay = findViewById(R.id.rpOverlay);
        emptyBox = findViewById(R.id.rpEmptyBox);

        channelList = findViewById(R.id.rpChannelList);
        progList = findViewById(R.id.rpProgList);
        groupTitle = findViewById(R.id.rpGroupTitle);
        channelName = findViewById(R.id.rpChannelName);
        dateTitle = findViewById(R.id.rpDateTitle);
        notice = findViewById(R.id.rpNotice);
        hint = findViewById(R.id.rpHint);

        status = findViewById(R.id.rpStatus);
        ovTitle = findViewById(R.id.rpOvTitle);
        ovSub = findViewById(R.id.rpOvSub);
        spinner = findViewById(R.id.rpSpinner);
        rpBubble = findViewById(R.id.rpBubble);
        bar = findViewById(R.id.rpBar);
        elapsedText = findViewById(R.id.rpElapsed);
        totalText = findViewById(R.id.rpTotal);
        playerView = findViewById(R.id.rpPlayerView);
        playerView.setKeepScreenOn(true);

        List<Channel> channels = ChannelRepository.replayChannels();
        // With no replay channel only the empty box and its home button are shown; ready stays
        // false, so onStart and key handling add nothing.
        if (channels.isEmpty()) {
            showUnsupported();
            return;
        }
        ready = true;
        // Initialised before any FavoritesStore.filter or toggle call made by setGroup or
        // toggleFavorite.
        FavoritesStore.init(this);
        groupNames.add(getString(R.string.favorites));
        groupNames.add(getString(R.string.replay_all_channels));
        groupNames.addAll(ChannelRepository.replayGroups());

        channelAdapter = new ChannelAdapter(this);
        progAdapter = new ProgrammeAdapter(this);
        channelList.setAdapter(channelAdapter);
        SmoothList.attach(channelList);
        channelList.setEmptyView(findViewById(R.id.rpListEmpty));
        progList.setAdapter(progAdapter);
        progList.setFocusable(true);
        progList.setFocusableInTouchMode(true);

        // Moving the highlight loads the guide of that channel; the click listener below only sets
        // the position and moves focus.
        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selected = position;
                onChannelSelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Clicking a channel selects it and moves focus to its programmes.
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selected = position;
                focusProgrammes();
            }
        });
        progList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a click position outside the list currently shown.
                if (position < 0 || position >= dayList.size()) return;
                startPlayback(dayList.get(position));
            }
        });
        // Returning true consumes the long press so the click listener does not also run.
        channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                toggleFavorite(position);
                return true;
            }
        });

        // Opens on group 1, all replay channels, with focus in the channel column.
        setGroup(1);
        focusChannels();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!ready) return;
        alive = true;
        // A fresh player is created on each start and released in onStop, so every method that
        // uses it checks for null.
        player = PlayerFactory.create(this);
        ZapTrace.init(this);
        if (ZapTrace.enabled()) player.addAnalyticsListener(new ZapAnalytics());
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // The spinner is not shown again after all attempts failed, so the failure message
                // is not covered by it.
                if (state == Player.STATE_BUFFERING) {
                    if (!errored) spinner.setVisibility(View.VISIBLE);
                } else if (state == Player.STATE_ENDED && playCh != null && playProg != null) {
                    // Reached the end of the archived programme: mark it seen.
                    ReplayStore.setSeen(ReplayActivity.this, playCh, playProg, true);
                } else if (state == Player.STATE_READY) {
                    spinner.setVisibility(View.GONE);
                    status.setVisibility(View.GONE);
                    errored = false;
                    // Remember the format that reached READY for this Xtream server.
                    if (config.type == Config.XTREAM && attemptIdx < attempts.size()) {
                        ChannelRepository.xtreamReplayFormat = attempts.get(attemptIdx).format;
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Any player error counts as a failure of the current attempt and moves on to the
                // next one.
                onPlaybackFailed();
            }
        });
        playerView.setPlayer(player);
        // Reload the guide when EPG data becomes ready.
        EpgRepository.setReadyListener(new Runnable() {
            @Override
            public void run() {
                if (alive && !playingMode) loadGuide();
            }
        });
    }

    @Override
    protected void onStop() {
        // Cleared first so any callback still arriving during teardown sees the activity as
        // stopped.
        alive = false;
        // The guide, overlay, bar and seek runnables are removed so none of them touches the views
        // or the released player after stop.
        Async.MAIN.removeCallbacks(guideRunnable);
        Async.MAIN.removeCallbacks(hideOverlayRunnable);
        Async.MAIN.removeCallbacks(barTick);
        Async.MAIN.removeCallbacks(applySeekRunnable);
        EpgRepository.setReadyListener(null);
        // Saves the position and returns to the browse views, so the next start shows the
        // programme list.
        if (playingMode) {
            stopPlayback();
        }
        // Refresh the programme list and release the player on any exit path.
        if (progAdapter != null) progAdapter.notifyDataSetChanged();
        // Runs on every stop, including when only browsing, to give back the StreamGuard slot and
        // free the player.
        releaseReplayPlayer();
        super.onStop();
    }

    /**
     * The message depends on config.type: one text for type 0, another for every other type.
     */
    private void showUnsupported() {
        browseRoot.setVisibility(View.GONE);
        emptyBox.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.rpEmptyText))
                .setText(config.type == Config.XTREAM
                        ? R.string.replay_none_xtream : R.string.replay_none_m3u);
        View homeButton = findViewById(R.id.rpBtnHome);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        homeButton.requestFocus();
    }

    // ---- Group column

    private void setGroup(int index) {
        // Index 0 filters the replay channels through FavoritesStore, index 1 takes them all, and
        // any other index takes the channels of the group with that name.
        groupIndex = index;
        current = index == 0 ? FavoritesStore.filter(ChannelRepository.replayChannels())
                : index == 1 ? ChannelRepository.replayChannels()
                : ChannelRepository.inReplayGroup(groupNames.get(index));
        channelAdapter.setItems(current);
        selected = 0;
        channelList.setSelection(0);
        // The arrows around the name hint that ◄ ► cycle the groups; the number is the channel
        // count of the group.
        groupTitle.setText("‹   " + groupNames.get(index) + " (" + current.size() + ")   ›");
        if (!current.isEmpty()) {
            onChannelSelected();
        } else if (index == 0) {
            showEmptyFavorites();
        }
    }

    /**
     * Cancels any pending request and bumps guideToken so an answer already in flight is dropped,
     * then clears the programme column and guideCh so the next selected channel reloads.
     */
    private void showEmptyFavorites() {
        Async.MAIN.removeCallbacks(guideRunnable);
        guideToken++;
        guideCh = null;
        guide = null;
        dayList = new ArrayList<>();
        progAdapter.setItems(dayList);
        channelName.setText("");
        notice.setVisibility(View.GONE);
    }

    private void toggleFavorite(int position) {
        if (position < 0 || position >= current.size()) return;
        // toggle returns the new state: true when the channel was added.
        boolean now = FavoritesStore.toggle(current.get(position));
        Toast.makeText(this,
                now ? R.string.fav_added : R.string.fav_removed, Toast.LENGTH_SHORT).show();
        // In the favourites group the list itself changes, so it is rebuilt and the selection
        // clamped; removing the last of five favourites at position 4 selects position 3.
        if (groupIndex == 0) {
            current = FavoritesStore.filter(ChannelRepository.replayChannels());
            channelAdapter.setItems(current);
            groupTitle.setText("‹   " + groupNames.get(0) + " (" + current.size() + ")   ›");
            if (current.isEmpty()) {
                showEmptyFavorites();
            } else {
                selected = Math.min(position, current.size() - 1);
                channelList.setSelection(selected);
                guideCh = null; // re-trigger onChannelSelected fully
                onChannelSelected();
            }
        } else {
            // In other groups only the favourite mark changes, so a redraw is enough.
            channelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Wraps around: with five groups, going left from 0 gives (0 - 1 + 5) % 5 = 4; adding count
     * keeps the left operand non-negative, since Java's % keeps the sign.
     */
    private void changeGroup(int delta) {
        int count = groupNames.size();
        if (count <= 1) return;
        setGroup((groupIndex + delta + count) % count);
    }

    /**
     * Resets the programme column to today with an empty list and a loading notice, then schedules
     * the guide request after GUIDE_DELAY_MS.
     */
    private void onChannelSelected() {
        if (selected < 0 || selected >= current.size()) return;
        Channel ch = current.get(selected);
        if (ch == guideCh) return;
        guideCh = ch;
        progAdapter.setChannel(ch);
        channelName.setText(ch.name);
        dayOffset = 0;
        guide = null;
        // Makes applyDay show the loading notice instead of fallback slots until the guide
        // callback reports otherwise.
        guideLoading = true;
        guideError = false;
        dayList = new ArrayList<>();
        progAdapter.setItems(dayList);
        updateDateTitle();
        showNotice(getString(R.string.replay_guide_loading));
        Async.MAIN.removeCallbacks(guideRunnable);
        Async.MAIN.postDelayed(guideRunnable, GUIDE_DELAY_MS);
    }

    private void focusChannels() {
        inProgrammes = false;
        channelList.requestFocus();
        hint.setText(R.string.replay_hint_channels);
    }

    private void focusProgrammes() {
        inProgrammes = true;
        progList.requestFocus();
        hint.setText(R.string.replay_hint);
    }

    // ---- Browse: guide / days

    private void loadGuide() {
        if (selected < 0 || selected >= current.size()) return;
        // Each request takes a new token, and its callback is honoured only while that token is
        // still the latest.
        final int token = guideToken + 1;
        guideToken = token;
        // The callback delivers the list with loading and error flags; applyDay uses them to
        // choose between the list, the loading notice and the fallback slots.
        EpgRepository.requestPast(config, current.get(selected),
                new EpgRepository.PastCallback() {
                    @Override
                    public void onResult(List<Programme> list, boolean loading, boolean error) {
                        if (!alive || token != guideToken) return;
                        guide = list;
                        guideLoading = loading;
                        guideError = error;
                        applyDay();
                    }
                });
    }

    /**
     * Positive deltaOlder moves to older days. The offset is clamped to 0..min(30, catchupDays):
     * with catchupDays 7, pressing ◄ from day 6 gives 7 and a further press changes nothing and
     * skips the redraw.
     */
    private void changeDay(int deltaOlder) {
        if (current.isEmpty()) return;
        int max = Math.min(30,
                current.get(selected).catchupDays);
        int next = Math.max(0, Math.min(max, dayOffset + deltaOlder));
        if (next == dayOffset) return;
        dayOffset = next;
        applyDay();
    }

    private void updateDateTitle() {
        // The header always follows dayOffset, with "today" or "yesterday" put before the date for
        // offsets 0 and 1.
        Calendar cal = dayStart(dayOffset);
        String d = dayFmt.format(cal.getTime());
        String prefix = dayOffset == 0 ? getString(R.string.today) + " · "
                : dayOffset == 1 ? getString(R.string.yesterday) + " · " : "";
        dateTitle.setText("‹   " + prefix + d + "   ›");
    }

    /** Local midnight, `offset` days ago. */
    private static Calendar dayStart(int offset) {
        // Local midnight is set before the days are subtracted; Calendar.add also carries over
        // month and year boundaries.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_YEAR, -offset);
        return cal;
    }

    /** Shows the selected day's past programmes (or one-hour slots), newest last. */
    private void applyDay() {
        // Reads the selected channel for its catch-up window; current must not be empty.
        if (current.isEmpty()) return;
        Channel ch = current.get(selected);
        updateDateTitle();
        long now = System.currentTimeMillis();
        // Start of the catch-up window, capped at 30 days; catchupDays 3 gives now minus 3 ×
        // 86,400,000 = 259,200,000 ms.
        long earliest = now - Math.min(30,
                ch.catchupDays) * 86_400_000L;
        Calendar cal = dayStart(dayOffset);
        long dayStart = cal.getTimeInMillis();
        // The next local midnight comes from the calendar rather than adding 24 h, so a day with a
        // clock change keeps its real length.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        long dayEnd = cal.getTimeInMillis();

        List<Programme> list = new ArrayList<>();
        if (guide != null) {
            for (Programme p : guide) {
                // Finished programmes that started on this day within the
                // catch-up window.
                if (p.start >= dayStart && p.start < dayEnd
                        && p.end <= now && p.start >= earliest) {
                    list.add(p);
                }
            }
        }
        if (list.isEmpty()) {
            // While the guide is still loading, the empty list and the loading notice are kept
            // instead of fallback slots.
            if (guideLoading) {
                dayList = list;
                progAdapter.setItems(dayList);
                showNotice(getString(R.string.replay_guide_loading));
                return;
            }
            // No listings for this day (or none at all): browse the catch-up
            // window as plain one-hour slots instead of a dead end.
            String slot = getString(R.string.replay_slot_title);
            // Only whole hours that end by the day's end or by now are produced, skipping those
            // that start before the window; at 14:30 today that gives 00:00–01:00 through
            // 13:00–14:00, fourteen slots.
            long last = Math.min(dayEnd, now);
            for (long t = dayStart; t + HOUR_MS <= last; t += HOUR_MS) {
                if (t < earliest) continue;
                list.add(new Programme(slot, t, t + HOUR_MS, true));
            }
            // No slot fits, for example on a day lying wholly before the window or just after
            // midnight today, so only the empty-day notice is shown.
            if (list.isEmpty()) {
                showNotice(getString(R.string.replay_empty_day));
            } else {
                showNotice(getString(guideError
                        ? R.string.replay_guide_error : R.string.replay_guide_none));
            }
        } else {
            notice.setVisibility(View.GONE);
        }
        dayList = list;
        progAdapter.setItems(dayList);
        if (!list.isEmpty()) {
            // Highlights the last, most recent entry, so the list opens at the newest programme.
            progList.setSelection(list.size() - 1);
        }
    }

    private void showNotice(String msg) {
        notice.setText(msg);
        notice.setVisibility(View.VISIBLE);
    }

    // ---- Playback

    private void startPlayback(Programme p) {
        // player is null outside onStart..onStop, so nothing can be played then.
        if (player == null || current.isEmpty()) return;
        if (!p.archive) {
            Toast.makeText(this, R.string.replay_not_archived_msg,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Channel ch = current.get(selected);
        // Automatic resume: continue where the previous session stopped.
        long resume = ReplayStore.position(this, ch, p);
        long total = Math.max(1, p.end - p.start);
        // Resumes only when at least one minute in and more than one minute from the end; a
        // 60-minute programme saved at 59:30 starts again from 0.
        long startOffset = (resume >= 60_000 && resume < total - 60_000) ? resume : 0;
        // Xtream and "xc" catch-up start times are minute-aligned.
        boolean minute = config.type == Config.XTREAM || "xc".equals(ch.catchupMode);
        long startAt = p.start + startOffset;
        if (minute) {
            // Floors to the minute: a start of 20:00:00 plus a resume of 754,321 ms gives
            // 20:12:34.321, floored to 20:12:00.
            startAt = (startAt / 60_000) * 60_000;
        }
        // Flooring can land before a programme that does not start on a whole minute, so the start
        // is clamped to the programme start.
        if (startAt < p.start) startAt = p.start;
        List<CatchupUrl.Candidate> cands = CatchupUrl.build(config, ch, startAt, p.end);
        if (cands.isEmpty()) {
            Toast.makeText(this, R.string.replay_unsupported,
                    Toast.LENGTH_LONG).show();
            return;
        }
        attempts = new ArrayList<>();
        // Each candidate gives a plain attempt and, when its URL has none of those markers, a
        // forced-HLS attempt right after it, so the order is candidate 1, candidate 1 as HLS,
        // candidate 2, and so on.
        for (CatchupUrl.Candidate c : cands) {
            attempts.add(new Attempt(c.url, false, c.id));
            // URLs that are not plainly .m3u8/.ts/.php are also tried with
            // the HLS MIME type forced.
            if (!c.url.contains(".m3u8") && !c.url.contains(".ts") && !c.url.contains(".php")) {
                attempts.add(new Attempt(c.url, true, c.id));
            }
        }

        ZapTrace.begin("replay -> " + ch.name + " / " + p.title);
        playCh = ch;
        playProg = p;
        attemptIdx = 0;
        errored = false;
        // The playback state is set before startAttempt, so listener callbacks already see the new
        // channel, programme and attempt list.
        playingMode = true;
        browseRoot.setVisibility(View.GONE);
        playerLayer.setVisibility(View.VISIBLE);
        status.setVisibility(View.GONE);
        ovTitle.setText(ch.name + "  ·  " + p.title);
        ovSubBase = dayFmt.format(new Date(p.start)) + "   " + timeFmt.format(new Date(p.start))
                + " – " + timeFmt.format(new Date(p.end));
        // Player positions are added to this offset to get programme time; a start floored to
        // 20:12:00 for a 20:00 programme gives 720,000.
        baseOffsetMs = startAt - p.start;
        pendingSeekMs = -1;
        // When resuming, a toast shows the resume point as minutes and seconds.
        if (baseOffsetMs > 0) {
            long sec = baseOffsetMs / 1000;
            Toast.makeText(this,
                    String.format(Locale.US, "Reprise à %d:%02d", sec / 60, sec % 60),
                    Toast.LENGTH_SHORT).show();
        }
        showOverlay();
        startAttempt();
        updateBar();
        // Restarts the bar loop cleanly in case a previous one was still posted.
        Async.MAIN.removeCallbacks(barTick);
        Async.MAIN.postDelayed(barTick, 500);
    }

    /** Releases the StreamGuard slot and the player. */
    private void releaseReplayPlayer() {
        // The flag is cleared before release so the slot is never given back twice.
        if (guardHeldR) {
            guardHeldR = false;
            StreamGuard.release(this, player != null);
        }
        if (player != null) {
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }

    private void startAttempt() {
        if (player == null || attemptIdx >= attempts.size()) return;
        // Take the StreamGuard slot first; when it is not free yet, retry
        // after the wait it reports.
        if (!guardHeldR) {
            // acquire receives a runnable that releases this player and returns a wait in ms;
            // guardHeldR is set at once, so the delayed retry by startAgainRunnable goes straight
            // to playing instead of acquiring again.
            long wait = StreamGuard.acquire(this, new Runnable() {
                @Override
                public void run() {
                    releaseReplayPlayer();
                }
            });
            guardHeldR = true;
            if (wait > 0) {
                spinner.setVisibility(View.VISIBLE);
                Async.MAIN.removeCallbacks(startAgainRunnable);
                Async.MAIN.postDelayed(startAgainRunnable, wait);
                return;
            }
        }
        Attempt a = attempts.get(attemptIdx);
        ZapTrace.mark("replay: tentative " + (attemptIdx + 1) + "/" + attempts.size()
                + " format=" + a.format + (a.forceHls ? " (HLS forcé)" : ""));
        // Forcing the HLS MIME type makes ExoPlayer treat the URL as HLS whatever its extension.
        MediaItem.Builder builder = new MediaItem.Builder().setUri(a.url);
        if (a.forceHls) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        status.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        // setMediaItem replaces whatever was loaded, and playback starts as soon as the player is
        // ready.
        player.setMediaItem(builder.build());
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private final Runnable startAgainRunnable = new Runnable() {
        @Override
        public void run() {
            startAttempt();
        }
    };

    /**
     * Ignored once stopped or back in browsing, so a late error cannot restart anything.
     */
    private void onPlaybackFailed() {
        if (!alive || !playingMode) return;
        attemptIdx++;
        if (attemptIdx < attempts.size()) {
            // Shows the 1-based number of the attempt now starting: after the first failure of
            // four it reads 2 of 4.
            status.setText(getString(R.string.replay_trying, attemptIdx + 1, attempts.size()));
            status.setVisibility(View.VISIBLE);
            startAttempt();
        } else {
            // Every attempt failed; the error text stays up and the play/pause key starts over
            // from the first attempt.
            errored = true;
            spinner.setVisibility(View.GONE);
            status.setText(getString(R.string.replay_play_failed) + "\n"
                    + getString(R.string.replay_play_failed_hint));
            status.setVisibility(View.VISIBLE);
        }
    }

    /** Persists how far the current programme has been watched. */
    private void saveProgress() {
        // Past 95% the programme is marked seen (a 60-minute programme past 57:00); from one
        // minute on the position is saved, otherwise it is reset to 0 so a short look leaves no
        // resume point.
        if (playCh == null || playProg == null || player == null) return;
        long total = programmeLength();
        long pos = currentPosition();
        if (pos > total * 0.95) {
            ReplayStore.setSeen(this, playCh, playProg, true);
        } else if (pos >= 60_000) {
            ReplayStore.setPosition(this, playCh, playProg, pos);
        } else {
            ReplayStore.setPosition(this, playCh, playProg, 0);
        }
    }

    private void stopPlayback() {
        // Saved first, while the player still holds the position and before the playback state is
        // cleared.
        saveProgress();
        if (progAdapter != null) progAdapter.notifyDataSetChanged();
        playingMode = false;
        errored = false;
        pendingSeekMs = -1;
        Async.MAIN.removeCallbacks(hideOverlayRunnable);
        Async.MAIN.removeCallbacks(barTick);
        Async.MAIN.removeCallbacks(applySeekRunnable);
        Async.MAIN.removeCallbacks(startAgainRunnable);
        if (player != null) {
            // The player is only stopped and emptied so the next programme reuses it; it is
            // released in onStop.
            player.stop();
            player.clearMediaItems();
        }
        overlay.setVisibility(View.GONE);
        status.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        playerLayer.setVisibility(View.GONE);
        browseRoot.setVisibility(View.VISIBLE);
        // Focus returns to the programme list; inProgrammes is left unchanged.
        progList.requestFocus();
    }

    private void showOverlay() {
        overlay.setVisibility(View.VISIBLE);
        Async.MAIN.removeCallbacks(hideOverlayRunnable);
        Async.MAIN.postDelayed(hideOverlayRunnable, OVERLAY_MS);
    }

    /**
     * After a total failure this restarts the attempt list from the top instead of toggling pause.
     */
    private void togglePause() {
        if (player == null) return;
        if (errored) {
            errored = false;
            attemptIdx = 0;
            startAttempt();
            return;
        }
        player.setPlayWhenReady(!player.getPlayWhenReady());
    }

    private boolean isPaused() {
        return player != null && !player.getPlayWhenReady();
    }

    // Timebar values in *programme* time (0 .. programme length).

    private long programmeLength() {
        // At least 1 ms, so updateBar never divides by zero.
        return playProg == null ? 0 : Math.max(1, playProg.end - playProg.start);
    }

    /** ExoPlayer position in programme time (no seek preview applied). */
    private long currentPositionRaw() {
        // Ignores pendingSeekMs; requestSeek uses it to measure a seek from where the stream
        // really is.
        return player == null ? baseOffsetMs
                : baseOffsetMs + Math.max(0, player.getCurrentPosition());
    }

    private long currentPosition() {
        // A pending seek target takes precedence so the bar and saved progress show where the user
        // is going.
        if (pendingSeekMs >= 0) return pendingSeekMs;
        if (player == null) return baseOffsetMs;
        return baseOffsetMs + Math.max(0, player.getCurrentPosition());
    }

    private void updateBar() {
        if (playProg == null) return;
        long total = programmeLength();
        long pos = Math.max(0, Math.min(total, currentPosition()));
        // Position as per-mille of the programme after clamping: 1,800,000 of 3,600,000 gives 500.
        bar.setProgress((int) (pos * 1000 / total));
        elapsedText.setText(formatDuration(pos));
        totalText.setText(formatDuration(total));
        // Remaining minutes, rounded up.
        long min = Math.max(0, (total - pos + 59_999) / 60_000);
        String remain = min >= 60
                ? String.format(Locale.US, "il reste %d h %02d", min / 60, min % 60)
                : "il reste " + min + " min";
        ovSub.setText(ovSubBase + "   ·   "
                + getString(R.string.replay_on_air, timeFmt.format(new Date(playProg.start + pos)))
                + "   ·   " + remain);
    }

    /**
     * Hours appear only when non-zero: 3,725,000 ms gives 1:02:05, 125,000 ms gives 02:05.
     */
    private static String formatDuration(long ms) {
        long s = ms / 1000;
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.US, "%02d:%02d", m, sec);
    }

    // ---- Seek

    private boolean isHlsAttempt() {
        // The current attempt counts as HLS when it is forced or its URL contains .m3u8; false
        // once attemptIdx is past the list.
        return attemptIdx < attempts.size()
                && (attempts.get(attemptIdx).forceHls || attempts.get(attemptIdx).url.contains(".m3u8"));
    }

    /**
     * Non-HLS streams for config type 0 or the "xc" catch-up mode restart only on whole minutes,
     * so seeks step by at least a minute there.
     */
    private boolean minuteSeek() {
        return !isHlsAttempt() && (config.type == Config.XTREAM
                || "xc".equals(playCh == null ? null : playCh.catchupMode));
    }

    private long seekStep(int repeat) {
        long base = minuteSeek() ? 60_000 : 30_000;
        // Steps grow while a key is held: repeat counts 0–3 use the base step, 4–11 five minutes,
        // and ten minutes after that.
        return repeat < 4 ? base : repeat < 12 ? 300_000 : 600_000;
    }

    private void requestSeek(int direction, int repeat) {
        if (player == null || playProg == null) return;
        long total = programmeLength();
        // Starts from currentPosition, which already includes a pending target, so three 30 s
        // presses from 10:00 aim at 11:30.
        long target = currentPosition() + direction * seekStep(repeat);
        // Clamped to 0..length − 5 s; a programme shorter than 5 s always gives 0.
        pendingSeekMs = Math.max(0, Math.min(total - 5_000, target));
        // Delta measured from where the stream really is, not from the pending
        // bubble target (which would always read +0 at this moment).
        long delta = (pendingSeekMs - currentPositionRaw()) / 60_000;
        // The minute delta truncates toward zero: 90 s ahead shows +1 min, 30 s ahead shows no
        // delta.
        rpBubble.setText("Aller à " + formatDuration(pendingSeekMs)
                + (delta == 0 ? "" : "   (" + (delta > 0 ? "+" : "") + delta + " min)"));
        rpBubble.setVisibility(View.VISIBLE);
        Sfx.tick(this);
        updateBar();
        Async.MAIN.removeCallbacks(applySeekRunnable);
        Async.MAIN.postDelayed(applySeekRunnable, 700);
    }

    private void applySeek() {
        // Cleared before the checks, so the bar returns to the real position even when the seek is
        // dropped.
        long target = pendingSeekMs;
        pendingSeekMs = -1;
        rpBubble.setVisibility(View.GONE);
        if (target < 0 || player == null || playProg == null || !playingMode) return;
        // Seekable HLS streams can seek in place.
        if (isHlsAttempt() && player.isCurrentMediaItemSeekable()
                && player.getDuration() != C.TIME_UNSET) {
            player.seekTo(Math.max(0, target - baseOffsetMs));
            return;
        }
        // Otherwise restart from a new catch-up URL at the target time.
        long wanted = playProg.start + target;
        // Decided from the attempt still playing, before the attempt list is rebuilt for the new
        // start.
        boolean minuteOnly = minuteSeek();
        long actualStart = minuteOnly ? (wanted / 60_000) * 60_000 : wanted;
        if (actualStart < playProg.start) actualStart = playProg.start;
        List<CatchupUrl.Candidate> cands = CatchupUrl.build(config, playCh, actualStart, playProg.end);
        // With no candidate for the new start the current stream simply keeps playing.
        if (cands.isEmpty()) return;
        attempts = new ArrayList<>();
        for (CatchupUrl.Candidate c : cands) {
            attempts.add(new Attempt(c.url, false, c.id));
            if (!c.url.contains(".m3u8") && !c.url.contains(".ts") && !c.url.contains(".php")) {
                attempts.add(new Attempt(c.url, true, c.id));
            }
        }
        // The offset moves to the new start so the bar stays in programme time once the new stream
        // plays.
        baseOffsetMs = actualStart - playProg.start;
        // The StreamGuard slot is already held, so startAttempt plays the first new attempt at
        // once.
        attemptIdx = 0;
        errored = false;
        startAttempt();
    }

    // ---- Input

    @Override
    protected boolean onDispatchKey(KeyEvent event) {
        // Only key-down events are handled here; key-ups and the unsupported screen go to the base
        // class.
        if (!ready || event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.onDispatchKey(event);
        }
        int code = event.getKeyCode();
        // MENU closes the screen from both browsing and playback.
        if (code == KeyEvent.KEYCODE_MENU) {
            finish();
            return true;
        }
        if (playingMode) {
            switch (code) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    requestSeek(1, event.getRepeatCount());
                    showOverlay();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    requestSeek(-1, event.getRepeatCount());
                    showOverlay();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // Only the first event of a held key toggles, so holding OK does not flicker
                    // between play and pause.
                    if (event.getRepeatCount() == 0) togglePause();
                    showOverlay();
                    // While paused the overlay stays until the next key.
                    if (isPaused()) Async.MAIN.removeCallbacks(hideOverlayRunnable);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    showOverlay();
                    return true;
            }
            return super.onDispatchKey(event);
        }
        // ◄ ► change the day (programme list) / the group (channel list).
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (inProgrammes) changeDay(+1); else changeGroup(-1);
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (inProgrammes) changeDay(-1); else changeGroup(1);
            return true;
        }
        return super.onDispatchKey(event);
    }

    @Override
    public void onBackPressed() {
        // Back steps out one level: playback to browsing, programmes to channels, then leaves the
        // screen.
        if (playingMode) {
            stopPlayback();
        } else if (inProgrammes) {
            focusChannels();
        } else {
            super.onBackPressed();
        }
    }
}
