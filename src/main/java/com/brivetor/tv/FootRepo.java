/*
 * Loads football fixtures, live scores, per-match statistics and league tables from the public
 * ESPN site API. It parses the JSON into Match and StandingRow objects and keeps them in static
 * caches that last 30 minutes. Network work runs on Async.IO, and the results come back through
 * runnables posted to Async.MAIN, where the cached lists are replaced. loadMatches builds the full
 * list from monthly scoreboards of the three competitions. refreshLive merges today's and
 * yesterday's scoreboards into that list, and pollNow tells callers whether such a refresh is
 * worth running. Stats and standings are fetched separately, on demand.
 */
package com.brivetor.tv;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Données football (Ligue 1, Ligue des champions, Coupe de France) via les
 *  points de terminaison publics de site.api.espn.com (scoreboard, summary
 *  boxscore, standings). */
final class FootRepo {

    /**
     * All members are static, so the class is never instantiated.
     */
    private FootRepo() {}

    /**
     * Callbacks are invoked from runnables posted to Async.MAIN, except the cache hit in
     * loadMatches, which calls back directly on the caller's thread.
     */
    interface MatchCallback {
        /** matches: liste triée par date de coup d'envoi (déjà filtrée).
         *  failed: true si tous les chargements ont échoué et que le cache est vide. */
        void onMatches(List<Match> matches, boolean failed);
    }

    /**
     * When only one table fails to load, the other list is delivered and the failed one arrives as
     * null, with failed still false.
     */
    interface StandingsCallback {
        /** Classements LDC puis L1 ; failed : true si les deux ont échoué. */
        void onStandings(List<StandingRow> ldc, List<StandingRow> l1, boolean failed);
    }

    /**
     * The list is empty when the request or parsing failed or the boxscore did not have exactly
     * two teams.
     */
    interface StatsCallback {
        /** Lignes {libellé, domicile, extérieur}, possession en %. */
        void onStats(List<String[]> rows);
    }

    /**
     * Scoreboards and match summaries use this base, while standings use STAND, which has no site
     * segment in its path.
     */
    private static final String BASE = "https://site.api.espn.com/apis/site/v2/sports/soccer/";
    private static final String STAND = "https://site.api.espn.com/apis/v2/sports/soccer/";
    /**
     * Shared by the match cache and the standings cache, both measured against
     * System.currentTimeMillis().
     */
    private static final long TTL_MS = 1800000L;    // 30 min
    /** Un match terminé reste visible cette durée après le coup d'envoi. */
    static final long KEEP_RESULT_MS = 26L * 3600000L;
    /**
     * Three consecutive months per competition means 3 scoreboard requests for each of the 3
     * entries in COMPS, so 9 requests per full load.
     */
    private static final int MONTHS = 3;

    // Le rafraîchissement live interroge 2 dates × 3 compétitions : ne le
    // déclencher que si un match du cache est vraiment en cours / imminent.
    static boolean pollNow() {
        long now = System.currentTimeMillis();
        for (Match m : matches) {
            // A live match stops the scan immediately, whatever the rest of the cache holds.
            if (m.live()) return true;
            // The window runs from 10 minutes before kick-off to 180 minutes after it. For a
            // kick-off at 20:00, polling is wanted from 19:50 until 23:00 unless the match is
            // already finished.
            if (!m.finished()
                    && now >= m.kickoff - 10 * 60 * 1000L && now <= m.kickoff + 180 * 60 * 1000L) {
                return true;
            }
        }
        return false;
    }

    // --- identités : nom API -> abréviation courte ---
    private static final Map<String, String> SHORT = new HashMap<>();

