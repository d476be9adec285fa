package com.brivetor.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Socle de chaque écran : thème et couleur d'appui choisis (Skin), alertes (AlertCenter), bandeau
 * de volume (VolumeOverlay) et sons de navigation (Sfx). Les écrans traitent leurs touches dans
 * onDispatchKey.
 */
abstract class BaseActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        setTheme(Skin.themeRes(this));
        int accent = Skin.accentRes(this);
        if (accent != 0) getTheme().applyStyle(accent, true);
        super.onCreate(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
        AlertCenter.onResume(this);
    }

    @Override protected void onPause() {
        AlertCenter.onPause(this);
        VolumeOverlay.hide();
        super.onPause();
    }

    @Override public final boolean dispatchKeyEvent(KeyEvent e) {
        // La carte d'alerte ouverte prend les touches en premier, puis le volume.
        if (AlertCenter.handleKey(e)) return true;
        if (VolumeOverlay.handle(this, e)) return true;
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            switch (e.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_DPAD_RIGHT:
                    Sfx.click(this);
            }
        }
        return onDispatchKey(e);
    }

    /** Touches de l'écran ; par défaut, la distribution normale. */
    protected boolean onDispatchKey(KeyEvent e) {
        return super.dispatchKeyEvent(e);
    }
}
