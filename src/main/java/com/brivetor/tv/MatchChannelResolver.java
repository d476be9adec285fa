package com.brivetor.tv;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Trouve la bonne chaîne pour un match : interroge le guide (EPG) des chaînes sportives de
 * l'abonnement et repère le créneau dont le titre RÉFÉRENCE les deux équipes.
 *
 * S'il ne dit rien (guide absent ou silencieux), une chaîne Ligue 1+ est proposée malgré
 * tout pour les rencontres de Ligue 1.
 *
 * Point de vigilance : les serveurs refusent dès qu'on les interroge trop vite. Les consultations
 * s'enchaînent donc sur un même fil, avec une courte pause entre deux, et les résultats sont mis
 * en mémoire pour ne pas recommencer.
 */
final class MatchChannelResolver {

    // Trouvé : on ne recommence jamais dans la vie du processus.
    private static final Map<String, Channel> FOUND = new HashMap<>();
    // Aucune chaîne qui passe le match...
    private static final Map<String, Long> NOT_FOUND = new HashMap<>();
    // ...mais une Ligue 1 + est proposée par défaut : on le dit sur l'écran.
    private static final Set<String> GUESSED = new HashSet<>();
    /** Durée pendant laquelle un échec de recherche est retenu. */
    private static final long NEGATIVE_TTL_MS = 300000L;

    /** True si la chaîne proposée vient d'une supposition (repli), pas d'une correspondance
     *  CONFIRMÉE dans le guide : l'écran doit le dire, sinon l'utilisateur croit le flux certain. */
    static boolean isGuess(Match m) { return GUESSED.contains(m.id); }
    // Demandes en attente d'une recherche déjà lancée pour le même match.
    private static final Map<String, List<Callback>> PENDING = new HashMap<>();

    // UN SEUL fil pour toutes les consultations du guide : les consultations passent l'une après
    // l'autre, sans rafale.
    private static final ExecutorService EX = Executors.newSingleThreadExecutor();
    /** Au-delà, on ne regarde pas plus de chaînes : borne le temps d'attente et la charge. */
    private static final int MAX_CHANNELS = 20;

    /** Dictionnaire d'alias d'équipes (forme du guide → formes utiles pour les RECONNAÎTRE). */
    private static final String[][] ALIASES = {
        { "marseille", " om ", "olympique de marseille" },
        { "paris saint germain", " psg ", "paris sg" },
        { "lyon", " ol ", "olympique lyonnais" },
        { "saint etienne", " asse ", "st etienne", "saint etienne" },
        { "lille", " losc " },
        { "rennes", "stade rennais", " srfc " },
        { "nice", " ogcn ", "ogc nice" },
        { "lens", " rcl ", "rc lens" },
        { "strasbourg", " rcsa ", "racing club de strasbourg" },
        { "brest", "stade brestois", " sb29 " },
        { "nantes", " fcn ", "fc nantes" },
        { "monaco", " asm ", "as monaco" },
        { "toulouse", " tfc " },
        { "auxerre", " aja " },
        { "le havre", " hac ", "havre" },
        { "angers", " sco ", "angers sco" },
        { "lorient", " fcl " },
        { "metz", " fc metz " },
        { "montpellier", " mhsc " },
        { "reims", " sdr ", "stade de reims" },
        { "paris fc", " pfc " },
        { "bayern munich", "bayern" },
        { "real madrid", " real " },
        { "barcelona", " barca ", "barcelone" },
        { "manchester city", "man city" },
        { "manchester united", "man united", "man utd" },
        { "inter milan", " inter " },
        { "ac milan", " milan " },
        { "atletico madrid", "atletico" },
        { "borussia dortmund", "dortmund" },
        { "tottenham", "spurs" },
        { "bayer leverkusen", "leverkusen" },
    };

    interface Callback { void onResolved(Channel ch); }

    private MatchChannelResolver() {}

