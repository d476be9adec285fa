/*
 * Shows one notification card at a time in the top-right corner of the foreground activity: match
 * kickoff alerts, server slowness warnings and subscription expiry notices. onResume registers the
 * activity as current and schedules the match scan, the server monitor and the expiry check on the
 * main handler. onPause cancels them and removes the card. Network probes run on Async.IO and post
 * their results back to Async.MAIN, where all the static state (current activity, card, button,
 * pending channel or action) is read and written. Each new card first calls dismiss, and handleKey
 * sends OK and Back presses to whichever card is showing.
 */
package com.brivetor.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

final class AlertCenter {
    private static final long SHOW_MS = 25000L;
    private static final long TICK_MS = 15000L;
    /**
     * Match window: an alert can fire from 5 minutes before kickoff until 5 minutes after it.
     */
    private static final long WINDOW_BEFORE_MS = 300000L;
    private static final long WINDOW_AFTER_MS = 300000L;
    private static final long MONITOR_MS = 60000L;
    /**
     * With one probe per minute (MONITOR_MS), ten bad probes in a row span about ten minutes,
     * which matches the wording of the warning.
     */
    private static final int MONITOR_BAD_LIMIT = 10;
    private static final long WARN_EVERY_MS = 1800000L;
    private static final long SLOW_MS = 3000L;

    /**
     * The resumed activity, or null after onPause; every runnable and show method treats null as a
     * signal to stop.
     */
    private static Activity current;
    private static View card;
    private static TextView button;
    private static Channel action;
    /**
     * The match whose card is on screen, so a late resolver callback can tell that its card was
     * replaced.
     */
    private static Match shown;
    // Serveur : surveillance de fond des reponses lentes.
    private static int badCount;
    /**
     * Wall-clock time of the last server warning, used to allow at most one warning every 30
     * minutes.
     */
    private static long lastWarn;
    /**
     * Whether the latest bad probe failed rather than just being slow; it picks the warning text.
     */
    private static boolean badWasDown;

    private static final Runnable TICK = new Runnable() {
        @Override
        public void run() {
            // Once onPause clears current, this run returns without reposting, which ends the 15 s
            // loop.
            if (current == null) return;
            check();
            Async.MAIN.postDelayed(this, TICK_MS);
        }
    };

    private static final Runnable MONITOR = new Runnable() {
        @Override
        public void run() {
            // Same stop rule as TICK, with a one-minute period.
            if (current == null) return;
            monitorOnce();
            Async.MAIN.postDelayed(this, MONITOR_MS);
        }
    };

    // Abonnement : verification au plus une fois toutes les ~20 h.
    private static final Runnable EXPIRY = new Runnable() {
        @Override
        public void run() { checkExpiry(); }
    };

    /**
     * Auto-hide timer; each show cancels the pending one first, so an older timer cannot close a
     * newer card.
     */
    private static final Runnable HIDE = new Runnable() {
        @Override
        public void run() { dismiss(); }
    };

    private AlertCenter() {}

    static void onResume(Activity a) {
        // Until the channel list is loaded nothing is registered, so no alerts run for this
        // resume.
        if (!ChannelRepository.isLoaded()) return;
        current = a;
        FavoritesStore.init(a);
        FootRepo.loadMatches(false, null);
        // Removing each runnable before posting keeps at most one pending copy across repeated
        // resumes. The first scan runs at 3 s, the monitor at 20 s (only when the preference is
        // on) and the expiry check at 9 s.
        Async.MAIN.removeCallbacks(TICK);
        Async.MAIN.postDelayed(TICK, 3000L);
        Async.MAIN.removeCallbacks(MONITOR);
        if (AppPrefs.serverMonitor(a)) Async.MAIN.postDelayed(MONITOR, 20000L);
        Async.MAIN.removeCallbacks(EXPIRY);
        Async.MAIN.postDelayed(EXPIRY, 9000L);
    }

    static void onPause(Activity a) {
        // A late pause from an earlier activity, arriving after another one has resumed, must not
        // stop the alerts.
        if (current != a) return;
        dismiss();
        current = null;
        Async.MAIN.removeCallbacks(TICK);
        Async.MAIN.removeCallbacks(MONITOR);
        Async.MAIN.removeCallbacks(EXPIRY);
    }

    // ------- Surveillance de fond du serveur (notif discrete si trop lent 10 min) -------

