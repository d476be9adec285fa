package com.brivetor.tv;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Apparence — 2 préférences indépendantes, persistées :
 *  · THÈME = la palette, appliquée via un style AppTheme.*.
 *  · COULEUR D'APPUI = surcharge d'accent empilée par-dessus le thème ; « Selon le thème » = aucune surcharge.
 */
final class Skin {
    private Skin() {}

    static final String DARK = "dark";
    static final String GLASS = "glass";

    /** Thèmes proposés : [valeur, libellé]. */
    static final String[][] THEMES = {
            {DARK, "Sombre (actuel)"},
            {GLASS, "Liquid Glass · Aurore"},
            {"glass_ocean", "Liquid Glass · Océan"},
            {"glass_sunset", "Liquid Glass · Coucher de soleil"},
            {"glass_forest", "Liquid Glass · Forêt"},
            {"netflix", "Netflix"},
            {"netflix_adv", "Netflix Advanced"},
            {"metro_dark", "Metro sombre"},
            {"metro_light", "Metro clair"},
    };
    /** Couleurs d'appui proposées : [valeur, libellé]. */
    static final String[][] ACCENTS = {
            {"default", "Selon le thème"},
            {"blue", "Bleu"},
            {"violet", "Violet"},
            {"pink", "Rose"},
            {"green", "Vert"},
            {"orange", "Orange"},
            {"red", "Rouge"},
    };

    /**
     * These checks use the prefix of the stored id, so any future "glass_*" or "metro*" id
     * automatically counts as Glass or Metro.
     */
    static boolean isGlass(Context c) { return AppPrefs.theme(c).startsWith(GLASS); }

    static boolean isNetflixAdv(Context c) { return "netflix_adv".equals(AppPrefs.theme(c)); }
    static boolean isMetro(Context c) { return AppPrefs.theme(c).startsWith("metro"); }
    static boolean isLight(Context c) { return "metro_light".equals(AppPrefs.theme(c)); }
    /** Vrai quand une police dédiée s'applique : Liquid Glass et les 2 Metro. */
    static boolean needsFont(Context c) { return isGlass(c) || isMetro(c); }

    static String themeLabel(String id) {
        for (String[] p : THEMES) if (p[0].equals(id)) return p[1];
        // An unknown id shows the label of the first entry; the same happens in accentLabel.
        return THEMES[0][1];
    }

    static String accentLabel(String id) {
        for (String[] p : ACCENTS) if (p[0].equals(id)) return p[1];
        return ACCENTS[0][1];
    }

    /** Style de base avec la palette du thème. */
    static int themeRes(Context c) {
        switch (AppPrefs.theme(c)) {
            case GLASS: return R.style.AppTheme_Glass;
            case "glass_ocean": return R.style.AppTheme_Glass_Ocean;
            case "glass_sunset": return R.style.AppTheme_Glass_Sunset;
            case "glass_forest": return R.style.AppTheme_Glass_Forest;
            case "netflix": return R.style.AppTheme_Netflix;
            case "netflix_adv": return R.style.AppTheme_NetflixAdv;
            case "metro_dark": return R.style.AppTheme_MetroDark;
            case "metro_light": return R.style.AppTheme_MetroLight;
        }
        // Any theme not listed here, including "dark", falls back to the base AppTheme.
        return R.style.AppTheme;
    }

    /** Surcharge d'accent (à empiler par-dessus le thème), ou 0 si on garde la couleur du thème. */
    static int accentRes(Context c) {
        switch (AppPrefs.accent(c)) {
            case "blue": return R.style.AccentBlue;
            case "violet": return R.style.AccentViolet;
            case "pink": return R.style.AccentPink;
            case "green": return R.style.AccentGreen;
            case "orange": return R.style.AccentOrange;
            case "red": return R.style.AccentRed;
        }
        // Returning 0 means the caller applies no extra style; any unknown accent value is treated
        // as "default".
        return 0; // default
    }

    /** Couleur résolue depuis le thème. */
    static int color(Context c, int attr) {
        TypedValue tv = new TypedValue();
        c.getTheme().resolveAttribute(attr, tv, true);
        // If the attribute does not resolve, this returns whatever tv.data holds, which is 0 for a
        // new TypedValue.
        return tv.data;
    }

    /** Drawable résolu depuis le thème. */
    static int drawable(Context c, int attr) {
        TypedValue tv = new TypedValue();
        c.getTheme().resolveAttribute(attr, tv, true);
        // If the attribute does not resolve, the result is 0, which is not a valid resource id.
        return tv.resourceId;
    }

    private static Typeface futuraRegular, futuraBold;
    private static Typeface metroRegular, metroBold;
    private static boolean futuraTried;

    /**
     * Applique la police du thème en gardant la graisse actuelle : Futura en Liquid Glass,
     * sans-serif léger / medium en Metro ; rien pour les autres thèmes.
     */
    static void font(TextView tv) {
        Context c = tv.getContext();
        Typeface cur = tv.getTypeface();
        // Boldness is read from the current typeface before it is replaced, so applying the font
        // again keeps the same weight.
        boolean bold = (cur != null && cur.isBold());
        if (isGlass(c)) {
            loadFutura(c);
            if (futuraRegular == null) return; // asset absent ou illisible : police inchangée
            tv.setTypeface(bold ? futuraBold : futuraRegular);
        } else if (isMetro(c)) {
            // The two Metro typefaces are created together, so checking only metroRegular is
            // enough.
            if (metroRegular == null) { // chargement paresseux, mémorisé
                metroRegular = Typeface.create("sans-serif-light", Typeface.NORMAL);
                metroBold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
            }
            tv.setTypeface(bold ? metroBold : metroRegular);
        }
    }

    /** Police du nom d'application : Futura gras, sinon sans-serif-medium gras. */
    static Typeface brandFont(Context c) {
        loadFutura(c);
        return futuraBold != null ? futuraBold : Typeface.create("sans-serif-medium", Typeface.BOLD);
    }

    /** Chargement unique de Futura ; en cas d'échec, les deux champs restent null. */
    private static synchronized void loadFutura(Context c) {
        if (futuraTried) return;
        // The flag is set before the attempt, so a failure is never retried and Futura stays
        // absent for the whole process.
        futuraTried = true;
        try {
            Resources r = c.getApplicationContext().getResources();
            // Before API 26, only index 0 of the collection can be loaded, so bold falls back to
            // the synthetic bold below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // TTC index 0 = regular, 2 = bold
                futuraRegular = new Typeface.Builder(r.getAssets(), "fonts/Futura.ttc").setTtcIndex(0).build();
                futuraBold = new Typeface.Builder(r.getAssets(), "fonts/Futura.ttc").setTtcIndex(2).build();
            } else {
                futuraRegular = Typeface.createFromAsset(r.getAssets(), "fonts/Futura.ttc"); // index 0 par défaut
            }
            if (futuraRegular != null && futuraBold == null) futuraBold = Typeface.create(futuraRegular, Typeface.BOLD); // gras synthétique si aucun gras chargé
        } catch (Exception e) {
            futuraRegular = null;
            futuraBold = null;
        }
    }
}
