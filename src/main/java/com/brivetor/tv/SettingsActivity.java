/*
 * Builds the settings screen in code as a vertical list of focusable text rows, each showing a
 * label and its current value and running an action on click. Toggle rows flip a boolean
 * preference, and cycling rows step through a fixed list. Dialog rows edit the key, pair with the
 * living-room box or log out. After a click a row re-reads its own value, while dialogs and theme
 * changes rebuild the whole list or recreate the activity.
 */
package com.brivetor.tv;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Paramètres : apparence, sons, affichage, TMDB, mises à jour, alertes, box du salon, connexion. */
public final class SettingsActivity extends BaseActivity {
    private LinearLayout rows;

    private interface Value { String get(); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        rows = findViewById(R.id.rows);
        build();
    }

    private void build() {
        // Rows are cleared first, so build() can run again to refresh every value, as it does
        // after the key and pairing dialogs.
        rows.removeAllViews();
        row("Thème", () -> Skin.themeLabel(AppPrefs.theme(this)), () -> {
            AppPrefs.setTheme(this, next(Skin.THEMES, AppPrefs.theme(this)));
            // Theme and accent take effect through recreate(), which runs onCreate again and
            // rebuilds the rows.
            recreate();
        });
        row("Couleur d'appui", () -> Skin.accentLabel(AppPrefs.accent(this)), () -> {
            AppPrefs.setAccent(this, next(Skin.ACCENTS, AppPrefs.accent(this)));
            recreate();
        });
        toggle("Sons de navigation", () -> AppPrefs.navSounds(this), v -> AppPrefs.setNavSounds(this, v));
        toggle("Son d'accueil", () -> AppPrefs.welcomeSound(this), v -> AppPrefs.setWelcomeSound(this, v));
        toggle("Animation du focus", () -> AppPrefs.focusAnim(this), v -> AppPrefs.setFocusAnim(this, v));
        toggle("Indicateur réseau", () -> AppPrefs.netIndicator(this), v -> AppPrefs.setNetIndicator(this, v));
        toggle("Surveillance du serveur", () -> AppPrefs.serverMonitor(this), v -> AppPrefs.setServerMonitor(this, v));
        row("Durée du bandeau", () -> AppPrefs.overlaySeconds(this) + " s", () -> {
            int[] steps = {3, 4, 6, 8, 10};
            int cur = AppPrefs.overlaySeconds(this), n = steps[0];
            // Picks the first step above the current value, wrapping to 3: 6 gives 8, 5 gives 6
            // and 10 gives 3.
            for (int s : steps) if (s > cur) { n = s; break; }
            AppPrefs.setOverlaySeconds(this, n);
        });
        toggle("Aperçu des films", () -> AppPrefs.vodPreview(this), v -> AppPrefs.setVodPreview(this, v));
        toggle("Aperçu à l'accueil", () -> AppPrefs.homePreview(this), v -> AppPrefs.setHomePreview(this, v));
        toggle("Alerte automatique des matchs du PSG", () -> AlertStore.psgAuto(this), v -> AlertStore.setPsgAuto(this, v));
        row("Clé TMDB", () -> AppPrefs.p(this).getString("tmdb_key", "").isEmpty() ? "aucune" : "enregistrée", this::editTmdbKey);
        row("Mise à jour", () -> "version " + Updater.installedName(this), () -> Updater.checkNow(this));
        // This row is added only when Role.GUEST is true. It shows the paired box's name, or "non
        // associée" when unpaired.
        if (Role.GUEST) row("Box du salon", () -> RelayClient.paired(this) ? RelayClient.hostName(this) : "non associée", this::pairRelay);
        row(getString(R.string.settings_edit), () -> "", () -> startActivity(new Intent(this, LoginActivity.class)));
        row(getString(R.string.settings_logout), () -> "", () -> new AlertDialog.Builder(this, R.style.AppDialog)
                .setMessage(R.string.logout_confirm)
                .setPositiveButton(R.string.settings_logout, (d, w) -> logout())
                .setNegativeButton(R.string.cancel, null).show());
        if (rows.getChildCount() > 0) rows.getChildAt(0).requestFocus();
    }