    /** Cherche la chaîne du match. Appelé sur le fil principal. */
    static void resolve(final Match m, final Callback cb) {
        // With no configuration there is nothing to query: answer null right away, with nothing
        // cached.
        final Config cfg = ChannelRepository.config();
        if (cfg == null) { cb.onResolved(null); return; }

        Channel known = FOUND.get(m.id);
        if (known != null) { cb.onResolved(known); return; }

        Long nf = NOT_FOUND.get(m.id);
        // A failure is remembered for NEGATIVE_TTL_MS, 300 000 ms (5 min). After that the match is
        // searched again.
        if (nf != null && System.currentTimeMillis() - nf < NEGATIVE_TTL_MS) {
            cb.onResolved(null);
            return;
        }

        // Une recherche déjà en cours pour ce match : on s'y raccroche au lieu d'en lancer une autre.
        List<Callback> waiting = PENDING.get(m.id);
        // PENDING is touched only on the main thread, so no lock is needed.
        if (waiting != null) { waiting.add(cb); return; }
        waiting = new ArrayList<>();
        PENDING.put(m.id, waiting);

        final List<Callback> waiters = waiting;
        final Callback first = cb;
        // The first caller plus all later waiters get the same answer, and the entry is cleared
        // before they run.
        Callback all = new Callback() { @Override public void onResolved(Channel ch) {
            PENDING.remove(m.id);
            first.onResolved(ch);
            for (Callback c : waiters) c.onResolved(ch);
        }};
        resolveNow(m, cfg, all);
    }

    private static void resolveNow(final Match m, final Config cfg, final Callback cb) {
        // Construire la liste des candidats peut scanner tout le catalogue : hors du fil principal.
        Async.IO.execute(new Runnable() { @Override public void run() {
            final List<Channel> cands = candidates(m);
            Async.MAIN.post(new Runnable() { @Override public void run() {
                search(m, cfg, cands, cb);
            }});
        }});
    }

    private static void search(final Match m, final Config cfg, final List<Channel> cands, final Callback cb) {
        // Empty candidates are cached as not found, and the EPG is never queried.
        if (cands.isEmpty()) { NOT_FOUND.put(m.id, System.currentTimeMillis()); cb.onResolved(null); return; }

        // Les mots distinctifs de chaque équipe (+ formes connues du dictionnaire).
        final List<String> homeTok = tokens(m.home);
        final List<String> awayTok = tokens(m.away);
        ZapTrace.begin("cha\u00eene du match " + m.home + " - " + m.away);
        ZapTrace.mark(cands.size() + " cha\u00eenes de sport consult\u00e9es, mots-cl\u00e9s "
                + homeTok + " / " + awayTok);

        // The single-thread EX keeps EPG queries for different matches in strict sequence.
        EX.execute(new Runnable() { @Override public void run() {
            Channel hit = null; String hitTitle = null; boolean throttled = false;
            // Le guide COMPLET n'est lu qu'au plus trois fois par recherche : il est lourd, et ne
            // sert que lorsque la courte vue n'atteint pas le coup d'envoi.
            int fullLeft = 3;
            for (Channel ch : cands) {
                List<Programme> programmes = new ArrayList<>();
                try {
                    // 12 entrées : le programme en cours et les prochains.
                    programmes.addAll(EpgRepository.fetchShortEpg(cfg, ch, 12));
                    Programme p = findIn(programmes, m, homeTok, awayTok);
                    // The full guide is fetched only if the short view found nothing and its last
                    // slot ends before kickoff; at most three such fetches per search.
                    if (p == null && fullLeft > 0 && !reaches(programmes, m)) {
                        // La courte vue s'arrête avant le coup d'envoi : on complète par le
                        // guide complet.
                        fullLeft--;
                        pause();
                        // The full guide is appended to the short one, so both are searched.
                        programmes.addAll(EpgRepository.fetchFullEpg(cfg, ch));
                        p = findIn(programmes, m, homeTok, awayTok);
                    }
                    if (p != null) { hit = ch; hitTitle = p.title; break; }
                } catch (SourceException e) {
                    // HTTP 429 stops the whole loop; the result is then not cached, so a later
                    // call tries again.
                    if (e.httpCode == 429) {
                        ZapTrace.mark(ch.name + " : serveur satur\u00e9 (HTTP 429), recherche arr\u00eat\u00e9e");
                        throttled = true; // continuer relancerait la même rafale
                        break;
                    }
                    ZapTrace.mark(ch.name + " : guide indisponible (" + e.getMessage() + ")");
                } catch (Exception e) {
                    ZapTrace.mark(ch.name + " : guide illisible (" + e.getClass().getSimpleName() + ")");
                }
                traceList(ch, programmes, m);
                // 300 ms pause between channels, even after an error.
                pause();
            }
            final Channel found = hit;
            final String foundTitle = hitTitle;
            final boolean wasThrottled = throttled;
            Async.MAIN.post(new Runnable() { @Override public void run() {
                finish(m, cands, found, foundTitle, wasThrottled, cb);
            }});
        }});
    }

