/*
 * Startup screen that plays an intro animation while the channel list is obtained, then opens the
 * next screen once both are done. proceed() waits on three flags: introDone, loadDone and alive.
 * introEnd, an OK key, the guard or a fast load set introDone. load()'s main-thread callbacks set
 * loadDone, and onStart/onStop toggle alive. load() tries the in-memory repository, then the
 * stored config, then a background thread that reads the cache or the server. loadSeq tags each
 * attempt so stale callbacks can be dropped, while the periodic guard and onResume re-run
 * proceed() in case a step was missed.
 */
package com.brivetor.tv;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class MainActivity extends BaseActivity {

    private IntroView intro;
    private View errorBox;
    private TextView errorText;
    private TextView btnRetry;

    /**
     * started stays true across stop/start cycles so the intro is never replayed, and alive is
     * false while stopped so proceed() holds off opening a screen in the background.
     */
    private boolean introDone, loadDone, alive, started;
    private long startedAt;
    private String errorMsg;
    private Class<?> target;
    private int loadSeq; // invalide les chargements précédents si l'utilisateur relance

    private final Runnable introEnd = new Runnable() {
        @Override public void run() {
            introDone = true;
            proceed();
        }
    };

    // GARDE-FOU : aucun chemin d'exécution ne doit laisser la télévision immobile. Chaque
    // vérification rattrape d'elle-même l'étape manquante (liste déjà chargée, animation finie).
    private final Runnable guard = new Runnable() {
        @Override public void run() {
            // Time is measured from the first onStart, not from the last return to foreground.
            long el = SystemClock.elapsedRealtime() - startedAt;
            if (isFinishing()) return;
            // Adopts a list that reached the repository by another path, but only while this
            // activity's own load has neither finished nor failed.
            if (!loadDone && errorMsg == null && ChannelRepository.isLoaded()) {
                target = HomeActivity.class;
                loadDone = true;
                ZapTrace.mark("garde-fou : liste d\u00e9j\u00e0 charg\u00e9e");
            }
            // 2188 ms is the 1888 ms intro delay plus 300 ms of slack, so the guard forces the end
            // only after introEnd should already have fired. Once the error box is up, focus is
            // left where the user moves it.
            if (loadDone && alive && el > 2188L && errorBox.getVisibility() != View.VISIBLE) {
                if (!introDone) ZapTrace.mark("garde-fou : fin d'animation forc\u00e9e");
                introDone = true;
                proceed();
            }
            // Reschedules itself every 500 ms for about two minutes; for example, a run at el =
            // 119,800 posts once more, and the run at about 120,300 stops the loop.
            if (el < 120_000) Async.MAIN.postDelayed(this, 500);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        intro     = findViewById(R.id.intro);
        errorBox  = findViewById(R.id.errorBox);
        errorText = findViewById(R.id.errorText);
        btnRetry  = findViewById(R.id.btnRetry);

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                errorBox.setVisibility(View.GONE);
                intro.setVisibility(View.VISIBLE);
                load();
            }
        });
        findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { go(LoginActivity.class); }
        });
    }

    @Override protected void onStart() {
        super.onStart();
        alive = true;
        // Returning from the background skips setup entirely, so the guard, intro and load are not
        // restarted.
        if (started) {
            // Retour au premier plan : on poursuit sans rejouer l'animation.
            introDone = true;
            proceed();
            return;
        }
        started = true;
        startedAt = SystemClock.elapsedRealtime();
        ZapTrace.init(this);
        if (Role.HOST) RelayService.ensure(this);
        ZapTrace.begin("d\u00e9marrage");
        // Removing first keeps a single guard chain even if onStart setup runs again.
        Async.MAIN.removeCallbacks(guard);
        Async.MAIN.postDelayed(guard, 500);
        intro.start();
        Sfx.welcome(this);
        // onStop cancels this callback, so if the app is stopped before 1888 ms, the onStart
        // return path or the guard sets introDone instead.
        Async.MAIN.postDelayed(introEnd, 1888L);
        load();
    }

    @Override protected void onResume() {
        super.onResume();
        // FILET : si l'activité revient sans repasser par onStart alors que l'animation est
        // finie et la liste chargée, on ouvre la suite.
        if (started && loadDone && SystemClock.elapsedRealtime() - startedAt > 1888L) {
            introDone = true;
            proceed();
        }
    }

    @Override protected void onStop() {
        alive = false;
        Async.MAIN.removeCallbacks(introEnd);
        super.onStop();
    }

    @Override protected boolean onDispatchKey(KeyEvent e) {
        // OK/Entrée sautent le logo.
        if (e.getAction() == KeyEvent.ACTION_DOWN && !introDone
                && (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                    || e.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // Cancelling introEnd keeps it from calling proceed() a second time after the skip.
            Async.MAIN.removeCallbacks(introEnd);
            intro.finishNow();
            introDone = true;
            proceed();
            return true;
        }
        return super.onDispatchKey(e);
    }

    private void load() {
        // Trace output is enabled only in debuggable builds.
        SourceLoader.trace = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        loadDone = false;
        errorMsg = null;
        // Each call bumps loadSeq, so callbacks captured by an earlier attempt see a mismatch.
        final int seq = ++loadSeq;

        if (ChannelRepository.isLoaded()) {
            target = HomeActivity.class;
            loadDone = true;
            introDone = true; // pas d'animation si la liste est déjà là
            Async.MAIN.removeCallbacks(introEnd);
            proceed();
            return;
        }
        final Config cfg = ConfigStore.load(this);
        // With no stored config, the next screen is the login screen, still shown only after the
        // intro ends.
        if (cfg == null) {
            target = LoginActivity.class;
            loadDone = true;
            proceed();
            return;
        }
        new Thread(new Runnable() {
            @Override public void run() {
                final SourceLoader.Result cached = ChannelCache.load(MainActivity.this, cfg);
                ZapTrace.mark(cached != null
                        ? "liste enregistr\u00e9e lue : " + cached.channels.size() + " cha\u00eenes"
                        : "aucune liste enregistr\u00e9e");
                if (cached != null) {
                    Async.MAIN.post(new Runnable() { @Override public void run() {
                        // A cached result from a superseded attempt is discarded.
                        if (seq != loadSeq) return;
                        // The repository is filled only once, so a list already set elsewhere is
                        // kept.
                        if (!ChannelRepository.isLoaded()) ChannelRepository.set(cfg, cached);
                        target = HomeActivity.class;
                        loadDone = true;
                        proceed();
                    }});
                    // Rafraîchissement silencieux en arrière-plan : s'il réussit, les chaînes
                    // nouvellement ajoutées seront là à la prochaine ouverture de l'application.
                    try { ChannelCache.save(MainActivity.this.getApplicationContext(),
                            cfg, SourceLoader.load(cfg)); } catch (SourceException ignored) {}
                    // The server result in this branch only refreshes the cache and is not applied
                    // to the running session.
                    return;
                }
                if (SourceLoader.trace) Log.i("Load", "t\u00e2che de chargement d\u00e9marr\u00e9e");
                SourceLoader.Result r = null;
                SourceException err = null;
                try { r = SourceLoader.load(cfg); }
                catch (SourceException e) { err = e; }

                ZapTrace.mark(r != null ? "liste re\u00e7ue du serveur" : "\u00e9chec du serveur");
                // Saving happens on this background thread before the result is handed to the main
                // thread.
                if (r != null) ChannelCache.save(MainActivity.this.getApplicationContext(), cfg, r);
                final SourceLoader.Result result = r;
                final SourceException failure = err;
                Async.MAIN.post(new Runnable() { @Override public void run() {
                    // Only failures from a superseded attempt are dropped; a successful list is
                    // applied whatever its seq.
                    if (result == null && seq != loadSeq) return;
                    if (result != null) {
                        if (!ChannelRepository.isLoaded()) ChannelRepository.set(cfg, result);
                        target = HomeActivity.class;
                        // Liste reçue : on saute l'animation du logo.
                        introDone = true;
                    } else {
                        errorMsg = failure.userMessage(MainActivity.this);
                    }
                    loadDone = true;
                    proceed();
                }});
            }
        }, "startup-load").start();

        // Sans réponse au bout de quarante secondes, le chargement est déclaré en panne et
        // l'utilisateur est rendu aux commandes.
        Async.MAIN.postDelayed(new Runnable() { @Override public void run() {
            // The 40-second timeout does nothing if a newer attempt started or this one already
            // reported.
            if (seq != loadSeq || loadDone) return;
            errorMsg = null;
            intro.setVisibility(View.GONE);
            errorBox.setVisibility(View.VISIBLE);
            errorText.setText(R.string.load_slow);
            btnRetry.requestFocus();
        }}, 40000L);
    }

    private void proceed() {
        // Returns until the screen is visible, the intro is finished and loading has reported; the
        // trace line is written only once loading is done.
        if (!alive || !introDone || !loadDone) {
            if (loadDone) {
                ZapTrace.mark("en attente : \u00e9cran " + (alive ? "visible" : "en arri\u00e8re-plan")
                        + ", animation " + (introDone ? "finie" : "en cours"));
            }
            return;
        }
        // Mesure isolée du chargement (build debug) : on s'arrête là sans ouvrir d'écran.
        if (SourceLoader.trace && getIntent().hasExtra("diag_load_only")) {
            Log.i("Load", "termin\u00e9 (" + (errorMsg != null ? "erreur" : "ok") + ")");
            return;
        }
        // A failure shows the error box with Retry focused instead of opening a screen.
        if (errorMsg != null) {
            intro.setVisibility(View.GONE);
            errorBox.setVisibility(View.VISIBLE);
            errorText.setText(errorMsg);
            btnRetry.requestFocus();
        } else {
            go(target);
        }
    }

    private void go(Class<?> next) {
        ZapTrace.mark("ouverture de " + next.getSimpleName());
        // Stopping the guard keeps it from calling proceed() again after the next activity is
        // launched.
        Async.MAIN.removeCallbacks(guard);
        startActivity(new Intent(this, next));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes this startup screen, so Back from the next screen does not return to
        // it.
        finish();
    }
}
