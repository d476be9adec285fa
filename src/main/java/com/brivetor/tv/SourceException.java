/*
 * Carries the kind of failure met while loading an IPTV source, with an optional HTTP status. The
 * constructor builds a technical message from the type name, while userMessage picks a localized
 * string for display, and both append the status only when it is positive.
 */
package com.brivetor.tv;

import android.content.Context;

/** Erreur typée du chargement d'une source IPTV : le type détermine le message humain affiché à l'écran. */
final class SourceException extends Exception {
    enum Type { SERVER_UNREACHABLE, BAD_CREDENTIALS, ACCOUNT_INACTIVE, INVALID_M3U, NO_CHANNELS, TIMEOUT, LOAD_ERROR, INVALID_URL }

    final Type type;
    final int httpCode;

    /**
     * An httpCode of 0, or any negative value, means no HTTP status and adds no suffix.
     */
    SourceException(Type type) { this(type, 0); }
    SourceException(Type type, int httpCode) {
        // For example, TIMEOUT with 504 gives the message "TIMEOUT (HTTP 504)".
        super(type.name() + (httpCode > 0 ? " (HTTP " + httpCode + ")" : ""));
        this.type = type;
        this.httpCode = httpCode;
    }

    String userMessage(Context c) {
        String base;
        switch (type) {
            case SERVER_UNREACHABLE: base = c.getString(R.string.err_unreachable); break;
            case BAD_CREDENTIALS: base = c.getString(R.string.err_credentials); break;
            case ACCOUNT_INACTIVE: base = c.getString(R.string.err_inactive); break;
            case INVALID_M3U: base = c.getString(R.string.err_m3u); break;
            case NO_CHANNELS: base = c.getString(R.string.err_no_channels); break;
            case TIMEOUT: base = c.getString(R.string.err_timeout); break;
            case INVALID_URL: base = c.getString(R.string.err_url); break;
            // LOAD_ERROR falls through to the generic load message here.
            default: base = c.getString(R.string.err_load); break;
        }
        return httpCode > 0 ? base + " (HTTP " + httpCode + ")" : base;
    }
}