    /** Petite respiration entre deux guides : évite les rafales. */
    private static void pause() {
        try { Thread.sleep(300L); }
        catch (InterruptedException ignored) {}
    }

    /** Le guide lu dépasse-t-il le coup d'envoi du match ? */
    private static boolean reaches(List<Programme> guide, Match m) {
        for (Programme p : guide) if (p.end > m.kickoff) return true;
        return false;
    }

    private static void finish(Match m, List<Channel> cands, Channel hit, String title,
                               boolean throttled, Callback cb) {
        if (hit != null) {
            ZapTrace.mark("trouv\u00e9e : " + hit.name + " (\u00ab " + title + " \u00bb)");
            FOUND.put(m.id, hit);
            GUESSED.remove(m.id); // confirmée par le guide : plus une supposition
            cb.onResolved(hit);
            return;
        }
        // Rien trouvé. Pour la Ligue 1, on propose la Ligue 1+ par défaut.
        Channel fallback = Match.L1.equals(m.comp) ? ligue1Plus(cands) : null;
        if (fallback != null) {
            ZapTrace.mark("rien dans le guide : Ligue 1+ propos\u00e9e par d\u00e9faut (" + fallback.name + ")");
            // A fallback found under throttling is not stored, so a later search can still confirm
            // a real match.
            if (!throttled) FOUND.put(m.id, fallback);
            // GUESSED is cleared when a later search confirms a channel.
            GUESSED.add(m.id); // proposée sans certitude : l'affichage doit le dire
            cb.onResolved(fallback);
            return;
        }
        ZapTrace.mark("aucune cha\u00eene trouv\u00e9e");
        if (!throttled) NOT_FOUND.put(m.id, System.currentTimeMillis());
        cb.onResolved(null);
    }