    static {
        // Flat array of alternating key/value pairs, with keys in lower case because shortName
        // lowercases the API name before lookup.
        String[] p = {
            "paris saint-germain", "PSG", "marseille", "OM", "lyon", "OL",
            "monaco", "ASM", "as monaco", "ASM", "lille", "LOSC", "lens", "RCL",
            "nice", "OGCN", "stade rennais", "SRFC", "rennes", "SRFC",
            "strasbourg", "RCSA", "brest", "SB29", "nantes", "FCN", "toulouse", "TFC",
            "auxerre", "AJA", "aj auxerre", "AJA", "le havre ac", "HAC",
            "angers", "SCO", "lorient", "FCL", "metz", "FCM", "paris fc", "PFC", "troyes", "ESTAC",
            "barcelona", "FCB", "real madrid", "RMA", "bayern munich", "BAY", "borussia dortmund", "BVB",
            "manchester city", "MCI", "manchester united", "MUN", "liverpool", "LIV", "arsenal", "ARS",
            "chelsea", "CHE", "tottenham hotspur", "TOT", "inter milan", "INT", "ac milan", "MIL",
            "juventus", "JUV", "napoli", "NAP", "atlético madrid", "ATM", "atletico madrid", "ATM",
            "benfica", "SLB", "sporting cp", "SCP", "porto", "FCP", "bayer leverkusen", "B04",
            "newcastle united", "NEW", "aston villa", "AVL", "ajax", "AJA", "psv eindhoven", "PSV"
        };
        // Steps by two, so each even index is a key and the next odd index is its abbreviation. A
        // repeated key would keep the later value.
        for (int i = 0; i < p.length; i += 2) SHORT.put(p[i], p[i + 1]);
    }

    /**
     * Resolution order is the local table, then the API short display name, then the API
     * abbreviation, and finally the full display name. Null or empty fallbacks are skipped.
     */
    static String shortName(String displayName, String shortDisplay, String abbr) {
        // Locale.ROOT keeps the lowercasing independent of the device language. Accents are kept,
        // which is why both spellings of some names appear as keys.
        String k = SHORT.get(displayName.toLowerCase(Locale.ROOT));
        if (k != null) return k;
        if (shortDisplay != null && !shortDisplay.isEmpty()) return shortDisplay;
        return (abbr != null && !abbr.isEmpty()) ? abbr : displayName;
    }

    // --- cache des matchs ---
    private static List<Match> matches = new ArrayList<>();
    /**
     * Zero until the first successful load. loadMatches treats zero as "never loaded" and skips
     * the cache shortcut.
     */
    private static long matchesAt;
    /**
     * Guards against overlapping full loads. It is set by the caller and cleared only in the
     * runnable posted to Async.MAIN.
     */
    private static boolean loading;
    /**
     * Callbacks queued while a load is in flight. All of them are answered together with the same
     * result.
     */
    private static final List<MatchCallback> waiting = new ArrayList<>();

    /**
     * Returns the current list itself. Loads replace the list rather than editing it, so a
     * caller's reference stays a stable snapshot.
     */
    static List<Match> cached() { return matches; }

    static void loadMatches(boolean force, final MatchCallback cb) {
        long now = System.currentTimeMillis();
        // Cache hit: the callback runs at once, and no request is made unless force is set.
        if (!force && matchesAt > 0 && now - matchesAt < TTL_MS) {
            if (cb != null) cb.onMatches(matches, false);
            return;
        }
        // The callback is queued before the loading check, so a second call during a load still
        // receives the result of the load already running.
        if (cb != null) waiting.add(cb);
        if (loading) return;
        loading = true;
        Async.IO.execute(new Runnable() {
            public void run() {
                List<Match> out = new ArrayList<>();
                int failed = 0;
                Set<String> seen = new HashSet<>();
                // Each competition is fetched in turn. An exception from any of its months
                // discards that competition's matches and counts it as one failure.
                for (String[] c : COMPS) {
                    try {
                        for (Match m : fetchComp(c[0], c[1])) {
                            // Deduplicates by match id across competitions. The first occurrence
                            // wins, following the order of COMPS.
                            if (seen.add(m.id)) out.add(m);
                        }
                    } catch (Exception e) {
                        failed++;
                    }
                }
                // Ascending kick-off order. Equal kick-offs keep their insertion order, because
                // Collections.sort is stable.
                Collections.sort(out, new Comparator<Match>() {
                    public int compare(Match a, Match b) {
                        return a.kickoff < b.kickoff ? -1 : (a.kickoff == b.kickoff ? 0 : 1);
                    }
                });
                final List<Match> fin = out;
                // True only when all 3 competitions threw. A partial failure still counts as a
                // successful load and replaces the cache with the partial list.
                final boolean allFailed = failed == COMPS.length;
                Async.MAIN.post(new Runnable() {
                    public void run() {
                        loading = false;
                        // If every fetch failed, the previous cache and its timestamp are kept, so
                        // stale data keeps showing instead of an empty list.
                        if (!allFailed) {
                            matches = fin;
                            matchesAt = System.currentTimeMillis();
                        }
                        // Copies and clears the queue before calling out, so a callback that calls
                        // loadMatches again queues for a new load instead of altering the list
                        // being iterated.
                        List<MatchCallback> waitCopy = new ArrayList<>(waiting);
                        waiting.clear();
                        for (MatchCallback w : waitCopy) {
                            // Failure is reported only when nothing could be loaded and no earlier
                            // data exists to fall back on.
                            w.onMatches(matches, allFailed && matches.isEmpty());
                        }
                    }
                });
            }
        });
    }

