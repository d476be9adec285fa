/*
 * Shows a login form in two modes, prefilled from the saved config: Xtream (server, user,
 * password) or M3U (playlist URL plus guide URL). Meanwhile a ConfigServer runs, and its address
 * is shown as a QR code so a phone can submit the same fields. Both paths end in connect, which
 * loads the source and caches it on the IO thread. Back on the main thread it saves the config,
 * publishes the list to ChannelRepository and replaces this screen with HomeActivity.
 */
package com.brivetor.tv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Connexion à une source : formulaire Xtream ou M3U (+ XMLTV), ou QR code qu'un téléphone scanne
 * pour envoyer le formulaire (ConfigServer). La liste chargée est enregistrée, puis l'accueil s'ouvre.
 */
public final class LoginActivity extends BaseActivity {
    private EditText inServer, inUser, inPass, inM3u, inEpg;
    private View xtreamForm, m3uForm, modeXtream, modeM3u, btnConnect;
    private TextView loginStatus;
    private ConfigServer server;
    private int mode = Config.XTREAM;
    /**
     * True while a load is in flight; connect is only entered from the click listener and the
     * main-thread callback, so a second request during a load is ignored.
     */
    private boolean busy;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        inServer = findViewById(R.id.inServer);
        inUser = findViewById(R.id.inUser);
        inPass = findViewById(R.id.inPass);
        inM3u = findViewById(R.id.inM3u);
        inEpg = findViewById(R.id.inEpg);
        xtreamForm = findViewById(R.id.xtreamForm);
        m3uForm = findViewById(R.id.m3uForm);
        modeXtream = findViewById(R.id.modeXtream);
        modeM3u = findViewById(R.id.modeM3u);
        btnConnect = findViewById(R.id.btnConnect);
        loginStatus = findViewById(R.id.loginStatus);

        modeXtream.setOnClickListener(v -> setMode(Config.XTREAM));
        modeM3u.setOnClickListener(v -> setMode(Config.M3U));
        btnConnect.setOnClickListener(v -> connect(fromForm()));

        Config saved = ConfigStore.load(this);
        if (saved != null) fill(saved);
        else setMode(Config.XTREAM);

        // The phone's config is handled through Async.MAIN before any view is touched. If the
        // screen is finishing it is dropped; otherwise the form is filled and the connection
        // starts as if Connect were pressed.
        server = new ConfigServer(cfg -> Async.MAIN.post(() -> {
            if (isFinishing()) return;
            fill(cfg);
            loginStatus.setText(R.string.qr_received);
            connect(cfg);
        }));
        String url = server.start();
        View qrPanel = findViewById(R.id.qrPanel);
        // When start gives no URL, the QR panel is hidden and only the form remains.
        if (url == null) {
            qrPanel.setVisibility(View.GONE);
        } else {
            ((ImageView) findViewById(R.id.qrImage)).setImageBitmap(qr(url, 360));
            ((TextView) findViewById(R.id.qrUrl)).setText(url);
        }
        btnConnect.requestFocus();
    }

    @Override protected void onDestroy() {
        // The null check covers a destroy that happens before onCreate created the server.
        if (server != null) server.stop();
        super.onDestroy();
    }

    private void setMode(int m) {
        mode = m;
        xtreamForm.setVisibility(m == Config.XTREAM ? View.VISIBLE : View.GONE);
        m3uForm.setVisibility(m == Config.M3U ? View.VISIBLE : View.GONE);
        modeXtream.setSelected(m == Config.XTREAM);
        modeM3u.setSelected(m == Config.M3U);
    }

    private void fill(Config c) {
        inServer.setText(c.server);
        inUser.setText(c.user);
        inPass.setText(c.pass);
        inM3u.setText(c.m3uUrl);
        inEpg.setText(c.epgUrl);
        setMode(c.type);
    }

    private Config fromForm() {
        Config c = new Config();
        c.type = mode;
        c.server = inServer.getText().toString().trim();
        c.user = inUser.getText().toString().trim();
        // The password is kept exactly as typed, untrimmed, unlike the other fields.
        c.pass = inPass.getText().toString();
        c.m3uUrl = inM3u.getText().toString().trim();
        c.epgUrl = inEpg.getText().toString().trim();
        return c;
    }

    private void connect(final Config cfg) {
        if (busy) return;
        // M3U mode needs only the playlist URL, while Xtream needs server, user and password all
        // non-empty. The guide URL is optional in both modes.
        boolean empty = cfg.type == Config.M3U ? cfg.m3uUrl.isEmpty()
                : cfg.server.isEmpty() || cfg.user.isEmpty() || cfg.pass.isEmpty();
        if (empty) { loginStatus.setText(R.string.fill_fields); return; }
        busy = true;
        btnConnect.setEnabled(false);
        loginStatus.setText(R.string.connecting);
        Async.IO.execute(() -> {
            SourceLoader.Result r = null;
            SourceException err = null;
            try { r = SourceLoader.load(cfg); } catch (SourceException e) { err = e; }
            // The cache is written on the IO thread, before the result is handed to the main
            // thread.
            if (r != null) ChannelCache.save(getApplicationContext(), cfg, r);
            final SourceLoader.Result result = r;
            final SourceException failure = err;
            Async.MAIN.post(() -> {
                // The busy flag and the button are reset before the finishing check, so they are
                // restored even when the screen is going away.
                busy = false;
                btnConnect.setEnabled(true);
                if (isFinishing()) return;
                if (result == null) { loginStatus.setText(failure.userMessage(this)); return; }
                // The config is saved only after the source has loaded, so a failed attempt never
                // replaces the stored login.
                ConfigStore.save(this, cfg);
                ChannelRepository.set(cfg, result);
                startActivity(new Intent(this, HomeActivity.class));
                finish();
            });
        });
    }

    /** QR code noir sur blanc de l'URL du formulaire. */
    private static Bitmap qr(String text, int size) {
        try {
            // Each matrix cell becomes one ARGB pixel, black when set and white otherwise, here
            // 360 by 360. Any encoding failure returns null, which leaves the image view empty.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            int[] px = new int[size * size];
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++) px[y * size + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }
}
