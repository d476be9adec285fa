package com.brivetor.tv;

/** Une ligne de classement : rang, équipe, matchs joués, points, différence de buts. */
final class StandingRow {
    final int rank;
    final String team;
    final int played;
    final int points;
    final int diff;

    StandingRow(int rank, String team, int played, int points, int diff) {
        this.rank = rank;
        this.team = team;
        this.played = played;
        this.points = points;
        this.diff = diff;
    }
}
