package com.brivetor.tv;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

/**
 * Affiche en direct ce que regarde une autre box, via son relais. Interroge l'état du relais toutes
 * les 5 s et relance la lecture quand la génération ou la base du flux change.
 *
 * Télécommande : seuls Retour et Volume passent au traitement normal. Toutes les autres touches, dont
 * OK, n'interrompent jamais le flux : elles réaffichent le bandeau (chaîne en cours) pendant 5 s.
 *
 * Stabilité : quand une image tourne déjà, quelques erreurs d'état consécutives sont tolérées avant
 * d'afficher un message ; une erreur ou une fin de lecture libère le lecteur et réinterroge vite le relais.
 */
public class RelayViewActivity extends BaseActivity {
    private static final long POLL_MS = 5000;

    private PlayerView view;
    private TextView msg;
    private TextView info;
    private ExoPlayer player;
    private int playingGen = -1;
    private String playingBase;
    private String header = "";
    private boolean alive;
    private int statusFails;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        view = new PlayerView(this);
        view.setUseController(false);
        // Garde la dernière image quand le lecteur est libéré, au lieu d'un écran noir qui clignote.
        view.setKeepContentOnPlayerReset(true);
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));

        float d = getResources().getDisplayMetrics().density;
        info = new TextView(this);
        info.setTextColor(0xFFFFFFFF); info.setTextSize(20);
        info.setBackgroundColor(0xB0000000);
        info.setPadding((int) (20 * d), (int) (12 * d), (int) (20 * d), (int) (12 * d));
        FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
        ilp.setMargins((int) (40 * d), (int) (30 * d), 0, 0);
        root.addView(info, ilp);

        msg = new TextView(this);
        msg.setTextColor(0xFFFFFFFF); msg.setTextSize(22); msg.setGravity(Gravity.CENTER);
        msg.setPadding((int) (60 * d), 0, (int) (60 * d), 0);
        root.addView(msg, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        setContentView(root);

        msg.setText("Connexion à la box " + RelayClient.hostName(this) + "…");
    }

    /**
     * onStart posts the first poll immediately; later polls are rescheduled from onStatus.
     */
    @Override protected void onStart() { super.onStart(); alive = true; Async.MAIN.post(poll); }

    @Override protected void onStop() {
        alive = false; Async.MAIN.removeCallbacks(poll); release(); super.onStop();
    }

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // A poll already queued on the main thread may still run after onStop, so it checks
            // alive before starting network work.
            if (!alive) return;
            Async.IO.execute(() -> {
                RelayClient.Status st = RelayClient.status(RelayViewActivity.this);
                Async.MAIN.post(() -> onStatus(st));
            });
        }
    };

    private void onStatus(RelayClient.Status st) {
        // The status comes back from the IO thread and may arrive after onStop; without this check
        // it would recreate a player the activity has already released.
        if (!alive) return;
        // Re-arming here, before any early return, keeps polling alive whatever the status says,
        // and removing first stops a fast retry from the error or end handlers adding a second
        // pending poll.
        Async.MAIN.removeCallbacks(poll);
        Async.MAIN.postDelayed(poll, POLL_MS);

        // Quand une image tourne déjà, on tolère quelques ratés d'état avant d'afficher l'erreur.
        // Au démarrage, le moindre raté donne directement un message.
        if (st.error != null && player != null && ++statusFails < 3) return;
        if (st.error == null) statusFails = 0;

        if (st.error != null) {
            release(); msg.setText(st.error); msg.setVisibility(View.VISIBLE); return;
        }
        header = "📡 " + st.host + (st.remote ? " (à distance)" : "");
        if (!st.live) {
            release();
            msg.setText(st.host + " ne regarde pas le Direct en ce moment.\n"
                    + "L'image apparaîtra dès qu'une chaîne sera lancée.");
            msg.setVisibility(View.VISIBLE);
            return;
        }
        // player == null forces a restart after release(), which also resets playingGen to -1, so
        // a stream that dropped is relaunched even when gen and base are unchanged.
        boolean changed = st.gen != playingGen || !st.base.equals(playingBase) || player == null;
        if (changed) {
            play(st);
            showInfo(header + "  ·  " + st.channel);
        } else {
            // Only the text changes here, so a channel change on the host updates the banner
            // without making it appear again.
            info.setText(header + "  ·  " + st.channel); // mise à jour silencieuse du bandeau (pas de réaffichage)
        }
    }

    private void play(RelayClient.Status st) {
        // The old player is released before playingGen/playingBase are set, because release()
        // resets playingGen to -1.
        release();
        playingGen = st.gen; playingBase = st.base;
        msg.setVisibility(View.GONE);
        player = PlayerFactory.createGuest(this);
        view.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException e) {
                // Pas d'écran d'erreur sur le flux : on libère le lecteur et on redemande vite
                // au relais ce qu'il diffuse.
                release();
                Async.MAIN.removeCallbacks(poll);
                // The error handler releases the player, then replaces the normal 5 s poll with a
                // retry 800 ms later.
                Async.MAIN.postDelayed(poll, 800);
            }

            @Override public void onPlaybackStateChanged(int state) {
                // Le relais a coupé le flux : on repart vite sur ce qu'il annonce.
                if (state == Player.STATE_ENDED) {
                    release();
                    Async.MAIN.removeCallbacks(poll);
                    // STATE_ENDED triggers a faster retry, 300 ms later, than a playback error
                    // does.
                    Async.MAIN.postDelayed(poll, 300);
                }
            }
        });
        // Flux du relais de l'hôte.
        player.setMediaItem(new MediaItem.Builder().setUri(RelayClient.streamUrl(this, st.base)).build());
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void release() {
        if (player != null) { view.setPlayer(null); player.release(); player = null; }
        playingGen = -1;
    }

    private void showInfo(String s) {
        info.setText(s); info.setVisibility(View.VISIBLE);
        Async.MAIN.removeCallbacks(hideInfo); Async.MAIN.postDelayed(hideInfo, 5000);
    }

    private final Runnable hideInfo = () -> info.setVisibility(View.GONE);

    @Override protected boolean onDispatchKey(KeyEvent e) {
        int code = e.getKeyCode();
        int a = e.getAction();
        // Seuls Retour et Volume suivent le traitement normal.
        if (code == KeyEvent.KEYCODE_BACK
                || code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN
                || code == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.onDispatchKey(e);
        }
        // Tout le reste, dont OK, ne coupe jamais le flux : il réaffiche le bandeau et puis c'est tout.
        if (a == KeyEvent.ACTION_DOWN) {
            // Until a first status has set the banner, its text is empty, so a keypress shows
            // nothing.
            if (info.getText().length() > 0) showInfo(info.getText().toString());
        }
        // Returning true consumes every other key, both press and release, so OK or arrow keys
        // never reach the player or the default handlers.
        return true;
    }
}
