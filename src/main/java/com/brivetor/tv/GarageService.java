package com.brivetor.tv;

import android.content.Context;
import android.provider.Settings;

/** Surcouche au-dessus du lecteur de la chaîne Garage : possible seulement avec l'autorisation. */
final class GarageService {
    private GarageService() {}

    static boolean canOverlay(Context c) { return Settings.canDrawOverlays(c); }
}
