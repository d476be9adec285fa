/*
 * Stand-in for ESPN's public soccer API (site.api.espn.com), reached through PublicHosts:
 * scoreboards by month or day, a match's summary (team statistics) and league standings, from
 * stubs/data/football.json. Kick-offs are minutes from now, so a match is to come, in play (with
 * the goals and cards scored so far and its clock) or over, as the clock says.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Espn implements PublicHosts.Host {
    private static final long MATCH_MIN = 110;

    @Override public void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        JSONObject data = new JSONObject(Stub.text("football.json"));
        String[] p = path.split("/");
        // /apis/site/v2/sports/soccer/<slug>/(scoreboard|summary), /apis/v2/sports/soccer/<slug>/standings
        String slug = p.length > 2 ? p[p.length - 2] : "";
        JSONObject league = data.getJSONObject("leagues").optJSONObject(slug);
        if (league == null) { Stub.send(ex, 404, "application/json", "{}"); return; }
        if (path.endsWith("/scoreboard")) {
            String dates = Stub.query(ex).getOrDefault("dates", "");
            SimpleDateFormat f = new SimpleDateFormat(dates.length() == 6 ? "yyyyMM" : "yyyyMMdd");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONArray events = new JSONArray(), fx = league.getJSONArray("fixtures");
            for (int i = 0; i < fx.length(); i++) {
                long kickoff = kickoff(fx.getJSONObject(i));
                if (f.format(new Date(kickoff)).equals(dates)) events.put(event(data, league, fx.getJSONObject(i)));
            }
            Stub.send(ex, 200, "application/json", new JSONObject().put("events", events).toString());
        } else if (path.endsWith("/summary")) {
            String id = Stub.query(ex).get("event");
            JSONArray fx = league.getJSONArray("fixtures");
            for (int i = 0; i < fx.length(); i++) {
                JSONObject m = fx.getJSONObject(i);
                if (!m.getString("id").equals(id)) continue;
                JSONArray teams = new JSONArray();
                for (int side = 0; side < 2; side++) {
                    JSONArray st = new JSONArray();
                    JSONObject stats = m.optJSONObject("stats");
                    if (stats != null) for (Iterator<String> k = stats.keys(); k.hasNext(); ) {
                        String name = k.next();
                        st.put(new JSONObject().put("name", name).put("displayValue", String.valueOf(stats.getJSONArray(name).get(side))));
                    }
                    String team = m.getString(side == 0 ? "home" : "away");
                    teams.put(new JSONObject().put("team", new JSONObject().put("id", team)
                            .put("displayName", data.getJSONObject("teams").getJSONObject(team).getString("name"))).put("statistics", st));
                }
                Stub.send(ex, 200, "application/json", new JSONObject().put("boxscore", new JSONObject().put("teams", teams)).toString());
                return;
            }
            Stub.send(ex, 404, "application/json", "{}");
        } else if (path.endsWith("/standings")) {
            JSONArray rows = league.getJSONArray("standings"), entries = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                JSONArray r = rows.getJSONArray(i);
                entries.put(new JSONObject().put("team", new JSONObject().put("displayName", r.getString(0)))
                        .put("stats", new JSONArray()
                                .put(new JSONObject().put("name", "gamesPlayed").put("value", r.getInt(1)))
                                .put(new JSONObject().put("name", "points").put("value", r.getInt(2)))
                                .put(new JSONObject().put("name", "pointDifferential").put("value", r.getInt(3)))));
            }
            // Ranks come as a stat, from the points; the entries keep the data file's order.
            for (int i = 0; i < entries.length(); i++) {
                int rank = 1;
                for (int j = 0; j < entries.length(); j++) if (pts(entries.getJSONObject(j)) > pts(entries.getJSONObject(i))) rank++;
                entries.getJSONObject(i).getJSONArray("stats").put(new JSONObject().put("name", "rank").put("value", rank));
            }
            JSONArray sorted = entries;
            Stub.send(ex, 200, "application/json", new JSONObject().put("children", new JSONArray().put(new JSONObject()
                    .put("standings", new JSONObject().put("entries", sorted)))).toString());
        } else {
            Stub.send(ex, 404, "application/json", "{}");
        }
    }

    private static int pts(JSONObject entry) throws Exception {
        return entry.getJSONArray("stats").getJSONObject(1).getInt("value");
    }

    private static long kickoff(JSONObject m) throws Exception {
        long min = System.currentTimeMillis() / 60000 + m.getLong("kickoff_min");
        return min * 60000;
    }

    private static JSONObject event(JSONObject data, JSONObject league, JSONObject m) throws Exception {
        long kickoff = kickoff(m), now = System.currentTimeMillis();
        long played = (now - kickoff) / 60000;
        String state = played < 0 ? "pre" : played < MATCH_MIN ? "in" : "post";
        long minute = Math.min(90, played < 45 ? played + 1 : played < 60 ? 45 : played - 14);
        int[] score = {0, 0};
        JSONArray details = new JSONArray();
        for (String kind : new String[]{"goals", "cards"}) {
            JSONArray l = m.optJSONArray(kind);
            for (int i = 0; l != null && i < l.length(); i++) {
                JSONObject g = l.getJSONObject(i);
                if (state.equals("pre") || (state.equals("in") && g.getInt("min") > minute)) continue;
                int side = g.getString("side").equals("home") ? 0 : 1;
                if (kind.equals("goals")) score[side]++;
                details.put(new JSONObject().put("scoringPlay", kind.equals("goals")).put("yellowCard", kind.equals("cards"))
                        .put("team", new JSONObject().put("id", m.getString(side == 0 ? "home" : "away")))
                        .put("clock", new JSONObject().put("displayValue", g.getInt("min") + "'"))
                        .put("athletesInvolved", new JSONArray().put(new JSONObject().put("displayName", g.getString("player")))));
            }
        }
        JSONArray competitors = new JSONArray();
        for (int side = 0; side < 2; side++) {
            String id = m.getString(side == 0 ? "home" : "away");
            JSONObject t = data.getJSONObject("teams").getJSONObject(id);
            competitors.put(new JSONObject().put("homeAway", side == 0 ? "home" : "away")
                    .put("score", state.equals("pre") ? "" : String.valueOf(score[side]))
                    .put("team", new JSONObject().put("id", id).put("displayName", t.getString("name"))
                            .put("shortDisplayName", t.getString("short")).put("abbreviation", t.getString("abbr"))));
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String name = state.equals("pre") ? "STATUS_SCHEDULED" : state.equals("post") ? "STATUS_FULL_TIME"
                : played >= 45 && played < 60 ? "STATUS_HALFTIME" : "STATUS_FIRST_HALF";
        return new JSONObject().put("id", m.getString("id")).put("date", f.format(new Date(kickoff)))
                .put("status", new JSONObject().put("displayClock", minute + "'")
                        .put("type", new JSONObject().put("state", state).put("name", name)))
                .put("competitions", new JSONArray().put(new JSONObject().put("competitors", competitors)
                        .put("venue", new JSONObject().put("fullName", league.getString("venue"))).put("details", details)));
    }
}
