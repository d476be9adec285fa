package com.brivetor.tv;

import android.net.Uri;
import android.widget.ImageView;

/**
 * Logos des chaînes : une adresse android.resource: (logo embarqué dans l'app, comme celui de
 * Garage 24/24) est posée directement ; toute autre adresse passe par {@link PosterLoader}.
 */
final class LogoLoader {

    private LogoLoader() {}

    static void load(ImageView iv, String url) {
        if (url == null || !url.startsWith("android.resource:")) { PosterLoader.load(iv, url); return; }
        // The tag changes as PosterLoader's does, so a download still pending for the view's
        // previous logo drops its result.
        iv.setTag(url);
        iv.setImageURI(Uri.parse(url));
    }
}
