package com.brivetor.tv;

/** Une chaîne live. Égalité par identité : une même chaîne est toujours le même objet. */
final class Channel {
    final String id;
    final String name;
    final String logo;
    final String group;
    final String epgId;
    final String url;
    /** URL de secours (HLS quand l'URL principale est en TS), ou null. */
    final String altUrl;
    /** Id de flux Xtream ; < 0 = chaîne hors Xtream (M3U). */
    final int streamId;
    /** Jours d'archive (catch-up) ; 0 = pas de replay. */
    final int catchupDays;
    /** Mode catch-up M3U (« xc », « default », « append », « shift », « flussonic »), ou null. */
    final String catchupMode;
    /** Modèle d'URL catch-up M3U (attribut catchup-source), ou null. */
    final String catchupSource;

    Channel(String id, String name, String logo, String group, String epgId, String url, String altUrl,
            int streamId, int catchupDays, String catchupMode, String catchupSource) {
        this.id = id;
        this.name = name;
        this.logo = logo;
        this.group = group;
        this.epgId = epgId;
        this.url = url;
        this.altUrl = altUrl;
        this.streamId = streamId;
        this.catchupDays = catchupDays;
        this.catchupMode = catchupMode;
        this.catchupSource = catchupSource;
    }

    boolean hasReplay() { return catchupDays > 0; }
}
