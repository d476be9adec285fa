package com.brivetor.tv;

import java.util.ArrayList;
import java.util.List;

/** Un match : affiche + état en direct. */
final class Match {
    /**
     * Immutable fixture data; scores, status, venue and events are filled in as live data arrives.
     */
    final String id;
    final String comp;          // code interne, ex. "L1"
    final String home, away;
    final String homeShort, awayShort;
    final long   kickoff;       // ms, heure du coup d'envoi
    final String state;         // "in" = en direct, "post" = terminé
    final boolean psg;

    /**
     * A score is only considered shown when both sides are at least 0, see hasScore().
     */
    int    homeScore = -1, awayScore = -1; // -1 = pas encore de score
    String status = "";
    String venue = "";
    final List<Event> events = new ArrayList<>();

    /**
     * Any comp other than LDC or L1 falls through to the Coupe de France in compName() and slug().
     */
    static final String LDC = "LDC", L1 = "L1", CDF = "CDF";

    Match(String id, String comp, String home, String away,
          String homeShort, String awayShort, long kickoff, String state, boolean psg) {
        this.id = id; this.comp = comp; this.home = home; this.away = away;
        this.homeShort = homeShort; this.awayShort = awayShort;
        this.kickoff = kickoff; this.state = state; this.psg = psg;
    }

    /** Un moment du match : but, penalty, carton. */
    static final class Event {
        /**
         * Type codes are plain ints; any other value is not one of these five.
         */
        static final int GOAL = 0, PENALTY = 1, OWN_GOAL = 2, YELLOW = 3, RED = 4;
        final int type;
        final String clock;   // minute telle que fournie
        final boolean home;   // vrai si du côté de l'équipe à domicile
        final String player;
        Event(int type, String clock, boolean home, String player) {
            this.type = type; this.clock = clock; this.home = home; this.player = player;
        }
    }

    /**
     * Any state other than "in" or "post", including null, counts as neither live nor finished.
     */
    boolean live()     { return "in".equals(state); }
    boolean finished() { return "post".equals(state); }
    boolean hasScore() { return homeScore >= 0 && awayScore >= 0; }

    String label() { return homeShort + "-" + awayShort; }

    String compName() {
        return LDC.equals(comp) ? "Ligue des champions"
             : L1.equals(comp)  ? "Ligue 1"
             : "Coupe de France";
    }

    /** Identifiant de compétition. */
    String slug() {
        // Used as a competition identifier; unknown codes map to the Coupe de France.
        return LDC.equals(comp) ? "uefa.champions"
             : L1.equals(comp)  ? "fra.1"
             : "fra.coupe_de_france";
    }
}
