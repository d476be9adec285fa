package com.brivetor.tv;

/** Rôle du poste, fixé par la variante de build. */
final class Role {
    static final String UPDATE_HOST = "https://updates.example/";

    /** Canal de mise à jour (répertoire pages) : salon / chambre / firestick, ou la variante standard. */
    static String flavor() {
        // The order of checks decides the result if several flags are true: HOST wins over GUEST,
        // then FIRESTICK.
        return HOST ? "salon" : GUEST ? "chambre" : FIRESTICK ? "firestick" : "standard";
    }

    /** Bases de publication, par ordre de préférence : le répertoire Pages d'abord, puis la release GitHub. */
    static String[] updateBases() {
        String gh;
        if (HOST) {
            gh = "https://github.com/example-owner/example-repo/releases/download/canal-salon/";
        } else if (GUEST) {
            gh = "https://github.com/example-owner/example-repo/releases/download/canal-chambre/";
        } else if (FIRESTICK) {
            gh = "https://github.com/example-owner/example-repo/releases/download/canal-firestick/";
        } else {
            gh = "https://github.com/example-owner/example-repo/releases/latest/download/";
        }
        // The first base is the Pages directory for this flavor, for example UPDATE_HOST +
        // "firestick/"; the second is the GitHub release for the matching channel.
        return new String[]{UPDATE_HOST + flavor() + "/", gh};
    }

    private Role() {}

    /**
     * These compare constant strings, so each flag is fixed when the build is made; exactly one of
     * the three comparisons can be true.
     */
    static final boolean HOST = "salon".equals("firestick");
    /** Poste de la chambre. */
    static final boolean GUEST = "chambre".equals("firestick");
    /** Poste Firestick. */
    static final boolean FIRESTICK = "firestick".equals("firestick");

    /** Postes du salon et Firestick. */
    static final boolean GARAGE = HOST || FIRESTICK;

    /** Ce poste garde l'archive quand il est hôte. */
    static final boolean BACKUP = HOST;
}