    private static String next(String[][] list, String cur) {
        // Matches on the first column of each entry. With three entries the last wraps to the
        // first, and an unknown current value also gives the first.
        for (int i = 0; i < list.length; i++) if (list[i][0].equals(cur)) return list[(i + 1) % list.length][0];
        return list[0][0];
    }

    private interface Flag { boolean get(); }
    private interface Set { void set(boolean v); }

    private void toggle(String label, Flag flag, Set set) {
        // A toggle is a row whose value reads oui or non and whose action writes the opposite of
        // the current flag.
        row(label, () -> flag.get() ? "oui" : "non", () -> set.set(!flag.get()));
    }

    private void row(String label, Value value, Runnable action) {
        final TextView t = new TextView(this);
        // 14 dp converted to pixels, so 28 px at density 2. Horizontal padding is doubled and the
        // bottom margin is half of pad.
        int pad = (int) (14 * getResources().getDisplayMetrics().density);
        t.setPadding(pad * 2, pad, pad * 2, pad);
        t.setTextSize(18);
        t.setTextColor(Skin.color(this, R.attr.cText));
        t.setBackgroundResource(Skin.drawable(this, R.attr.dItem));
        t.setFocusable(true);
        t.setClickable(true);
        Skin.font(t);
        // An empty value shows the label alone, as for the edit and logout rows; otherwise the
        // text is "label : value".
        Runnable show = () -> { String v = value.get(); t.setText(v.isEmpty() ? label : label + " : " + v); };
        show.run();
        // The action runs first, then only this row's text is refreshed from its value.
        t.setOnClickListener(v -> { action.run(); show.run(); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = pad / 2;
        rows.addView(t, lp);
    }

    private void editTmdbKey() {
        final EditText in = new EditText(this);
        in.setInputType(InputType.TYPE_CLASS_TEXT);
        in.setText(AppPrefs.p(this).getString("tmdb_key", ""));   // la clé saisie, pas celle par défaut
        // On OK the trimmed entry is saved and the list rebuilt, so the key row updates.
        new AlertDialog.Builder(this, R.style.AppDialog).setTitle("Clé TMDB").setView(in)
                .setPositiveButton("OK", (d, w) -> { AppPrefs.setTmdbKey(this, in.getText().toString().trim()); build(); })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** Invité : trouve la box du salon sur le réseau et s'y associe avec son code. */
    private void pairRelay() {
        RelayClient.discover(this, hosts -> {
            // With no box found a message is shown; otherwise only the first host in the list is
            // offered.
            if (hosts.isEmpty()) { new AlertDialog.Builder(this, R.style.AppDialog).setMessage("Aucune box trouvée.").show(); return; }
            final RelayClient.Host h = hosts.get(0);
            final EditText in = new EditText(this);
            in.setInputType(InputType.TYPE_CLASS_NUMBER);
            new AlertDialog.Builder(this, R.style.AppDialog).setTitle("Code de la box " + h.name).setView(in)
                    .setPositiveButton("OK", (d, w) -> Async.IO.execute(() -> {
                        // Pairing runs on the IO thread. A non-null result is an error message
                        // shown on the main thread, and the list is rebuilt either way so the box
                        // row shows the new state.
                        String err = RelayClient.pair(this, h.address, h.port, in.getText().toString().trim());
                        Async.MAIN.post(() -> {
                            if (err != null) new AlertDialog.Builder(this, R.style.AppDialog).setMessage(err).show();
                            build();
                        });
                    }))
                    .setNegativeButton(R.string.cancel, null).show();
        });
    }

    private void logout() {
        // Clears the saved config and the in-memory list, then starts MainActivity in a fresh task
        // so no earlier screen stays on the back stack.
        ConfigStore.clear(this);
        ChannelRepository.clear();
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