    private static void monitorOnce() {
        final Config cfg = ChannelRepository.config();
        // Only XTREAM configs are probed; otherwise nothing is checked this round, but MONITOR
        // still reposts itself.
        if (cfg == null || cfg.type != Config.XTREAM) return;
        Async.IO.execute(new Runnable() {
            @Override
            public void run() {
                // The monotonic clock times the request, so changes to the wall clock cannot
                // distort the duration.
                long t0 = SystemClock.elapsedRealtime();
                boolean down = false;
                try {
                    HttpURLConnection c = HttpUtil.open(SourceLoader.xtreamApi(cfg), 8000, 10000);
                    try {
                        // The whole body is read (capped at 1048576 bytes), so the measured time
                        // includes the download, not only the connection.
                        HttpUtil.readAll(c.getInputStream(), 1048576);
                    } finally {
                        c.disconnect();
                    }
                } catch (Exception e) {
                    // Any exception, from opening, status handling or reading, counts the probe as
                    // down.
                    down = true;
                }
                final boolean isDown = down;
                final long ms = SystemClock.elapsedRealtime() - t0;
                Async.MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a 3500 ms probe is bad (over 3000). Ten bad probes in a row
                        // reach the limit and warn, provided the last warning is more than 30
                        // minutes old. Later bad probes keep the count above 10, but the throttle
                        // holds further warnings until 30 minutes pass. One good probe resets the
                        // count.
                        if (isDown || ms > SLOW_MS) {
                            badCount++;
                            badWasDown = isDown;
                        } else {
                            badCount = 0;
                        }
                        long now = System.currentTimeMillis();
                        if (badCount >= MONITOR_BAD_LIMIT
                                && now - lastWarn > WARN_EVERY_MS
                                && current != null) {
                            lastWarn = now;
                            // showInfo replaces any card on screen, including a match alert.
                            showInfo(badWasDown
                                            ? "Le serveur ne r\u00e9pond plus depuis 10 min"
                                            : "Le serveur r\u00e9pond lentement depuis 10 min",
                                    "Des coupures sont possibles. R\u00e9essayez dans quelques minutes.");
                        }
                    }
                });
            }
        });
    }

    // ------- Abonnement Xtream (alerte d'expiration, 1x/~20h) -------

    private static void checkExpiry() {
        final Config cfg = ChannelRepository.config();
        final Activity a = current;
        if (cfg == null || cfg.type != Config.XTREAM || a == null) return;
        long now = System.currentTimeMillis();
        // Throttle of 20 h = 72,000,000 ms since the last recorded check.
        if (now - AppPrefs.lastExpiryCheck(a) < 20L * 3600000L) return; // 1x / ~20h
        Async.IO.execute(new Runnable() {
            @Override
            public void run() {
                long expiryMs = 0L;
                try {
                    HttpURLConnection c = HttpUtil.open(SourceLoader.xtreamApi(cfg), 8000, 12000);
                    try {
                        JSONObject info = new JSONObject(
                                HttpUtil.readAll(c.getInputStream(), 1048576))
                                .optJSONObject("user_info");
                        String exp = info != null ? info.optString("exp_date", "") : "";
                        // exp_date is accepted only as plain digits, read as Unix seconds and
                        // converted to ms. Anything else leaves 0, which skips the notice but
                        // still records the check.
                        if (exp.matches("\\d+")) expiryMs = Long.parseLong(exp) * 1000L;
                    } finally {
                        c.disconnect();
                    }
                } catch (Exception e) {
                    // A failed request records nothing, so the check runs again 9 s after the next
                    // resume.
                    return; // silencieux
                }
                final long fExpiry = expiryMs;
                Async.MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current == null) return;
                        // The check time is stored only when an activity is still current;
                        // otherwise the next resume retries.
                        AppPrefs.setLastExpiryCheck(current, System.currentTimeMillis());
                        if (fExpiry <= 0L) return;
                        // floorDiv rounds down, so an expiry one hour in the past gives -1
                        // (expired) rather than 0 (today). An expiry 36 h ahead gives 1, and
                        // anything 8 days or more away shows nothing.
                        long days = Math.floorDiv(
                                fExpiry - System.currentTimeMillis(), 86400000L);
                        if (days < 0) {
                            showInfo("Votre abonnement a expir\u00e9",
                                    "Contactez votre fournisseur pour le renouveler.");
                        } else if (days <= 7) {
                            showInfo("Votre abonnement expire "
                                    + (days == 0 ? "aujourd'hui" : "dans " + days + " jour"
                                    + (days > 1 ? "s" : "")),
                                    "Pensez \u00e0 le renouveler pour \u00e9viter une coupure.");
                        }
                    }
                });
            }
        });
    }

    /** Notification discrete avec une action lancee par OK. */
    static void showAction(String title, String subtitle, ActionTarget onOk) {
        if (current == null) return;
        // showInfo clears okAction, so the action has to be set after it. The hide timer is then
        // reset to 20 s instead of SHOW_MS.
        showInfo(title, subtitle);
        okAction = onOk;
        Async.MAIN.removeCallbacks(HIDE);
        Async.MAIN.postDelayed(HIDE, 20000L);
    }

    /** Notification discrete SANS action (OK ne fait rien de special). */
    static void showInfo(String title, String subtitle) {
        // The card has no button, and button, action and shown are cleared, so OK does nothing
        // unless showAction sets okAction afterwards; Back still dismisses it.
        if (current == null) return;
        dismiss();
        final Activity a = current;

        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(Skin.drawable(a, R.attr.dNotif));
        int pad = dp(a, 18);
        box.setPadding(pad, pad, pad, pad);

        TextView tv = new TextView(a);
        tv.setText(title);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(18);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setMaxWidth(dp(a, 380));
        Skin.font(tv);
        box.addView(tv);

        TextView sub = new TextView(a);
        sub.setText(subtitle);
        sub.setTextColor(0xFFd0d0d0);
        sub.setTextSize(14);
        sub.setMaxWidth(dp(a, 380));
        Skin.font(sub);
        box.addView(sub);

        ViewGroup root = a.findViewById(android.R.id.content);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        lp.topMargin = dp(a, 24);
        lp.rightMargin = dp(a, 24);
        // Added last to the content FrameLayout, so it draws above the existing views, anchored
        // top-right with 24dp margins.
        root.addView(box, lp);
        card = box;
        button = null;
        action = null;
        shown = null;
        okAction = null;

        Async.MAIN.removeCallbacks(HIDE);
        Async.MAIN.postDelayed(HIDE, SHOW_MS);
    }

    // ------- Scan des matchs -------

    private static void check() {
        FootRepo.loadMatches(false, null);
        // While any card is visible, due matches wait for the next tick and still qualify as long
        // as they remain in the window.
        if (card != null || current == null) return; // une carte est deja affichee
        long now = System.currentTimeMillis();
        List<Match> ms = FootRepo.cached();
        for (Match m : ms) {
            // Example: kickoff in 4 min gives delta 240000, inside [-300000, 300000]. The alert
            // fires if it is enabled for the match and not yet notified.
            long delta = m.kickoff - now;
            if (delta <= WINDOW_BEFORE_MS && delta >= -WINDOW_AFTER_MS
                    && AlertStore.isAlerted(current, m) && !AlertStore.wasNotified(current, m)) {
                // The match is marked before it is shown, so it fires only once even if the card
                // is dismissed at once. At most one match fires per tick.
                AlertStore.markNotified(current, m);
                show(m, delta, true);
                return;
            }
        }
    }

    /** Affiche une alerte d'exemple avec un match fictif. */
    static void showSample(Channel target) {
        Match m = new Match("sample", Match.LDC, "Paris Saint-Germain", "Barcelona", "PSG",
                "FCB", System.currentTimeMillis() + 300000L, "pre", true);
        // With resolve false no channel lookup runs; a given target fills the button directly.
        show(m, 300000L, false);
        if (target != null) setAction(target);
    }

    private static void show(final Match m, long deltaMs, boolean resolve) {
        if (current == null) return;
        dismiss();
        final Activity a = current;

        // ceil counts any part of a minute: 240001 ms gives 5 minutes. A delta of 0, or a small
        // negative one such as -30000 (ceil gives 0), selects the "just started" text.
        int mins = (int) Math.ceil(deltaMs / 60000.0);
        String line = mins > 0
                ? "Coup d'envoi dans " + mins + " minute" + (mins > 1 ? "s" : "") + " !"
                : "Le match vient de commencer !";

        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(Skin.drawable(a, R.attr.dNotif));
        int pad = dp(a, 18);
        box.setPadding(pad, pad, pad, pad);

        TextView tv = new TextView(a);
        tv.setText(m.label() + ", " + line);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(18);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setMaxWidth(dp(a, 380));
        Skin.font(tv);
        box.addView(tv);

        TextView sub = new TextView(a);
        sub.setText(m.compName() + " \u00b7 " + DateFormat
                .format("HH:mm", new Date(m.kickoff)));
        sub.setTextColor(Skin.color(a, R.attr.cMuted));
        sub.setTextSize(14);
        Skin.font(sub);
        box.addView(sub);

        final TextView btn = new TextView(a);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(16);
        btn.setBackgroundResource(Skin.drawable(a, R.attr.dNotifBtn));
        btn.setPadding(dp(a, 16), dp(a, 8), dp(a, 16), dp(a, 8));
        // Stays hidden until setAction supplies a channel.
        btn.setVisibility(View.GONE); // apparait quand la chaine est trouvee
        Skin.font(btn);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.topMargin = dp(a, 12);
        box.addView(btn, blp);

        ViewGroup root = a.findViewById(android.R.id.content);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        lp.topMargin = dp(a, 24);
        lp.rightMargin = dp(a, 24);
        root.addView(box, lp);

        // Slide-in: the card starts transparent and 40dp to the right, then moves into place over
        // 300 ms.
        box.setAlpha(0f);
        box.setTranslationX(dp(a, 40));
        box.animate().alpha(1f).translationX(0f).setDuration(300).start();

        card = box;
        button = btn;
        action = null;
        shown = m;
        Async.MAIN.removeCallbacks(HIDE);
        Async.MAIN.postDelayed(HIDE, SHOW_MS);

        if (resolve) {
            MatchChannelResolver.resolve(m, new MatchChannelResolver.Callback() {
                @Override
                public void onResolved(Channel ch) {
                    // The result arrives asynchronously, so it is dropped if the card was
                    // dismissed or now shows another match. A null channel leaves the button
                    // hidden.
                    if (card == null || shown != m || ch == null) return;
                    setAction(ch);
                }
            });
        }
    }

    private static void setAction(Channel ch) {
        // The channel is stored even without a button. The label removes a leading tag of 2 or 3
        // letters between pipes, plus any spaces after it, so "|FR| Sport 1" becomes "Sport 1".
        action = ch;
        if (button != null && current != null) {
            button.setText("OK \u00b7 Aller sur " + ch.name.replaceAll("^\\|[A-Za-z]{2,3}\\|\\s*", ""));
            button.setVisibility(View.VISIBLE);
        }
    }

    static void dismiss() {
        Async.MAIN.removeCallbacks(HIDE);
        // Removes the card only if it is still attached to a parent, then clears all card state,
        // so later key presses fall through. It also works when no card is shown.
        if (card != null && card.getParent() instanceof ViewGroup) {
            ((ViewGroup) card.getParent()).removeView(card);
        }
        card = null;
        button = null;
        action = null;
        shown = null;
        okAction = null;
    }

    // ------- Action OK -------

    private static int consumedKey = -1;
    // Action "OK" generique des notifications (notif discrete -> rien ; alerte match -> aller sur la chaine)
    interface ActionTarget {
        /**
         * Receives the activity that was current when OK was pressed.
         */
        void run(Activity a);
    }
    /**
     * Set only by showAction, after showInfo; it takes priority over action in handleKey.
     */
    private static ActionTarget okAction = null;

    static boolean handleKey(KeyEvent e) {
        if (e.getAction() == KeyEvent.ACTION_UP) {
            // The release of a key that was handled on its press is consumed too, so the screen
            // underneath does not react to it. Other releases pass through.
            if (e.getKeyCode() == consumedKey) { consumedKey = -1; return true; }
            return false;
        }
        if (card == null) return false;
        int kc = e.getKeyCode();
        // OK with no okAction and no channel returns false and leaves the card up.
        if ((kc == KeyEvent.KEYCODE_DPAD_CENTER || kc == KeyEvent.KEYCODE_ENTER) && okAction != null) {
            consumedKey = kc;
            // The action and the activity are taken before dismiss clears the static fields.
            ActionTarget at = okAction;
            Activity a = current;
            dismiss();
            okAction = null;
            if (a != null) at.run(a);
            return true;
        }
        if ((kc == KeyEvent.KEYCODE_DPAD_CENTER || kc == KeyEvent.KEYCODE_ENTER) && action != null) {
            consumedKey = kc;
            goToChannel();
            return true;
        }
        if (kc == KeyEvent.KEYCODE_BACK) {
            consumedKey = kc;
            dismiss();
            return true;
        }
        return false;
    }

    private static void goToChannel() {
        // current and action are read before dismiss clears them. CLEAR_TOP with SINGLE_TOP reuses
        // an existing LiveActivity in the task instead of stacking a new one.
        Activity a = current;
        Channel ch = action;
        dismiss();
        if (a == null || ch == null) return;
        Intent i = new Intent(a, LiveActivity.class);
        i.putExtra("channel", FavoritesStore.keyOf(ch));
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        a.startActivity(i);
    }

    private static int dp(Activity a, int v) {
        // Converts dp to pixels and truncates: 18dp at density 1.5 is 27 px, and at density 1.33
        // it is 23.94, which becomes 23.
        return (int) (v * a.getResources().getDisplayMetrics().density);
    }
}