    /** Diagnostic (trace activée seulement) : les créneaux lus autour du coup d'envoi. */
    private static void traceList(Channel ch, List<Programme> programmes, Match m) {
        if (!ZapTrace.enabled()) return;
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.FRANCE);
        int shown = 0;
        for (Programme p : programmes) {
            // Quatre créneaux dans les trois heures autour du coup d'envoi, sans noyer le journal.
            if (p.start > m.kickoff + 3 * 3_600_000L || p.end < m.kickoff - 3 * 3_600_000L) continue;
            if (++shown > 4) break;
            ZapTrace.mark(ch.name + " " + f.format(new Date(p.start)) + "-"
                    + f.format(new Date(p.end)) + " \u00ab " + p.title + " \u00bb");
        }
        if (programmes.isEmpty()) ZapTrace.mark(ch.name + " : guide vide");
    }

    /** Premier créneau (dans la fenêtre du match) qui référence les deux équipes. */
    private static Programme findIn(List<Programme> programmes, Match m,
                                    List<String> homeTok, List<String> awayTok) {
        for (Programme p : programmes) {
            // Slot must overlap the window from 5 min (300 000 ms) before kickoff to 15 min (900
            // 000 ms) after it.
            if (p.start > m.kickoff + 900000L
                    || p.end   < m.kickoff - 300000L) continue;
            if (titleMatches(p.title, m, homeTok, awayTok)
                    || titleMatches(p.desc, m, homeTok, awayTok)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Les DEUX équipes apparaissent dans le titre. Un match du PSG est aussi reconnu dès que le
     * titre nomme le PSG.
     */
    private static boolean titleMatches(String title, Match m, List<String> homeTok, List<String> awayTok) {
        String t = norm(title);
        boolean h = contains(t, homeTok), a = contains(t, awayTok);
        // For a PSG match, naming PSG alone is enough, even without the other team.
        if (m.psg && (t.contains("psg") || t.contains("paris sg") || t.contains("paris saint"))) return true;
        return h && a;
    }

    private static boolean contains(String t, List<String> tokens) {
        String padded = " " + t + " ";
        for (String k : tokens) {
            // Aliases with leading spaces match whole words only, so " om " does not hit inside
            // "roma". Other tokens match as substrings.
            if (k.startsWith(" ") ? padded.contains(k) : t.contains(k)) return true;
        }
        return false;
    }

    private static List<String> tokens(String name) {
        List<String> out = new ArrayList<>();
        String n = norm(name);
        for (String w : n.split(" ")) {
            // Words of five letters or more keep their first five, e.g. "marseille" → "marse".
            // Four-letter words stay whole, and shorter words are dropped.
            if (w.length() >= 5) out.add(w.substring(0, 5)); // tronqué aux cinq premières lettres
            else if (w.length() == 4) out.add(w);
        }
        // Alias keys are matched as substrings of the normalised name, so "paris saint germain"
        // adds " psg " and "paris sg".
        for (String[] a : ALIASES) if (n.contains(a[0])) for (int i = 1; i < a.length; i++) out.add(a[i]);
        return out;
    }

    static String norm(String s) {
        // Lowercase, strip accents, keep only a-z, 0-9 and "+", e.g. "Saint-Étienne" → "saint
        // etienne".
        return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .replaceAll("[^a-z0-9+]+", " ")
                .trim();
    }

    /**
     * Candidats : chaînes sportives premium, par préférence de la compétition. Le nom des autres
     * dit assez qu'elles ne tiennent pas un match de football : les consulter équivaudrait à
     * interroger le guide pour rien.
     */
    private static List<Channel> candidates(Match m) {
        // Motifs de préférence, parcourus dans l'ordre.
        final String[] order;
        if (Match.L1.equals(m.comp)) {
            order = new String[]{ "ligue ?1", "bein", "canal\\+? ?(foot|sport|premier)",
                "dazn|rmc sport|prime video", "sport" };
        } else if (Match.LDC.equals(m.comp)) {
            order = new String[]{ "canal\\+? ?(foot|sport|premier)", "bein", "ligue ?1",
                "dazn|rmc sport|prime video", "sport" };
        } else {
            order = new String[]{ "bein", "canal\\+? ?(foot|sport|premier)", "ligue ?1",
                "dazn|rmc sport|prime video|france|tf1|m6", "sport" };
        }

        LinkedHashMap<String, Channel> best = new LinkedHashMap<>();
        // Patterns are read in preference order; LinkedHashMap keeps the insertion order, so
        // earlier patterns' channels are queried first.
        for (String re : order) {
            Pattern p = Pattern.compile(re);
            for (Channel ch : ChannelRepository.all()) {
                ChannelName cn = ChannelName.parse(ch.name);
                // Only unprefixed or "FR"-prefixed channels are considered.
                if (!cn.prefix.isEmpty() && !cn.prefix.equals("FR")) continue;
                String title = norm(cn.title);
                if (!p.matcher(title).find()) continue;
                // Une seule (la meilleure) résolution par chaîne.
                Channel cur = best.get(title);
                // The cap limits distinct titles to MAX_CHANNELS, yet a better quality version can
                // still replace one already kept.
                if (cur == null) { if (best.size() < MAX_CHANNELS) best.put(title, ch); }
                else if (qualityRank(ch) > qualityRank(cur)) best.put(title, ch);
            }
        }
        return new ArrayList<>(best.values());
    }

    /** Rang de qualité : FHD > HD > sans qualificatif > UHD/4K/HEVC. */
    private static int qualityRank(Channel ch) {
        String n = ch.name.toUpperCase(Locale.ROOT);
        // UHD/4K/HEVC rank lowest, 1, below unqualified names, 2.
        if (n.contains("UHD") || n.contains("4K") || n.contains("HEVC")) return 1;
        ChannelName cn = ChannelName.parse(ch.name);
        // Qualité absente : traitée comme un nom sans qualificatif.
        String q = cn.quality == null ? "" : cn.quality;
        if (q.equals("FHD")) return 4;
        if (q.equals("HD"))  return 3;
        return 2; // nom sans qualificatif : rang moyen, assez bas pour céder devant un qualificatif
    }

    /** La Ligue 1+ : la meilleure de ses versions. Avec ou sans « + ». */
    private static Channel ligue1Plus(List<Channel> cands) {
        // Searches the whole catalogue, not just the candidates, for a title that is exactly
        // "ligue 1" with optional "+".
        Channel best = null; int bestRank = -1;
        for (Channel ch : ChannelRepository.all()) {
            ChannelName cn = ChannelName.parse(ch.name);
            if (!cn.prefix.isEmpty() && !cn.prefix.equals("FR")) continue;
            if (!norm(cn.title).matches("ligue ?1 ?\\+?")) continue;
            int rank = qualityRank(ch);
            if (rank > bestRank) { bestRank = rank; best = ch; }
        }
        if (best != null) return best;
        // Repli ultime : n'importe quelle "Ligue 1..." repérée parmi les candidats.
        for (Channel ch : cands) {
            if (norm(ChannelName.parse(ch.name).title).matches("ligue ?1\\+?.*")) return ch;
        }
        return null;
    }
}