    /**
     * Maps each API league slug to the Match competition tag.
     */
    private static final String[][] COMPS = {
        {"fra.1", Match.L1},
        {"uefa.champions", Match.LDC},
        {"fra.coupe_de_france", Match.CDF},
    };

    /** Un match terminé n'est affiché que KEEP_RESULT_MS après le coup d'envoi ;
     *  un match à venir reste affiché jusqu'à 4 h après l'heure prévue. */
    static boolean visible(Match m, long now) {
        // Example: a result whose kick-off was 25 hours ago stays visible, but one 27 hours ago is
        // dropped (the limit is 26 h, or 93,600,000 ms).
        if (m.finished()) return now - m.kickoff <= FootRepo.KEEP_RESULT_MS;
        if (m.live()) return true;
        // Applies to upcoming, postponed and cancelled matches. A match scheduled 3 hours ago but
        // not yet live or finished remains visible.
        return m.kickoff >= now - 4L * 3600000L;
    }

    /**
     * A fresh instance per caller, because SimpleDateFormat holds mutable state and is not safe to
     * share between threads. UTC is set because the pattern matches a literal Z.
     */
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df;
    }

    // Scoreboard par mois : MONTHS mois consécutifs, en partant du mois
    // d'il y a 3 jours.
    private static List<Match> fetchComp(String slug, String tag) throws Exception {
        List<Match> out = new ArrayList<>();
        SimpleDateFormat df = dateFormat();
        long now = System.currentTimeMillis();

        // Uses the device's default time zone and calendar, unlike the UTC date parsing.
        Calendar c = Calendar.getInstance();
        // Starting 3 days back means that on the second day of a month, the previous month is
        // fetched too. Results from just before the month boundary are then still found.
        c.add(Calendar.DAY_OF_YEAR, -3);
        for (int i = 0; i < MONTHS; i++) {
            // Calendar.MONTH is zero-based, hence the +1. The query value is four year digits
            // followed by two month digits.
            String ym = String.format(Locale.US, "%04d%02d",
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
            // Advances before fetching. Calendar.add rolls the year over after the last month.
            c.add(Calendar.MONTH, 1);
            out.addAll(fetchEvents(slug, tag, ym, df, now));
        }
        return out;
    }

    /**
     * Only events that parse and pass visible are returned. A missing events array yields an empty
     * list rather than an error.
     */
    private static List<Match> fetchEvents(String slug, String tag, String dates,
                                           SimpleDateFormat df, long now) throws Exception {
        List<Match> out = new ArrayList<>();
        HttpURLConnection c = HttpUtil.open(BASE + slug + "/scoreboard?dates=" + dates, 8000, 15000);
        try {
            // The whole response is read into memory before parsing, and the connection is
            // released in finally even when parsing throws.
            JSONObject root = new JSONObject(HttpUtil.readAll(c.getInputStream(), 4 * 1024 * 1024));
            JSONArray events = root.optJSONArray("events");
            if (events == null) return out;
            for (int i = 0; i < events.length(); i++) {
                Match m = parseEvent(events.getJSONObject(i), tag, df);
                // parseEvent throws on a missing required field (status, date, competitions, id).
                // That exception escapes this loop and fails the whole request, not just the one
                // event.
                if (m != null && visible(m, now)) out.add(m);
            }
        } finally {
            c.disconnect();
        }
        return out;
    }

    /**
     * Builds a Match from one scoreboard event. Home and away are taken from each competitor's
     * homeAway field, and the home team id is kept so that goal and card details can be assigned
     * to a side.
     */
    private static Match parseEvent(JSONObject e, String tag, SimpleDateFormat df) throws Exception {
        JSONObject status = e.getJSONObject("status");
        JSONObject type = status.getJSONObject("type");
        String state = type.optString("state", "pre");
        String sname = type.optString("name", "");
        // Kick-off is parsed at minute precision in UTC into epoch milliseconds.
        long kickoff = df.parse(e.getString("date")).getTime();

        JSONObject competition = e.getJSONArray("competitions").getJSONObject(0);
        JSONArray competitors = competition.getJSONArray("competitors");
        String home = null, away = null, homeS = null, awayS = null, homeId = null;
        int hs = -1, as = -1;
        // Any competitor not marked home is stored as away. If more than two competitors are
        // listed, a later one overwrites an earlier one on its side.
        for (int i = 0; i < competitors.length(); i++) {
            JSONObject c = competitors.getJSONObject(i);
            JSONObject team = c.getJSONObject("team");
            String dn = team.optString("displayName", "?");
            String sn = shortName(dn, team.optString("shortDisplayName", null),
                    team.optString("abbreviation", null));
            int sc = parseScore(c.optString("score", ""));
            // The home team id defaults to an empty string when the API omits it.
            if ("home".equals(c.optString("homeAway"))) {
                home = dn; homeS = sn; hs = sc; homeId = team.optString("id", "");
            } else {
                away = dn; awayS = sn; as = sc;
            }
        }
        // Events missing either side are skipped by returning null, and fetchEvents drops them.
        if (home == null || away == null) return null;

        // Checked on the status name. Forcing the state to pre leaves the scores unset and skips
        // the details loop below.
        boolean unplayed = sname.contains("POSTPONED") || sname.contains("CANCEL");
        if (unplayed) state = "pre";     // reporté / annulé : traité comme à venir

        // Substring test on the full display names, so any team name containing that text sets the
        // flag.
        boolean psg = home.contains("Paris Saint") || away.contains("Paris Saint");
        Match m = new Match(e.getString("id"), tag, home, away, homeS, awayS, kickoff, state, psg);
        // An unparsable score comes back as -1 from parseScore, and Math.max turns it into 0. An
        // empty score string in a live match therefore shows as 0.
        if (unplayed) {
            m.status = sname.contains("CANCEL") ? "Annulé" : "Reporté";
        } else if ("in".equals(state)) {
            m.status = sname.contains("HALFTIME") ? "MT"
                    : status.optString("displayClock", "EN COURS");
            m.homeScore = Math.max(0, hs);
            m.awayScore = Math.max(0, as);
        } else if ("post".equals(state)) {
            m.status = "FIN";
            m.homeScore = Math.max(0, hs);
            m.awayScore = Math.max(0, as);
        }
        JSONObject venue = competition.optJSONObject("venue");
        if (venue != null) m.venue = venue.optString("fullName", "");

        JSONArray details = competition.optJSONArray("details");
        // Details are read only for live or finished matches.
        if (details != null && !"pre".equals(state)) {
            for (int i = 0; i < details.length(); i++) {
                JSONObject d = details.getJSONObject(i);
                int kind;
                // Precedence: red card, then yellow card, then scoring play. Inside a scoring
                // play, own goal wins over penalty. Details matching none of these are skipped.
                if (d.optBoolean("redCard")) kind = Match.Event.RED;
                else if (d.optBoolean("yellowCard")) kind = Match.Event.YELLOW;
                else if (d.optBoolean("scoringPlay")) {
                    if (d.optBoolean("ownGoal")) kind = Match.Event.OWN_GOAL;
                    else if (d.optBoolean("penaltyKick")) kind = Match.Event.PENALTY;
                    else kind = Match.Event.GOAL;
                } else continue;
                String who = "";
                JSONArray aths = d.optJSONArray("athletesInvolved");
                if (aths != null && aths.length() > 0) {
                    who = aths.getJSONObject(0).optString("displayName", "");
                }
                // A detail is attributed to the home side only when its team id equals homeId;
                // anything else counts as away.
                String tid = d.optJSONObject("team") == null
                        ? "" : d.getJSONObject("team").optString("id", "");
                JSONObject clock = d.optJSONObject("clock");
                m.events.add(new Match.Event(kind,
                        clock == null ? "" : clock.optString("displayValue", ""),
                        tid.equals(homeId), who));
            }
        }
        return m;
    }

    /**
     * Returns -1 for empty or non-numeric text instead of throwing.
     */
    private static int parseScore(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return -1; }
    }

    // --- rafraîchissement live (matchs d'aujourd'hui et d'hier, fusionnés
    // dans le cache ; les classements ne sont pas touchés) ---
    static void refreshLive(final Runnable onDone) {
        // Unlike loadMatches, this has no loading guard, so overlapping calls each run their own
        // requests and each merge their results on Async.MAIN.
        Async.IO.execute(new Runnable() {
            public void run() {
                final Map<String, Match> fresh = new HashMap<>();
                SimpleDateFormat df = dateFormat();
                // The days are UTC calendar days, so around midnight the two requests cover the
                // UTC day and the one before it, not the local ones.
                SimpleDateFormat ds = new SimpleDateFormat("yyyyMMdd", Locale.US);
                ds.setTimeZone(TimeZone.getTimeZone("UTC"));
                long now = System.currentTimeMillis();
                // Two days for each of the 3 competitions makes six requests. A failing request is
                // silently dropped, leaving that competition and day out of fresh.
                String[] dates = {ds.format(new Date(now)),
                                  ds.format(new Date(now - 86400000L))};
                for (String[] c : COMPS) {
                    for (String d : dates) {
                        try {
                            for (Match m : fetchEvents(c[0], c[1], d, df, now)) {
                                fresh.put(m.id, m);
                            }
                        } catch (Exception ignored) {}
                    }
                }
                Async.MAIN.post(new Runnable() {
                    public void run() {
                        long now2 = System.currentTimeMillis();
                        Map<String, Match> all = new HashMap<>();
                        // Cached matches that are no longer visible are pruned at merge time, even
                        // if nothing new was fetched.
                        for (Match m : matches) if (visible(m, now2)) all.put(m.id, m);
                        // Newly fetched matches replace cached ones with the same id, so scores
                        // and status update in place. New ids are added.
                        all.putAll(fresh);
                        List<Match> list = new ArrayList<>(all.values());
                        Collections.sort(list, new Comparator<Match>() {
                            public int compare(Match a, Match b) {
                                return a.kickoff < b.kickoff ? -1
                                        : (a.kickoff == b.kickoff ? 0 : 1);
                            }
                        });
                        matches = list;
                        // Only a refresh that brought matches back counts as fresh.
                        if (!fresh.isEmpty()) matchesAt = now2;
                        if (onDone != null) onDone.run();
                    }
                });
            }
        });
    }

    // --- statistiques détaillées (summary/boxscore, charge à la demande) ---
    private static final String[][] STAT_LABELS = {
        {"possessionPct", "Possession"},
        {"totalShots", "Tirs"},
        {"shotsOnTarget", "Tirs cadrés"},
        {"wonCorners", "Corners"},
        {"foulsCommitted", "Fautes"},
        {"offsides", "Hors-jeu"},
        {"yellowCards", "Cartons jaunes"},
        {"redCards", "Cartons rouges"},
        {"saves", "Arrêts"}
    };

    /**
     * The callback is always posted to Async.MAIN, with whatever rows were built before any
     * exception was swallowed.
     */
    static void loadStats(final Match m, final StatsCallback cb) {
        Async.IO.execute(new Runnable() {
            public void run() {
                final List<String[]> rows = new ArrayList<>();
                try {
                    HttpURLConnection c = HttpUtil.open(BASE + m.slug() + "/summary?event="
                            + m.id, 8000, 15000);
                    try {
                        JSONObject root = new JSONObject(
                                HttpUtil.readAll(c.getInputStream(), 8 * 1024 * 1024));
                        JSONObject box = root.optJSONObject("boxscore");
                        JSONArray teams = box == null ? null : box.optJSONArray("teams");
                        // Stats are read only when exactly two teams are present. Otherwise the
                        // rows stay empty.
                        if (teams != null && teams.length() == 2) {
                            // Side detection compares the first team's display name with m.away.
                            // On a match the first team is treated as away (index 1 becomes home);
                            // otherwise index 0 is home.
                            int hi = m.away.equals(teams.getJSONObject(0)
                                    .getJSONObject("team").optString("displayName")) ? 1 : 0;
                            Map<String, String> h = statMap(teams.getJSONObject(hi));
                            Map<String, String> a = statMap(teams.getJSONObject(1 - hi));
                            for (String[] sl : STAT_LABELS) {
                                String hv = h.get(sl[0]), av = a.get(sl[0]);
                                // A statistic is shown only when both teams report it. Rows follow
                                // the order of STAT_LABELS.
                                if (hv == null || av == null) continue;
                                // Possession is rounded to a whole percent. For example, "57.9"
                                // becomes "58 %", and unparsable text becomes "0 %".
                                if (sl[0].equals("possessionPct")) {
                                    hv = Math.round(parseDouble(hv)) + " %";
                                    av = Math.round(parseDouble(av)) + " %";
                                }
                                rows.add(new String[]{sl[1], hv, av});
                            }
                        }
                    } finally {
                        c.disconnect();
                    }
                } catch (Exception ignored) {}
                Async.MAIN.post(new Runnable() {
                    public void run() { cb.onStats(rows); }
                });
            }
        });
    }

    /**
     * Maps each statistic name to its display text. A repeated name keeps the last value, and a
     * team with no statistics array gives an empty map.
     */
    private static Map<String, String> statMap(JSONObject team) throws Exception {
        Map<String, String> out = new HashMap<>();
        JSONArray st = team.optJSONArray("statistics");
        if (st == null) return out;
        for (int i = 0; i < st.length(); i++) {
            JSONObject s = st.getJSONObject(i);
            // Entries without a displayValue map to an empty string rather than being skipped.
            out.put(s.optString("name"), s.optString("displayValue", ""));
        }
        return out;
    }

    /**
     * Returns 0 for text that is not a number.
     */
    private static double parseDouble(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }

    // --- classements (API publique séparée) ---
    private static List<StandingRow> ldcRows;
    /**
     * Both tables are cached together: each is either absent or from the same successful load as
     * the other.
     */
    private static List<StandingRow> l1Rows;
    private static long standingsAt;

    /**
     * Unlike loadMatches, nothing prevents parallel loads, and cb must not be null.
     */
    static void loadStandings(final boolean force, final StandingsCallback cb) {
        long now = System.currentTimeMillis();
        // The cache is used only when both tables exist and are under 30 minutes old.
        if (!force && ldcRows != null && l1Rows != null && now - standingsAt < TTL_MS) {
            cb.onStandings(ldcRows, l1Rows, false);
            return;
        }
        Async.IO.execute(new Runnable() {
            public void run() {
                List<StandingRow> ldc = null, l1 = null;
                try { ldc = fetchStandings("uefa.champions"); } catch (Exception ignored) {}
                try { l1 = fetchStandings("fra.1"); } catch (Exception ignored) {}
                final List<StandingRow> ldcF = ldc, l1F = l1;
                Async.MAIN.post(new Runnable() {
                    public void run() {
                        // The cache is updated only when both tables loaded. A half success is
                        // passed on to the callback but not stored.
                        if (ldcF != null && l1F != null) {
                            ldcRows = ldcF;
                            l1Rows = l1F;
                            standingsAt = System.currentTimeMillis();
                        }
                        // Failure is flagged only when both are null.
                        cb.onStandings(ldcF, l1F, ldcF == null && l1F == null);
                    }
                });
            }
        });
    }

    /**
     * Reads only the first group under children, so any further groups in the response are
     * ignored.
     */
    private static List<StandingRow> fetchStandings(String slug) throws Exception {
        HttpURLConnection c = HttpUtil.open(STAND + slug + "/standings", 8000, 15000);
        try {
            JSONObject root = new JSONObject(HttpUtil.readAll(c.getInputStream(), 4 * 1024 * 1024));
            // Any missing level in this path throws, and loadStandings turns that into a null
            // table.
            JSONArray entries = root.getJSONArray("children").getJSONObject(0)
                    .getJSONObject("standings").getJSONArray("entries");
            List<StandingRow> out = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject en = entries.getJSONObject(i);
                Map<String, Double> stats = new HashMap<>();
                JSONArray st = en.getJSONArray("stats");
                for (int j = 0; j < st.length(); j++) {
                    JSONObject s = st.getJSONObject(j);
                    if (!s.isNull("value")) stats.put(s.getString("name"), s.getDouble("value"));
                }
                // Missing stats fall back to defaults: the rank defaults to the row position plus
                // one, and the other numbers default to 0.
                out.add(new StandingRow(
                        num(stats, "rank", i + 1),
                        en.getJSONObject("team").optString("displayName", "?"),
                        num(stats, "gamesPlayed", 0),
                        num(stats, "points", 0),
                        num(stats, "pointDifferential", 0)));
            }
            // Sorts by rank ascending. Using the difference is fine here because ranks are small
            // integers.
            Collections.sort(out, new Comparator<StandingRow>() {
                public int compare(StandingRow a, StandingRow b) { return a.rank - b.rank; }
            });
            return out;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Rounds to the nearest integer, so 12.0 gives 12 and 2.5 gives 3. The default is returned
     * when the key is absent.
     */
    private static int num(Map<String, Double> st, String k, int dflt) {
        Double v = st.get(k);
        return v == null ? dflt : (int) Math.round(v);
    }
}
